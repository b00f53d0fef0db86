/*
 * Loads localized strings lazily from the /im.lng resource and formats them. getFormattedString
 * fills one of two cached arrays on first use through loadStrings. loadStrings follows a header of
 * offsets, walks each block of the resource and copies its UTF strings into consecutive slots. The
 * per-locale array is reloaded whenever the locale reference set by setLocale differs from the one
 * last loaded. detectLanguage fixes langIndex once from the platform locale, and that index
 * selects which header offset loadStrings follows; placeholders %1, %2 and so on are then replaced
 * with the caller's arguments.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads strings out of the /im.lng resource. Ids below 1000 come from the shared table, ids from
 * 1000 on from the table whose language tag matches the selected locale.
 */
public final class Localization {
    /**
     * Candidate tags checked by detectLanguage; this must be declared before langIndex because
     * static fields initialize in textual order.
     */
    private static String[] locales = GraphicsUtil.split("en_GB,de_DE", ',');
    /**
     * Chosen once at class load and used by loadStrings to pick which header offset to follow.
     */
    private static final int langIndex = detectLanguage();
    /**
     * Shared by loadStrings and closeStream; null means the resource has to be reopened before the
     * next read.
     */
    private static DataInputStream langStream = null;
    private static String locale;
    /**
     * Locale whose strings indexedStrings currently holds; compared with locale by reference.
     */
    private static String currentLocale;
    private static String[] singleStrings = null;
    private static String[] indexedStrings = null;

    /**
     * Only newLocale is stored and the other two arguments are ignored; the next lookup of an id
     * of 1000 or more reloads the per-locale table.
     */
    public static final void setLocale(String newLocale, String unused, int unusedFlag) {
        locale = newLocale;
    }

    /**
     * Reruns detection on every call instead of returning the cached langIndex.
     */
    public static final int getLangIndex() { return detectLanguage(); }

    /**
     * If the stream supports mark, a successful reset rewinds it and keeps it for reuse; otherwise
     * it is closed and cleared so the next read reopens the resource. loadStrings calls this
     * before each skip that treats an offset as absolute.
     */
    private static void closeStream() {
        if (langStream != null) {
            try {
                if (langStream.markSupported()) {
                    try {
                        langStream.reset();
                        return;
                    } catch (IOException e) {
                    }
                }
                langStream.close();
            } catch (IOException e) {
            }

            langStream = null;
        }
    }

    public static final synchronized String getString(int id) {
        return getFormattedString(id, null);
    }

    public static final synchronized String getFormattedString(int id, String[] args) {
        String text;
        // Ids from 1000 index indexedStrings from 0, so id 1003 reads slot 3.
        if (id >= 1000) {
            if (locale != currentLocale) {
                currentLocale = locale;
                loadStrings(-1, -2);
            }
            text = indexedStrings[id - 1000];
        } else {
            if (singleStrings == null) {
                loadStrings(-2, -1);
            }
            text = singleStrings[id];
        }

        // A slot left null, for example by a failed or partial load, yields "NoLang".
        if (text == null) {
            return "NoLang";
        }

        if (args == null) {
            return text;
        }

        // Each pass replaces every %k with args[k-1], so "%1 of %2" with {"3","5"} gives "3 of 5".
        // from moves past the inserted text, so a replacement that itself contains the marker is
        // not expanded again; a null argument inserts "null".
        for (int i = 0; i < args.length; i++) {
            String marker = "%" + (i + 1);
            String replacement = args[i];
            int from = 0;
            while (text.indexOf(marker, from) > -1) {
                int pos = text.indexOf(marker, from);
                text = text.substring(0, pos) + replacement + text.substring(pos + marker.length());
                from = pos + String.valueOf(replacement).length();
            }
        }

        return text;
    }

