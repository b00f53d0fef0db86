/*
 * Serves UI strings from the bundled /im.lng resource. Ids below 1000 read a table that is loaded
 * once with no locale check. Ids from 1000 up read a table loaded for the locale last passed to
 * setLocale, and it is reloaded whenever that reference changes. loadStrings fills both tables by
 * walking offset tables in the file, and every load ends with the shared stream rewound or closed.
 * The device locale index, taken from the microedition.locale property at class load, picks which
 * header offset entry the loads use.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Lang {
  /**
   * Must stay above localeIndex: static fields initialize in order, and findLocaleIndex reads this
   * array.
   */
  private static String[] locales = UiUtils.splitByChar("en_GB,de_DE", ',');
  /**
   * Fixed at class load, so loadStrings never sees a later change of the device property.
   */
  private static final int localeIndex = findLocaleIndex();
  /**
   * Shared by all loads; closeStream either rewinds it for reuse or drops it.
   */
  private static DataInputStream stream;
  private static String locale;
  /**
   * Compared to locale by reference, so setLocale with an equal but distinct String object still
   * triggers a reload.
   */
  private static String lastLocale;
  private static String[] lowStrings;
  private static String[] highStrings;

  /** Sets the current locale; the locale-specific strings are reloaded on next access */
  public static final void setLocale(String newLocale, String unused, int unusedFlag) {
    locale = newLocale;
  }

  /** Index of the device locale in the supported locale list */
  public static final int getLocaleIndex() {
    // Recomputes from the current property each call, unlike the localeIndex field that
    // loadStrings uses.
    return findLocaleIndex();
  }

  /** Fetches a String from given ID for the current locale from "/im.lng" locale file */
  public static final synchronized String getString(int resId) {
    return getFormattedString(resId, null);
  }

  /**
   * Keeps the stream when reset succeeds, so the next read starts again from its mark. It is
   * closed and cleared only when mark is unsupported or reset fails, and the field is cleared even
   * if close throws.
   */
  private static final void closeStream() {
    if (null != stream) {
      try {
        if (stream.markSupported()) {
          try {
            stream.reset();
            return;
          }
          catch (IOException e) {}
        }
        stream.close();
      }
      catch (IOException e) {}
      stream = null;
    }
  }

  /** Fetches a String and replaces %1, %2, ... with the given params */
  public static final synchronized String getFormattedString(int resId, String[] params) {
    int index = -1;
    String result;
    // Ids 0-999 index lowStrings; 1000 and up map to highStrings[resId - 1000], so 1005 reads slot
    // 5.
    if (resId < 1000) {
      if (lowStrings == null) {
        // index is still -1 here, so the call is (-2, -1) and fills the low table.
        loadStrings(-2, index);
      }
      result = lowStrings[resId];
    }
    else {
      if (locale != lastLocale) {
        lastLocale = locale;
        // (-1, -2): scans the sections for the current locale name and fills highStrings.
        loadStrings(index, -2);
      }
      result = highStrings[resId - 1000];
    }
    if (result != null) {
      if (params != null) {
        for (index = 0; index < params.length; ++index) {
          String placeholder = new StringBuffer().append("%").append(index + 1).toString();
          String value = params[index];
          // Every occurrence is replaced, %1 first, then %2; "a %1 b %1" with {"x"} gives "a x b
          // x". The search goes on after the inserted value, which may hold the placeholder itself.
          int from = 0;
          while (result.indexOf(placeholder, from) > -1) {
            int pos = result.indexOf(placeholder, from);
            result = new StringBuffer().append(result.substring(0, pos)).append(value).append(result.substring(pos + placeholder.length())).toString();
            // String.valueOf keeps a null param from failing here; append has already written it
            // as "null".
            from = pos + String.valueOf(value).length();
          }
        }
      }
      return result;
    }
    else {
      // Returned for an id whose slot was never filled.
      return "NoLang";
    }
  }

  /**
   * An exact match of the normalized property wins; otherwise the last entry sharing its first two
   * letters; otherwise 0. With entries en_GB and de_DE, "de-AT" becomes "de_at", matches nothing
   * exactly, shares "de" with de_DE and gives 1.
   */
  private static int findLocaleIndex() {
    String locale = System.getProperty("microedition.locale");
    if (locale != null && locale.length() >= 2) {
      String prefix = locale.replace('-', '_').toLowerCase();
      // These aliases apply only when the whole property is exactly these two letters.
      if (prefix.equals("ae")) {
        prefix = "en";
      }
      else if (prefix.equals("cf")) {
        prefix = "fr";
      }
      else if (prefix.equals("xl")) {
        prefix = "es";
      }
      int best = 0;
      for (int i = 0; i < locales.length; ++i) {
        String candidate = locales[i].toLowerCase();
        if (candidate.equals(prefix)) {
          return i;
        }
        // Later matches overwrite earlier ones, so the last prefix match is kept.
        if (candidate.startsWith(prefix.substring(0, 2))) {
          best = i;
        }
      }
      return best;
    }
    else {
      return 0;
    }
  }

  /**
   * lowIndex -2 fills lowStrings, another lowIndex >= 0 returns that low string.
   * lowIndex -1 reads the sections named by the current locale: highIndex -2 fills
   * highStrings, another highIndex returns that string.
   */
  private static String loadStrings(int lowIndex, int highIndex) {
    // Fresh arrays on each fill, so slots that are never reached stay null and later read as
    // "NoLang".
    if (lowIndex == -2) {
      lowStrings = new String[81];
    }
    if (highIndex == -2) {
      highStrings = new String[251];
    }
    try {
      if (null == stream) {
        InputStream is = BoundedInputStream.openResource(locales.getClass(), "/im.lng");
        stream = new DataInputStream(is);
      }
      if (null != stream) {
        // Header: one ignored byte, a section count, then an entry count checked against
        // localeIndex. bytesRead tracks the position because skip moves relative to it.
        stream.readByte();
        byte localeCount = stream.readByte();
        int bytesRead = 3;
        int localeOffset = 0;
        // Too few header entries for this locale: nothing is read and the tables stay empty.
        if (stream.readByte() <= localeIndex) {
          return null;
        }
        // Reads entries 0..localeIndex and keeps only the last one, the offset for this locale.
        for (int li = 0; li <= localeIndex; ++li) {
          bytesRead += 4;
          localeOffset = stream.readInt();
        }
        stream.skip(localeOffset - bytesRead);
        int[] locData = new int[localeCount];
        int i;
        for (i = 0; i < localeCount; ++i) {
          locData[i] = stream.readInt();
        }
        i = 0;
        int stringCount;
        // Each locData entry is an absolute offset, so the stream is rewound (or reopened) before
        // each section's skip.
        closeStream();
        // Shared across sections, so strings from every section are appended in order. Going past
        // 81 or 251 slots throws, and the call returns "NoLang".
        int nextSlot = 0;
        for (; i < localeCount; ++i) {
          if (null == stream) {
            // closeStream() drops the stream when it cannot be reset
            InputStream is = BoundedInputStream.openResource(locales.getClass(), "/im.lng");
            stream = new DataInputStream(is);
          }
          stream.skip(locData[i]);
          // The position after the count byte and offset int that follow.
          bytesRead = locData[i] + 1 + 4;
          stringCount = stream.readByte();
          int offset = stream.readInt();
          int[] strPosData = new int[stringCount];
          int stringXoff;
          for (stringXoff = 0; stringXoff < stringCount; ++stringXoff) {
            bytesRead += 4;
            strPosData[stringXoff] = stream.readInt();
          }
          if (lowIndex == -1) {
            int k = 0;
            while (true) {
              if (k < stringCount) {
                // Each entry points at a length-prefixed name whose bytes, decoded with the
                // platform default charset, are compared with locale.
                stream.skip(strPosData[k] - bytesRead);
                int localeStrPos = strPosData[k] + 1;
                int localeLength = stream.readByte();
                byte[] localeData = new byte[localeLength];
                // read may return fewer bytes than asked, so the position is rebuilt from its
                // count.
                bytesRead = stream.read(localeData, 0, localeLength);
                bytesRead += localeStrPos;
                String name = new String(localeData);
                if (!locale.equals(name)) {
                  k += 1;
                  continue;
                }
              }
              // After a matching name comes a short count, then that many modified UTF-8 strings.
              stringXoff = stream.readShort();
              for (int index = 0; index < stringXoff; ++index) {
                String result = stream.readUTF();
                if (highIndex == -2) {
                  highStrings[nextSlot] = result;
                  nextSlot += 1;
                }
                else if (highIndex == index) {
                  return result;
                }
              }
              break;
            }
          }
          else {
            // Low mode ignores names and reads the block at the section's own offset.
            stream.skip(offset - bytesRead);
            stringXoff = stream.readShort();
            for (int index = 0; index < stringXoff; ++index) {
              String result = stream.readUTF();
              if (lowIndex == -2) {
                lowStrings[nextSlot] = result;
                nextSlot += 1;
              }
              else if (lowIndex == index) {
                return result;
              }
            }
          }
          closeStream();
        }
      }
    }
    catch (Exception e) {
      // Any failure, including a table overflow, yields "NoLang"; a fill keeps the slots it wrote
      // before that point.
      return "NoLang";
    }
    finally {
      // Runs on every exit, so the stream is rewound or closed before the next load.
      closeStream();
    }
    return "NoLang";
  }
}
