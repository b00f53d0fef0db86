/*
 * Keeps a contact table in memory as parallel per-slot arrays with named groups, and also owns the
 * application's static settings arrays, the account bundle record, event sounds and a server
 * account and subscription flow. A contact is found by its normalized address, and that slot
 * number indexes every parallel array; flush and load write and read the table, the blocked and
 * alert lists and the group member lists through contactStore. Settings are addressed by short
 * keys: keys below 100 index mainParams and higher keys index networkParams, which upgrade,
 * switchNetwork and persist load, refresh and save through the static settingsStore. An account
 * session starts when handleResponse or beginRequest moves contactCount off -1 through tryInit and
 * queues requests with sendRequest. onResult then shows dialogs and applies bundle data to
 * accountFields, and the dialog callbacks resume or drop the held request before clearSession
 * returns contactCount to -1.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Acts as the callback object handed to every PhotoCapture that sendRequest builds, and as a
 * Runnable whose run fetches one image; which fields are in use depends on the constructor that
 * built the object.
 */
public final class ContactManager implements Listener, Runnable {
    /**
     * Returns the fixed application name; the same literal is also passed straight to Lang.format
     * in onResult and errorText.
     */
    public static String appName() {
        return "Super SMS";
    }


    /**
     * Slot table of normalized addresses. A null entry marks a free slot, and every other
     * per-contact array below is read and written at the same slot number.
     */
    private String addresses[];
    private String nicknames[];
    private String aliases[];
    /**
     * Per-slot count: addContact sets -1 and setCounted sets 1 or 0, and getContactStatus reports
     * status 4 for any value at or below zero.
     */
    private int counts[];
    /**
     * Per-slot presence string; getContactStatus recognizes AVAILABLE, NOT_AVAILABLE and DISCREET,
     * which presenceLabel produces from the keys AV, NA and DI.
     */
    private String presenceStates[];
    private int levels[];
    private String labels[];
    private String details[];
    private String notes[];
    private String tags[];
    private String extras[];
    /**
     * Image URL read by run; handleResponse also replaces it with the body of a push message whose
     * status is 921.
     */
    public String url;
    /**
     * Cache key for run's image, and in the account flow the text that onResult stores from a
     * reply and onDialogResult shows again in its confirmation.
     */
    private String pendingId;
    /**
     * Number of occupied slots: addContact increments it and removeContact decrements it.
     */
    public int size;
    /**
     * Compared against contactCount by isCaughtUp and unreadCount; incrementRead and resetRead
     * move it.
     */
    private int readCount;
    /**
     * Member slot numbers per group, with -1 marking an empty entry; the outer index is the same
     * as the group's index in accountFields.
     */
    private int[][] groupMembers;
    /**
     * Used two ways: ensureGroup and groupIdOf treat non-null entries as normalized group names,
     * while the account flow reads indexes 0 to 8 as the bundle record loaded from the OZ_B key,
     * covering the plan code, start and end times, balance, the maximum balance and flag entries.
     */
    private String[] accountFields;
    /**
     * Set whenever stored contact data changes; flush writes nothing while it is false.
     */
    private boolean dirty;
    public String authServer;
    /**
     * Record store created with the CNT_ name by the boolean constructor; flush, load and reload
     * work through it.
     */
    public RequestEncoder contactStore;
    /**
     * Time of the last flush or reload, used by markChanged to limit automatic flushes to one per
     * 10 seconds.
     */
    private long lastSaveTime;
    /**
     * Set only by setBlocked, so flush rewrites the BLO entry only after the blocked list was
     * touched.
     */
    private boolean listDirty;
    /**
     * Semicolon-separated field lists maintained through the UiUtils field helpers; every entry is
     * a normalized address.
     */
    private StringBuffer blockedList;
    private StringBuffer alertList;
    /**
     * Holds -1 while no account session runs, and tryInit sets it to 1, 2 or 3 to record which
     * flow claimed the session. ensureGroup also increments it for each new group, allocate resets
     * it to 0, and groupNames sizes its result by it.
     */
    public int contactCount;
    /**
     * Configuration store, created in upgrade level 1; the static settings, quick text, domain and
     * photo methods all require it to exist.
     */
    private static RequestEncoder settingsStore;
    /**
     * Guards the claim in tryInit and the reset in clearSession; only the no-argument constructor
     * creates it.
     */
    private Object syncLock;
    /**
     * Progress screen shown while a server request runs; dismissPending hides it and drops the
     * reference.
     */
    private MenuScreen pendingForm;
    /**
     * The response and the request held back by handleResponse; sendPending or completeSession
     * later delivers or re-sends them.
     */
    private ImageDownloader pendingResponse;
    private PhotoCapture pendingCapture;
    private Connection connection;
    private ViewBase returnScreen;
    /**
     * The one cached Player, reused while the same file is played again and released when another
     * file is requested.
     */
    private static Player mediaPlayer;
    /**
     * Values for keys 0 to 99, loaded from the B entry in upgrade.
     */
    private static String[] mainParams;
    /**
     * Values for keys 100 and up, stored at key minus 100; switchNetwork requires exactly 53
     * entries.
     */
    private static String[] networkParams;
    /**
     * Copied from setting 122 by switchNetwork; sameNumber only does prefix matching while it is
     * set.
     */
    private static boolean fuzzyMatch;
    /**
     * Set by setSetting when a value changes and cleared by persist after saving the matching
     * array.
     */
    private static boolean mainDirty;
    private static boolean networkDirty;
    /**
     * switchNetwork names the settings record after a network, and upgrade level 1 stores the
     * first entry here as setting 0.
     */
    public static final String[] defaultServers = {"tmi"};
    private static String lastSoundPath;
    /**
     * Image resource names, publicly exposed for other code to load.
     */
    public static final String[] imageFiles = {"app_16x16_24.png", "chat_index_4x4_8.png", "cb_on.png", "cb_off.png", "ico_alert_help_30x30_8.png", "default_presence.png", "emoticons_14x14_24.png", "ico_alert_error_30x30_8.png", "gh_14x14_24.png", "icons_14x14_24.png", "multitap_icon_8x18_8.png", "n_icon_10x10_8.png", "ico_alert_info_30x30_8.png", "radio_on.png", "radio_off.png", "splash_95x80_8_DE.png"};
    /**
     * Sound resources indexed by the soundType passed to playEventSound; an index outside 0 to 7
     * plays nothing.
     */
    private static final String[] soundFiles = {"startup_application.mid", "new_message_received.mid", "new_buddy.mid", "new_request_to_be_added_as.mid", "exit_application.mid", "query.mid", "confirmation.mid", "error.mid"};
    /**
     * Set in upgrade level 1; persist reads its accountFields, so persist requires upgrade level 1
     * to have run first.
     */
    public static ContactManager instance;
    /**
     * Lazily created shared manager returned by getInstance.
     */
    private static ContactManager cachedInstance;

    /**
     * Builds a one-shot image fetcher: run loads url and caches the result under id.
     */
    public ContactManager(String url, String id) {
        this.url = url;
        this.pendingId = id;
    }

    /**
     * Builds the session-capable manager; contactCount starts at -1, meaning no account session,
     * and the lock used by tryInit and clearSession is created here.
     */
    public ContactManager() {
        this.contactCount = -1;
        this.syncLock = new Object();
    }

    /**
     * Creates the contact store and sizes the tables. allocate reads settings 133 and 139 through
     * getSetting, so mainParams and networkParams must already be loaded.
     */
    public ContactManager(boolean withStore) {
        if (this.contactStore == null) {
            this.contactStore = new RequestEncoder("CNT_", -1, -1, false);
        }
        allocate();
    }

    /**
     * Synchronized so two threads calling at once still share a single manager.
     */
    public static synchronized ContactManager getInstance() {
        if (cachedInstance == null) {
            cachedInstance = new ContactManager();
        }
        return cachedInstance;
    }

    /**
     * Strips everything up to the first colon and lower-cases the rest, so "SIP:Alice@Host"
     * becomes "alice@host"; a null input becomes "" because stripScheme returns "" for null.
     */
    public static String normalizeAddress(String address) {
        return stripScheme(address).toLowerCase();
    }

    /**
     * Returns a new array each call: chat mode offers statuses 0, 1 and 2, other modes offer 0, 1,
     * 3, 4 and 5.
     */
    public static int[] statusCodes(boolean chatMode) {
        if (!chatMode) {
            return new int[]{0, 1, 3, 4, 5};
        }
        return new int[]{0, 1, 2};
    }

    /**
     * Picks one of a pair of codes per status, with the chatMode value one lower than the other;
     * statuses 2 and 4 share a pair and any status outside 0 to 5 gives -1.
     */
    public static int iconCode(int status, boolean chatMode) {
        switch (status) {
            case 0:
                if (chatMode) {
                    return 34149120;
                }
                return 34149121;
            case 1:
                if (chatMode) {
                    return 34149124;
                }
                return 34149125;
            case 2:
            case 4:
                if (chatMode) {
                    return 34149126;
                }
                return 34149127;
            case 3:
                if (chatMode) {
                    return 34149122;
                }
                return 34149123;
            case 5:
                if (chatMode) {
                    return 34149130;
                }
                return 34149131;
            default:
                return -1;
        }
    }

    /**
     * Expands the two-letter keys into the presence strings that getContactStatus compares; any
     * other key, including null, is returned unchanged.
     */
    public static String presenceLabel(String presenceKey) {
        if ("AV".equals(presenceKey)) {
            return "AVAILABLE";
        }
        if ("DI".equals(presenceKey)) {
            return "DISCREET";
        }
        if ("NA".equals(presenceKey)) {
            return "NOT_AVAILABLE";
        }
        return presenceKey;
    }

    /**
     * Maps a status to a Lang resource id; a status outside 0 to 5 keeps the starting id 3.
     */
    public static String presenceName(int status) {
        int resId = 3;
        switch (status) {
            case 0:
                resId = 1081;
                break;
            case 1:
                resId = 1082;
                break;
            case 2:
                resId = 1083;
                break;
            case 3:
                resId = 1084;
                break;
            case 4:
                resId = 1085;
                break;
            case 5:
                resId = 1174;
                break;
        }
        return Lang.getString(resId);
    }

    /**
     * Labels come back in the same order as statusCodes, so index i of the result names code i.
     */
    public static String[] presenceLabels(boolean chatMode) {
        int[] codes = statusCodes(chatMode);
        int len = codes.length;
        String[] labels = new String[len];
        for (int i = 0; i < len; i++) {
            labels[i] = presenceName(codes[i]);
        }
        return labels;
    }

