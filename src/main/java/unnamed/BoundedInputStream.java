/*
 * Serves bundled resources by path, as streams or as images, and lets one large resource hold
 * several smaller ones. Both lookups canonicalize the path, then search a packed table string for
 * it; type 1 entries load directly by name, while other types give a byte offset, length and pack
 * file index. For those, openResource wraps the pack stream in a BoundedInputStream that skips to
 * the offset and reports end of stream after the length, and loadImage reads the bytes and decodes
 * them itself.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BoundedInputStream extends InputStream {
    /**
     * Count of bytes handed out so far, compared against limit by available and read.
     */
    private int position;
    private int limit;
    private InputStream source;

    /**
     * Counts only the bytes left inside the window, not whatever the wrapped stream still holds.
     */
    public int available() {
        return limit - position;
    }

    public void close() throws IOException {
        source.close();
    }

    /**
     * Returns -1 once limit bytes have been served, even if the source has more.
     */
    public int read() throws IOException {
        if (position < limit) {
            position++;
            return source.read();
        }
        return -1;
    }

    /**
     * Skips are repeated because skip may move fewer bytes than asked; for example skip 100 might
     * take 60 and then 40.
     */
    public BoundedInputStream(InputStream source, int skip, int limit) throws IOException {
        this.limit = limit;
        this.source = source;
        while (skip > 0) {
            skip -= source.skip(skip);
        }
    }

    public static Image loadImage(String path) {
        try {
            if (path.length() != 0) {
                if (path.charAt(0) != '/') {
                    // Relative paths get a fixed prefix here, unlike openResource, which also adds
                    // the package directory.
                    path = "" + path;
                }
                path = path.replace('\\', '/');
                // Removes every occurrence of a two-character marker.
                while (true) {
                    int canonicalizationIndex = path.indexOf("");
                    if (canonicalizationIndex == -1) {
                        break;
                    }
                    path = path.substring(0, canonicalizationIndex) + path.substring(canonicalizationIndex + 2);
                }
                // Each three-character marker is removed along with the path segment before it.
                while (true) {
                    int canonicalizationIndex = path.indexOf("");
                    if (canonicalizationIndex == -1) {
                        break;
                    }
                    // A marker at the very start has no parent segment to drop, so the path is
                    // rejected.
                    if (canonicalizationIndex == 0) {
                        throw new IOException();
                    }
                    String parent = path.substring(0, canonicalizationIndex);
                    parent = parent.substring(0, parent.lastIndexOf('/'));
                    path = parent + path.substring(canonicalizationIndex + 3);
                }
            }
            int pathlen = path.length();
            int i = 0;
            // look the path up in the packed resource table
            while (true) {
                // Searching from i + 1 means a match at index 0 is never taken, so charAt(i - 1)
                // stays in range.
                i = "".indexOf(path, i + 1);
                if (i == -1) {
                    throw new IOException();
                }
                // Matches must start right after a zero char and be followed by a type char and a
                // zero, so a name that is only part of a longer one is skipped.
                if ("".charAt(i - 1) != 0) {
                    continue;
                }
                i += pathlen;
                if ("".charAt(i + 1) != 0) {
                    continue;
                }
                int type = "".charAt(i);
                if (type == 1) {
                    return Image.createImage(path);
                }
                // Type 2 maps to entry 0 and type 3 to entry 3; each entry is three chars: skip,
                // length and pack index.
                int entry = (type - 2) * 3;
                // With pack index 2 and a width of 10 in charAt(0), the pack name starts at 21 and
                // ends at the next zero char.
                int nameStart = 1 + "".charAt(entry + 2) * "".charAt(0);
                String pack = "".substring(nameStart, "".indexOf(0, nameStart));
                DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(pack));
                in.skipBytes("".charAt(entry));
                int dataLen = "".charAt(entry + 1);
                byte[] data = new byte[dataLen];
                in.readFully(data);
                in.close();
                return Image.createImage(data, 0, dataLen);
            }
        } catch (Throwable thrown) {
            // Any failure, including a missing path, reaches the caller unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null rather than throwing when the path is missing or points above the root.
     */
    public static InputStream openResource(Class clazz, String path) {
        if (clazz == null) {
            throw new NullPointerException();
        }
        if (path.length() != 0) {
            if (path.charAt(0) != '/') {
                String classPath = clazz.getName();
                // A class named a.b.C yields the directory a/b/.
                classPath = classPath.substring(0, classPath.lastIndexOf('.') + 1).replace('.', '/');
                path = "" + classPath + path;
            }
            path = path.replace('\\', '/');
            while (true) {
                int canonicalizationIndex = path.indexOf("");
                if (canonicalizationIndex == -1) {
                    break;
                }
                path = path.substring(0, canonicalizationIndex) + path.substring(canonicalizationIndex + 2);
            }
            while (true) {
                int canonicalizationIndex = path.indexOf("");
                if (canonicalizationIndex == -1) {
                    break;
                }
                if (canonicalizationIndex == 0) {
                    return null;
                }
                String parent = path.substring(0, canonicalizationIndex);
                parent = parent.substring(0, parent.lastIndexOf('/'));
                path = parent + path.substring(canonicalizationIndex + 3);
            }
        }
        int pathlen = path.length();
        int i = 0;
        while (true) {
            i = "".indexOf(path, i + 1);
            if (i == -1) {
                // A path absent from the table is reported as null.
                return null;
            }
            if ("".charAt(i - 1) != 0) {
                continue;
            }
            i += pathlen;
            if ("".charAt(i + 1) != 0) {
                continue;
            }
            int type = "".charAt(i);
            if (type == 1) {
                return clazz.getResourceAsStream(path);
            }
            int entry = (type - 2) * 3;
            int nameStart = 1 + "".charAt(entry + 2) * "".charAt(0);
            String pack = "".substring(nameStart, "".indexOf(0, nameStart));
            try {
                // The returned stream shows only the entry's bytes; closing it closes the pack
                // stream.
                return new BoundedInputStream(clazz.getResourceAsStream(pack), "".charAt(entry), "".charAt(entry + 1));
            } catch (IOException e) {
                return null;
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the exception is thrown as-is and the return value is never
        // produced.
        throw (T) thrown;
    }
}
