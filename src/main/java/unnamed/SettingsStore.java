package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Thin wrapper around an {@link javax.microedition.rms.RecordStore} for reading and writing string records. */
public final class RmsStore
{
    private RecordStore store;
    /**
     * Static, so constructing another RmsStore changes the name that every instance opens next.
     */
    private static String storeName;


    public RmsStore(String name)
    {
        storeName = name;
    }


    public final void open() throws RecordStoreException
    {
        this.store = RecordStore.openRecordStore(storeName, true);
    }


    /**
     * Empty strings are never written. getBytes uses the platform default encoding.
     */
    public final void addRecord(String data) throws RecordStoreException
    {
        if (data.length() > 0)
        {
            byte[] buf = data.getBytes();
            this.store.addRecord(buf, 0, buf.length);
        }
    }


    public final String getRecord(int recordId) throws RecordStoreException
    {
        if (recordId < this.store.getSize())
        {
            return new String(this.store.getRecord(recordId));
        }
        else
        {
            return null;
        }
    }


    /**
     * Writes only over a non-empty existing record. An unknown id throws InvalidRecordIDException.
     */
    public final void setRecord(int recordId, String data) throws RecordStoreException
    {
        if (this.store.getRecordSize(recordId) > 0)
        {
            byte[] buf = data.getBytes();
            this.store.setRecord(recordId, buf, 0, buf.length);
        }
    }


    public final void close() throws RecordStoreException
    {
        this.store.closeRecordStore();
    }


    /**
     * Joins records 1 to 3. Missing ones show as "null", and any store error yields "erro".
     */
    public final String toString()
    {
        String result;

        try
        {
            result = new StringBuffer()
                .append(getRecord(1)).append(", ")
                .append(getRecord(2)).append(", ")
                .append(getRecord(3)).toString();
        }
        catch (RecordStoreException e)
        {
            result = "erro";
        }

        return result;
    }
}
