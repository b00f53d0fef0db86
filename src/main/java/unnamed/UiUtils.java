/*
 * Static helpers for a MIDP user interface that format text and times, edit semicolon-separated
 * field lists, load, scale, cache and draw images, and encode message text against a word table.
 * Fetched or decoded images go into imageCache under a path key, and getScaledImage and
 * drawThumbnail read them back from there. getGraphicImage loads bundled graphics into two
 * separate caches keyed by hex index. initTables fills the shared word, group and first-character
 * tables, so it has to run before encodeWords can match anything or lookupWordByGroup can be
 * called. encodeWords turns known words into private-use character pairs that scanToken and
 * readToken split back out.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtils {
	/**
	 * Characters after which wrapText may break a line; '@' is included alongside space and
	 * punctuation.
	 */
	private final static char[] breakChars = new char[] {' ', ',', '.', '@'};
	/**
	 * Maps an image path or URL to an Image, or to the String "loading" while loadImageAsync has a
	 * fetch in progress, so readers must check instanceof Image.
	 */
	private static Hashtable imageCache = new Hashtable();
	private static String encoding;
	/**
	 * Graphics whose index has bit 0x2000000 set are cached here, all others in altGraphicsCache;
	 * keys are the hex string of the index.
	 */
	private static Hashtable graphicsCache = new Hashtable();
	private static Hashtable altGraphicsCache = new Hashtable();
	
	public static int entryCount;
	public static String[] words;
	public static short[] groupIndices;
	public static String[] imagePaths;
	
	/**
	 * Longest and shortest word lengths, set by initTables; encodeWords uses maxKeyLength to bound
	 * each match attempt.
	 */
	private static int maxKeyLength;
	private static int minKeyLength;
	/**
	 * Used as a set: each key maps to itself, holding every first character of a table word so
	 * encodeWords can skip positions where no word can start.
	 */
	private static Hashtable firstCharIndex;

	public static final String currentTimeText() {
		final long now = System.currentTimeMillis();
		// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 16 are
		// the HH:mm part.
		final String displayTime= (new Date(now)).toString().substring(11, 16);
		return displayTime;
	}
	
	public static final String[] splitBySemicolon(final String str) {
		return splitByChar(str, ';');
	}	

	public static final void drawGraphic(int graphicId, Graphics g, int frameCount, int frameIndex, int alignMode, int highlight, int animDuration) {
		drawImageAligned(getGraphicImage(graphicId), g, frameCount, frameIndex, alignMode);
	}

	/**
	 * Writes a two-character pair that scanToken decodes: the flag with bit 256 set, then 57600
	 * plus the value. For example, flag 57348 and value 5 give 57604 and 57605, both in the
	 * private-use range that isPrivateUseChar tests.
	 */
	public static final void appendSpecialChar(final StringBuffer dst, final char flag, final short val) {
		dst.append((char) (flag | 256));
		dst.append((char) (57600 + val));
	}

	public static final void appendCharAndText(final StringBuffer dst, final char flag, final String text) {
		dst.append(flag);
		dst.append(text);
	}
	
	/**
	 * A null field is written as empty, and the ';' separator is added unless this is the last
	 * field. A null buffer is ignored.
	 */
	public static final void appendField(final StringBuffer buf, String field, final boolean last) {
		if(buf != null) {			
			if(field == null) {
				field = "";
			}
			buf.append(field);
			
			if(!last) {
				buf.append(';');
			}
		}		
	}
	
	public static final boolean isNullOrEmpty(final String str) {
		return str == null || str.length() == 0;
	}
	
	public static final String getEncoding() {
		if(encoding == null) {
			detectEncoding();
		}
		return encoding;
	}
	
	/**
	 * Clears only altGraphicsCache; graphicsCache and imageCache keep their entries.
	 */
	public static final void clearImageCache() {
		if(altGraphicsCache != null) {
			altGraphicsCache.clear();  
		}
		System.gc();
	}
	
	
	/**
	 * Covers 57344 up to but excluding 63743, the range that holds the flag and value characters
	 * built by appendSpecialChar.
	 */
	private static boolean isPrivateUseChar(final char ch) {
		return ch >= 57344 && ch < 63743;
	}
	
	/**
	 * indexOfField returns the start of the field for the first field and the preceding ';' for
	 * later ones, so deleting field length plus one removes "field;" or ";field" respectively. For
	 * "a;bb;c;" and "bb" the index is 1, and delete(1, 4) leaves "a;c;".
	 */
	public static final boolean removeField(final StringBuffer buf, final String field) {
		final int index = indexOfField(buf, field);
		if(index != -1) {
			buf.delete(index, index + field.length() + 1);
			return true;
		}
		return false;
	}	
	
	/**
	 * Adds 100 to every character that is neither upper nor lower case, such as digits, spaces and
	 * punctuation; for example '1' (49) becomes 149. Letters pass through unchanged.
	 */
	public static final String shiftNonLetters(final String str) {
		char[] text = str.toCharArray();
				
		for(int i = 0; i < text.length; i++) {
			if(!Character.isUpperCase(text[i]) && !Character.isLowerCase(text[i])) {
				text[i] += 100;
			}	
		}
		
		return String.valueOf(text);
	}
	
	/**
	 * groupIndices is filled by initTables, which must run first. This is a linear scan that
	 * returns the first word in the group, or "" when no word has that group.
	 */
	public static final String lookupWordByGroup(final int group) {
		for(int i = 0; i < groupIndices.length; i++) {
			if(groupIndices[i] == group) {
				return words[i];
			}
		}
		return "";
	}

	/**
	 * An empty property value counts as missing, so the default is returned for both null and "".
	 */
	public static final String getAppPropertyOrDefault(final String property, final String defaultValue) {
		final String value = AppController.midlet.getAppProperty(property);

		if(!isNullOrEmpty(value)) {
			return value;
		}
		return defaultValue;
	}
	
	public static final String truncateString(final String str, final int len) {
		if(str instanceof String) {
			if(str.length() > len) {
				return str.substring(0, len);
			}
			return str;
		}
		return "";
	}

	/**
	 * A Vector yields the string form of its first element, resolved recursively; anything else,
	 * including null or an empty Vector, gives "".
	 */
	public static final String asString(final Object obj) {
		if(obj instanceof String) {
			return (String) obj;
		}
		
		if(obj instanceof Vector) {
			final Vector objs = (Vector) obj;
			
			if(objs.size() > 0) {
				return asString(objs.elementAt(0));
			}
		}		
		return "";
	}
	
	/**
	 * Types 1 to 4 match the values classifyText returns for non-zero results; any other type,
	 * including the 0 that classifyText can return, gives null.
	 */
	public static final String getTypeLabel(final byte type) {
		switch(type) {
			case 1: {
				return Lang.getString(1106);
			}
			case 2: {
				return Lang.getString(1107);
			}		
			case 3: {
				return Lang.getString(1108);
			}		
			case 4: {
				return Lang.getString(1109);
			}
			default: {
				return null;
			}
		}
	}
	
	public static final synchronized void clearCache() {
		imageCache.clear();
	}
	
	public static final synchronized void removeFromCache(final String url) {
		imageCache.remove(url);
	}
	
	private static void appendTrimmed(final StringBuffer buf, final StringBuffer temp) {
		final String phrase = temp.toString();
		if(phrase.trim().length() > 0) {
			buf.append(phrase);
		} else {
			buf.append(phrase);
		}
	}

	/**
	 * The string is parsed as a long and then cast, so values outside the int range wrap rather
	 * than fall back; for example, "4294967297" yields 1.
	 */
	public static final int parseIntOr(final String s, final int or) {
		return (int) parseLongOr(s, or);
	}
	
	// Time formatting
	public static final String formatDuration(long mins) {
		final StringBuffer buf = new StringBuffer(); 
		
		if (mins <= 0) { mins = 0; }
		
		final long minsInDay = 24 * 60;
		final long minsInHour = 60;
		final int days = (int) (mins / minsInDay);
		final int hours = (int) (mins % minsInDay) / 60;
		final int minutes = (int) (mins % minsInHour);
		
		if (days > 0) {
			buf.append(days + " " + Lang.getString(1158));
		}
		if (hours > 0) {
			if (buf.length() > 0) { buf.append(" "); }
			buf.append(hours + " " + Lang.getString(1159));
		}
		if (minutes > 0 || mins == 0) {
			if (buf.length() > 0) { buf.append(" "); }
			buf.append(minutes + " " + Lang.getString(1160));
		}
		
		return buf.toString();
	}
	
	/**
	 * Pads one digit with a leading zero and keeps only the last two characters of longer numbers:
	 * 7 gives "07" and 2024 gives "24".
	 */
	public final static String twoDigits(final int num) {
		String s = Integer.toString(num);
		
		if (s != null) {
			int len = s.length();
			
			if (len == 1) {
				return "0" + s;
			} else if (len > 2) {
				return s.substring(len - 2);
			} else {
				return s;
			}
		}
		return "00";
	}
	
	/**
	 * Runs only once the cache has reached the size limit in setting 52. It then drops every entry
	 * whose key does not begin with the URL prefix in setting 40, so images under that prefix
	 * survive trimming.
	 */
	private static void trimCache() {
		if (imageCache.size() >= ContactManager.getIntSetting((short) 52)) {
			final String imagesUrl = ContactManager.getSetting((short) 40);
			Enumeration x = imageCache.keys();
		
			while (x.hasMoreElements()) {
				String keyString = (String) x.nextElement();
				
				if (!keyString.startsWith(imagesUrl)) {
					imageCache.remove(keyString);	 
				}
			}
			System.gc();
		}	
	}
	
	/**
	 * The "loading" placeholder marks the key as taken, so repeated calls for the same image start
	 * only one thread until the entry is replaced or removed.
	 */
	public static final void loadImageAsync(final String ID, final String contactImage) {
		if (!imageCache.containsKey(contactImage)) {
			imageCache.put(contactImage, "loading");
			new Thread(new ContactManager(ID, contactImage)).start();
		}
	}
	
	public final static void cacheGraphic(int name, String imagePath) {
		if (!imageCache.containsKey(imagePath)) {
			Image image = getGraphicImage(name);
			if ( image != null ) {
				trimCache();
				imageCache.put(imagePath, image);
			}
		}
	}
	
	public final static void cacheThumbnail(final Image full, final String imagePath) {
		Image scaled = scaleImage(full, 32, 32);
		
		if (scaled != null) {
			trimCache();
			imageCache.put(imagePath, scaled);
		}
	}

	/**
	 * The header dimensions are read before decoding, and images over 100000 pixels are skipped;
	 * for example, 400x300 gives 120000 and is never decoded. Accepted images are stored as 32x32
	 * thumbnails, and decode failures store nothing.
	 */
	public final static void cacheImageBytes(final String imagePath, final byte[] bytes) {
		final int[] imageDim = readImageDimensions(bytes);
		if (imageDim.length == 2 && (imageDim[0] * imageDim[1] <= 100000)) {
			Image image = null;
			
			try {
				image = Image.createImage(bytes, 0, bytes.length);
			} catch (Exception e) { return; }
			Image scaled = scaleImage(image, 32, 32);
			if (scaled != null) {
				trimCache();
				imageCache.put(imagePath, scaled);
			}
		}
	}
	
	public final static Image loadImageFromUrl(final String imagePath) {
		try {
			byte[] imageBytes = null;
			
			if (imagePath.startsWith("http://")) {
				imageBytes = RequestEncoder.fetchBytes(imagePath, 40000);
				
				if (imagePath.startsWith(ContactManager.getSetting((short) 40))) {
					ContactManager.saveImage(imagePath, imageBytes);
				}
			}

			if (imageBytes != null && imageBytes.length > 0) {
				final int[] imageDim = readImageDimensions(imageBytes);
				
				if (imageDim.length == 2 && (imageDim[0] * imageDim[1] <= 100000)) {
					return Image.createImage(imageBytes, 0, imageBytes.length);
				}
			}
		} catch (Exception e) { 
			return null;
		} catch (Throwable e) {
			return null;
		}
		return null;
	}

	/**
	 * Looks first for a cached scaled image under dstImagePath, then for a source image under
	 * srcImagePath, which it scales and stores under dstImagePath. It next tries graphic 0x50000,
	 * and finally returns a grey blank of the requested size. Scaling happens only for alignMode 1
	 * with a positive maxWidth, and only when the image exceeds either bound; it stretches to
	 * exactly maxWidth by maxHeight without keeping the aspect ratio.
	 */
	public final static Image getScaledImage(final String srcImagePath, final String dstImagePath, final int alignMode, final int maxWidth, final int maxHeight) {
		System.gc();
		
		Image appImage = null;

		// If a cached scaled representation of the image exists, use it. 
		if (imageCache.containsKey(dstImagePath)) {
			Object cachedValue = imageCache.get(dstImagePath);
			
			// A "loading" placeholder is a String, so it fails this test and the lookup falls
			// through.
			if (cachedValue instanceof Image) {
				return (Image) cachedValue;
			}
		}
		
		// Otherwise, try to load the full-size representation. 
		if (imageCache.containsKey(srcImagePath)) {
			Object cachedValue = imageCache.get(srcImagePath);
			
			if (cachedValue instanceof Image) {
				appImage = (Image) cachedValue;
			}
		}
				
		if (appImage != null) {
			if (alignMode == 1 && maxWidth > 0) {
				if (maxWidth < appImage.getWidth() || maxHeight < appImage.getHeight()) {
					try {
						appImage = scaleImage(appImage, maxWidth, maxHeight);
					} catch (Throwable e) {
						e.printStackTrace();
					}					
				}
			}
		}
		
		if (appImage != null) {
			if (!imageCache.containsKey(dstImagePath)) {
				trimCache();
				imageCache.put(dstImagePath, appImage);
			}
		}
			
		if (appImage == null) {
			// If not in full-size or scaled cache, try to fallback on default image.
			appImage = getGraphicImage(0x50000);

			if (appImage != null) {
				if (alignMode == 1 && maxWidth > 0) {
					if (maxWidth < appImage.getWidth() || maxHeight < appImage.getHeight()) {
						try {
							appImage = scaleImage(appImage, maxWidth, maxHeight);
						} catch (Throwable e) {
							e.printStackTrace();
						}						
					}
				}	
			}
		
			// Otherwise, return blank image of requested dimensions. 
			if (appImage == null) {
				final Image blank = Image.createImage(maxWidth, maxHeight);
				final Graphics g = blank.getGraphics();
				g.setColor(0xDDDDDD);
				g.fillRect(0, 0, maxWidth, maxHeight);
				// Image.createImage(Image) returns an immutable copy of the mutable blank.
				return Image.createImage(blank);
			}
		}

		return appImage;
	}
	
	/**
	 * The image is scaled only when it exceeds either bound; otherwise the full image is cached as
	 * is. If scaling throws, nothing is stored.
	 */
	public final static void cacheScaledImage(final byte[] fullSizeImageBytes, final String dstImagePath, final int maxWidth, final int maxHeight) {
		final Image appImage = Image.createImage(fullSizeImageBytes, 0, fullSizeImageBytes.length);
		if (appImage != null && maxWidth > 0 && (maxWidth < appImage.getWidth() || maxHeight < appImage.getHeight())) {
			try {
				final Image scaledContactImage = scaleImage(appImage, maxWidth, maxHeight);
				trimCache();
				imageCache.put(dstImagePath, scaledContactImage);
			} catch (Throwable e) {}
		} else {
			trimCache();				
			imageCache.put(dstImagePath, appImage);
		}
		System.gc();
	}
	
	
	/**
	 * The index packs three fields: bits 16 to 23 select the path in ContactManager.graphicPaths,
	 * bits 8 to 15 hold the column count minus one, and bits 0 to 7 hold the wanted column. For
	 * example, 0x030201 loads path 3, cuts the sheet into 3 equal columns, caches them as "30200",
	 * "30201" and "30202", and returns column 1.
	 */
	public static final synchronized Image getGraphicImage(final int index) {
		final Hashtable cache = (index & 0x2000000) == 0x2000000 ? graphicsCache : altGraphicsCache;
		final String name = Integer.toHexString(index);
		Image ret = (Image) cache.get(name);
		
		if (ret == null) {
			final int imageIndex = (index & 0xFF0000) >> 16;
			final int col = (index & 0xFF) >> 0;
			final int colCount = (index & 0xFF00) >> 8;

			if (imageIndex < 0 || imageIndex >= ContactManager.graphicPaths.length) return null;
			final String path = ContactManager.graphicPaths[imageIndex];
			if (isNullOrEmpty(path)) return null;
			
			final String imagePath = "/imps/graphics/" + path;
			
			try {
				ret = BoundedInputStream.loadImage(imagePath);
			} catch (IOException e) {
				ret = null;
			}

			if (ret != null) {
				if (colCount != 0) {
					int width = ret.getWidth() / (colCount + 1);
					// The prefix keeps every bit except the column, so each column is cached under
					// the key a later call for that column would build.
					int prefix = index & 0xFFFFFF00;
					final Image sheet = ret;
					Image colImage = ret;
					
					ret = null;
					for (int i = 0; i <= colCount; i++) {
						colImage = Image.createImage(sheet, i * width, 0, width, colImage.getHeight(), 0);
						
						if (colImage != null) {
							cache.put(Integer.toHexString(prefix | (i << 0)), colImage);
							if (i == col) {
								ret = colImage;
							}
						} else {
							return null;
						}
					}					
				} else {
					if (name != null) {
						cache.put(name, ret);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * A number qualifies when the part extracted by ContactManager.extractNumber has 10 to 18
	 * characters, all of them digits, '+' or '-'.
	 */
	public final static boolean isPhoneNumber(final String sender) {
		if (!isNullOrEmpty(sender)) {
			final String recipient = ContactManager.extractNumber(sender);
			
			if (recipient != null) {
				int len = recipient.length();
				
				if (len >= 10 && len <= 18) {
					boolean numeric = true;
				
					for (int i = 0; i < len; i++) {
						char ch = recipient.charAt(i);
						if (!Character.isDigit(ch) && ch != '+' && ch != '-') {
							numeric = false;
							break;
						}			
					}
					
					return numeric;
				}
			}
		}
		return false;
	}
		
	/**
	 * Returns 4 when the address contains "system", and 1 when it is empty. Otherwise the start
	 * value is 0 if any a-z letter occurs and 1 if not, and 2 is added when any character is
	 * neither lowercase nor a digit. So "abc" gives 0, "123" gives 1, "ab.c" gives 2 and "12+3"
	 * gives 3.
	 */
	public final static byte classifyText(final String sender) {
		final String recipient = ContactManager.extractNumber(sender);
		final String username = ContactManager.normalizeAddress(recipient).toLowerCase();
		int type = 1;
		
		if (username != null && username.length() != 0) {
			if (username.toLowerCase().indexOf("system") == -1) {
				byte[] bytes = username.toLowerCase().getBytes();
				
				// Any letter a-z lowers the type
				for (short i = 0; i < bytes.length; i++) {
					if (bytes[i] > 96 && bytes[i] < 123) {
						type = 0;
						break;
					}
				}
				
				for (short i = 0; i < username.length(); i++) {				
					if (!Character.isLowerCase(username.charAt(i)) && !Character.isDigit(username.charAt(i))) {
						return (byte) (type + 2);
					}			
				}
				return (byte) type;
			}
			return 4;
		}
		return 1;
	}
	
	/**
	 * The first pass counts separators, plus one for a trailing piece when the string does not end
	 * with the separator; the second pass cuts the pieces. So "a;b" and "a;b;" both give
	 * ["a","b"], and ";a" gives ["","a"]. Null or empty input returns null.
	 */
	public final static String[] splitByChar(final String string, final char splitBy) {
		if (!isNullOrEmpty(string)) {
			int count = 0;
			int index = 0;
			
			for (;;) {
				index = string.indexOf(splitBy, index);
				
				if (-1 == index) {
					break;
				}
								
				index++;	
				count++;
			}
			
			if (string.charAt(string.length() - 1) != splitBy) {
				count++;	
			}
		
		
			String[] result = new String[count];
			int searchFrom = 0;
			int i = 0;
			
			for (; i < count;) {
				index = string.indexOf(splitBy, searchFrom);
				
				if (-1 == index) {
					break;
				}
				result[i] = string.substring(searchFrom, index);
				i++;	
				searchFrom = index + 1;
			}
			
			if (i < count) {
				result[count - 1] = string.substring(searchFrom);
			}
			return result;
		}
		return null;
	}

	/**
	 * A bubble sort over an index array that leaves terms untouched and returns the permutation in
	 * ascending order. Equal terms keep their original order, and a pass with no swap ends the
	 * sort early. An empty array gives an empty result.
	 */
	public final static int[] sortedIndices(final String[] terms, final boolean ignoreCase) {
		final int numTerms = terms.length;
		final int times = numTerms - 1;
		final int[] termOrder = new int[numTerms];

		for (int i = 0; i < numTerms; i++) { 
			termOrder[i] = i;
		}

		for (int i = 0; i < times; i++) {
			boolean sorted = true;

			for (int j = 0; j < times - i; j++) {
				if (ignoreCase && terms[termOrder[j]].toLowerCase().compareTo(terms[termOrder[j + 1]].toLowerCase()) > 0 || !ignoreCase && terms[termOrder[j]].compareTo(terms[termOrder[j + 1]]) > 0) {
					final int swap = termOrder[j];

					termOrder[j] = termOrder[j + 1];
					termOrder[j + 1] = swap;
					sorted = false;
				}
			}

			if (sorted) {
				break;
			}
		}
		return termOrder;
	}
	
	/**
	 * A '.' or ',' counts as a sentence end only when a space or the end of the string follows it.
	 */
	private static boolean isSentenceEnd(final char ch, final String str, final int index) {
		if (ch == '.' || ch == ',') {
			int pc = index + 1;
			
			if (pc == str.length() || (pc < str.length() && str.charAt(pc) == ' ')) {
				return true;
			}
		}
		return false;
	}
	
	// Number parsing / conversion
	public final static long parseLongOr(final String string, final long or) {
		try {
			final String strval = string.trim();
			return Long.parseLong(strval);
		} catch (Exception e) {
			return or;
		}
	}
		
	// Encoding detection
	private static void detectEncoding() {
		try {
			final String data = "";
			data.getBytes("UTF-8");
			
			encoding = "UTF-8";
		} catch (UnsupportedEncodingException e) {	
			encoding = System.getProperty("microedition.encoding");
		}		
	}
	
	public final static String decodeBytes(final byte[] data) {	
		if (encoding == null) { 
			detectEncoding();
		}

		try {
			return new String(data, encoding);
		} catch (UnsupportedEncodingException e) { }
		return "";
	}	
	
	/**
	 * Sorts without regard to case, puts first at the front even if it is absent from items, and
	 * drops items equal to it, compared with case. For example, {"b","A","c"} with first "c" gives
	 * {"c","A","b"}.
	 */
	public final static String[] sortedWithFirst(final String[] items, final String first) {
		final int[] indices = sortedIndices(items, true);
		final Vector result = new Vector(indices.length);
	
		if (!isNullOrEmpty(first)) {
			result.addElement(first);
		}
		
		for (int i = 0; i < indices.length; i++) {
			if (isNullOrEmpty(first) || !items[indices[i]].equals(first)) {
				result.addElement(items[indices[i]]);
			}	
		}
			
		final String[] sortedItems = new String[result.size()];
		result.copyInto(sortedItems);
		
		return sortedItems;
	}
	
	public final static void drawThumbnail(final String imagePath, final Graphics g, final int alignMode, final int x, final int y, final int width, final int height, final boolean cached) {
		// With cached false the destination key equals the source key, so an image already cached
		// under imagePath is returned as is, without scaling.
		final String dstImagePath = cached ? "thmb_" + imagePath : imagePath;
		final Image contactImage = getScaledImage(imagePath, dstImagePath, alignMode, width, height);

		if (contactImage != null) {
			drawImageAligned(contactImage, g, alignMode, x, y);
		}
		System.gc();
	}
	
	/**
	 * The image is treated as frameCount frames side by side. alignMode 1 centres one frame in the
	 * clip width and 8 aligns it to the right; other modes draw at x 0. For several frames, the
	 * clip is narrowed to one frame, the image is shifted left by frameIndex frame widths, and the
	 * old clip is then restored.
	 */
	public final static void drawImageAligned(final Image image, Graphics g, final int frameCount, final int frameIndex, final int alignMode) {
		if (image != null) {
			int xOffset = 0;
			int imageWidth = image.getWidth();
			imageWidth /= frameCount;
			
			if (alignMode == 1) {
				xOffset = (g.getClipWidth() - imageWidth) / 2;
			} else if (alignMode == 8) {
				xOffset = (g.getClipWidth() - imageWidth);
			}
			
			if (frameCount > 1) {
				final int old_clipX = g.getClipX();
				final int old_clipY = g.getClipY();
				final int old_clipWidth = g.getClipWidth();
				final int old_clipHeight = g.getClipHeight();
				
				g.clipRect(xOffset, 0, imageWidth, image.getHeight());
				g.drawImage(image, xOffset - (imageWidth * frameIndex), 0, Graphics.LEFT | Graphics.TOP);
				g.setClip(old_clipX, old_clipY, old_clipWidth, old_clipHeight);
			} else {
				g.drawImage(image, xOffset, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	/**
	 * Nearest-neighbour scaling: for each target pixel (x, y), a 1x1 clip is set and the whole
	 * image is drawn shifted so that source pixel (x*iw/width, y*ih/height) lands on it. For
	 * example, with iw 64 and width 32, target x 3 takes source x 6 and is drawn at offset -3.
	 */
	public final static Image scaleImage(final Image image, final int width, final int height) {
		final int iw = image.getWidth();
		final int ih = image.getHeight();
		
		Image scaled = Image.createImage(width, height);
		Graphics g = scaled.getGraphics();
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				g.setClip(x, y, 1, 1);
				g.drawImage(image, x - (x * iw / width), y - (y * ih / height), Graphics.LEFT | Graphics.TOP);
			}
		}
		
		return Image.createImage(scaled);
	}
	
	// String token reading.
	public final static int readToken(final String buff, final int start, final int bufferEnd, final StringBuffer dst, char[] specialChars, short[] specialValues) {
		int wordStart = scanToken(buff, start, bufferEnd, dst, specialChars, specialValues);
		if (specialChars[0] == 0 && specialValues[0] == -1 && wordStart < bufferEnd) {
			char[] nextChars = new char[1];
			nextChars[0] = 0;
			short[] nextValues = new short[1];
			nextValues[0] = -1;
			
			final StringBuffer buf = new StringBuffer(bufferEnd - wordStart);
			int nextStart;
			
			while(true) {
				nextStart = scanToken(buff, wordStart, bufferEnd, buf, nextChars, nextValues);
				if (nextChars[0] != 0 || nextValues[0] != -1){
					return wordStart;
				}
				dst.append(buf.toString());
				wordStart = nextStart;
				
				if (nextStart >= bufferEnd) {
					return nextStart;
				}
			}
		}
		
		return wordStart;
	}
	
	/**
	 * Clears dst and sets the out parameters to 0 and -1. A private-use first character with bit
	 * 256 set starts an encoded pair: the flag and value are decoded and the index after the pair
	 * is returned, with dst left empty. Any other private-use first character is reported as the
	 * flag and skipped. Otherwise the text is copied up to the first character that follows a
	 * space or sentence end, or up to the next private-use character; for "hi, there" from 0, dst
	 * becomes "hi, " and 4 is returned.
	 */
	public final static int scanToken(final String buff, final int start, final int bufferEnd, final StringBuffer dst, char[] specialChars, short[] specialValues) {
		dst.setLength(0);
		specialChars[0] = 0;
		specialValues[0] = -1;
		char ch = buff.charAt(start);
		
		boolean endOfSentence = false;
		
		int k = start + 1;
		if (isPrivateUseChar(ch)) {
			if ((ch & 256) == 256) {
				specialChars[0] = (char) (ch ^ 256);
				specialValues[0] = (short) (buff.charAt(k) - 57600);
				k++;
				return k;
			}
			
			specialChars[0] = ch;
		} else {
			k--;
		}
		
		while (k < bufferEnd) {
			ch = buff.charAt(k++);
			if (ch == ' ' || isSentenceEnd(ch, buff, k - 1)) {
				endOfSentence = true;
			} else if ((endOfSentence || isPrivateUseChar(ch)) && k - 1 > start) {
				return k - 1;
			}
			
			dst.append(ch);
		}
		return k;
	}
	
	/**
	 * This appends ';' to a non-empty buffer that lacks one, so the caller's buffer is changed.
	 * The returned index is 0 for the first field and the position of the preceding ';' for later
	 * fields, which removeField relies on. An empty buffer gives -1.
	 */
	public final static int indexOfField(final StringBuffer buf, final String field) {
		final int length = buf.length();
		if(length != 0) {
			int lastIndex = 0;
			
			if(buf.charAt(length - 1) != ';') {
				buf.append(';');
			}
			
			final StringBuffer tempField = new StringBuffer();	
			
			for(int i = 0; i < buf.length(); i++) {
				char ch = buf.charAt(i);

				if(ch == ';') {
					if(tempField.toString().equals(field)) {
						return lastIndex;
					}
					
					tempField.setLength(0);
					lastIndex = i;
				} else {
					tempField.append(ch);
				}
			}
		}
		return -1;
	}

	/**
	 * Scans left to right and does not rescan inserted text, so a replacement that contains the
	 * search string is not replaced again.
	 */
	public final static String replaceAllOccurrences(final String buffer, final String search, final String replace)
	{
		String newBuffer = "";
		int searchStart = 0;
		
		for(;;) {
		int occurrenceStart = buffer.indexOf(search, searchStart);
		
			if(occurrenceStart < 0) {
				break;
			}
			newBuffer += buffer.substring(searchStart, occurrenceStart) + replace;
			searchStart = occurrenceStart + search.length();
		}
 
		if(searchStart < buffer.length()) {
			return newBuffer + buffer.substring(searchStart);
		}
		return newBuffer;
	}
	
	/**
	 * Runs once, guarded by imagePaths being null. In the table words, an escaped quote becomes
	 * '"' and ".." becomes a space. The group string lists the index where each next group starts:
	 * with "2 5 99" and six words, words 0 to 1 fall in group 0, 2 to 4 in group 1 and 5 in group
	 * 2. The string needs an entry for every boundary reached.
	 */
	public static final void initTables() {
		if(imagePaths == null) {
			final String words = Lang.getString(1023);
			final String groups = Lang.getString(1024);
			final String images = Lang.getString(1025);
			
			UiUtils.words = splitByChar(words, ' ');
			groupIndices = new short[UiUtils.words.length];
			imagePaths = splitByChar(images, ';');
			firstCharIndex = new Hashtable();
			
			// Prepare index of first characters of words in list
			for(int i = 0; i < UiUtils.words.length; i++) {
				if(UiUtils.words[i].indexOf("\\\"") != -1) {
					UiUtils.words[i] = replaceAllOccurrences(UiUtils.words[i], "\\\"", "\"");
				}
				
				if(UiUtils.words[i].indexOf("..") != -1) {
					UiUtils.words[i] = replaceAllOccurrences(UiUtils.words[i], "..", " ");
				}				
				
				final Character ch = new Character(UiUtils.words[i].charAt(0));
				firstCharIndex.put(ch, ch); 
			}
			
			final String[] groupFirstIndices = UiUtils.splitByChar(groups, ' ');
			
			int currentGroup = -1;
			int nextGroupStart = 0;
			entryCount = UiUtils.imagePaths.length;
			minKeyLength = 0xff;
			maxKeyLength = 0;
			
			for(int i = 0; i < UiUtils.words.length; i++) {
				if(i == nextGroupStart) {
					currentGroup++;
					nextGroupStart = Integer.parseInt(groupFirstIndices[currentGroup]);   
				}

				UiUtils.groupIndices[i] = (short) currentGroup;
				final int wordLength = UiUtils.words[i].length();
				maxKeyLength = Math.max(maxKeyLength, wordLength);				
				minKeyLength = Math.min(minKeyLength, wordLength);				
			}
			
			UiUtils.sortedIndices(UiUtils.words, false);
		}		
	}

	
	/**
	 * The first three bytes are checked at offsets 0 to 2 for the GIF or PNG signature. If neither
	 * is found the loop leaves i at 3, and the data is treated as JPEG. A result of {0, 0} means
	 * the size could not be read.
	 */
	public final static int[] readImageDimensions(final byte[] data) {
	  final int bytesRead = data.length;
	  	  
	  if (bytesRead < 4) { return new int[] {0, 0}; }
	  int imageWidth = 0;
	  int imageHeight = 0;
	  int format = -1;
	  int ch1;
	  int ch2;
	  int ch3;
	  int ch4;
	  final int endForFormatTest = 5;
	  int i = 0;

	  System.gc();
	  // Determine the image format based on the magic number in the first bytes
	  // of data
	  while (i + 2 < endForFormatTest) {
	    ch1 = data[i] & 0xFF;
	    ch2 = data[i + 1] & 0xFF;
	    ch3 = data[i + 2] & 0xFF;
	    
	    if ((ch1 == ('G')) && (ch2 == ('I')) && (ch3 == ('F'))) {
	      format = 0;
	      break;
	    } else if ((ch1 == ('P')) && (ch2 == ('N')) && (ch3 == ('G'))) {
	      format = 1;
	      break;
	    }
	    i += 1;
	  }
	      
	  if (i == 3) {
	    format = 2;
	  }
	      
	  switch (format) {
	      case 0: {// gif
	    	  if (9 < bytesRead) {
	    		  // GIF stores width and height as little-endian 16-bit values at offsets 6 to 9.
	    		  imageWidth = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
	    		  imageHeight = (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
	    	  }
			  break;
	      }
	      case 1: { // png
	          // Concatenate bytes into integers one byte at a time.
	        
	        for (i = 0; i + 3 < bytesRead; i++) {
	            ch1 = data[i] & 0xFF;
	            ch2 = data[i + 1] & 0xFF;
	            ch3 = data[i + 2] & 0xFF;
	            ch4 = data[i + 3] & 0xFF;
	            if ((ch1 == (73)) && (ch2 == (72)) && (ch3 == (68)) && (ch4 == (82))) {
	            	new StringBuffer().append("#####  Found PNG pattern at: ").append(i).toString();
	                break;
	            }
	        }    
	        // Width and height are the two big-endian 32-bit values right after the four-byte
	        // marker found above.
	        if (i + 11 < bytesRead) {
	            imageWidth = ((((data[i + 4]& 0xff) << 8) | (data[i + 5]& 0xff)) << 8 | (data[i + 6]& 0xff)) << 8 | (data[i + 7]& 0xff);
	            imageHeight = ((((data[i + 8]& 0xff) << 8) | (data[i + 9]& 0xff)) << 8 | (data[i + 10]& 0xff)) << 8 | (data[i + 11]& 0xff);
	       
	        }   
	        break;
	      }
	      case 2: { // jpeg
	          // patch 2 bytes of data together at a time.
	          // The first pair after the marker is the height, the second the width.
	        boolean found = false;
		  imageWidth = 0;
	      imageHeight = 0;
	      for (i = 0; i + 1 < bytesRead; i++) {
				ch1 = data[i] & 0xFF;
	            ch2 = data[i + 1] & 0xFF;
	     
				if ((ch1 == (255)) && (ch2 == (192))) {
	                new StringBuffer().append("Found FFC at: ").append(i).toString();
	                found = true;
	            	new StringBuffer().append("data[i]: ").append(data[i] & 0xFF).append("** data[i+1]: ").append(data[i + 1] & 0xFF).toString();
					break;
	            } 
	        }
	        if (!found) {
	        	new StringBuffer().append("NOT FOUND FFC at: ").append(i).toString();
	        }          
	        
	        // Height sits at marker offsets 5 to 6 and width at 7 to 8, both big-endian. The
	        // search then continues past them, and a later marker with enough bytes after it
	        // overrides these values.
	        if (i + 8 < bytesRead) {
	          imageHeight = (data[i + 5] & 0xFF) << 8 | (data[i + 6] & 0xFF);
	          new StringBuffer().append("\nwidth: ").append(imageHeight).toString();
	          imageWidth = (data[i + 7] & 0xFF) << 8 | (data[i + 8] & 0xFF);
	          i += 9;
	          new StringBuffer().append("\nlength: ").append(imageWidth).toString();
	        }
	        if (i < bytesRead) { 
	        	// find the next FFC address. 
	        	 for (; i + 1 < bytesRead; i++) {
	 	           ch1 = data[i] & 0xFF;
	 	           ch2 = data[i + 1] & 0xFF;
	 	     
	 	           if ((ch1 == (255)) && (ch2 == (192))) {
	 	              new StringBuffer().append("##### Found FFC at: ").append(i).toString();
	 	              new StringBuffer().append("data[i]: ").append(data[i] & 0xFF).append("** data[i+1]: ").append(data[i + 1] & 0xFF).toString();
					  break;
	 	            } 
	 	        }
	        	if (i + 8 < bytesRead) {
		     		imageHeight = (data[i + 5] & 0xFF) << 8 | (data[i + 6] & 0xFF);
		            new StringBuffer().append("\nwidth: ").append(imageHeight).toString();
		            imageWidth = (data[i + 7] & 0xFF) << 8 | (data[i + 8] & 0xFF);
		            new StringBuffer().append("\nlength: ").append(imageWidth).toString();
		          }
	        }
	        break;
	      }
	      default: {/* unknown format */
	    	  // try  gif format 
	    	  if (9 < bytesRead) {
	    		  imageWidth = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
	    		  imageHeight = (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
	    	  }
	          break;
	      }
	  }
	  return new int[] {imageWidth, imageHeight};
	}

	
	/**
	 * At each position, the longest table word that matches there, no longer than maxKeyLength, is
	 * replaced by a pair with flag 57348 and the word's group index. Other characters collect into
	 * phrase and are flushed before each match and at word boundaries. Control characters are
	 * copied as spaces. If initTables has not run, firstCharIndex is null and the exception is
	 * caught, so every character is copied as plain text.
	 */
	public final static StringBuffer encodeWords(final String src) {
		final int len = src.length();
		int i = 0;
		boolean startSpace = false; 
		final StringBuffer result = new StringBuffer(len);
		final StringBuffer phrase = new StringBuffer();
		
		while(i < len) {
			int index = -1;
			boolean skipClear = false;
			char ch = src.charAt(i);
			
			if(ch < ' ') {
				ch = ' ';
			}
			int wordLength = 0;
			int maxLen = Math.min(maxKeyLength, len - i);
			try {
				if (!isNullOrEmpty(src)) {
					final Character firstChar = new Character(src.charAt(i));
					if(firstCharIndex.get(firstChar) != null) {
						for(int j = 0, n = UiUtils.words.length; j < n; j++) {
							if(UiUtils.words[j].length() <= maxLen && 
								UiUtils.words[j].charAt(0) == firstChar.charValue() &&
								UiUtils.words[j].compareTo(src.substring(i, i + UiUtils.words[j].length())) == 0) { 
								if(UiUtils.words[j].length() > wordLength) {
									wordLength = UiUtils.words[j].length();
									index = j;							
								}
							}
						}
						if(index < 0) {
							index = -1;
						}
					} else {
						index = -1;
					}
				}
			} catch (Exception e) { 
				index = -1;
			}

			if(index >= 0) {
				if(phrase.length() > 0) {
					appendTrimmed(result, phrase);
					phrase.setLength(0);
					startSpace = false;
				}
				appendSpecialChar(result, (char) 57348, groupIndices[index]);
				// Combined with the i++ at the end of the loop, this moves past the whole matched
				// word.
				i += UiUtils.words[index].length() - 1;
			} else {
				if(ch != ' ') {
					if(startSpace || UiUtils.isSentenceEnd(ch, src, i)) {
						skipClear = true;
					}					
				} else {
					startSpace = true;
				}
				
				if(skipClear) {
					appendTrimmed(result, phrase);
					phrase.setLength(0);
					startSpace = false;
				}
				phrase.append(ch);
			}
			
			i++;
		}
		appendTrimmed(result, phrase);
		return result;
	}
	
	/**
	 * Returns the message as one line when it fits: against fixed when fixed is positive,
	 * otherwise against variable. Otherwise the first line is filled up to the fixed width, cut
	 * after the last break character that still fits, and later lines use the variable width. A
	 * run too wide for a line is cut at the last fitting break or, when none fits, at the longest
	 * prefix that fits character by character.
	 */
	public final static Vector wrapText(final String message, final Font font, final int fixed, final int variable) {
		int offset = 0;
		int index = 0;
		int bestIndex = -1;
		final Vector result = new Vector();
		final int lineWidth = font.stringWidth(message);
		
		if(fixed > 0) {
			if(lineWidth <= fixed) {
				result.addElement(message);
				return result;
			}
		} else if(lineWidth <= variable) {
			result.addElement(message);
			return result;
		}
		
		// A copy in which every break character is replaced by 0, used to mark where lines may
		// end.
		char[] indices = message.toCharArray();
		
		for(int i = 0; i < indices.length; i++) {
			for(int j = 0; j < UiUtils.breakChars.length; j++) {
				if(indices[i] == UiUtils.breakChars[j]) {
					indices[i] = 0;
					break;
				}
			}
		}
		
		final int msgLength = message.length();
		
		// The first line is limited to the fixed width
		if(fixed > 0) {
			for(; index < msgLength; index++) {
				if(indices[index] == 0) {
					if(font.substringWidth(message, 0, index + 1) > fixed) {
						break;
					}
					bestIndex = index;
				}
			}
		}
		
		if(bestIndex >= 0) {
			offset = bestIndex + 1;
			result.addElement(message.substring(0, offset));
			bestIndex = -1;
			index = offset;
		}
		
		while(offset < msgLength) {
			int wordLength = 0;
			
			for(; (index < msgLength) && (indices[index] != 0); index++) {}
			
			if(index == msgLength) {
				index--;
			}
			
			int runWidth = font.substringWidth(message, offset, index - offset + 1);

			if(runWidth > variable) {
				if(bestIndex >= 0) {
					wordLength = bestIndex - offset + 1;
				} else {
					for(int j = index - offset; j > 0; j--) {
						if(font.substringWidth(message, offset, j) <= variable) {
							wordLength = j;
							break;
						}
					}
				}
			} else if(index == msgLength - 1) {
				wordLength = index - offset + 1;
			} else {
				// The run up to this break still fits, so it is remembered as a cut point and the
				// scan goes on to the next break.
				bestIndex = index;
			}
			
			if(wordLength > 0) {
				result.addElement(message.substring(offset, offset + wordLength));
				offset += wordLength;
				index = offset;
				bestIndex = -1;
			} else {
				index++;
			}
		}
		return result;
	}
}
