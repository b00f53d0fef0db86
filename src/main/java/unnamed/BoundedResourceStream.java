/*
 * Resolves resource paths against an index held in string literals and serves each entry either as
 * a standalone class resource or as a slice of one shared pack stream. A path is first normalised
 * and then looked up in the index; the type code after a match picks direct loading or an
 * offset/length pair. BoundedResourceStream wraps the pack stream: its constructor skips to the
 * offset, and read then stops after the slice length. loadImage decodes the result into an Image
 * and rethrows any failure unchecked, while openResource returns null when the lookup fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BoundedResourceStream extends InputStream {
    /**
     * Count of bytes already returned by read, checked against length to stop at the end of the
     * slice.
     */
    private int position;
    private int length;
    /**
     * Underlying pack stream; close passes straight through to it.
     */
    private InputStream stream;

    public void close() throws IOException {
        this.stream.close();
    }

    public static Image loadImage(String path) {
        try {
            if (path.length() != 0) {
                if (path.charAt(0) != '/') {
                    path = "".concat(path);
                }
                // Backslashes become slashes first, so the token searches below only need to
                // handle '/' forms.
                path = path.replace('\\', '/');
                while (true) {
                    // Each match of this token loses two characters, and the loop repeats until no
                    // match remains.
                    int index = path.indexOf("");
                    if (index == -1) {
                        break;
                    }
                    path = path.substring(0, index).concat(path.substring(index + 2));
                }
                while (true) {
                    // Each match drops the segment before it: the text up to the last '/' before
                    // the match is kept, and three characters from the match onward are skipped.
                    int index = path.indexOf("");
                    if (index == -1) {
                        break;
                    } else if (index == 0) {
                        // A match at the start has no parent segment to remove, so the lookup
                        // fails.
                        throw new IOException();
                    } else {
                        String parent = path.substring(0, index);
                        path = parent.substring(0, parent.lastIndexOf(47)).concat(path.substring(index + 3));
                    }
                }
            }
            int length = path.length();
            int i = 0;
            while (true) {
                // Searching from i + 1 makes the first hit at least index 1, so charAt(i - 1)
                // below stays in range.
                i = "".indexOf(path, i + 1);
                if (i == -1) {
                    throw new IOException();
                }
                // A zero before the match and a zero after the type character ensure the whole
                // entry matched, not part of a longer name.
                if ("".charAt(i - 1) == 0) {
                    i += length;
                    if ("".charAt(i + 1) == 0) {
                        char type = "".charAt(i);
                        // type 1 is a standalone resource; other types index an offset/length pair in the pack
                        if (type == 1) {
                            return Image.createImage(path);
                        }
                        // Type t selects the pair at indices 2(t-2) and 2(t-2)+1; for example,
                        // type 3 reads indices 2 and 3 as offset and length.
                        int entry = type - 2 << 1;
                        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(""));
                        in.skipBytes("".charAt(entry));
                        byte[] data = new byte["".charAt(entry + 1)];
                        in.readFully(data);
                        in.close();
                        return Image.createImage(data, 0, data.length);
                    }
                }
            }
        } catch (Throwable t) {
            // Turns any failure, checked or not, into an unchecked throw so that the signature
            // declares no exceptions.
            throw sneakyThrow(t);
        }
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        // Returns -1 once length bytes are consumed, even if the pack holds more data.
        if (this.position < this.length) {
            this.position++;
            return this.stream.read();
        }
        return -1;
    }

    @Override // java.io.InputStream
    public int available() {
        return this.length - this.position;
    }

    public static InputStream openResource(Class cls, String path) {
        // The pack stream is opened before the lookup but is only used for packed entries.
        InputStream pack = cls.getResourceAsStream("");
        if (path.length() != 0) {
            if (path.charAt(0) != '/') {
                String name = cls.getName();
                // For a relative path, the package of cls becomes a directory prefix; for example,
                // class a.b.C with "x.png" gives a/b/x.png after the prefix literal.
                path = "".concat(name.substring(0, name.lastIndexOf(46) + 1).replace('.', '/')).concat(path);
            }
            path = path.replace('\\', '/');
            while (true) {
                int index = path.indexOf("");
                if (index == -1) {
                    break;
                }
                path = path.substring(0, index).concat(path.substring(index + 2));
            }
            while (true) {
                int index = path.indexOf("");
                if (index == -1) {
                    break;
                }
                if (index == 0) {
                    // This method reports failure with null, where loadImage throws.
                    return null;
                }
                String parent = path.substring(0, index);
                path = parent.substring(0, parent.lastIndexOf(47)).concat(path.substring(index + 3));
            }
        }
        int length = path.length();
        int i = 0;
        while (true) {
            i = "".indexOf(path, i + 1);
            if (i == -1) {
                return null;
            }
            if ("".charAt(i - 1) == 0) {
                i += length;
                if ("".charAt(i + 1) == 0) {
                    char type = "".charAt(i);
                    if (type == 1) {
                        return cls.getResourceAsStream(path);
                    }
                    int entry = type - 2 << 1;
                    try {
                        return new BoundedResourceStream(pack, "".charAt(entry), "".charAt(entry + 1));
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
    }

    public BoundedResourceStream(InputStream inputStream, int offset, int limit) throws IOException {
        this.length = limit;
        this.stream = inputStream;
        // skip may move fewer bytes than asked, so the loop repeats until the whole offset is
        // consumed.
        while (offset > 0) {
            offset = (int) (offset - inputStream.skip(offset));
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
