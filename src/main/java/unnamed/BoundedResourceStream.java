package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BoundedResourceStream extends InputStream {
    private int position;
    private int length;
    private InputStream stream;

    public void close() throws IOException {
        this.stream.close();
    }

    public static Image loadImage(String str) {
        try {
            if (str.length() != 0) {
                if (str.charAt(0) != '/') {
                    str = "".concat(str);
                }
                str = str.replace('\\', '/');
                while (true) {
                    int indexOf = str.indexOf("");
                    if (indexOf == -1) {
                        break;
                    }
                    str = str.substring(0, indexOf).concat(str.substring(indexOf + 2));
                }
                while (true) {
                    int indexOf2 = str.indexOf("");
                    if (indexOf2 == -1) {
                        break;
                    } else if (indexOf2 == 0) {
                        throw new IOException();
                    } else {
                        String substring = str.substring(0, indexOf2);
                        str = substring.substring(0, substring.lastIndexOf(47)).concat(str.substring(indexOf2 + 3));
                    }
                }
            }
            int length = str.length();
            int i = 0;
            while (true) {
                i = "".indexOf(str, i + 1);
                if (i == -1) {
                    throw new IOException();
                }
                if ("".charAt(i - 1) == 0) {
                    i += length;
                    if ("".charAt(i + 1) == 0) {
                        char charAt = "".charAt(i);
                        // type 1 is a standalone resource; other types index an offset/length pair in the pack
                        if (charAt == 1) {
                            return Image.createImage(str);
                        }
                        int i2 = charAt - 2 << 1;
                        DataInputStream dataInputStream = new DataInputStream(str.getClass().getResourceAsStream(""));
                        dataInputStream.skipBytes("".charAt(i2));
                        byte[] bArr = new byte["".charAt(i2 + 1)];
                        dataInputStream.readFully(bArr);
                        dataInputStream.close();
                        return Image.createImage(bArr, 0, bArr.length);
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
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

    public static InputStream openResource(Class cls, String str) {
        InputStream resourceAsStream = cls.getResourceAsStream("");
        if (str.length() != 0) {
            if (str.charAt(0) != '/') {
                String name = cls.getName();
                str = "".concat(name.substring(0, name.lastIndexOf(46) + 1).replace('.', '/')).concat(str);
            }
            str = str.replace('\\', '/');
            while (true) {
                int indexOf = str.indexOf("");
                if (indexOf == -1) {
                    break;
                }
                str = str.substring(0, indexOf).concat(str.substring(indexOf + 2));
            }
            while (true) {
                int indexOf2 = str.indexOf("");
                if (indexOf2 == -1) {
                    break;
                }
                if (indexOf2 == 0) {
                    return null;
                }
                String substring = str.substring(0, indexOf2);
                str = substring.substring(0, substring.lastIndexOf(47)).concat(str.substring(indexOf2 + 3));
            }
        }
        int length = str.length();
        int i = 0;
        while (true) {
            i = "".indexOf(str, i + 1);
            if (i == -1) {
                return null;
            }
            if ("".charAt(i - 1) == 0) {
                i += length;
                if ("".charAt(i + 1) == 0) {
                    char charAt = "".charAt(i);
                    if (charAt == 1) {
                        return cls.getResourceAsStream(str);
                    }
                    int i2 = charAt - 2 << 1;
                    try {
                        return new BoundedResourceStream(resourceAsStream, "".charAt(i2), "".charAt(i2 + 1));
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
    }

    public BoundedResourceStream(InputStream inputStream, int i, int i2) throws IOException {
        this.length = i2;
        this.stream = inputStream;
        while (i > 0) {
            i = (int) (i - inputStream.skip(i));
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
