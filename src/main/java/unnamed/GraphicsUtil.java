/*
 * Static helpers for a MIDP client that share state through static fields. Images decoded from
 * bytes, scaled, or cut from icon strips are kept in imageCache under string keys. evictCache
 * trims that cache before images are inserted, and loadScaledImage and drawThumb read entries
 * back, falling back to a default icon or a grey box. Icon ids pack a resource file and a frame;
 * getIcon splits strips into frames, and drawAligned draws one frame through a clip.
 * loadDictionary must run before encodeMarkup can replace known words with two-char private-use
 * codes, which decodeToken and decodeNext read back and lookupWord maps to text.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Characters after which wrapText may end a line.
     */
    private static final char[] wrapBreakChars = new char[] {' ', ',', '.', '@'};
    /**
     * Shared cache from string key to a scaled or full Image, or to the String "loading" placed by
     * loadImageAsync; readers such as loadScaledImage check instanceof Image, so that placeholder
     * counts as absent.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Charset used by decodeString, set lazily by detectEncoding on first use.
     */
    private static String encoding;
    /**
     * getIcon stores icons whose id has bit 0x2000000 set here and all others in altIconCache;
     * clearAndCollect empties only altIconCache.
     */
    private static Hashtable iconCache = new Hashtable();
    private static Hashtable altIconCache = new Hashtable();
    /**
     * Length of the longest dictionary word, set by loadDictionary; encodeMarkup uses it to bound
     * candidate matches.
     */
    private static int maxWordLength;
    private static int minWordLength;
    /**
     * First characters of all dictionary words, each Character mapped to itself, so encodeMarkup
     * can skip positions where no word can start.
     */
    private static Hashtable firstCharSet;
    public static int wordGroupCount;
    /**
     * Dictionary words, with the group number of each at the same index in wordCodes;
     * loadDictionary fills both.
     */
    public static String[] words;
    public static short[] wordCodes;
    /**
     * Localized group names split on ';'; once non-null it marks the dictionary as loaded.
     */
    public static String[] wordGroups;

    /**
     * Draws the requested frame of the image getIcon returns for id; when no icon loads,
     * drawAligned draws nothing.
     */
    public static final void drawIcon(final int id, Graphics g, int frameCount, int frame, int alignment,
                                      int iconWidth, int iconHeight) {
        Image image = getIcon(id);
        drawAligned(image, g, frameCount, frame, alignment);
    }

    // Encodes a dictionary word as a marked group char followed by the word code offset into the private use area
    public static final void appendCode(StringBuffer sb, char group, short delta) {
        sb.append((char)(0x100 | group));
        sb.append((char)('\uE100' + delta));
    }

    public static final void appendPrefixed(StringBuffer buf, char prefix, String name) {
        buf.append(prefix);
        buf.append(name);
    }

    /**
     * getBytes with the charset name throws UnsupportedEncodingException when the runtime lacks
     * UTF-8, and the platform's microedition.encoding property is used instead.
     */
    private static void detectEncoding() {
        try {
            "".getBytes("UTF-8");
            encoding = "UTF-8";
        } catch (UnsupportedEncodingException eUTF) {
            encoding = System.getProperty("microedition.encoding");
        }
    }

    /**
     * Adds the icon only when key is absent and the icon loads; an existing entry, including a
     * "loading" placeholder, is left as it is.
     */
    public static final void cacheIcon(final int iconId, final String key) {
        if(!imageCache.containsKey(key)) {
            Image icon = getIcon(iconId);
            if(icon != null) {
                evictCache();
                imageCache.put(key, icon);
            }
        }
    }

    /**
     * Scales to exactly 32 by 32 whatever the source aspect ratio, then caches it under key after
     * eviction.
     */
    public static final void cacheScaledImage(Image raw, String key) {
        Image scaled = GraphicsUtil.scaleImage(raw, 32, 32);
        if(scaled != null) {
            evictCache();
            imageCache.put(key, scaled);
        }
    }

    /**
     * Dimensions come from the header before decoding, so an image over 100000 pixels (400 by 300
     * gives 120000) is dropped without being decoded; undecodable data is also dropped silently,
     * and what is kept is stored as a 32 by 32 copy.
     */
    public static final void cacheImageBytes(String key, byte[] data) {
        int[] size = readImageSize(data);
        if (size.length != 2 || (size[0] * size[1] > 100000)) {
            return;
        }
        Image raw;
        try {
            raw = Image.createImage(data, 0, data.length);
        } catch (Exception imagee) {
            return;
        }
        Image scaled = GraphicsUtil.scaleImage(raw, 32, 32);
        if(scaled != null) {
            evictCache();
            imageCache.put(key, scaled);
        }
    }

    public static final Image loadImageUrl(String url) {
        byte[] photoData = null;
        try {
            if (url.startsWith("http://")) {
                photoData = SessionTransport.download(url, 40000);
                if (url.startsWith(ImpsClient.getStringSetting((short)40))) {
                    ImpsClient.savePhoto(url, photoData);
                }
            }
            if (photoData != null && photoData.length > 0) {
                int[] size = readImageSize(photoData);
                if (size.length != 2 || (size[0] * size[1] > 100000)) {
                    return null;
                }
                return Image.createImage(photoData, 0, photoData.length);
            }
        } catch (Exception imagee) {
            return null;
        } catch (Throwable x) {
        }
        return null;
    }

    /**
     * Maps values 1 to 4, the non-zero results of classify, to localized names; 0 and every other
     * value give null.
     */
    public static final String getTypeName(final byte system) {
        switch (system) {
            case 1: {
                return Localization.getString(1106);
            }
            case 2: {
                return Localization.getString(1107);
            }
            case 3: {
                return Localization.getString(1108);
            }
            case 4: {
                return Localization.getString(1109);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * detectEncoding runs on the first call only; later calls return the stored charset.
     */
    public static final String getEncoding() {
        if (encoding == null) {
            detectEncoding();
        }
        return encoding;
    }

    public static final String[] splitSemicolon(String input) {
        return split(input, ';');
    }

    /**
     * Parses as a long and then narrows, so a number outside int range wraps instead of falling
     * back: "4294967297" gives 1. Null or malformed text gives defaultInt.
     */
    public static final int parseIntOr(String intStr, int defaultInt) {
        return (int)parseLongOr(intStr, defaultInt);
    }

    private static void appendTrimmed(StringBuffer s, StringBuffer t) {
        String str = t.toString();
        if (str.trim().length() > 0) {
            s.append(str);
        } else {
            s.append(str);
        }
    }

    public static final synchronized void removeCached(String key) {
        imageCache.remove(key);
    }

    public static final synchronized void clearCache() {
        imageCache.clear();
    }

    /**
     * Decodes with the charset found by detectEncoding; if that name is not supported, the result
     * is "" rather than an exception.
     */
    public static final String decodeString(byte[] bytes) {
        if (encoding == null) {
            detectEncoding();
        }
        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Relies on the fixed layout of Date.toString, "EEE MMM dd HH:mm:ss zzz yyyy", whose
     * characters 11 to 15 are the local hour and minute as "HH:mm".
     */
    public static final String currentTimeHm() {
        long now = System.currentTimeMillis();
        return new Date(now).toString().substring(11, 16);
    }

    /**
     * Trims before parsing; null input throws inside the try and, like malformed text, yields
     * defaultLong.
     */
    public static final long parseLongOr(String longStr, long defaultLong) {
        try {
            return Long.parseLong(longStr.trim());
        }
        catch (Exception nfe) {
            return defaultLong;
        }
    }

    /**
     * Chars that Character reports as upper- or lower-case are kept; every other char is raised by
     * 100, so '1' (49) becomes 149 and a space (32) becomes 132, wrapping past 0xFFFF as char
     * arithmetic does.
     */
    public static final String rotateNonAlpha(String s) {
        char[] chars = s.toCharArray();
        for (int c = 0; c < chars.length; ++c) {
            if (!Character.isUpperCase(chars[c]) && !Character.isLowerCase(chars[c])) {
                chars[c] += '\u0064';
            }
        }
        return String.valueOf(chars);
    }

    /**
     * wordCodes holds group numbers, not word positions, so this returns the first word loaded for
     * group groupId; that is how a code written by encodeMarkup maps back to text. No match gives
     * "", and loadDictionary must have run first.
     */
    public static final String lookupWord(int groupId) {
        for (int i = 0; i < wordCodes.length; ++i) {
            if (wordCodes[i] == groupId) {
                return words[i];
            }
        }
        return "";
    }

    /**
     * A Vector gives the text of its first element, unwrapping nested Vectors; an empty Vector,
     * null or any other type gives "".
     */
    public static final String asText(Object value) {
        if (value instanceof String) {
            return (String)value;
        }
        if (value instanceof Vector) {
            Vector vals = (Vector)value;
            if (vals.size() > 0) {
                return asText(vals.elementAt(0));
            }
            return "";
        }
        return "";
    }

    /**
     * null fails the instanceof test and gives ""; otherwise at most len leading chars are kept.
     */
    public static final String truncate(String s,int len) {
        if (s instanceof String)
        {
            if (s.length() > len)
                return s.substring(0,len);
            return s;
        }
        else
        {
            return "";
        }
    }

    /**
     * A property that is missing or empty in the application descriptor yields fallback.
     */
    public static final String getAppPropertyOr(String key, String fallback) {
        String value = AppController.midlet.getAppProperty(key);
        if (isEmpty(value)) {
            value = fallback;
        }
        return value;
    }

    /**
     * indexOfToken returns 0 for the first token and the index of the preceding ';' for later
     * ones, so deleting token length plus one removes the token with one separator. "a;bb;c"
     * without "bb" becomes "a;c;" (the trailing ';' is added by indexOfToken), and removing "a"
     * from that leaves "c;".
     */
    public static final boolean removeToken(StringBuffer buf, String token) {
        int i = indexOfToken(buf, token);
        if (i != -1) {
            buf.delete(i, i + token.length() + 1);
            return true;
        }
        return false;
    }

    /**
     * The upper bound is exclusive, so F8FF itself does not count.
     */
    private static boolean isPrivateUse(char c) {
        if (c >= '\uE000' && c < '\uF8FF') {
            return true;
        }
        return false;
    }

    /**
     * Drops only the alternate icon cache, leaving iconCache and imageCache intact, then asks the
     * VM to collect.
     */
    public static final void clearAndCollect() {
        if(altIconCache != null) {
            altIconCache.clear();
        }
        System.gc();
    }
    public static final boolean isEmpty(String s){
        return s == null || s.length() == 0;
    }

    /**
     * The "loading" placeholder stops repeat calls for the same name from starting another thread;
     * lookups that need an Image ignore it.
     */
    public static final void loadImageAsync(final String alias, final String name) {
        if(!imageCache.containsKey(name)) {
            imageCache.put(name, "loading");
            new Thread(new ImpsClient(alias, name)).start();
        }
    }

    /**
     * Acts only once the cache holds at least int config 52 entries. It then removes every key not
     * starting with string setting 40, so entries under that prefix are kept, and the cache can
     * stay at or above the limit when enough keys share it. Callers run it just before putting an
     * image.
     */
    private static void evictCache() {
        if(imageCache.size() >= ImpsClient.getIntConfig((short)52)) {
            String prefix = ImpsClient.getStringSetting((short)40);
            Enumeration keys = imageCache.keys();
            while(keys.hasMoreElements()){
                String key = (String)keys.nextElement();
                if(!key.startsWith(prefix)) {
                    imageCache.remove(key);
                }
            }
            System.gc();
        }
    }

    /**
     * Calls with "a" (not final) and then "b" (final) build "a;b"; a null token appends nothing
     * but still gets its separator, and a null buffer is ignored.
     */
    public static final void appendItem(StringBuffer sb, String newToken, boolean isFinal) {
        if (sb != null) {
            if (newToken == null) {
                newToken = "";
            }
            sb.append(newToken);
            if (!isFinal) {
                sb.append(';');
            }
        }
    }

    /**
     * A '.' or ',' counts only at the end of s or before a space, so "3.5" and "a,b" do not break
     * but "end." and "a, b" do.
     */
    private static boolean isSentenceBreak(char c, String s, int i) {
        if ((c == '.') || (c == ',')) {
            i++;
            if (i == s.length()) {
                return true;
            }
            if (i < s.length() && (s.charAt(i) == ' ')) {
                return true;
            }
        }
        return false;
    }

    /**
     * After stripDomain, 10 to 18 characters made only of digits, '+' and '-' qualify:
     * "+12-3456789" (11 chars) passes, while 9 digits or any letter fails.
     */
    public static final boolean isPhoneNumber(String name) {
        if(!isEmpty(name)) {
            name = ImpsClient.stripDomain(name);
            if(name != null) {
                int len = name.length();
                if((len >= 10) && len <= 18) {
                    for(int i = 0; i < len; i++){
                        char c = name.charAt(i);
                        if(!Character.isDigit(c) && c != '+' && c != '-') {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 4 when the normalized, lower-cased alias contains "system". Otherwise the base is 0
     * if it holds an ASCII letter a to z and 1 if not, plus 2 when any char is neither a
     * lower-case letter nor a digit. So "abc123" gives 0, "12345" gives 1, "ab_c" gives 2, "12_34"
     * gives 3, and an empty result gives 1.
     */
    public static final byte classify(String alias) {
        alias = ImpsClient.normalizeKey(ImpsClient.stripDomain(alias));
        alias = alias.toLowerCase();
        if (alias == null || alias.length() == 0) {
            return 1;
        }
        if (alias.toLowerCase().indexOf("system") != -1) {
            return 4;
        }
        byte b = 1;
        byte[] bytes = alias.toLowerCase().getBytes();
        for (short i = 0; i < bytes.length; ++i) {
            if (bytes[i] > 96 && bytes[i] < 123) {
                b = 0;
                break;
            }
        }
        for (short i = 0; i < alias.length(); ++i) {
            if (!Character.isLowerCase(alias.charAt(i)) && !Character.isDigit(alias.charAt(i))) {
                return (byte)(b + 2);
            }
        }
        return b;
    }

    /**
     * Negative input counts as zero. 1505 minutes gives 1 day (1440), 1 hour (65 / 60) and 5
     * minutes, each followed by its localized unit; zero parts are left out, except that a total
     * of exactly zero prints the minutes part alone.
     */
    public static final String formatDuration(long totalMinutes) {
        StringBuffer str = new StringBuffer();
        if (totalMinutes <= 0L) {
            totalMinutes = 0L;
        }
        int days = (int)(totalMinutes / 1440L);
        int hours = (int)(totalMinutes % 1440L) / 60;
        int minutes = (int)(totalMinutes % 60L);
        if (days > 0) {
            str.append(new StringBuffer().append(days).append(" ").append(Localization.getString(1158)).toString());
        }
        if (hours > 0) {
            if (str.length() > 0) {
                str.append(" ");
            }
            str.append(new StringBuffer().append(hours).append(" ").append(Localization.getString(1159)).toString());
        }
        if (minutes > 0 || totalMinutes == 0L) {
            if (str.length() > 0) {
                str.append(" ");
            }
            str.append(new StringBuffer().append(minutes).append(" ").append(Localization.getString(1160)).toString());
        }
        return str.toString();
    }

    /**
     * Keeps the last two characters of the decimal form: 7 gives "07", 42 stays "42" and 123 gives
     * "23"; -5 is two chars long and is returned unchanged.
     */
    public static final String twoDigits(int i) {
        String str = Integer.toString(i);
        if (str != null) {
            int strLen = str.length();
            switch (strLen) {

                case 1: {
                    str = new StringBuffer().append("0").append(str).toString();
                    break;
                }
                default: {
                    if (strLen > 2) {
                        str = str.substring(strLen - 2);
                    }
                    break;
                }

            }
        } else {
            str = "00";
        }
        return str;
    }

    /**
     * Copies the text between matches and puts dest in place of each one, scanning left to right
     * without overlap: ("a..b..c", "..", " ") gives "a b c". A sequence with no match comes back
     * as a copy.
     */
    public static final String replaceAll(String sequence, String target, String dest) {
        int start = 0;
        int end = -1;
        String ret = "";
        while ((end = sequence.indexOf(target, start)) >= 0) {
            ret = new StringBuffer().append(ret).append(sequence.substring(start, end)).append(dest).toString();
            start = end + target.length();
        }
        if (start < sequence.length()) {
            ret = new StringBuffer().append(ret).append(sequence.substring(start)).toString();
        }
        return ret;
    }

    /**
     * With cached set, the scaled copy is stored under "thmb_" plus the url, apart from the full
     * image kept under the url. frameCount both switches scaling in loadScaledImage (1 scales) and
     * is the frame count for drawAligned.
     */
    public static final void drawThumb(String imageurl, Graphics g, int frameCount, int frame, int alignment, int iconWidth,
                                       int iconHeight, boolean cached) {
        String key;
        if (cached) {
            key = new StringBuffer().append("thmb_").append(imageurl).toString();
        } else {
            key = imageurl;
        }
        Image img = loadScaledImage(imageurl, key, frameCount, iconWidth, iconHeight);
        if (img != null) {
            drawAligned(img, g, frameCount, frame, alignment);
        }
        System.gc();
    }

    /**
     * Sorts case-insensitively, then puts first at the front and drops entries exactly equal to it
     * (a case-sensitive test); other duplicates stay. {"b","A","c"} with first "c" gives
     * {"c","A","b"}, and with an empty first only the sorted list is returned.
     */
    public static final String[] prependUnique(String[] items, String first) {
        int[] order = GraphicsUtil.sortedIndices(items, true);
        Vector uniqueItems = new Vector(order.length);
        if (!isEmpty(first)) {
            uniqueItems.addElement(first);
        }
        for (int i = 0; i < order.length; ++i) {
            if (!isEmpty(first)) {
                if (!items[order[i]].equals(first)) {
                    uniqueItems.addElement(items[order[i]]);
                }
                continue;
            }
            uniqueItems.addElement(items[order[i]]);
        }
        String[] uniqueArr = new String[uniqueItems.size()];
        uniqueItems.copyInto(uniqueArr);
        return uniqueArr;
    }

    /**
     * Lookup order is a ready Image under key, then the full image under imageurl, then the
     * default icon, then a grey box of maxWidth x maxHeight. Scaling happens only when
     * scaleMode is 1 and the image exceeds that box. Only the image found under imageurl is
     * cached under key. The box needs positive sizes, or createImage throws.
     */
    public static final Image loadScaledImage(final String imageurl, final String key, int scaleMode, int maxWidth, int maxHeight) {
        System.gc();
        Image img = null;
        Image cached_img = null;
        Image bigimg = null;
        // A "loading" placeholder under key fails the instanceof test and falls through to the
        // other sources.
        if (imageCache.containsKey(key)) {
            Object o = imageCache.get(key);
            if (o instanceof Image) {
                return (Image)o;
            }
        }
        if (imageCache.containsKey(imageurl)) {
            Object o = imageCache.get(imageurl);
            if (o instanceof Image) {
                bigimg = (Image)o;
            }
        }
        cached_img = bigimg;
        // Scaling produces exactly maxWidth by maxHeight without keeping the aspect ratio; if it
        // throws, the unscaled image is kept and cached instead.
        if (cached_img != null && scaleMode == 1 && maxWidth > 0) {
            if (maxWidth < cached_img.getWidth() || maxHeight < cached_img.getHeight()) {
                try {
                    cached_img = scaleImage(bigimg, maxWidth, maxHeight);
                }
                catch (Throwable y) {
                    y.printStackTrace();
                }
            }
        }
        // An existing entry under key, such as a placeholder, is not replaced.
        if (cached_img != null && !imageCache.containsKey(key)) {
            evictCache();
            imageCache.put(key, cached_img);
        }
        img = cached_img;
        if (img == null) {
            // By getIcon's packing this id selects file index 5 with frame 0 and no strip, and
            // since bit 0x2000000 is clear it is held in altIconCache. This fallback is not
            // written to imageCache.
            bigimg = GraphicsUtil.getIcon(327680);
            cached_img = bigimg;
            if (cached_img != null && scaleMode == 1 && maxWidth > 0) {
                if (maxWidth < cached_img.getWidth() || maxHeight < cached_img.getHeight()) {
                    try {
                        cached_img = scaleImage(bigimg, maxWidth, maxHeight);
                    }
                    catch (Throwable y) {
                        y.printStackTrace();
                    }
                }
            }
            img = cached_img;
            if (img == null) {
                // Plain grey placeholder when neither the image nor the default icon is available
                cached_img = Image.createImage(maxWidth, maxHeight);
                Graphics gtemp = cached_img.getGraphics();
                gtemp.setColor(14540253);
                gtemp.fillRect(0, 0, maxWidth, maxHeight);
                // Returns an immutable copy of the filled box.
                img = Image.createImage(cached_img);
            }
        }
        return img;
    }

    /**
     * Stores the decoded image unchanged when maxWidth is not positive or the image already fits
     * the box, and a scaled copy otherwise. A failed scale leaves key untouched, while a decode
     * failure from createImage reaches the caller.
     */
    public static final void cacheScaledBytes(final byte[] body, final String key, int maxWidth, int maxHeight) {
        Image i = Image.createImage(body, 0, body.length);
        if (i == null || maxWidth <= 0 || (maxWidth >= i.getWidth() && maxHeight >= i.getHeight())) {
            evictCache();
            imageCache.put(key, i);
        } else {
            try {
                Image n = scaleImage(i, maxWidth, maxHeight);
                evictCache();
                imageCache.put(key, n);
            }
            catch (Throwable x) {}
        }
        System.gc();
    }

    /**
     * Appends ';' to a non-empty sb that lacks one, so the caller's buffer changes. Tokens are
     * compared whole: in "a;bb;c" the token "bb" returns 1, the index of the ';' before it, and
     * the first token returns 0. An empty buffer gives -1.
     */
    public static final int indexOfToken(StringBuffer sb, String token) {
        int len = sb.length();
        if (len != 0) {
            int last = 0;
            StringBuffer tk = new StringBuffer();
            if (sb.charAt(len - 1) != ';') {
                sb.append(';');
            }
            for (int i = 0; i < sb.length(); ++i) {
                char c = sb.charAt(i);
                if (c == ';') {
                    if (tk.toString().equals(token)) {
                        return last;
                    }
                    last = i;
                    tk.setLength(0);
                }
                else {
                    tk.append(c);
                }
            }
        }
        return -1;
    }

    /**
     * Plain-text tokens (no group and no code) are merged: further tokens are read into tokenText
     * and appended until one carries a group or code, and the start of that token is returned so
     * the next call reads it. For "ab cd" followed by a word code, buffer ends as "ab cd" and the
     * index of the code is returned. A first token that has a group or code is returned alone.
     */
    public static final int decodeNext(String encoded, int start, int end, StringBuffer buffer, final char[] group,
                                       final short[] wordCode) {
        int i = decodeToken(encoded, start, end, buffer, group, wordCode);
        if (group[0] == '\0' && wordCode[0] == -1) {
            if (i < end) {
                char[] subGroup = new char[] { '\0' };
                short[] subCode = new short[] { -1 };
                StringBuffer tokenText = new StringBuffer(end - i);
                do {
                    int j = i;
                    i = decodeToken(encoded, j, end, tokenText, subGroup, subCode);
                    if (subGroup[0] != '\0' || subCode[0] != -1) {
                        return j;
                    }
                    buffer.append(tokenText.toString());
                } while (i < end);
            }
        }
        return i;
    }

    /**
     * Reads one token from encoded[start, end): a two-char dictionary code, a group marker followed
     * by text, or plain text. group is '\0' and wordCode is -1 when not set.
     */
    public static final int decodeToken(String encoded, int start, int end, StringBuffer buffer, final char[] group,
                                        final short[] wordCode) {
        buffer.setLength(0);
        group[0] = '\0';
        boolean newToken = false;
        wordCode[0] = -1;
        char c = encoded.charAt(start);
        int i = start + 1;
        // A private-use first char is either a code marker, with bit 0x100 set and the code in the
        // next char, or a group marker whose text follows.
        if (isPrivateUse(c)) {
            if ((c & '\u0100') == 0x100) {
                group[0] = (char)(c ^ '\u0100');
                // Subtracting 57600 (0xE100) undoes the offset appendCode added.
                wordCode[0] = (short)(encoded.charAt(i) - 57600);
                return i + 1;
            }
            group[0] = c;
        }
        else {
            // Plain text begins at start itself, so its first char goes into buffer.
            --i;
        }
        // Text runs on through spaces and '.' or ',' breaks; the first other char after a break,
        // or any private-use char, ends the token without being consumed. "ab cd" read from 0
        // fills "ab " and returns 3. The i - 1 > start test means the first plain char is always
        // taken.
        while (i < end) {
            char ch = encoded.charAt(i++);
            if (ch == ' ' || isSentenceBreak(ch, encoded, i - 1)) {
                newToken = true;
            }
            else if ((newToken || isPrivateUse(ch)) && (i - 1 > start)) {
                return i - 1;
            }
            buffer.append(ch);
        }
        return i;
    }

    /**
     * frameCount is the number of frames across img and frameToDraw is the one shown. Alignment 1
     * centres and 8 right-aligns in the clip; other values keep x at 0.
     */
    public static final void drawAligned(Image img, Graphics g, int frameCount, int frameToDraw, int alignment) {
        if (img != null) {
            // frameCount must be positive; frameWidth is the integer share, so a 61 px image in 3
            // frames gives 20 px frames.
            int frameWidth = img.getWidth() / frameCount;
            int moveX = 0;
            switch (alignment) {
                case 1: {
                    moveX = (g.getClipWidth() - frameWidth) / 2;
                    break;
                }
                case 8: {
                    moveX = g.getClipWidth() - frameWidth;
                    break;
                }
            }
            if (frameCount > 1) {
                int oldX = g.getClipX();
                int oldY = g.getClipY();
                int oldWidth = g.getClipWidth();
                int oldHeight = g.getClipHeight();
                // Clip to one frame and shift the strip left so only that frame shows: a 60 px
                // image with frameCount 3 draws frame 2 at moveX - 40. The old clip is restored
                // afterwards.
                g.clipRect(moveX, 0, frameWidth, img.getHeight());
                int xpos = moveX - frameToDraw * frameWidth;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so xpos and 0 are the top-left
                // corner.
                g.drawImage(img, xpos, 0, 20);
                g.setClip(oldX, oldY, oldWidth, oldHeight);
            }
            else {
                g.drawImage(img, moveX, 0, 20);
            }
        }
    }

    /**
     * Nearest-neighbour scaling: for each target pixel the whole source is drawn through a 1 by 1
     * clip, shifted so source pixel (x * sourceWidth / newWidth, y * sourceHeight / newHeight)
     * lands on it. When 64 px is halved to 32, target x 10 takes source x 20 by drawing at -10. It
     * costs one drawImage per target pixel and returns an immutable copy.
     */
    public static final Image scaleImage(Image source, int newWidth, int newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Image scaled = Image.createImage(newWidth, newHeight);
        Graphics g = scaled.getGraphics();
        for (int y = 0; y < newHeight; ++y) {
            for (int x = 0; x < newWidth; ++x) {
                g.setClip(x, y, 1, 1);
                int dx = x * sourceWidth / newWidth;
                int dy = y * sourceHeight / newHeight;
                g.drawImage(source, x - dx, y - dy, 20);
            }
        }
        return Image.createImage(scaled);
    }

    /**
     * Bubble sort over an index array that leaves items untouched, stops after a pass with no
     * swaps and keeps equal items in order. {"b","C","a"} gives [2,0,1] when ignoring case and
     * [1,2,0] otherwise, since "C" sorts before lower case.
     */
    public static final int[] sortedIndices(String[] items, boolean ignoreCase) {
        int size = items.length;
        int[] order = new int[size];
        for (int i = 0; i < size; ++i) {
            order[i] = i;
        }
        for (int i = 0; i < size - 1; ++i) {
            boolean swapped = false;
            for (int j = 0; j < size - 1 - i; ++j) {
                if ((ignoreCase && items[order[j]].toLowerCase().compareTo(items[order[j + 1]].toLowerCase()) > 0) || (!ignoreCase && items[order[j]].compareTo(items[order[j + 1]]) > 0)) {
                    int tmp = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = tmp;
                    swapped = true;
                }
            }
            if (!swapped) {
                break;
            }
        }
        return order;
    }

    /**
     * Separators between or before items give empty strings, but one trailing separator adds no
     * item: "a;;b" gives {"a","","b"} and "a;b;" gives {"a","b"}. Null or empty input gives null.
     */
    public static final String[] split(String input, char c) {
        if(!GraphicsUtil.isEmpty(input)){
            int i = 0;
            int count = 0;
            while((i = input.indexOf(c, i)) != -1) {
                count++;
                i++;
            }
            if(input.charAt(input.length() - 1) != c) {
                ++count;
            }
            i = 0;
            int j = 0;
            String[] items = new String[count];
            int itemIndex = 0;

            while ((j = input.indexOf(c, i)) != -1) {
                items[itemIndex] = input.substring(i, j);
                itemIndex++;
                i = j + 1;
            }
            if(itemIndex < count) {
                items[count - 1] = input.substring(i);
            }
            return items;
        }
        return null;
    }

    /**
     * Wraps message into lines no wider than screenWidth. A positive firstLineWidth holds the
     * first line to that width instead; if no break point fits it, every line uses screenWidth.
     * Break chars stay at the end of the line they close. A word wider than a line is cut at the
     * longest prefix that fits.
     */
    public static final Vector wrapText(String message, Font font, int firstLineWidth, int screenWidth) {
        Vector lines = new Vector();
        int msgPixels = font.stringWidth(message);
        if (firstLineWidth <= 0) {
            if (msgPixels <= screenWidth) {
                lines.addElement(message);
                return lines;
            }
        }
        else if (msgPixels <= firstLineWidth) {
            lines.addElement(message);
            return lines;
        }
        int j = 0;
        int k = 0;
        char[] chars = message.toCharArray();
        int lastWhitespace = -1;
        // Break chars are zeroed in a copy; message itself stays intact for measuring and
        // substrings.
        for (int c = 0; c < chars.length; ++c) {
            for (int i = 0; i < wrapBreakChars.length; ++i) {
                if (chars[c] == wrapBreakChars[i]) {
                    chars[c] = '\0';
                    break;
                }
            }
        }
        int msgLen = message.length();
        // Finds the last break whose prefix, break included, fits firstLineWidth.
        if (firstLineWidth > 0) {
            while (j < msgLen) {
                if (chars[j] == '\0') {
                    int pixels = font.substringWidth(message, 0, j + 1);
                    if (pixels > firstLineWidth) {
                        break;
                    }
                    lastWhitespace = j;
                }
                ++j;
            }
        }
        if (lastWhitespace >= 0) {
            k = 1 + lastWhitespace;
            j = k;
            lines.addElement(message.substring(0, k));
            lastWhitespace = -1;
        }
        // Each pass moves j to the next break or the last char and measures from k. While the run
        // fits, its break is remembered and the scan goes on. Once it does not fit, the line ends
        // after the remembered break, or at the longest fitting prefix when there is none, and a
        // fitting tail is emitted whole. With 5 px chars and screenWidth 30, "aa bb cc" gives "aa
        // bb " and "cc".
        while (k < msgLen) {
            int lineLength;
            while (j < msgLen && chars[j] != '\0') {
                ++j;
            }
            if (j == msgLen) {
                --j;
            }
            int pixels = font.substringWidth(message, k, j - k + 1);
            if (pixels > screenWidth) {
                if (lastWhitespace < 0) {
                    lineLength = j - k;
                    while (lineLength > 0 && font.substringWidth(message, k, lineLength) > screenWidth) {
                        --lineLength;
                    }
                }
                else {
                    lineLength = 1 + lastWhitespace - k;
                }
            }
            else if (j == msgLen - 1) {
                lineLength = j - k + 1;
            }
            else {
                lastWhitespace = j;
                lineLength = 0;
            }
            if (lineLength > 0) {
                lines.addElement(message.substring(k, k + lineLength));
                k += lineLength;
                j = k;
                lastWhitespace = -1;
            }
            else {
                ++j;

            }
        }
        return lines;
    }

    // The icon id packs the file index (bits 16-23), the last frame index (bits 8-15) and the frame (bits 0-7)
    public static final synchronized Image getIcon(final int iconId) {
        Hashtable hash = iconCache;
        // Ids with bit 0x2000000 set live in iconCache and all others in altIconCache; the key is
        // the id in hex.
        if ((iconId & 0x2000000) != 0x2000000) {
            hash = altIconCache;
        }
        String key = Integer.toHexString(iconId);
        Image icon = (Image)hash.get(key);
        if (icon == null) {
            int unpackFrame = (iconId & 0xFF) >> 0;
            int unpackFileIndex = (iconId & 0xFF0000) >> 16;
            int unpackMaxFrame = (iconId & 0xFF00) >> 8;
            if (unpackFileIndex >= 0 && unpackFileIndex < ImpsClient.IMAGE_FILES.length) {
                String resourceName = ImpsClient.IMAGE_FILES[unpackFileIndex];
                if (!isEmpty(resourceName)) {
                    String url = new StringBuffer().append("/imps/graphics/").append(resourceName).toString();
                    Image strip = null;
                    // A resource that fails to load leaves icon null and caches nothing, so the
                    // next call tries again.
                    try {
                        strip = BoundedResourceStream.loadImage(url);
                    }
                    catch (Exception ex) {}
                    if (strip != null) {
                        // A non-zero last frame index splits the strip into that many plus one
                        // equal frames and caches each under the id carrying its own frame byte,
                        // so sibling frames later hit the cache. A 48 px strip with last index 2
                        // gives 16 px frames, with frame 1 taken from x 16. A frame index above
                        // the last gives null.
                        if (unpackMaxFrame != 0) {
                            int frameWidth = strip.getWidth() / (unpackMaxFrame + 1);
                            Image frame = strip;
                            icon = null;
                            int baseiconId = iconId & 0xFFFFFF00;
                            for (int f = 0; f <= unpackMaxFrame; ++f) {
                                frame = Image.createImage(strip, f * frameWidth, 0, frameWidth, frame.getHeight(), 0);
                                if (frame == null) {
                                    return null;
                                }
                                hash.put(Integer.toHexString(baseiconId | f << 0), frame);
                                if (f == unpackFrame) {
                                    icon = frame;
                                }
                            }
                            return icon;
                        }
                        // A single-image file is cached whole under the requested id.
                        if (key != null) {
                            hash.put(key, strip);
                        }
                        icon = strip;
                    }
                }
            }
        }
        return icon;
    }

    public static final StringBuffer encodeMarkup(String text) {
        int textLen = text.length();
        StringBuffer buf = new StringBuffer(textLen);
        StringBuffer currentText = new StringBuffer();
        boolean newToken = false;
        for (int i = 0; i < textLen; ++i) {
            boolean newSentence = false;
            char ch = text.charAt(i);
            if (ch < ' ') {
                ch = ' ';
            }
            int bestIndex = -1;
            int bestMatch = 0;
            // Caps candidate length at the chars left, so the substring below stays inside text.
            int maxTokenLen = Math.min(maxWordLength, textLen - i);
            Character character = null;
            try {
                if (GraphicsUtil.isEmpty(text)) {
                    character = null;
                    bestIndex = -1;
                }
                else {
                    character = new Character(text.charAt(i));
                    if (firstCharSet.get(character) == null) {
                        bestIndex = -1;
                    }
                    else {
                        int wordCount = words.length;
                        for (int j = 0; j < wordCount; ++j) {
                            if (words[j].length() <= maxTokenLen) {
                                if (words[j].charAt(0) != character.charValue()) {
                                    continue;
                                }
                                if (words[j].compareTo(text.substring(i, i + words[j].length())) != 0) {
                                    continue;
                                }
                                if (words[j].length() > bestMatch) {
                                    bestIndex = j;
                                    bestMatch = words[j].length();
                                }
                            }
                        }
                        if (bestIndex < 0) {
                            bestIndex = -1;
                        }
                    }
                }
            }
            catch (Exception w) {
                bestIndex = -1;
            }
            if (bestIndex >= 0) {
                if (currentText.length() > 0) {
                    appendTrimmed(buf, currentText);
                    currentText.setLength(0);
                    newToken = false;
                }
                appendCode(buf, '\uE004', wordCodes[bestIndex]);
                i += words[bestIndex].length() - 1;
            }
            else {
                // Pending text is flushed before a '.' or ',' break and before the first non-space
                // char after spaces; each flush appends the text unchanged, so this splits
                // segments without altering the output.
                if (ch != ' ') {
                    if (newToken || isSentenceBreak(ch, text, i)) {
                        newSentence = true;
                    }
                }
                else {
                    newToken = true;
                }
                if (newSentence) {
                    appendTrimmed(buf, currentText);
                    currentText.setLength(0);
                    newToken = false;
                }
                currentText.append(ch);
            }
        }
        appendTrimmed(buf, currentText);
        return buf;
    }

    /**
     * Reads pixel width and height from an image header without decoding the image. The result has
     * two elements, {0, 0} for fewer than 4 bytes or when no size is found.
     */
    public final static int[] readImageSize(final byte[] data) {
        int length = data.length;
        boolean foundMarker = false;
        if (length >= 4) {
            System.gc();
            int i = 0;
            // 0 = GIF, 1 = PNG; no signature within the first bytes is treated as JPEG (2)
            int imageType = -1;
            // Only offsets 0 to 2 are checked for the signatures; i reaching 3 means none matched.
            for (; i + 2 < 5; ++i) {
                if ((data[i] & 0xFF) == 71 && (data[i + 1] & 0xFF) == 73 && (data[i + 2] & 0xFF) == 70) {
                    imageType = 0;
                    break;
                }
                if ((data[i] & 0xFF) == 80 && (data[i + 1] & 0xFF) == 78 && (data[i + 2] & 0xFF) == 71) {
                    imageType = 1;
                    break;
                }
            }
            if (i == 3) {
                imageType = 2;
            }
            int width = 0;
            int height = 0;
            // Looks for the two-byte marker 255, 192 and reads big-endian 16-bit height and then
            // width from 5 to 8 bytes after it. The search then repeats past that point, and a
            // later marker within bounds overrides both values.
            if (imageType == 2) {
                int pos;
                for (pos = 0; pos + 1 < length; ++pos) {
                    if (((data[pos] & 0xFF) == 255) && ((data[pos + 1] & 0xFF) == 192))
                    {
                        new StringBuffer().append("Found FFC at: ").append(pos).toString();
                        foundMarker = true;
                        new StringBuffer().append("data[i]: ").append(data[pos] & 0xFF).append("** data[i+1]: ").append(data[pos + 1] & 0xFF).toString();
                        break;
                    }
                }
                if (!foundMarker) {
                    new StringBuffer().append("NOT FOUND FFC at: ").append(pos).toString();
                }
                if (pos + 8 < length) {
                    height = (data[pos + 5] & 0xFF) << 8 | data[pos + 6] & 0xFF;
                    new StringBuffer().append("\nwidth: ").append(height).toString();
                    width = (data[pos + 7] & 0xFF) << 8 | data[pos + 8] & 0xFF;
                    pos += 9;
                    new StringBuffer().append("\nlength: ").append(width).toString();
                }
                if (pos < length) {
                    for (; pos + 1 < length; ++pos) {
                        if (((data[pos] & 0xFF) == 255) && ((data[pos + 1] & 0xFF) == 192))
                        {
                            new StringBuffer().append("##### Found FFC at: ").append(pos).toString();
                            new StringBuffer().append("data[i]: ").append(data[pos] & 0xFF).append("** data[i+1]: ").append(data[pos + 1] & 0xFF).toString();
                            break;
                        }
                    }
                    if (pos + 8 < length) {
                        height = (data[pos + 5] & 0xFF) << 8 | data[pos + 6] & 0xFF;
                        new StringBuffer().append("\nwidth: ").append(height).toString();
                        width = (data[pos + 7] & 0xFF) << 8 | data[pos + 8] & 0xFF;
                        new StringBuffer().append("\nlength: ").append(width).toString();
                    }
                }
            }
            else if (imageType == 1) {
                int pos;
                for (pos = 0; pos + 3 < length; ++pos) {
                    if (((data[pos] & 0xFF) == 73) && ((data[pos + 1] & 0xFF) == 72) && ((data[pos + 2] & 0xFF) == 68)
                            && ((data[pos + 3] & 0xFF) == 82)) {
                        new StringBuffer().append("#####  Found PNG pattern at: ").append(pos).toString();
                        break;
                    }
                }
                if (pos + 11 < length) {
                    width = (((data[pos + 4] & 0xFF) << 8 | data[pos + 5] & 0xFF) << 8 | data[pos + 6] & 0xFF) << 8 | data[pos + 7] & 0xFF;
                    height = (((data[pos + 8] & 0xFF) << 8 | data[pos + 9] & 0xFF) << 8 | data[pos + 10] & 0xFF) << 8 | data[pos + 11] & 0xFF;
                }
            }
            else if (9 < length) {
                width = (data[7] & 0xFF) << 8 | data[6] & 0xFF;
                height = (data[9] & 0xFF) << 8 | data[8] & 0xFF;
            }
            return new int[] { width, height };
        }
        return new int[] { 0, 0 };
    }

    /**
     * Runs once, guarded by wordGroups. Word-list entries are separated by spaces, with \"
     * standing for a quote and ".." for a space inside an entry; each entry must be non-empty for
     * charAt(0).
     */
    public static final void loadDictionary() {
        if(wordGroups == null) {
            String wordList = Localization.getString(1023);
            String groupWords = Localization.getString(1024);
            String groupNames = Localization.getString(1025);
            words = GraphicsUtil.split(wordList, ' ');
            wordCodes = new short[words.length];
            wordGroups = GraphicsUtil.split(groupNames, ';');
            firstCharSet = new Hashtable();
            for(int i = 0; i < words.length; i++){
                if(words[i].indexOf("\\\"") != -1){
                    words[i] = GraphicsUtil.replaceAll(words[i], "\\\"", "\"");
                }
                if(words[i].indexOf("..") != -1){
                    words[i] = GraphicsUtil.replaceAll(words[i], "..", " ");
                }
               Character c = new Character(words[i].charAt(0));
               firstCharSet.put(c, c);
            }
            // Group-list entries are cumulative word indices where the next group begins, not
            // counts: with "2 5" and five words, words 0 and 1 get group 0 and words 2 to 4 get
            // group 1.
            String[] wordCounts = GraphicsUtil.split(groupWords, ' ');
            wordGroupCount = wordGroups.length;
            minWordLength = 255;
            int group = -1;
            maxWordLength = 0;
            int groupCutoff = 0;
            for ( int i = 0; i < words.length; i++){
                if(i == groupCutoff){
                     group++;
                     groupCutoff = GraphicsUtil.parseIntOr(wordCounts[group], 0);
                }
                wordCodes[i] = (short)group;
                int len = words[i].length();
                maxWordLength = Math.max(maxWordLength, len);
                minWordLength = Math.min(minWordLength, len);
            }
            GraphicsUtil.sortedIndices(words, false);
        }

    }
}
