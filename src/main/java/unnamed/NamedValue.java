/*
 * Holds a name and a value; getLowerName lower-cases the name on each call and leaves the stored
 * name unchanged.
 */
package unnamed;

public final class NamedValue
{
    private String name;
    private String value;


    public NamedValue(String name, String value)
    {
        this.name = name;
        this.value = value;
    }


    public final String getLowerName()
    {
        return this.name.toLowerCase();
    }


    public final String getValue()
    {
        return this.value;
    }
}