    /**
     * The statuses are chosen by chatMode but the icon variant by showIcons; with chatMode true
     * and showIcons false, statuses 0, 1 and 2 each get the higher code of their pair.
     */
    public static int[] presenceCodes(boolean chatMode, boolean showIcons) {
        int[] statuses = statusCodes(chatMode);
        int len = statuses.length;
        int[] codes = new int[len];
        for (int i = 0; i < len; i++) {
            codes[i] = iconCode(statuses[i], showIcons);
        }
        return codes;
    }

    /**
     * Parses the stored string through UiUtils.parseIntOr with 0 as the fallback.
     */
    public static int getIntSetting(short key) {
        return UiUtils.parseIntOr(getSetting(key), 0);
    }

    /**
     * Stores the value as its decimal string, so getIntSetting can read it back.
     */
    public static void setIntSetting(short key, int value) {
        setSetting(key, Integer.toString(value));
    }

    /**
     * The fallback is used twice: as the default text when the application property is missing and
     * as the result when the property text is not a number.
     */
    public static int intProperty(String key, int fallback) {
        return UiUtils.parseIntOr(UiUtils.getAppPropertyOrDefault(key, Integer.toString(fallback)), fallback);
    }

    /**
     * No range check: idx must lie inside the table, and a free slot returns null.
     */
    public String addressAt(int idx) {
        return this.addresses[idx];
    }

    /**
     * findContact gives -1 for an unknown address, and nicknameAt and aliasAt answer "" for -1.
     */
    public String nicknameOf(String address) {
        return nicknameAt(findContact(address));
    }

    public String aliasOf(String address) {
        return aliasAt(findContact(address));
    }

    /**
     * Unknown addresses give 0 from levelAt and -1 from getContactStatus.
     */
    public int levelOf(String address) {
        return levelAt(findContact(address));
    }

    public int statusOf(String address) {
        return getContactStatus(findContact(address));
    }

    /**
     * Both list checks normalize the address first, so case and scheme prefix do not matter.
     */
    public boolean isAlerted(String address) {
        return containsField(this.alertList, address);
    }

    public boolean isBlocked(String address) {
        return containsField(this.blockedList, address);
    }

    /**
     * resetRead pushes readCount one past contactCount, after which this returns -1.
     */
    public int unreadCount() {
        return this.contactCount - this.readCount;
    }

    /**
     * Reads the flag that applyStatus sets from the fourth response header.
     */
    public boolean isFlagged() {
        return "T".equals(this.accountFields[7]);
    }

    /**
     * Commits right after saving so the values reach the store at once.
     */
    public static void saveOtaParams(String[] params) {
        settingsStore.saveStrings("OTAUP", params);
        settingsStore.commit();
    }

    public static String[] quickTexts() {
        String[] result = settingsStore.loadStrings("QUICKTEXT");
        settingsStore.commit();
        return result;
    }

    /**
     * Splits the stored blocked list into its semicolon-separated entries.
     */
    public String[] blockedNumbers() {
        return UiUtils.splitBySemicolon(this.blockedList.toString());
    }

    /**
     * The group must already exist: an unknown name gives -1 and addToGroup indexes groupMembers
     * with the id directly.
     */
    public void joinGroup(String address, String groupName) {
        int groupId = groupIdOf(groupName);
        addToGroup(address, groupId);
    }

    /**
     * Sizes every contact array by setting 133 and the group tables by setting 139, discarding all
     * contents. accountFields is replaced as well, so the account record must be reloaded before
     * it is read again.
     */
    public void allocate() {
        int maxContacts = getIntSetting((short) 133);
        int maxGroups = getIntSetting((short) 139);
        this.addresses = new String[maxContacts];
        this.accountFields = new String[maxGroups];
        this.groupMembers = new int[maxGroups][];
        this.counts = new int[maxContacts];
        this.nicknames = new String[maxContacts];
        this.aliases = new String[maxContacts];
        this.presenceStates = new String[maxContacts];
        this.notes = new String[maxContacts];
        this.labels = new String[maxContacts];
        this.tags = new String[maxContacts];
        this.extras = new String[maxContacts];
        this.details = new String[maxContacts];
        this.levels = new int[maxContacts];
        this.alertList = new StringBuffer();
        this.blockedList = new StringBuffer();
        this.readCount = 0;
        this.size = 0;
        this.contactCount = 0;
    }

    /**
     * Result code 8 selects confirmation mode 2 and every other code mode 1; pendingId, stored
     * from the server's reply in onResult, is shown again.
     */
    public void onDialogResult(MessageDialog dialog, int code) {
        int mode = 1;
        if (code == 8) {
            mode = 2;
        }
        showConfirm(this.pendingId, mode);
    }

    /**
     * Delivers the held response through sendPending; any exception it throws is ignored.
     */
    public void retryRequest(MessageDialog dialog) {
        try {
            sendPending();
        } catch (Exception e) {
        }
    }

    /**
     * Setting 44 equal to 1 mutes all event sounds. Otherwise the file is tried once, then after a
     * 50 ms pause and a player release it is tried again, and if that also fails the device's INFO
     * alert sound is played instead.
     */
    public static void playEventSound(short soundType) {
        if (getIntSetting((short) 44) == 1) {
            return;
        }
        String filePath = null;
        if (soundType >= 0 && soundType < soundFiles.length) {
            filePath = soundFiles[soundType];
        }
        if (UiUtils.isNullOrEmpty(filePath)) {
            return;
        }
        // Sounds are read from the /imps/sounds/ resource folder of the application.
        String fullPath = new StringBuffer().append("/imps/sounds/").append(filePath).toString();
        if (!playFile(fullPath)) {
            try {
                Thread.sleep(50);
                releaseMedia();
            } catch (Exception e) {
            }
            if (!playFile(fullPath)) {
                Alert alert = new Alert(null);
                alert.setType(AlertType.INFO);
                alert.getType().playSound(Display.getDisplay(AppController.midlet));
            }
        }
    }

    /**
     * Picks the MIME type from the file extension, and an extension other than mid, wav, mp3 or au
     * returns false before any player is made.
     */
    private static synchronized boolean playFile(String path) {
        try {
            String mimeType = null;
            if (path.endsWith(".mid")) {
                mimeType = "audio/midi";
            } else if (path.endsWith(".wav")) {
                mimeType = "audio/x-wave";
            } else if (path.endsWith(".mp3")) {
                mimeType = "audio/mpeg";
            } else if (path.endsWith(".au")) {
                mimeType = "audio/basic";
            }
            if (UiUtils.isNullOrEmpty(mimeType)) {
                return false;
            }
            // A different file needs a new player, so the cached one is released first; the same
            // file reuses it and is only started again.
            if (!path.equals(lastSoundPath)) {
                releaseMedia();
            }
            if (mediaPlayer == null) {
                // A missing resource returns false without creating a player.
                InputStream stream = BoundedInputStream.openResource(AppController.current.getClass(), path);
                if (stream == null) {
                    return false;
                }
                mediaPlayer = Manager.createPlayer(stream, mimeType);
                mediaPlayer.prefetch();
            }
            // Path is recorded only after a successful start, so a failed start leaves the next
            // call to rebuild the player.
            mediaPlayer.start();
            lastSoundPath = path;
            return true;
        } catch (Exception ex) {
            // A failure releases the player so the retry in playEventSound begins from a fresh
            // one.
            ex.printStackTrace();
            releaseMedia();
            return false;
        }
    }

    /**
     * Checks in order: an out-of-range or empty slot gives -1, a label equal to setting 141 gives
     * 5, a count at or below zero gives 4, then the presence string decides. A slot with count 1
     * and presence DISCREET gives 3, and an unknown presence gives -1.
     */
    public int getContactStatus(int idx) {
        if (idx >= this.counts.length || idx < 0) {
            return -1;
        }
        if (this.addresses[idx] == null || this.addresses[idx].length() == 0) {
            return -1;
        }
        boolean isOwner = false;
        // The label check runs only for non-empty labels, so a slot with an empty label never
        // counts as status 5.
        if (idx < this.labels.length && idx >= 0 && !UiUtils.isNullOrEmpty(this.labels[idx])) {
            String myAddr = getSetting((short) 141);
            if (myAddr != null && this.labels[idx].equals(myAddr)) {
                isOwner = true;
            }
        }
        if (isOwner) {
            return 5;
        }
        if (this.counts[idx] <= 0) {
            return 4;
        }
        // presenceStates is filled for every occupied slot by addContact or load, so equals is
        // called on a non-null string here.
        String presence = this.presenceStates[idx];
        if (presence.equals("AVAILABLE")) {
            return 0;
        }
        if (presence.equals("NOT_AVAILABLE")) {
            return 1;
        }
        if (presence.equals("DISCREET")) {
            return 3;
        }
        return -1;
    }