    private static int detectLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return 0;
        }
        // Normalizes "de-AT" to "de_at"; a few two-letter codes are then mapped to other language
        // codes.
        locale = locale.replace('-', '_').toLowerCase();
        if (locale.equals("ae")) {
            locale = "en";
        } else if (locale.equals("cf")) {
            locale = "fr";
        } else if (locale.equals("xl")) {
            locale = "es";
        }

        // An exact match wins at once; otherwise the last tag sharing the first two letters is
        // used, so "de_at" falls back to index 1 ("de_de"), and anything unmatched gets 0.
        int bestIdx = 0;
        for (int i = 0; i < locales.length; ++i) {
            String curr = locales[i].toLowerCase();
            if (curr.equals(locale)) {
                return i;
            }
            if (curr.startsWith(locale.substring(0, 2))) {
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * singleId -2 fills singleStrings, indexedId -2 fills indexedStrings, and singleId -1 selects
     * the per-locale rows. A non-negative id returns just that string of a block. The arrays are
     * reallocated before reading, so a failed load leaves null slots.
     */
    private static String loadStrings(int singleId, int indexedId) {
        if (singleId == -2) {
            singleStrings = new String[75];
        }
        if (indexedId == -2) {
            indexedStrings = new String[250];
        }

        try {
            if (langStream == null) {
                InputStream res = BoundedResourceStream.openResource(locales.getClass(), "/im.lng");
                langStream = new DataInputStream(res);
            }

            if (langStream != null) {
                int tagOffset = 0;
                langStream.readByte();
                byte count = langStream.readByte();
                // pos counts the bytes read so far, so skip(x - pos) turns an absolute offset x
                // into a relative skip.
                int pos = 3;
                // The third header byte must exceed langIndex; otherwise null is returned and the
                // newly allocated array stays empty.
                if (langStream.readByte() <= langIndex) {
                    closeStream();
                    return null;
                }

                int i = 0;
                // Reads langIndex + 1 offsets and keeps the last one; for langIndex 1 that is two
                // ints, leaving pos at 11.
                while (i <= langIndex) {
                    ++i;
                    tagOffset = langStream.readInt();
                    pos += 4;
                }

                langStream.skip(tagOffset - pos);
                int[] blockOffsets = new int[count];

                for (i = 0; i < count; ++i) {
                    blockOffsets[i] = langStream.readInt();
                }

                closeStream();
                // j runs on across blocks, so a block of 40 strings fills slots 0 to 39 and the
                // next block starts at 40.
                int j = 0;

                for (int block = 0; block < count; ++block) {
                    if (langStream == null) {
                        InputStream res = BoundedResourceStream.openResource(locales.getClass(), "/im.lng");
                        langStream = new DataInputStream(res);
                    }

                    langStream.skip(blockOffsets[block]);
                    // Accounts for the count byte and the bodyOffset int that follow the skip.
                    pos = blockOffsets[block] + 1 + 4;
                    byte localeStrings = langStream.readByte();
                    int bodyOffset = langStream.readInt();
                    int[] rowOffsets = new int[localeStrings];

                    for (i = 0; i < localeStrings; ++i) {
                        pos += 4;
                        rowOffsets[i] = langStream.readInt();
                    }

                    if (singleId == -1) {
                        // find the row whose language tag matches the selected locale
                        for (int row = 0; row < localeStrings; ++row) {
                            // Each row holds a length-prefixed tag; if none equals locale, reading
                            // continues after the last row's tag.
                            langStream.skip(rowOffsets[row] - pos);
                            int tagStart = rowOffsets[row] + 1;
                            byte tagLength = langStream.readByte();
                            byte[] tag = new byte[tagLength];
                            // pos becomes the end of the tag: its start plus the bytes actually
                            // read.
                            pos = langStream.read(tag, 0, tagLength) + tagStart;
                            if (locale.equals(new String(tag))) {
                                break;
                            }
                        }

                        short strings = langStream.readShort();
                        for (i = 0; i < strings; ++i) {
                            String text = langStream.readUTF();
                            if (indexedId == -2) {
                                indexedStrings[j] = text;
                                ++j;
                            } else if (indexedId == i) {
                                closeStream();
                                return text;
                            }
                        }
                    } else {
                        // Shared blocks skip straight to bodyOffset without scanning tags.
                        langStream.skip(bodyOffset - pos);
                        short strings = langStream.readShort();
                        for (i = 0; i < strings; ++i) {
                            String text = langStream.readUTF();
                            if (singleId == -2) {
                                singleStrings[j] = text;
                                ++j;
                            } else if (singleId == i) {
                                closeStream();
                                return text;
                            }
                        }
                    }

                    // Released after every block, so the next block offset is skipped from the
                    // reset point or from a fresh stream.
                    closeStream();
                }
            }
        } catch (Exception e) {
            // On an exception the stream is released and "NoLang" is returned; slots already
            // filled are kept.
            closeStream();
            return "NoLang";
        } catch (Throwable t) {
            closeStream();
            // Other throwables are rethrown only after the stream is released.
            throw t;
        }
        closeStream();
        return "NoLang";
    }
}
