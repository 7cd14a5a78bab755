/*
 * Keeps strings as records in one named record store. open must run before any other call, and it
 * creates the store if it is absent. addRecord appends, read and write address records by id, and
 * close releases the store. Text goes through the platform default encoding in both directions.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Thin wrapper around an {@link javax.microedition.rms.RecordStore} for reading and writing string records. */
public final class SettingsStore
{
    private RecordStore store;
    private String storeName;


    public SettingsStore(String name)
    {
        storeName = name;
    }


    public final void open() throws RecordStoreException
    {
        this.store = RecordStore.openRecordStore(storeName, true);
    }


    public final void addRecord(String data) throws RecordStoreException
    {
        // An empty string adds no record, because zero-length data is skipped.
        if (data.length() > 0)
        {
            byte[] buf = data.getBytes();
            this.store.addRecord(buf, 0, buf.length);
        }
    }


    public final String read(int recordId) throws RecordStoreException
    {
        return new String(this.store.getRecord(recordId));
    }


    public final void write(int recordId, String data) throws RecordStoreException
    {
        // Only a record that already holds bytes is overwritten; an empty record is left as it is.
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
     * Joins records 1 to 3. A missing record, like any store error, yields "erro".
     */
    public final String toString()
    {
        String result;

        try
        {
            result = new StringBuffer()
                .append(read(1)).append(", ")
                .append(read(2)).append(", ")
                .append(read(3)).toString();
        }
        catch (RecordStoreException e)
        {
            result = "erro";
        }

        return result;
    }
}