    /**
     * Looks only at the first setting 139 entries, compares normalized names, and answers -1 for
     * an empty or unknown name.
     */
    private int groupIdOf(String groupName) {
        String key = normalizeAddress(groupName);
        if (!UiUtils.isNullOrEmpty(key)) {
            int maxGroups = getIntSetting((short) 139);
            for (int i = 0; i < maxGroups; i++) {
                String name = this.accountFields[i];
                if (name != null && name.equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Linear scan over every slot comparing against the normalized address, so the first match
     * wins and an empty or null address gives -1.
     */
    public int findContact(String address) {
        if (!UiUtils.isNullOrEmpty(address)) {
            String key = normalizeAddress(address);
            for (int i = 0; i < this.addresses.length; i++) {
                if (this.addresses[i] != null && this.addresses[i].equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the address in the first slot whose tag equals the normalized tag. Empty tags never
     * match because an empty key is rejected first, and no match gives "".
     */
    public String addressForTag(String tag) {
        if (!UiUtils.isNullOrEmpty(tag)) {
            String key = normalizeAddress(tag);
            int len = this.tags.length;
            for (int i = 0; i < len; i++) {
                if (key.equals(this.tags[i])) {
                    return this.addresses[i];
                }
            }
        }
        return "";
    }

    /**
     * Walks the table once and stops at the first null entry or the first equal name, whichever
     * comes first. A new group gets 30 member entries all set to -1 and increments contactCount;
     * an empty name or a full table gives -1.
     */
    public int ensureGroup(String groupName) {
        String key = normalizeAddress(groupName);
        if (!UiUtils.isNullOrEmpty(key)) {
            int len = this.accountFields.length;
            for (int i = 0; i < len; i++) {
                if (this.accountFields[i] == null) {
                    this.accountFields[i] = key;
                    this.groupMembers[i] = new int[30];
                    for (int j = 0; j < this.groupMembers[i].length; j++) {
                        this.groupMembers[i][j] = -1;
                    }
                    this.contactCount++;
                    return i;
                } else if (key.equals(this.accountFields[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Takes the first free slot without checking for an existing copy, so callers look the address
     * up first, as addToGroup does. New slots start with count -1 and NOT_AVAILABLE, so
     * getContactStatus reports 4 until setCounted is called; a full table gives -1.
     */
    public int addContact(String address) {
        int maxContacts = getIntSetting((short) 133);
        if (!UiUtils.isNullOrEmpty(address)) {
            for (int i = 0; i < maxContacts; i++) {
                if (this.addresses[i] == null) {
                    this.addresses[i] = normalizeAddress(address);
                    this.counts[i] = -1;
                    this.nicknames[i] = "";
                    this.aliases[i] = "";
                    this.presenceStates[i] = "NOT_AVAILABLE";
                    this.notes[i] = "";
                    this.tags[i] = "";
                    this.extras[i] = "";
                    this.labels[i] = "";
                    this.details[i] = "";
                    this.levels[i] = 0;
                    this.size++;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only phone-number addresses are compared. The number part gets a leading plus, so "tel:1234"
     * is looked for as "+1234" and matches a stored slot whose number part is exactly "+1234".
     */
    public int findByNumber(String address) {
        if (UiUtils.isPhoneNumber(address)) {
            int maxContacts = getIntSetting((short) 133);
            String number = numberOf(address);
            if (!number.startsWith("+")) {
                number = new StringBuffer().append("+").append(number).toString();
            }
            for (int i = 0; i < maxContacts; i++) {
                if (UiUtils.isPhoneNumber(this.addresses[i]) && number.equals(numberOf(this.addresses[i]))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Booleans are stored as the letters T and F.
     */
    public static void setBoolSetting(short key, boolean value) {
        String str;
        if (!value) {
            str = "F";
        } else {
            str = "T";
        }
        setSetting(key, str);
    }

    /**
     * A property starting with T in either case or with 1 is true and any other non-empty value
     * false; an empty value gives back the fallback.
     */
    public static boolean getBoolProperty(String key, boolean fallback) {
        String str;
        if (!fallback) {
            str = "F";
        } else {
            str = "T";
        }
        String value = UiUtils.getAppPropertyOrDefault(key, str);
        if (!UiUtils.isNullOrEmpty(value)) {
            if (value.toUpperCase().startsWith("T") || value.startsWith("1")) {
                return true;
            }
            return false;
        }
        return fallback;
    }

    /**
     * Unlike getBoolProperty, only an upper-case T or a leading 1 counts as true.
     */
    public static boolean getBoolSetting(short key) {
        String value = getSetting(key);
        if (value.startsWith("T") || value.startsWith("1")) {
            return true;
        }
        return false;
    }

    /**
     * True once readCount has reached contactCount.
     */
    public boolean isCaughtUp() {
        return this.readCount >= this.contactCount;
    }

    /**
     * Bit 1 of setting 123 is the secure flag and bit 0 the auto flag, so a value of 3 turns both
     * on.
     */
    public static boolean isSecureMode() {
        return (getIntSetting((short) 123) & 2) != 0;
    }

    public static boolean isAutoMode() {
        return (getIntSetting((short) 123) & 1) != 0;
    }

    /**
     * Needs a positive whole balance and an end time in the future; a balance of "0.5" truncates
     * to 0 and answers false even before the end time passes.
     */
    public boolean hasActiveSubscription() {
        long plan = Float.valueOf(this.accountFields[3]).longValue();
        long endTime = UiUtils.parseLongOr(this.accountFields[2], 0L);
        if (endTime <= System.currentTimeMillis() || plan <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Only slots whose address passes isPhoneNumber and also contains an @ count; an out-of-range
     * slot gives false.
     */
    public boolean isEmailContact(int idx) {
        if (idx >= 0 && idx < this.addresses.length) {
            String addr = this.addresses[idx];
            if (UiUtils.isPhoneNumber(addr) && addr.indexOf('@') >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the 2xx range, 200 up to 299.
     */
    public static boolean isSuccessCode(int code) {
        return code >= 200 && code < 300;
    }

    /**
     * Rejects null, empty and any token containing a space.
     */
    public static boolean isValidToken(String token) {
        return token != null && token.length() > 0 && token.indexOf(' ') == -1;
    }

    public static boolean isTrueFlag(String value) {
        return value != null && value.equals("T");
    }

    /**
     * Combines mode setting 7 with flag 43: mode 0 with the flag gives 0, mode 1 with the flag
     * gives 3, mode 2 gives 1 with the flag or 2 without it, and every other case gives -1.
     */
    public static int notifyMode() {
        int mode = getIntSetting((short) 7);
        boolean enabled = getBoolSetting((short) 43);
        switch (mode) {
            case 0:
                if (enabled) {
                    return 0;
                }
                break;
            case 1:
                if (enabled) {
                    return 3;
                }
                break;
            case 2:
                if (!enabled) {
                    return 2;
                }
                return 1;
            default:
                break;
        }
        return -1;
    }

    /**
     * Normalizes before searching, matching the form setFieldFlag stores.
     */
    private boolean containsField(StringBuffer list, String field) {
        if (UiUtils.indexOfField(list, normalizeAddress(field)) == -1) {
            return false;
        }
        return true;
    }

    public boolean hasGroup(String groupName) {
        return groupIdOf(groupName) != -1;
    }

    public boolean hasContact(String address) {
        return findContact(address) != -1;
    }

    /**
     * Only true after setCounted, since addContact leaves the count at -1.
     */
    public boolean isCounted(String address) {
        int idx = findContact(address);
        return idx != -1 && this.counts[idx] >= 0;
    }

    public boolean hasPositiveCount(String address) {
        int idx = findContact(address);
        return idx != -1 && this.counts[idx] > 0;
    }

    /**
     * Unknown addresses give "" rather than null.
     */
    public String labelOf(String address) {
        int idx = findContact(address);
        if (idx == -1 || idx >= this.labels.length) {
            return "";
        }
        return this.labels[idx];
    }

    public String detailOf(String address) {
        int idx = findContact(address);
        if (idx == -1 || idx >= this.details.length) {
            return "";
        }
        return this.details[idx];
    }

    public String tagOf(String address) {
        int idx = findContact(address);
        if (idx != -1) {
            return this.tags[idx];
        }
        return "";
    }

    public String presenceStateOf(String address) {
        int idx = findContact(address);
        if (idx != -1) {
            return this.presenceStates[idx];
        }
        return "";
    }

    /**
     * Only -1 is treated as missing; any other out-of-range index throws.
     */
    public String nicknameAt(int idx) {
        if (idx != -1) {
            return this.nicknames[idx];
        }
        return "";
    }

    /**
     * Without cancellation the held response is delivered through sendPending; a cancel re-sends
     * the held request through completeSession. Exceptions from either are ignored.
     */
    public void onRequestDone(MessageDialog dialog, boolean cancelled) {
        try {
            if (!cancelled) {
                sendPending();
            } else {
                completeSession();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Needs a non-empty setting 104 and either setting 105 equal to 0 or the secure bit of setting
     * 123.
     */
    public static boolean canUseService() {
        String numberField = getSetting((short) 104);
        int formMode = getIntSetting((short) 105);
        if (!UiUtils.isNullOrEmpty(numberField) && (formMode == 0 || isSecureMode())) {
            return true;
        }
        return false;
    }

    /**
     * Removes the entry first so adding never leaves a duplicate, then appends it again when add
     * is set. dirty is raised when the entry existed or is being added, so adding an entry that is
     * already present still marks the table changed.
     */
    private void setFieldFlag(StringBuffer list, String field, boolean add) {
        if (!UiUtils.isNullOrEmpty(field)) {
            String normalized = normalizeAddress(field);
            boolean found = UiUtils.removeField(list, normalized);
            if (add) {
                UiUtils.appendField(list, normalized, false);
            }
            if (found || add) {
                this.dirty = true;
            }
        }
    }

    /**
     * Also raises listDirty so the next flush rewrites the BLO entry.
     */
    public void setBlocked(String address, boolean blocked) {
        setFieldFlag(this.blockedList, address, blocked);
        this.listDirty = true;
    }

    /**
     * Only the first caller while contactCount is -1 wins and writes its mode; every later caller
     * gets false until clearSession resets it.
     */
    private boolean tryInit(int expected) {
        boolean won = false;
        synchronized (this.syncLock) {
            if (this.contactCount == -1) {
                won = true;
                this.contactCount = expected;
            }
        }
        return won;
    }

    /**
     * Resets every session field under the same lock used by tryInit, after which a new session
     * can be claimed.
     */
    private void clearSession() {
        synchronized (this.syncLock) {
            this.pendingResponse = null;
            this.pendingCapture = null;
            this.connection = null;
            this.contactCount = -1;
            this.returnScreen = null;
            this.pendingId = null;
        }
    }

    /**
     * Steps the player down in state order: stop when started, deallocate when prefetched, and
     * close once realized or unrealized. A MediaException stops the steps, yet the reference is
     * dropped in every case.
     */
    private static void releaseMedia() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.getState() == Player.STARTED) {
                    mediaPlayer.stop();
                }
                if (mediaPlayer.getState() == Player.PREFETCHED) {
                    mediaPlayer.deallocate();
                }
                if (mediaPlayer.getState() == Player.REALIZED || mediaPlayer.getState() == Player.UNREALIZED) {
                    mediaPlayer.close();
                }
            } catch (MediaException e) {
            }
        }
        mediaPlayer = null;
    }

    /**
     * Keys below 100 read mainParams and higher keys read networkParams at key minus 100, so key
     * 141 reads entry 41. Before the arrays are loaded the result is null, and a null mainParams
     * raises a NullPointerException that is caught and turned into null.
     */
    public static String getSetting(short key) {
        try {
            if (key < 100) {
                return mainParams[key];
            }
            if (networkParams != null) {
                return networkParams[key - 100];
            }
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Null is stored as "". The check compares references, so only the very same String object
     * counts as unchanged; any other value marks its array dirty for persist.
     */
    public static void setSetting(short key, String value) {
        if (value == null) {
            value = "";
        }
        if (key >= 100) {
            if (networkParams[key - 100] != value) {
                networkParams[key - 100] = value;
                networkDirty = true;
                return;
            }
            return;
        }
        if (mainParams[key] != value) {
            mainParams[key] = value;
            mainDirty = true;
        }
    }

    /**
     * Nulls compare as "". When fuzzyMatch is on and one string is a prefix of the other, their
     * number parts decide, so "sip:123" and "sip:123@host" both give "123" and match.
     */
    public static boolean sameNumber(String a, String b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        if (a.equals(b)) {
            return true;
        }
        if (fuzzyMatch && (a.startsWith(b) || b.startsWith(a))) {
            return numberOf(a).equals(numberOf(b));
        }
        return false;
    }

    /**
     * Both the contact and the group must exist, otherwise false.
     */
    public boolean isInGroup(String address, String groupName) {
        int contactId = findContact(address);
        if (contactId >= 0) {
            int groupId = groupIdOf(groupName);
            return groupId >= 0 && groupHas(contactId, groupId);
        }
        return false;
    }

    /**
     * Out-of-range or -1 indexes give level 0.
     */
    public int levelAt(int idx) {
        if (idx != -1 && idx < this.levels.length) {
            return this.levels[idx];
        }
        return 0;
    }

    /**
     * Runs on its own thread with the fields given to the two-argument constructor; a failed load
     * caches a fixed graphic under pendingId instead of a thumbnail.
     */
    public void run() {
        Image image = UiUtils.loadImageFromUrl(this.url);
        if (image == null) {
            UiUtils.cacheGraphic(327680, this.pendingId);
            return;
        }
        UiUtils.cacheThumbnail(image, this.pendingId);
    }

    public static String domainOf(String address) {
        if (address != null) {
            int atPos = address.indexOf('@');
            if (atPos != -1) {
                return address.substring(atPos + 1, address.length());
            }
        }
        return "";
    }

    /**
     * Normalizes, then keeps the part before the first @, so "SIP:Bob@Host" gives "bob"; null
     * gives "".
     */
    public static String numberOf(String address) {
        if (address != null) {
            String normalized = normalizeAddress(address);
            if (normalized != null) {
                int atPos = normalized.indexOf('@');
                if (atPos != -1) {
                    return normalized.substring(0, atPos);
                }
                return normalized;
            }
        }
        return "";
    }

    /**
     * Cuts at the first colon only, so "tel:+1:2" gives "+1:2"; a string without a colon comes
     * back unchanged and null gives "".
     */
    public static String stripScheme(String uri) {
        if (uri != null) {
            int colonPos = uri.indexOf(':');
            if (colonPos != -1) {
                return uri.substring(colonPos + 1);
            }
            return uri;
        }
        return "";
    }

    /**
     * Always yields five entries; a stored array of any other length is replaced by five nulls.
     */
    public static String[] otaParams() {
        String[] params = settingsStore.loadStrings("OTAUP");
        if (params.length != 5) {
            return new String[5];
        }
        return params;
    }

    /**
     * The result is sized by contactCount, which ensureGroup increments per new group, and names
     * are packed in table order.
     */
    public String[] groupNames() {
        String[] names = new String[this.contactCount];
        int count = 0;
        for (int i = 0; i < this.accountFields.length; i++) {
            if (this.accountFields[i] != null) {
                names[count] = this.accountFields[i];
                count++;
            }
        }
        return names;
    }

    /**
     * Clears out first, so the vector stays empty until the reader has caught up.
     */
    public void loadAll(Vector out) {
        out.removeAllElements();
        if (isCaughtUp()) {
            String[] blocked = blockedNumbers();
            if (blocked != null) {
                for (String addr : blocked) {
                    out.addElement(addr);
                }
            }
        }
    }

    /**
     * An unknown address still walks the table but adds nothing, returning an empty array.
     */
    public String[] groupsOf(String address) {
        int contactId = findContact(address);
        int maxGroups = this.accountFields.length;
        Vector members = new Vector();
        for (int i = 0; i < maxGroups; i++) {
            if (contactId >= 0 && this.accountFields[i] != null && groupHas(contactId, i)) {
                members.addElement(this.accountFields[i]);
            }
        }
        String[] result = new String[members.size()];
        members.copyInto(result);
        return result;
    }

    /**
     * Adds the slot number as an Integer for each status that matches, skipping blocked addresses.
     * A status listed twice adds its slots twice, and listing -1 includes free slots because
     * getContactStatus gives -1 for them.
     */
    public void filterByStatus(Vector out, int[] statuses) {
        out.removeAllElements();
        if (isCaughtUp() && statuses.length != 0) {
            int maxContacts = this.addresses.length;
            int nStatuses = statuses.length;
            for (int i = 0; i < maxContacts; i++) {
                if (!isBlocked(this.addresses[i])) {
                    int status = getContactStatus(i);
                    for (int j = 0; j < nStatuses; j++) {
                        if (statuses[j] == status) {
                            out.addElement(new Integer(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same filter restricted to one group's member entries; -1 entries are empty and skipped, and
     * an unknown group leaves the vector empty.
     */
    public void filterGroup(String groupName, Vector out, int[] statuses) {
        out.removeAllElements();
        if (isCaughtUp() && groupName != null && statuses.length != 0) {
            int groupId = groupIdOf(groupName);
            if (groupId >= 0) {
                int maxMembers = this.groupMembers[groupId].length;
                int nStatuses = statuses.length;
                for (int i = 0; i < maxMembers; i++) {
                    int contactId = this.groupMembers[groupId][i];
                    if (contactId >= 0 && !isBlocked(this.addresses[contactId])) {
                        int status = getContactStatus(contactId);
                        for (int j = 0; j < nStatuses; j++) {
                            if (statuses[j] == status) {
                                out.addElement(new Integer(contactId));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the contact when it is absent, then writes its slot into the first -1 entry. When
     * the contact table is full addContact gives -1, and writing -1 leaves that entry empty.
     */
    public void addToGroup(String contactName, int groupId) {
        int contactId = findContact(contactName);
        if (contactId == -1) {
            contactId = addContact(contactName);
        }
        int len = this.groupMembers[groupId].length;
        int emptySlot = 0;
        while (emptySlot < len && this.groupMembers[groupId][emptySlot] != -1) {
            emptySlot++;
        }
        // no free slot: grow the member table by 30 entries
        if (emptySlot >= this.groupMembers[groupId].length) {
            // A group holding 30 members grows to 60 entries and the new member lands at entry 30.
            int[] newArr = new int[this.groupMembers[groupId].length + 30];
            for (int i = 0; i < this.groupMembers[groupId].length; i++) {
                newArr[i] = this.groupMembers[groupId][i];
            }
            // emptySlot equals the old length here, so only the new tail is set to -1 and the
            // copied members stay.
            for (int i2 = emptySlot; i2 < newArr.length; i2++) {
                newArr[i2] = -1;
            }
            this.groupMembers[groupId] = newArr;
        }
        this.groupMembers[groupId][emptySlot] = contactId;
    }

    /**
     * Clears only the first entry equal to the contact's slot; an unknown group returns at once.
     */
    public void removeFromGroup(String contactName, String groupName) {
        int groupId = groupIdOf(groupName);
        int contactId = findContact(contactName);
        if (groupId == -1) {
            return;
        }
        int len = this.groupMembers[groupId].length;
        for (int i = 0; i < len; i++) {
            if (this.groupMembers[groupId][i] == contactId) {
                this.groupMembers[groupId][i] = -1;
                return;
            }
        }
    }

    /**
     * Linear scan of the group's entries for the slot number.
     */
    private boolean groupHas(int contactId, int groupId) {
        int len = this.groupMembers[groupId].length;
        for (int i = 0; i < len; i++) {
            if (this.groupMembers[groupId][i] == contactId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the first setting 133 slots and reports full when none is null.
     */
    public boolean isFull() {
        boolean hasEmpty = false;
        int maxContacts = getIntSetting((short) 133);
        for (int i = 0; i < maxContacts; i++) {
            if (this.addresses[i] == null) {
                hasEmpty = true;
                break;
            }
        }
        if (!hasEmpty) {
            return true;
        }
        return false;
    }

    /**
     * Sums the encoded byte length of every non-null text against the MaxQuickText property, 750
     * by default. Over the limit nothing is written and false is returned.
     */
    public static boolean saveQuickTexts(String[] texts) {
        int totalBytes = 0;
        int limit = intProperty("MaxQuickText", 750);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                totalBytes += texts[i].getBytes().length;
            }
        }
        if (totalBytes <= limit) {
            boolean result = settingsStore.saveStrings("QUICKTEXT", texts);
            settingsStore.commit();
            return result;
        }
        return false;
    }

    /**
     * Concatenates every entry except the last. persist stores the result as setting 152, which is
     * entry 52, the last of the 53 network entries, so the stored hash never feeds its own input;
     * a null entry is appended as "null".
     */
    private static int hashOf(String[] values) {
        int last = values.length - 1;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < last; i++) {
            buf.append(values[i]);
        }
        return buf.toString().hashCode();
    }

    /**
     * Saves each settings array only when dirty and always writes the account record and commits.
     * The network hash is written into the array before it is saved, so the saved copy carries a
     * hash of itself that switchNetwork can check.
     */
    public static void persist() {
        if (mainDirty) {
            settingsStore.saveStrings("B", mainParams);
            mainDirty = false;
        }
        if (networkDirty) {
            // Network settings are stored under IMPS followed by the current network name from
            // setting 0.
            String shortName = new StringBuffer().append("IMPS").append(getSetting((short) 0)).toString();
            setIntSetting((short) 152, hashOf(networkParams));
            settingsStore.saveStrings(shortName, networkParams);
            networkDirty = false;
        }
        // Requires instance to be set by upgrade level 1.
        settingsStore.saveStrings("OZ_B", instance.accountFields);
        settingsStore.commit();
    }

    public String aliasAt(int idx) {
        if (idx != -1) {
            return this.aliases[idx];
        }
        return "";
    }

    /**
     * Keeps the number part after any slash and appends a timestamp suffix of underscore, hour and
     * minute, underscore, then day, month and year from Calendar. The name part is cut so name and
     * suffix together stay within 30 characters; a 12-character suffix leaves 18 for the name.
     */
    public static String buildKey(String address) {
        if (address != null) {
            String number = numberOf(address);
            String normalized = normalizeAddress(number);
            int slashPos = normalized.indexOf('/');
            if (slashPos != -1) {
                normalized = normalized.substring(slashPos + 1);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            String suffix = new StringBuffer().append("_").append(UiUtils.twoDigits(cal.get(11))).append(UiUtils.twoDigits(cal.get(12))).append("_").append(UiUtils.twoDigits(cal.get(5))).append(UiUtils.twoDigits(cal.get(2) + 1)).append(UiUtils.twoDigits(cal.get(1))).toString();
            if (suffix != null) {
                int keepLen = 30 - suffix.length();
                if (normalized.length() > keepLen) {
                    normalized = normalized.substring(0, keepLen);
                }
                return new StringBuffer().append(normalized).append(suffix).toString();
            }
            return normalized.substring(0, 30);
        }
        return "";
    }

    /**
     * Claims the session in mode 3, remembers the screen to return to, starts a batch on the
     * connection's queue and sends the account inquiry with opcode 4618. It returns the progress
     * screen, or null when another session already holds the manager.
     */
    public ViewBase beginRequest(ViewBase prevScreen, Connection conn) {
        if (tryInit(3)) {
            this.returnScreen = prevScreen;
            this.pendingForm = MenuScreen.createProgress(Lang.getString(1127), null, null, true, false);
            RequestEncoder queue = RequestEncoder.forConnection(conn);
            this.connection = conn;
            queue.startBatch();
            sendRequest("?action=inquiry&accountid=tmo", 4618);
            return this.pendingForm;
        }
        return null;
    }

    /**
     * Opcode 49412 is 0xC104: bit 0x8000 makes onResult take the current screen as return screen,
     * bit 0x4000 selects its transport error text and bit 0x100 demands exactly two reply lines.
     */
    public void showProgress() {
        this.pendingForm = MenuScreen.createProgress(Lang.getString(1156), null, null, true, false);
        PhotoCapture.setCurrentScreen(this.pendingForm);
        sendRequest("?action=getaoc&bundle=RP", 49412);
    }

    /**
     * Opcode 4364 is 0x110C, so the reply must have two lines and its second line is shown by
     * showConfirm with action 3.
     */
    public void refreshBundle(String bundleType, MessageDialog dialog) {
        sendRequest(new StringBuffer().append("?action=getaoc&bundle=").append(bundleType).toString(), 4364);
        this.pendingForm = MenuScreen.createProgress(Lang.getString(1156), null, null, true, false);
        PhotoCapture.setCurrentScreen(this.pendingForm);
    }

    /**
     * The opcode depends on the session mode: mode 1 uses 5125 for DP and 5126 for NP, mode 3 uses
     * 5126 and mode 2 uses 4365. Any other combination leaves -1, which matches no branch in
     * onResult.
     */
    public void subscribe(String plan) {
        int opcode = -1;
        this.pendingForm = MenuScreen.createProgress(Lang.getString(1145), null, null, true, false);
        PhotoCapture.setCurrentScreen(this.pendingForm);
        if (this.contactCount == 1) {
            if ("DP".equals(plan)) {
                opcode = 5125;
            } else if ("NP".equals(plan)) {
                opcode = 5126;
            }
        } else if (this.contactCount == 3) {
            opcode = 5126;
        } else if (this.contactCount == 2) {
            opcode = 4365;
        }
        sendRequest(new StringBuffer().append("?action=subscribe&vkey=tmo.net&bundle=").append(plan).toString(), opcode);
    }

    /**
     * First line is the display name formatted to the canvas width, second the status text. An
     * inactive contact always shows resource 1085 whatever its presence, and an active one without
     * a known presence shows resource 1081.
     */
    public String describe(String address, boolean active, String presence) {
        StringBuffer buf = new StringBuffer();
        buf.append(FormDialog.formatLabel(displayName(address), PhotoCapture.getCanvasWidth(), 0)).append("\n");
        String status;
        if (active) {
            status = Lang.getString(1081);
            if (!UiUtils.isNullOrEmpty(presence)) {
                if (presence.equals("NOT_AVAILABLE")) {
                    status = Lang.getString(1082);
                } else if (presence.equals("DISCREET")) {
                    status = Lang.getString(1084);
                }
            }
        } else {
            status = Lang.getString(1085);
        }
        buf.append(status);
        return buf.toString();
    }

    // Stored network settings are replaced by the application property defaults when they are missing or stale.
    public static void switchNetwork(String name) {
        // Four checks run in order and each is skipped once a reload has happened: wrong length, a
        // stored hash that differs from setting 152, entries 2, 3 or 48 differing from the
        // defaults, and entry 34 still holding the placeholder client id. Every reload replaces
        // the stored values with the application property defaults and throws when those do not
        // hold 53 entries.
        boolean needsLocationUpdate = false;
        String shortName = new StringBuffer().append("IMPS").append(name).toString();
        networkParams = settingsStore.loadStrings(shortName);
        String fullName = new StringBuffer().append("imps").append(name).toString();
        String defaultValues = UiUtils.getAppPropertyOrDefault(fullName, "");
        // Parsed once from the application property so the comparison at entries 2, 3 and 48 has
        // the defaults at hand.
        String[] props = UiUtils.splitBySemicolon(defaultValues);
        if (networkParams.length != 53) {
            networkParams = UiUtils.splitBySemicolon(defaultValues);
            networkDirty = true;
            needsLocationUpdate = true;
            if (networkParams.length != 53) {
                throw new IllegalStateException(new StringBuffer().append("Config.changeNetworkConfig - Failed to switch to network: ").append(name).append("\nWrong number of network params in jad file!").append("\nsNetworkConfig.length=").append(networkParams.length).toString());
            }
        }
        // The stored hash in setting 152 was written by persist over the same array, so a mismatch
        // means the stored values no longer match their save.
        if (!needsLocationUpdate && getIntSetting((short) 152) != hashOf(networkParams)) {
            networkParams = UiUtils.splitBySemicolon(defaultValues);
            networkDirty = true;
            needsLocationUpdate = true;
            if (networkParams.length != 53) {
                throw new IllegalStateException(new StringBuffer().append("Config.changeNetworkConfig - Failed to switch to network: ").append(name).append("\nWrong number of network params in jad file!").append("\nsNetworkConfig.length=").append(networkParams.length).toString());
            }
        }
        if (!needsLocationUpdate && (!props[2].equals(networkParams[2]) || !props[3].equals(networkParams[3]) | !props[48].equals(networkParams[48]))) {
            needsLocationUpdate = true;
            networkParams = UiUtils.splitBySemicolon(defaultValues);
            networkDirty = true;
            if (networkParams.length != 53) {
                throw new IllegalStateException(new StringBuffer().append("Config.changeNetworkConfig - Failed to switch to network: ").append(name).append("\nWrong number of network params in jad file!").append("\nsNetworkConfig.length=").append(networkParams.length).toString());
            }
        }
        if (!needsLocationUpdate && networkParams[34].equals("XXXX_CLIENT_ID")) {
            needsLocationUpdate = true;
            networkParams = UiUtils.splitBySemicolon(defaultValues);
            networkDirty = true;
            if (networkParams.length != 53) {
                throw new IllegalStateException(new StringBuffer().append("Config.changeNetworkConfig - Failed to switch to network: ").append(name).append("\nWrong number of network params in jad file!").append("\nsNetworkConfig.length=").append(networkParams.length).toString());
            }
        }
        // Records the network name and loads its language strings with version setting 106 plus
        // one.
        setSetting((short) 0, name);
        int localeVersion = getIntSetting((short) 106) + 1;
        Lang.setLocale(getSetting((short) 0), "imps", localeVersion);
        MenuScreen.setTruncateStart(true);
        // Only after a reload does setSecureFlag copy setting 105 into setting 32.
        if (needsLocationUpdate) {
            setSetting((short) 102, networkParams[2]);
            setSecureFlag();
        }
        // Refreshed on every switch, because the network settings may now hold a different value
        // for key 122.
        fuzzyMatch = getBoolSetting((short) 122);
    }

    /**
     * Level 1 loads or rebuilds the settings and account record; level 2 then handles quick texts
     * and the stored profile picture, and needs Lang and the store level 1 set up.
     */
    public static void upgrade(int level) {
        int locIdx;
        int savedIdx;
        int oldVersion;
        switch (level) {
            case 1:
                // Creates the configuration store that every static settings method depends on,
                // then loads the main settings and the account record.
                settingsStore = new RequestEncoder("CFG", -1, -1, false);
                String oldRmsVersion = UiUtils.getAppPropertyOrDefault("RMSVersion", "0");
                mainParams = settingsStore.loadStrings("B");
                instance = getInstance();
                ContactManager mgr = instance;
                int[] savedLevels = mgr.levels;
                mgr.authServer = UiUtils.getAppPropertyOrDefault("X-Auth-Server", null);
                mgr.accountFields = settingsStore.loadStrings("OZ_B");
                // A usable account record has exactly nine entries.
                boolean valid = mgr.accountFields.length == 9;
                // Stored settings are kept only when the main array has 53 entries, the RMSVersion
                // property equals the stored version and the account record is usable; break then
                // skips the reset.
                if (mainParams.length == 53) {
                    String[] storedVersion = settingsStore.loadStrings("RMSVersion");
                    boolean versionChanged;
                    if (oldRmsVersion != null) {
                        // A missing stored version counts as changed, while a null property never
                        // does.
                        versionChanged = storedVersion.length == 0 || !oldRmsVersion.equals(storedVersion[0]);
                    } else {
                        versionChanged = false;
                    }
                    if (!versionChanged && valid) {
                        break;
                    }
                }
                // Reopens the store and records the current RMSVersion property so the next start
                // sees a match.
                settingsStore.reopen();
                settingsStore.saveStrings("RMSVersion", new String[]{oldRmsVersion});
                // Rebuilds the main settings from the built-in defaults, then lets application
                // properties override single keys, each using the built-in value as its fallback.
                mainParams = UiUtils.splitBySemicolon("0;;0;;;;;-1;;0;0;-1;0;0;0;;20;0;4000;4000;800;800;90000;0;2500;1;;5000;200;3600;2;9;0;0;0;;;;2;;;-1;-1;0;-1;1;;0;;;false;;10;");
                // Both idle times are the property value multiplied by 60 before storing.
                setIntSetting((short) 16, 60 * intProperty("IdleTimeBeforeBackground", getIntSetting((short) 16)));
                setIntSetting((short) 17, 60 * intProperty("IdleTimeBeforeTurnOffBacklight", getIntSetting((short) 17)));
                setIntSetting((short) 18, intProperty("MaxHist", getIntSetting((short) 18)));
                setIntSetting((short) 19, intProperty("MaxActive", getIntSetting((short) 19)));
                setIntSetting((short) 20, intProperty("MaxChatSize", getIntSetting((short) 20)));
                setIntSetting((short) 21, intProperty("MaxChatItemCount", getIntSetting((short) 21)));
                setIntSetting((short) 52, intProperty("ExtImageCacheSize", getIntSetting((short) 52)));
                setBoolSetting((short) 10, getBoolProperty("ManualGetPresence", getBoolSetting((short) 10)));
                setIntSetting((short) 22, intProperty("TransactionTimeout", getIntSetting((short) 22)));
                setBoolSetting((short) 23, getBoolProperty("UseBinaryTransport", getBoolSetting((short) 23)));
                setIntSetting((short) 24, intProperty("SmsResendSleep", getIntSetting((short) 24)));
                setIntSetting((short) 25, intProperty("SmsResendMax", getIntSetting((short) 25)));
                setSetting((short) 26, UiUtils.getAppPropertyOrDefault("SWVersion", getSetting((short) 26)));
                setIntSetting((short) 13, intProperty("DefaultSortOrder", getIntSetting((short) 13)));
                setIntSetting((short) 28, intProperty("REBusySleep", getIntSetting((short) 28)));
                setIntSetting((short) 27, intProperty("EngineSleep", getIntSetting((short) 27)));
                setIntSetting((short) 29, intProperty("TTL", getIntSetting((short) 29)));
                setIntSetting((short) 30, intProperty("HttpRetryBeforeFallbackMax", getIntSetting((short) 30)));
                setSetting((short) 37, UiUtils.getAppPropertyOrDefault("MSISDN", getSetting((short) 37)));
                setIntSetting((short) 39, intProperty("IM_Provider_Count", getIntSetting((short) 39)));
                // A reset always returns to the first default network name.
                setSetting((short) 0, defaultServers[0]);
                // Starts a fresh nine-entry account record and saves it at once.
                instance.accountFields = UiUtils.splitBySemicolon("00;0;0;0;F;0;0;0;0");
                settingsStore.saveStrings("OZ_B", instance.accountFields);
                // A new random value goes into setting 31 on every reset.
                setSetting((short) 31, Long.toString(new Random().nextLong()));
                return;
            case 2:
                // The stored langIdx entry holds the locale index used when the quick texts were
                // last written.
                locIdx = Lang.getLocaleIndex();
                String[] saved = settingsStore.loadStrings("langIdx");
                savedIdx = 0;
                if (saved != null && saved.length > 0) {
                    savedIdx = Integer.valueOf(saved[0]).intValue();
                }
                oldVersion = locIdx != savedIdx ? 1 : 0;
                // Localized default quick texts from resources 28 to 36 are written when none are
                // stored or the locale changed; the new index is then saved and persisted.
                if (!hasSetting("QUICKTEXT") || oldVersion != 0) {
                    saveQuickTexts(new String[]{Lang.getString(28), Lang.getString(29), Lang.getString(30), Lang.getString(31), Lang.getString(32), Lang.getString(33), Lang.getString(34), Lang.getString(35), Lang.getString(36)});
                    settingsStore.saveStrings("langIdx", new String[]{String.valueOf(locIdx)});
                    persist();
                }
                // A stored profile picture is put back into the image cache under its URL from
                // setting 40.
                if (hasSetting("PPIC")) {
                    byte[] imgData = settingsStore.loadBytes("PPIC");
                    if (imgData != null && imgData.length > 0) {
                        UiUtils.cacheImageBytes(getSetting((short) 40), imgData);
                    }
                }
                break;
        }
    }

    /**
     * Linear scan of all store keys for an exact match.
     */
    public static boolean hasSetting(String key) {
        String[] keys = settingsStore.loadKeys();
        for (int i = 0; i < keys.length; i++) {
            if (key.compareTo(keys[i]) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the domain with its leading @ and keeps the newest first. A known domain returns true
     * without changes; 3 stored entries grow to 4 and 4 grow to 5, but 5 or more drop to 4, the
     * new one plus the three most recent. An address without @ returns false.
     */
    public static boolean addDomain(String address) {
        if (address != null) {
            if (address.length() != 0 && address.indexOf("@") != -1) {
                String domain = address.substring(address.indexOf('@'), address.length());
                String[] existing = settingsStore.loadStrings("domainList");
                if (existing != null && existing.length != 0) {
                    for (int i = 0; i < existing.length; i++) {
                        if (existing[i].equals(domain)) {
                            return true;
                        }
                    }
                    int newLen = 1;
                    if (existing.length >= 5) {
                        newLen = 4;
                    } else {
                        newLen += existing.length;
                    }
                    String[] updated = new String[newLen];
                    updated[0] = domain;
                    for (int i2 = 1; i2 < newLen; i2++) {
                        updated[i2] = existing[i2 - 1];
                    }
                    settingsStore.saveStrings("domainList", updated);
                    return true;
                }
                // An empty list is started with appendString rather than rebuilt.
                settingsStore.appendString("domainList", domain);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Seeds the list from setting 101 the first time it is found empty.
     */
    public static String[] domains() {
        if (settingsStore.loadStrings("domainList").length == 0) {
            addDomain(getSetting((short) 101));
        }
        return settingsStore.loadStrings("domainList");
    }

    /**
     * Setting 138 wins when set; otherwise the normalized number part of setting 101 is used.
     */
    public static String currentDomain() {
        String domain = getSetting((short) 138);
        if (UiUtils.isNullOrEmpty(domain)) {
            domain = numberOf(getSetting((short) 101));
            if (domain != null) {
                domain = normalizeAddress(domain);
            }
        }
        return domain;
    }

    /**
     * First stored string for the key, or "" when nothing is stored.
     */
    private String firstOf(String key) {
        String[] values = contactStore.loadStrings(key);
        if (values.length > 0) {
            return values[0];
        }
        return "";
    }

    /**
     * Header 1 is a duration in minutes: "30" sets the end time to now plus 1,800,000 ms, and the
     * start time too if it was 0. Header 2 becomes the balance and raises the maximum in entry 8
     * when larger. Header 3 of T or t sets entry 7 to T, anything else F; a number that fails to
     * parse keeps the entries written before it.
     */
    private void applyStatus(String[] params) {
        try {
            String duration = params[1];
            long endTime;
            if (duration != null) {
                endTime = System.currentTimeMillis() + Long.parseLong(duration) * 60 * 1000;
                this.accountFields[2] = String.valueOf(endTime);
                if (Long.parseLong(this.accountFields[1]) == 0) {
                    this.accountFields[1] = String.valueOf(System.currentTimeMillis());
                }
            }
            String balance = params[2];
            if (balance != null) {
                Float max = Float.valueOf(balance);
                this.accountFields[3] = balance;
                if (max.intValue() > 0 && this.accountFields[8] != null && Float.valueOf(this.accountFields[8]).intValue() < Float.valueOf(balance).intValue()) {
                    this.accountFields[8] = balance;
                }
            }
            if ("T".equals(params[3]) || "t".equals(params[3])) {
                this.accountFields[7] = "T";
            } else {
                this.accountFields[7] = "F";
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * For a plan other than RP, the plan and start time are written, entry 8 takes the balance
     * header, and applyStatus then replaces the end time with now plus the duration when that
     * header is present. The RP branch marks entry 4, stamps entry 5, sets entry 6 one minute
     * ahead and re-sends the held request. Both branches persist.
     */
    private void applyOta(String plan, String[] parts) {
        String oldBundle = this.accountFields[0];
        String title;
        String message;
        MessageDialog dialog;
        if (!"RP".equals(plan)) {
            long expiry;
            String duration = parts[1];
            this.accountFields[0] = plan;
            this.accountFields[1] = String.valueOf(System.currentTimeMillis());
            expiry = Long.parseLong(duration) * 60 * 1000;
            this.accountFields[2] = String.valueOf(expiry);
            this.accountFields[8] = parts[2];
            applyStatus(parts);
            // The title depends on the bundle before the update and the session mode.
            if ("00".equals(oldBundle) && this.contactCount == 1) {
                title = Lang.getString(1142);
            } else if (this.contactCount == 3) {
                title = Lang.getString(1126);
            } else {
                title = Lang.getString(1133);
            }
            message = Lang.getString(1155);
            dialog = new MessageDialog(4, title, message, AlertType.INFO);
            dialog.showResult();
        } else {
            long expiry;
            this.accountFields[4] = "T";
            this.accountFields[5] = String.valueOf(System.currentTimeMillis());
            // The parsed value is 1, so entry 6 becomes now plus 60,000 ms.
            long secs = Long.parseLong("1");
            expiry = System.currentTimeMillis() + secs * 60 * 1000;
            this.accountFields[6] = String.valueOf(expiry);
            try {
                completeSession();
            } catch (Exception e) {
            }
        }
        persist();
    }

    /**
     * Headers are applied first in every case. Only a push message arriving while no session runs
     * can start one: status 920 claims mode 1 and asks for a bundle, status 921 claims mode 2 and
     * acts on setting 45. Returning 2 tells the caller the request is held here; 0 means nothing
     * was taken over.
     */
    public int handleResponse(ImageDownloader resp, PhotoCapture img) {
        if (resp != null) {
            applyStatus(resp.headers);
        }
        if (this.contactCount == -1 && (resp instanceof PushMessage)) {
            PushMessage init = (PushMessage) resp;
            String code = init.getStatus();
            if (code != null) {
                int stateCode = UiUtils.parseIntOr(code, 0);
                if (stateCode != 921) {
                    if (stateCode == 920 && tryInit(1)) {
                        RequestEncoder queue = RequestEncoder.forConnection(img.handler);
                        queue.startBatch();
                        this.pendingResponse = resp;
                        this.pendingCapture = img;
                        this.connection = img.handler;
                        String bundleCode = null;
                        int baseOpcode;
                        // NP bundles ask for MP with opcode 49410, DP bundles ask for DP with
                        // 49409, and any other bundle asks for DP with 49411.
                        if (!"NP".equals(this.accountFields[0])) {
                            if (!"DP".equals(this.accountFields[0])) {
                                bundleCode = "DP";
                                baseOpcode = 49411;
                            } else {
                                baseOpcode = 49409;
                                bundleCode = "DP";
                            }
                        } else {
                            baseOpcode = 49410;
                            bundleCode = "MP";
                        }
                        sendRequest(new StringBuffer().append("?action=getaoc&bundle=").append(bundleCode).toString(), baseOpcode);
                        return 2;
                    }
                } else {
                    // The push body is stored as url even if the session claim below fails.
                    this.url = init.getBody();
                    if (tryInit(2)) {
                        RequestEncoder queue = RequestEncoder.forConnection(img.handler);
                        queue.startBatch();
                        this.pendingResponse = resp;
                        this.pendingCapture = img;
                        this.connection = img.handler;
                        int mode = getIntSetting((short) 45);
                        // Setting 45 of 0 subscribes straight to RP, 2 opens dialog 11, and any
                        // other value shows the bundle offer through showProgress.
                        switch (mode) {
                            case 0:
                                subscribe("RP");
                                return 2;
                            case 1:
                            default:
                                showProgress();
                                return 2;
                            case 2:
                                new MessageDialog(11, null, null, null).showResult();
                                return 2;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The tag is the Integer opcode sendRequest attached. A delivered body is split into trimmed
     * lines whose first line is a result code, and opcode bits decide the checks: 0x100 needs two
     * lines, 0x200 needs four, 0x4000 picks the transport error text.
     */
    public void onResult(int status, String message, ImageDownloader response, Object tag) throws UnsupportedEncodingException {
        int opcode = ((Integer) tag).intValue();
        if (response != null) {
            applyStatus(response.headers);
        }
        if ((opcode & 0x8000) != 0) {
            this.returnScreen = PhotoCapture.getCurrent();
        }
        if (status == 0 && response != null) {
            // The body is decoded with the charset from UiUtils before being split on newlines.
            String[] lines = UiUtils.split(new String(response.body, UiUtils.charsetName()), '\n');
            for (int i = 0; i < lines.length; i++) {
                lines[i] = lines[i].trim();
            }
            if (lines.length >= 1) {
                // A first line that is not a number is read as code 5000.
                int code = UiUtils.parseIntOr(lines[0], 5000);
                // Opcode 4365 reports a failed code through dialog 12 instead of the plain error
                // box.
                if (code != 2000 && opcode == 4365) {
                    new MessageDialog(12, null, errorText(code), null).showResult();
                    dismissPending();
                    return;
                }
                // an account inquiry answered with 4040 means no bundle is active yet
                boolean noBundle = opcode == 4618 && code == 4040;
                if (code != 2000 && !noBundle) {
                    showError(errorText(code));
                    dismissPending();
                    return;
                }
                // With 49412 (0xC104) the 0x100 bit requires exactly two lines, and with 4618
                // (0x120A) the 0x200 bit requires four unless no bundle is active; 4365 is exempt.
                if (!noBundle && opcode != 4365
                        && ((opcode & 0x100) == 256 && lines.length != 2 || (opcode & 0x200) == 512 && lines.length != 4)) {
                    showError(Lang.getString(1141));
                    return;
                }
                if (opcode == 49411) {
                    new MessageDialog(1, Lang.getString(1142), lines[1], null).showResult();
                } else if (opcode == 49409 || opcode == 49410) {
                    int dialogId;
                    if (opcode == 49410) {
                        dialogId = 8;
                    } else {
                        dialogId = 7;
                    }
                    StringBuffer buf = new StringBuffer();
                    // Stored so onDialogResult can show the same text again in its confirmation.
                    this.pendingId = lines[1];
                    buf.append(Lang.getString(1166));
                    buf.append(" ");
                    buf.append(this.pendingId);
                    new MessageDialog(dialogId, Lang.getString(1133), buf.toString(), null).showResult();
                } else if (opcode == 49412) {
                    new MessageDialog(9, Lang.getString(1183), lines[1], null).showResult();
                } else if (opcode == 5125) {
                    applyOta("DP", response.headers);
                } else if (opcode == 5126) {
                    applyOta("NP", response.headers);
                } else if (opcode == 4365) {
                    applyOta("RP", response.headers);
                } else if (opcode == 4618) {
                    // Builds the account summary. A null balance or one of 1,000,000 and above is
                    // shown as resource 1165, and minutesLeft counts whole minutes to the stored
                    // end time, so an end time five minutes ahead gives 5.
                    String plan = null;
                    if (code != 4040) {
                        plan = lines[1];
                    }
                    String balance = this.accountFields[3];
                    String endTimeValue = this.accountFields[2];
                    long minutesLeft = (UiUtils.parseLongOr(this.accountFields[2], -1L) - System.currentTimeMillis()) / 60000L;
                    StringBuffer buf = new StringBuffer();
                    if (balance == null || Float.valueOf(balance).longValue() >= 1000000L) {
                        balance = Lang.getString(1165);
                    }
                    // No active bundle while a known plan other than 00 is recorded: offer
                    // renewal, with the button chosen by that plan.
                    if (code == 4040 && this.accountFields[0] != null && !this.accountFields[0].equals("00")) {
                        String title = Lang.getString(1133);
                        buf.append(Lang.getString(1166));
                        buf.append(" ");
                        buf.append(Lang.getString(1143));
                        MessageDialog dialog = new MessageDialog(6, title, buf.toString(), null);
                        if ("NP".equals(this.accountFields[0])) {
                            dialog.addButton(Lang.getString(1136));
                        } else {
                            dialog.addButton(Lang.getString(1137));
                        }
                        dialog.showResult();
                    } else if (plan != null && !"00".equals(plan)) {
                        // For DP or NP the plan is recorded, then an active subscription shows
                        // balance and time left while an inactive one offers renewal.
                        if (!"PP".equals(plan)) {
                            if ("DP".equals(plan) || "NP".equals(plan)) {
                                this.accountFields[0] = plan;
                                MessageDialog dialog;
                                if (hasActiveSubscription()) {
                                    String title = Lang.getString(1126);
                                    buf.append(Lang.getString(1134));
                                    buf.append(" ");
                                    buf.append(balance);
                                    buf.append(" ");
                                    buf.append(Lang.getString(1129));
                                    buf.append(" ");
                                    if (minutesLeft > 0L) {
                                        buf.append(Lang.getString(1135));
                                        buf.append(" ");
                                        buf.append(UiUtils.formatDuration(minutesLeft));
                                    } else {
                                        buf.append(Lang.getString(1129));
                                    }
                                    if ("DP".equals(plan)) {
                                        dialog = new MessageDialog(6, title, buf.toString(), null);
                                        dialog.addButton(Lang.getString(1137));
                                    } else {
                                        dialog = new MessageDialog(5, title, buf.toString(), null);
                                    }
                                } else {
                                    String title = Lang.getString(1133);
                                    buf.append(Lang.getString(1166));
                                    buf.append(" ");
                                    buf.append(Lang.getString(1143));
                                    dialog = new MessageDialog(6, title, buf.toString(), null);
                                    if (!"NP".equals(this.accountFields[0])) {
                                        dialog.addButton(Lang.getString(1137));
                                    } else {
                                        dialog.addButton(Lang.getString(1136));
                                    }
                                }
                                dialog.showResult();
                            }
                        } else {
                            MessageDialog dialog;
                            // The PP plan is recorded only while a subscription is active.
                            if (!hasActiveSubscription()) {
                                String title = Lang.getString(1133);
                                buf.append(Lang.getString(1143));
                                dialog = new MessageDialog(6, title, buf.toString(), null);
                                if ("NP".equals(this.accountFields[0])) {
                                    dialog.addButton(Lang.getString(1136));
                                } else {
                                    dialog.addButton(Lang.getString(1137));
                                }
                            } else {
                                this.accountFields[0] = "PP";
                                String title = Lang.getString(1128);
                                buf.append(Lang.format(1168, new String[]{"Super SMS"}));
                                dialog = new MessageDialog(4, title, buf.toString(), AlertType.INFO);
                            }
                            dialog.showResult();
                        }
                    } else {
                        String title = Lang.getString(1126);
                        buf.append(Lang.getString(1130));
                        buf.append(Lang.getString(1131));
                        buf.append(Lang.getString(1132));
                        new MessageDialog(6, title, buf.toString(), null).showResult();
                    }
                    ((MenuScreen) this.returnScreen).showMessage("", 100);
                    return;
                } else if (opcode == 4364) {
                    showConfirm(lines[1], 3);
                }
                dismissPending();
                return;
            }
            // A reply with no lines at all gets the generic error.
            showError(Lang.getString(1140));
            dismissPending();
            return;
        }
        // No usable reply: opcodes with the 0x4000 bit, the 0xC1xx group, get text 1138 and the
        // rest get 1139.
        if ((opcode & 0x4000) != 0) {
            showError(Lang.getString(1138));
            return;
        }
        showError(Lang.getString(1139));
    }

    /**
     * Known server codes map to their own text; any other code gets resource 1154.
     */
    private String errorText(int code) {
        switch (code) {
            case 2010:
                return Lang.getString(1146);
            case 4000:
                return Lang.getString(1148);
            case 4020:
                return Lang.format(1149, new String[]{"Super SMS"});
            case 4040:
                return Lang.getString(1150);
            case 4050:
                return Lang.getString(1151);
            case 5000:
                return Lang.getString(1147);
            case 5010:
                return Lang.getString(1250);
            case 5020:
                return Lang.format(1152, new String[]{"Super SMS"});
            case 5030:
                return Lang.format(1153, new String[]{"Super SMS"});
            default:
                return Lang.getString(1154);
        }
    }

    /**
     * Each request carries this manager as callback and its opcode as an Integer tag, and the URL
     * is authServer followed by the path. It is queued on the session connection's queue, so
     * connection must be set first.
     */
    private void sendRequest(String path, int opcode) {
        ImageTask srvInfo = new ImageTask(null);
        PhotoCapture cap = new PhotoCapture(new ImageLoadTask[]{srvInfo}, this, new Integer(opcode), null, this.connection);
        cap.setDetails(new StringBuffer().append(this.authServer).append(path).toString(), (short) -1, (short) 0, (short) 32767, (short) getIntSetting((short) 106), "text/plain");
        RequestEncoder.forConnection(this.connection).enqueue(cap);
    }

    /**
     * Drops queued work, restores the saved screen, and for modes 1 and 2 regenerates each source
     * token and queues the held request again. The sources must be RetryTask objects for this
     * cast; mode 3 holds nothing to re-send.
     */
    private void completeSession() {
        RequestEncoder queue = RequestEncoder.forConnection(this.connection);
        queue.clearQueue();
        PhotoCapture.setCurrentScreen(this.returnScreen);
        switch (this.contactCount) {
            case 1:
            case 2:
                RetryTask[] reqs = (RetryTask[]) this.pendingCapture.sources;
                for (int i = 0; i < reqs.length; i++) {
                    reqs[i].regenerateToken();
                }
                this.pendingCapture.yPos = 32766;
                RequestEncoder.forConnection(this.connection).enqueue(this.pendingCapture);
                break;
        }
        clearSession();
    }

    /**
     * Instead of re-sending, hands the held response to the original request's callback with
     * status 3000, then ends the session.
     */
    private void sendPending() throws UnsupportedEncodingException {
        RequestEncoder queue = RequestEncoder.forConnection(this.connection);
        queue.clearQueue();
        PhotoCapture.setCurrentScreen(this.returnScreen);
        switch (this.contactCount) {
            case 1:
            case 2:
                this.pendingCapture.callback.onResult(3000, "", this.pendingResponse, this.pendingCapture.tag);
                break;
        }
        clearSession();
    }

    /**
     * Reopens the store and empties every table, leaving the state clean with the save clock
     * restarted.
     */
    public void reload() {
        if (this.contactStore != null) {
            this.contactStore.reopen();
        }
        allocate();
        this.dirty = false;
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Flushes only when more than 10 seconds have passed since the last save: saved at t, a change
     * at t plus 4000 stays pending, while a change after t plus 10000 is written at once.
     */
    public void markChanged() {
        this.dirty = true;
        if (System.currentTimeMillis() > this.lastSaveTime + 10000) {
            flush();
        }
    }

    private void showError(String message) {
        String title = Lang.getString(1144);
        new MessageDialog(0, title, message, AlertType.ERROR).showResult();
    }

    /**
     * Accounts still on bundle 00 get title 1142 except in session mode 3.
     */
    private void showConfirm(String addr, int action) {
        String title;
        if ("00".equals(this.accountFields[0]) && this.contactCount != 3) {
            title = Lang.getString(1142);
        } else {
            title = Lang.getString(1133);
        }
        new MessageDialog(action, title, addr, AlertType.CONFIRMATION).showResult();
    }

    /**
     * Hides the progress screen once and forgets it, so a second call does nothing.
     */
    private void dismissPending() {
        if (this.pendingForm != null) {
            this.pendingForm.showMessage("", 100);
            this.pendingForm = null;
        }
    }

    /**
     * The tag is normalized so addressForTag, which normalizes its key too, can match it.
     */
    public void setTag(String address, String tag) {
        int idx = findContact(address);
        if (idx != -1) {
            String normalized = normalizeAddress(tag);
            this.tags[idx] = normalized;
        }
    }

    /**
     * Session mode 3 only shows information dialog 4. Other modes deliver the held response when a
     * subscription is active, or show dialog 10 when it is not.
     */
    public void onCheck(MessageDialog dialog, String address) {
        MessageDialog followUp = null;
        if (this.contactCount != 3) {
            if (!hasActiveSubscription()) {
                followUp = new MessageDialog(10, Lang.getString(1133), Lang.getString(1164), AlertType.INFO);
            } else {
                retryRequest(null);
            }
        } else {
            followUp = new MessageDialog(4, Lang.getString(1133), Lang.getString(1164), AlertType.INFO);
        }
        if (followUp != null) {
            followUp.showResult();
        }
    }

    /**
     * This and the setters below change memory only, except setLevel; the values reach the store
     * on the next flush after something sets dirty.
     */
    public void setPresence(String address, String state) {
        int idx = findContact(address);
        if (idx != -1) {
            this.presenceStates[idx] = state;
        }
    }

    public void setAlias(String address, String alias) {
        int idx = findContact(address);
        if (idx != -1) {
            this.aliases[idx] = alias;
        }
    }

    public void setDetail(String address, String detail) {
        int idx = findContact(address);
        if (idx != -1) {
            this.details[idx] = detail;
        }
    }

    public void setNickname(String address, String nickname) {
        int idx = findContact(address);
        if (idx != -1) {
            this.nicknames[idx] = nickname;
        }
    }

    public void setExtra(String address, String extra) {
        int idx = findContact(address);
        if (idx != -1) {
            this.extras[idx] = extra;
        }
    }

    public void setLabel(String address, String label) {
        int idx = findContact(address);
        if (idx != -1) {
            this.labels[idx] = label;
        }
    }

    /**
     * The only per-contact setter that marks the table changed and may flush at once.
     */
    public void setLevel(String address, int level) {
        int idx = findContact(address);
        if (idx != -1) {
            this.levels[idx] = level;
            markChanged();
        }
    }

    /**
     * Stores 1 or 0, replacing the -1 addContact left, so isCounted becomes true either way.
     */
    public void setCounted(String address, boolean counted) {
        int idx = findContact(address);
        if (idx != -1) {
            this.counts[idx] = counted ? 1 : 0;
        }
    }

    /**
     * Falls back from alias to nickname to the number part: an empty alias with nickname "Ann"
     * gives "Ann", and both empty for "sip:555@h" gives "555".
     */
    public String resolveName(int idx) {
        if (idx != -1) {
            String name = this.aliases[idx];
            if (UiUtils.isNullOrEmpty(name)) {
                name = this.nicknames[idx];
            }
            if (UiUtils.isNullOrEmpty(name)) {
                return normalizeAddress(numberOf(this.addresses[idx]));
            }
            return name;
        }
        return "";
    }

    /**
     * Unknown addresses come back unchanged.
     */
    public String displayName(String address) {
        int idx = findContact(address);
        if (idx != -1) {
            return resolveName(idx);
        }
        return address;
    }

    /**
     * Frees the slot by nulling its address and drops it from the alert list; the other arrays
     * keep their values until addContact reuses the slot, and group member entries are not
     * touched.
     */
    public void removeContact(String address) {
        int idx = findContact(address);
        if (idx != -1) {
            setAlerted(address, false);
            this.addresses[idx] = null;
            this.size--;
        }
    }

    public void setAlerted(String address, boolean alerted) {
        setFieldFlag(this.alertList, address, alerted);
    }

    public void incrementRead() {
        this.readCount++;
    }

    /**
     * Puts readCount one past contactCount, so isCaughtUp is true; with contactCount 4, readCount
     * becomes 5 and unreadCount gives -1.
     */
    public void resetRead() {
        this.readCount = this.contactCount + 1;
    }

    /**
     * Copies setting 105 into setting 32.
     */
    public static void setSecureFlag() {
        setIntSetting((short) 32, getIntSetting((short) 105));
    }

    /**
     * Removes the stored picture and clears its URL; the URL change is saved only on the next
     * persist.
     */
    public static void clearPhoto() {
        settingsStore.remove("PPIC");
        setSetting((short) 40, null);
    }

    public static void setPhoto(String url, byte[] data) {
        settingsStore.saveBytes("PPIC", data);
        setSetting((short) 40, url);
        persist();
    }

    /**
     * Writes each occupied slot as ten newline-separated fields ending in CRLF, in the order load
     * reads them back; a field containing a newline would shift the fields that load reads. Alerts
     * are always rewritten, blocked numbers only when listDirty is set.
     */
    public synchronized void flush() {
        if (this.dirty && this.addresses != null) {
            StringBuffer contactBuf = new StringBuffer();
            for (int i = 0; i < this.addresses.length; i++) {
                if (this.addresses[i] != null) {
                    contactBuf.append(new StringBuffer().append(this.addresses[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.nicknames[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.aliases[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.counts[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.presenceStates[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.levels[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.extras[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.labels[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.details[i]).append("\n").toString());
                    contactBuf.append(new StringBuffer().append(this.tags[i]).append("\r\n").toString());
                }
            }
            this.contactStore.saveStrings("CNT", new String[]{contactBuf.toString()});
            if (this.listDirty) {
                this.contactStore.saveStrings("BLO", new String[]{this.blockedList.toString()});
                this.listDirty = false;
            }
            this.contactStore.saveStrings("ALE", new String[]{this.alertList.toString()});
            // Each group is saved under a colon plus its name as the member addresses joined by
            // semicolons.
            for (int i2 = 0; i2 < this.accountFields.length; i2++) {
                if (this.accountFields[i2] != null) {
                    StringBuffer members = new StringBuffer();
                    for (int j = 0; j < this.groupMembers[i2].length; j++) {
                        if (this.groupMembers[i2][j] >= 0) {
                            members.append(new StringBuffer().append(this.addresses[this.groupMembers[i2][j]]).append(";").toString());
                        }
                    }
                    this.contactStore.saveStrings(new StringBuffer().append(":").append(this.accountFields[i2]).toString(), new String[]{members.toString()});
                }
            }
            // The clean state and save time are recorded only after the commit.
            this.contactStore.commit();
            this.dirty = false;
            this.lastSaveTime = System.currentTimeMillis();
        }
    }

    /**
     * Empties the tables, then parses CRLF-separated records of ten fields. Parsing stops at the
     * first malformed record or when the table is full, keeping what was read so far.
     */
    public void load() {
        allocate();
        String serialized = firstOf("CNT");
        this.contactStore.commit();
        int sepIdx = serialized.indexOf("\r\n", 0);
        this.blockedList = new StringBuffer();
        this.alertList = new StringBuffer();
        this.blockedList.append(firstOf("BLO"));
        this.alertList.append(firstOf("ALE"));
        int start = 0;
        // The loop also ends when a CRLF sits exactly at start, since an empty record leaves
        // sepIdx equal to start.
        while (sepIdx > start) {
            String record = serialized.substring(start, sepIdx);
            try {
                int slot = 0;
                int idx = record.indexOf("\n", 0);
                String address = record.substring(0, idx);
                int start2 = idx + 1;
                int idx2 = record.indexOf("\n", start2);
                String nickname = record.substring(start2, idx2);
                int start3 = idx2 + 1;
                int idx3 = record.indexOf("\n", start3);
                String alias = record.substring(start3, idx3);
                int start4 = idx3 + 1;
                int idx4 = record.indexOf("\n", start4);
                String countStr = record.substring(start4, idx4);
                int start5 = idx4 + 1;
                int idx5 = record.indexOf("\n", start5);
                String presence = record.substring(start5, idx5);
                int start6 = idx5 + 1;
                int idx6 = record.indexOf("\n", start6);
                String levelStr = record.substring(start6, idx6);
                int start7 = idx6 + 1;
                int idx7 = record.indexOf("\n", start7);
                String extra = record.substring(start7, idx7);
                int start8 = idx7 + 1;
                int idx8 = record.indexOf("\n", start8);
                String label = record.substring(start8, idx8);
                int start9 = idx8 + 1;
                int idx9 = record.indexOf("\n", start9);
                String detail = record.substring(start9, idx9);
                // The tag is normalized on load as setTag does.
                String tag = normalizeAddress(record.substring(idx9 + 1));
                slot = addContact(address);
                if (slot == -1) {
                    break;
                }
                this.nicknames[slot] = nickname;
                this.aliases[slot] = alias;
                this.counts[slot] = Integer.parseInt(countStr);
                this.presenceStates[slot] = presence;
                this.levels[slot] = Integer.parseInt(levelStr);
                this.extras[slot] = extra;
                this.labels[slot] = label;
                this.details[slot] = detail;
                this.tags[slot] = tag;
                // Skips the two separator characters to reach the next record.
                start = sepIdx + 2;
                sepIdx = serialized.indexOf("\r\n", start);
            } catch (Exception e) {
                break;
            }
        }
        // Groups are rebuilt from every store key starting with a colon; addToGroup creates any
        // member missing from the contact records.
        String[] groups = this.contactStore.loadKeys();
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].startsWith(":")) {
                String groupName = groups[i].substring(1);
                String members = firstOf(new StringBuffer().append(":").append(groupName).toString());
                int groupId = ensureGroup(groupName);
                if (groupId >= 0) {
                    int from = 0;
                    int sep = members.indexOf(";", 0);
                    // Each member ends in a semicolon, so the loop stops when no further separator
                    // follows or an empty entry appears.
                    while (sep > from) {
                        addToGroup(members.substring(from, sep), groupId);
                        from = sep + 1;
                        sep = members.indexOf(";", from);
                    }
                }
            }
        }
    }
}
