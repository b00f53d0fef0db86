package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Named entries kept in one RMS record store, one record per entry: the entry name, the time of
 * its last change, then either a list of strings or a byte block. The record store is opened on
 * first use and closed by commit, persist, reset and release; only clear deletes the data.
 */
public final class ChannelStore {

    private final String name;
    private final int maxEntries;
    private final int maxEntrySize;
    private RecordStore records;
    // entry names in record order, and name -> record id / time of last change
    private final Vector names = new Vector();
    private final Hashtable ids = new Hashtable();
    private final Hashtable times = new Hashtable();

    /**
     * -1 (or 0) means no limit. maxEntries bounds the number of entries, maxEntrySize the lines
     * of one entry; logs marks the two chat-log stores and changes nothing here.
     */
    public ChannelStore(String name, int maxEntries, int maxEntrySize, boolean logs) {
        this.name = name;
        this.maxEntries = maxEntries;
        this.maxEntrySize = maxEntrySize;
    }

    /**
     * Opens the record store if it is closed and reads the names and times of all entries.
     */
    private void open() throws Exception {
        if (records == null) {
            records = RecordStore.openRecordStore(name, true);
            names.removeAllElements();
            ids.clear();
            times.clear();
            int last = records.getNextRecordID();
            for (int id = 1; id < last; id++) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
                    String key = in.readUTF();
                    times.put(key, new Long(in.readLong()));
                    ids.put(key, new Integer(id));
                    names.addElement(key);
                } catch (Exception e) {
                }
            }
        }
    }

    private void close() {
        if (records != null) {
            try {
                records.closeRecordStore();
            } catch (Exception e) {
            }
            records = null;
        }
    }

    /**
     * Returns the reader positioned after the time field, or null when the entry does not exist.
     */
    private DataInputStream read(String key) throws Exception {
        open();
        Integer id = (Integer) ids.get(key);
        if (id == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id.intValue())));
        in.readUTF();
        in.readLong();
        return in;
    }

    /**
     * Writes one entry: a count of strings followed by the strings, or -1 followed by the bytes.
     */
    private void write(String key, String[] values, byte[] data) throws Exception {
        open();
        long time = System.currentTimeMillis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeLong(time);
        if (values != null) {
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                writeBlock(out, values[i] == null ? null : values[i].getBytes("UTF-8"));
            }
        } else {
            out.writeInt(-1);
            writeBlock(out, data);
        }
        byte[] record = bytes.toByteArray();
        Integer id = (Integer) ids.get(key);
        if (id != null) {
            records.setRecord(id.intValue(), record, 0, record.length);
        } else {
            id = new Integer(records.addRecord(record, 0, record.length));
            names.addElement(key);
            ids.put(key, id);
        }
        times.put(key, new Long(time));
    }

    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * Never null: an entry that is missing or holds bytes gives an empty array.
     */
    public final synchronized String[] getStrings(String key) {
        try {
            DataInputStream in = read(key);
            if (in != null) {
                int count = in.readInt();
                if (count > 0) {
                    String[] values = new String[count];
                    for (int i = 0; i < count; i++) {
                        byte[] data = readBlock(in);
                        values[i] = data == null ? null : new String(data, "UTF-8");
                    }
                    return values;
                }
            }
        } catch (Exception e) {
        }
        return new String[0];
    }

    public final synchronized boolean putStrings(String key, String[] values) {
        try {
            write(key, values, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void appendString(String key, String value) {
        add(key, new String[] { value });
    }

    /**
     * Appends lines to an entry and returns how many lines it holds then, or -1 when the entry
     * cannot be created (maxEntries reached) or written. Beyond maxEntrySize lines the oldest
     * lines are dropped.
     */
    public final synchronized int add(String key, String[] lines) {
        try {
            open();
            if (!ids.containsKey(key) && maxEntries > 0 && names.size() >= maxEntries) {
                return -1;
            }
            String[] old = getStrings(key);
            int drop = 0;
            if (maxEntrySize > 0 && old.length + lines.length > maxEntrySize) {
                drop = old.length + lines.length - maxEntrySize;
            }
            String[] values = new String[old.length + lines.length - drop];
            for (int i = drop; i < old.length + lines.length; i++) {
                values[i - drop] = i < old.length ? old[i] : lines[i - old.length];
            }
            write(key, values, null);
            return values.length;
        } catch (Exception e) {
            return -1;
        }
    }

    public final synchronized void putBytes(String key, byte[] data) {
        try {
            write(key, null, data);
        } catch (Exception e) {
        }
    }

    /**
     * Null when the entry is missing, holds strings or holds no bytes.
     */
    public final synchronized byte[] getBytes(String key) {
        try {
            DataInputStream in = read(key);
            if (in != null && in.readInt() == -1) {
                return readBlock(in);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public final void removeBytes(String key) {
        remove(key);
    }

    /**
     * All entry names, strings and bytes alike, oldest entry first.
     */
    public final synchronized String[] keys() {
        try {
            open();
        } catch (Exception e) {
        }
        String[] keys = new String[names.size()];
        names.copyInto(keys);
        return keys;
    }

    public final synchronized void remove(String key) {
        try {
            open();
            Integer id = (Integer) ids.get(key);
            if (id != null) {
                records.deleteRecord(id.intValue());
                names.removeElement(key);
                ids.remove(key);
                times.remove(key);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the entry's place and content; an existing entry under the new name is replaced.
     */
    public final synchronized void rename(String from, String to) {
        try {
            DataInputStream in = read(from);
            if (in == null || from.equals(to)) {
                return;
            }
            int count = in.readInt();
            String[] values = null;
            byte[] data = null;
            if (count >= 0) {
                values = new String[count];
                for (int i = 0; i < count; i++) {
                    byte[] block = readBlock(in);
                    values[i] = block == null ? null : new String(block, "UTF-8");
                }
            } else {
                data = readBlock(in);
            }
            remove(to);
            Integer id = (Integer) ids.remove(from);
            times.remove(from);
            names.setElementAt(to, names.indexOf(from));
            ids.put(to, id);
            write(to, values, data);
        } catch (Exception e) {
        }
    }

    public final synchronized boolean contains(String key) {
        try {
            open();
        } catch (Exception e) {
        }
        return ids.containsKey(key);
    }

    /**
     * Time of the entry's last change, 0 when it does not exist.
     */
    public final synchronized long getLastAccess(String key) {
        try {
            open();
        } catch (Exception e) {
        }
        Long time = (Long) times.get(key);
        return time == null ? 0L : time.longValue();
    }

    /**
     * Bytes the record store can still take.
     */
    public final synchronized int freeSpace() {
        try {
            open();
            return records.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Bytes the entry takes in the record store, 0 when it does not exist.
     */
    public final synchronized int sizeOf(String key) {
        try {
            open();
            Integer id = (Integer) ids.get(key);
            if (id != null) {
                return records.getRecordSize(id.intValue());
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Every change is written at once; commit, persist, reset and release close the record store,
     * which opens again on the next use.
     */
    public final synchronized void commit() {
        close();
    }

    public final synchronized void persist() {
        close();
    }

    public final synchronized void reset() {
        close();
    }

    public final synchronized void release() {
        close();
    }

    /**
     * Deletes every entry.
     */
    public final synchronized void clear() {
        close();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        names.removeAllElements();
        ids.clear();
        times.clear();
    }
}
