/*
 * Keeps a contact roster, its groups and its block and alert lists in parallel arrays indexed by
 * slot, and saves them to a record store. Static members hold the application and per-network
 * settings, switch screens on the shared display and play event sounds. A buddy's slot, found by
 * indexOfBuddy on a normalized id, addresses every per-contact array, and groupMembers holds slot
 * indices with -1 for a free entry. A subscription flow also runs here: handleResult takes over
 * responses with status 920 or 921, holds the session transport and sends tagged queries to
 * authServer. onResult turns each reply into a dialog, and the dialog callbacks end in
 * completeSuccess, which resends the held request, or completeFailure, which reports it failed.
 * The state field counts groups after resetArrays and is also the flow lock (-1 idle), and
 * groupNames also serves as the nine-field subscription record loaded from "OZ_B".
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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class ImpsClient implements Runnable, LoadCallback {
    /**
     * Indexed by the soundId passed to playEventSound; each name is opened as a resource under
     * /imps/sounds/, so the order of this array is the meaning of each sound id.
     */
    private static final String[] SOUND_FILES;
    /**
     * Per-instance lock that makes the flow-state check in tryLockState and the reset in
     * clearPendingState atomic, so only one subscription flow can own the pending fields at a
     * time.
     */
    private Object stateLock;
    /**
     * Static lock shared by setCurrentScreen and ensureDisplay, so screen switches and the lazy
     * creation of the display and canvas never interleave between threads.
     */
    public static final Object STATE_LOCK;
    /**
     * Its first entry is written as setting 0, the network name, when initSettings rebuilds the
     * settings from defaults.
     */
    public static final String[] DEFAULT_NAMES;
    /**
     * Holds settings with keys of 100 and above, stored at index key-100; loaded per network under
     * "IMPS"+network and required to have 53 entries by changeNetworkConfig.
     */
    private static String[] networkConfig;
    /**
     * Becomes true once ensureDisplay has a Display and has built chatCanvas; it is checked both
     * outside and inside STATE_LOCK so the canvas is created only once.
     */
    private static boolean displayReady;
    private static MIDlet midlet;
    /**
     * The "CFG" store opened by initSettings(1); every static settings, quick-text, domain and
     * photo method reads or writes through it, so initSettings(1) has to run before any of them.
     */
    private static ChannelStore settingsStore;
    /**
     * One canvas is reused for every screen that is not a ScreenItem; setCurrentScreen only swaps
     * the scene it draws.
     */
    private static MainCanvas chatCanvas;
    private static Display display;
    /**
     * Holds settings with keys below 100, stored under "B"; initSettings rebuilds it from a
     * default list when the stored copy does not have 53 entries.
     */
    private static String[] settings;
    /**
     * Lazily created singleton returned by getInstance.
     */
    private static ImpsClient instance;
    /**
     * Set by setStringSetting for keys below 100 and cleared when saveSettings writes the "B"
     * record.
     */
    private static boolean settingsDirty;
    private static BaseCanvas currentScreen;
    /**
     * Set when networkConfig changes; saveSettings then stores the array under "IMPS" plus the
     * current network name.
     */
    private static boolean networkDirty;
    /**
     * Read from setting 122 in changeNetworkConfig; when true, sameAddress also accepts addresses
     * where one is a prefix of the other and their local parts match.
     */
    private static boolean fuzzyMatch;
    public static final String[] IMAGE_FILES;
    /**
     * A single player is kept between calls so that replaying the same file skips creating and
     * prefetching a new one.
     */
    private static Player soundPlayer;
    /**
     * Name of the file the kept player was built for; a different name makes playFile release the
     * player first.
     */
    private static String lastSound;
    /**
     * The instance set up by initSettings(1); saveSettings writes its groupNames as the "OZ_B"
     * subscription record.
     */
    public static ImpsClient current;
    /**
     * Time of the last save; markDirty writes at most once per 10 seconds after this.
     */
    private long lastSaveTime;
    /**
     * In the flow, holds the URL taken from a getaoc answer for onAlertAction; in an instance
     * built by the two-string constructor it is the cache key that run() stores the image under.
     */
    private String pendingUrl;
    /**
     * Session whose transport was put on hold when a flow began; completeSuccess and
     * completeFailure flush that same transport.
     */
    private SessionClient context;
    /**
     * Slot table of normalized ids; null marks a free slot, and every other per-contact array is
     * read at the same index.
     */
    private String[] buddyIds;
    /**
     * Screen restored by completeSuccess or completeFailure when the flow ends.
     */
    private BaseCanvas returnScreen;
    /**
     * Compared with state in isReady and remainingSlots; beginPending and incrementReadCount move
     * it.
     */
    private int readCount;
    /**
     * Group names for the roster; in the subscription flow the same array is the nine-field record
     * whose entry 0 is the bundle code, 1 the start time, 2 the expiry in ms, 3 the credits, 7 the
     * auto-renew flag and 8 the highest credits seen.
     */
    private String[] groupNames;
    /**
     * Per group, the slot indices of its members, with -1 for an empty place; addToGroup grows a
     * full list by 30.
     */
    private int[][] groupMembers;
    private String[] nicknames;
    /**
     * The request that handleResult took over; it is resent on success or answered with status
     * 3000 on failure.
     */
    private ImageFetchTask pendingRequest;
    private String[] listNicknames;
    /**
     * The response that started the flow; completeFailure hands it back to the held request's
     * sink.
     */
    private ImageLoader pendingRequestData;
    /**
     * -1 for a fresh slot with unknown presence, then 0 or 1 from setAvailability; hasPresence
     * tests >= 0 and isEnabled tests > 0.
     */
    private int[] availability;
    /**
     * Holds "AVAILABLE", "NOT_AVAILABLE" or "DISCREET" as read by getPresenceState; addBuddy
     * starts each slot at "NOT_AVAILABLE".
     */
    private String[] presenceCodes;
    /**
     * Progress screen shown while a query is out; dismissWaitAlert clears it once the answer has
     * been handled.
     */
    private MenuScreen waitAlert;
    /**
     * Reset to "" by addBuddy but never written by saveToStore, so it does not survive a reload.
     */
    private String[] extraInfo;
    private String[] aliases;
    private String[] updatedAt;
    private String[] tags;
    private String[] labels;
    /**
     * Per-contact numbers persisted with the roster; setCounter is the only setter that also
     * triggers markDirty.
     */
    private int[] counters;
    /**
     * Unsaved roster changes exist; saveToStore writes nothing while this is false.
     */
    private boolean dirty;
    /**
     * Makes saveToStore rewrite the "BLO" record; the alert list is rewritten on every save
     * instead.
     */
    private boolean blockListDirty;
    /**
     * Token list of normalized ids, persisted as "BLO"; isBlocked hides these contacts from
     * filterBuddies and filterAll.
     */
    private StringBuffer blockList;
    /**
     * Token list of normalized ids with alerts on, persisted as "ALE".
     */
    private StringBuffer alertList;
    /**
     * Base URL that sendRequest appends queries to; in an instance built for run() it is the image
     * URL instead.
     */
    public String authServer;
    /**
     * Number of used slots, raised by addBuddy and lowered by removeBuddy.
     */
    public int contactCount;
    /**
     * Id taken from a 921 message when that flow starts.
     */
    public String userId;
    /**
     * Roster record store "CNT_", opened by the boolean constructor and used by saveToStore and
     * loadFromStore.
     */
    public ChannelStore store;
    /**
     * Counts groups after resetArrays (addGroup raises it); the flow code uses it as a lock, -1
     * when idle and 1, 2 or 3 for the running flow kind.
     */
    public int state;
    
    
    /**
     * True only when the buddy exists and its availability was ever set, since a fresh slot holds
     * -1.
     */
    public boolean hasPresence(final String buddyId) {
        final int off = this.indexOfBuddy(buddyId);
        return off != -1 && this.availability[off] >= 0;
    }
    
    /**
     * True only when the last setAvailability for this buddy passed true (value 1).
     */
    public boolean isEnabled(final String buddyId) {
        final int off = this.indexOfBuddy(buddyId);
        return off != -1 && this.availability[off] > 0;
    }
    
    /**
     * An unknown buddy yields "" rather than null, so callers can compare the result without a
     * null check.
     */
    public String getPresenceCode(final String buddyId) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            return this.presenceCodes[off];
        }
        return "";
    }
    
    public String getAlias(final String buddyId) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            return this.aliases[off];
        }
        return "";
    }
    
    /**
     * Besides the lookup, the offset is checked against labels.length so a short labels array
     * gives "" instead of failing.
     */
    public String getLabel(final String buddyId) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1 && off < this.labels.length) {
            return this.labels[off];
        }
        return "";
    }
    
    /**
     * Same bounds check as getLabel, against the tags array.
     */
    public String getTag(final String buddyId) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1 && off < this.tags.length) {
            return this.tags[off];
        }
        return "";
    }
    
    /**
     * Like the other plain setters below, this does not call markDirty, so the change is written
     * only when some later change sets the dirty flag.
     */
    public void setPresenceCode(final String buddyId, final String name) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            this.presenceCodes[off] = name;
        }
    }
    
    /**
     * Unknown buddies are ignored silently, as in every setter here.
     */
    public void setListNickname(final String buddyId, final String msg) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            this.listNicknames[off] = msg;
        }
    }
    
    public void setLabel(final String buddyId, final String value) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            this.labels[off] = value;
        }
    }
    
    public void setNickname(final String buddyId, final String nick) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            this.nicknames[off] = nick;
        }
    }
    
    public void setUpdatedAt(final String buddyId, final String ts) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            this.updatedAt[off] = ts;
        }
    }
    
    public void setTag(final String buddyId, final String tag) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            this.tags[off] = tag;
        }
    }
    
    /**
     * The alias is normalized so that getBuddyIdByAlias, which normalizes its argument too,
     * matches regardless of case or a prefix before ':'.
     */
    public void setAlias(final String buddyId, final String alias) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            this.aliases[off] = normalizeKey(alias);
        }
    }
    
    /**
     * Blanks the progress screen's message and drops the reference, so a second call does nothing.
     */
    private void dismissWaitAlert() {
        if (this.waitAlert != null) {
            this.waitAlert.setMessage("", 100);
            this.waitAlert = null;
        }
    }
    
    /**
     * Saving is throttled: after a save at t=5000 ms, a call at t=12000 only sets the flag, while
     * one at t=15001 writes; the flag keeps the pending change for the next save.
     */
    public void markDirty() {
        this.dirty = true;
        if (System.currentTimeMillis() > this.lastSaveTime + 10000L) {
            this.saveToStore();
        }
    }
    
    /**
     * Starts the save timer now, so a markDirty right after the reset waits the full 10 seconds
     * before writing.
     */
    public void resetStore() {
        if (this.store != null) {
            this.store.clear();
        }
        this.resetArrays();
        this.dirty = false;
        this.lastSaveTime = System.currentTimeMillis();
    }
    
    /**
     * Runs on an instance built with the two-string constructor: loads the image at authServer and
     * caches it scaled under pendingUrl, or caches a built-in icon under that key when loading
     * failed.
     */
    public void run() {
        final Image img = GraphicsUtil.loadImageUrl(this.authServer);
        if (img != null) {
            GraphicsUtil.cacheScaledImage(img, this.pendingUrl);
        }
        else {
            GraphicsUtil.cacheIcon(327680, this.pendingUrl);
        }
    }
    
    /**
     * An absent key yields an empty array and therefore "", which loadFromStore treats as no
     * records.
     */
    private String readFirst(final String key) {
        final String[] vals = this.store.getStrings(key);
        if (vals.length > 0) {
            return vals[0];
        }
        return "";
    }
    
    static {
        // Lock and file tables are created once when the class loads, before any instance or
        // static setting method can use them.
        STATE_LOCK = new Object();
        DEFAULT_NAMES = new String[] { "tmi" };
        // Resource image names; their order is the index other code uses to pick them.
        IMAGE_FILES = new String[] { "app_16x16_24.png", "chat_index_8x8_24.png", "cb_on.png", "cb_off.png", "ico_alert_help_50x50_8.png", "default_presence.png", "emoticons_16x16_24.png", "ico_alert_error_50x50_8.png", "gh_16x16_24.png", "icons_16x16_24.png", "multitap_icon_8x20_8.png", "n_icon_14x14_24.png", "ico_alert_info_50x50_8.png", "radio_on.png", "radio_off.png", "splash_95x80_8_DE.png" };
        SOUND_FILES = new String[] { "startup_application.mid", "new_message_received.mid", "new_buddy.mid", "new_request_to_be_added_as.mid", "exit_application.mid", "query.mid", "confirmation.mid", "error.mid" };
    }
    
    /**
     * Takes a slot index as returned by indexOfBuddy; -1 gives "".
     */
    public String getListNickname(final int off) {
        if (off != -1) {
            return this.listNicknames[off];
        }
        return "";
    }
    
    public String getNickname(final int off) {
        if (off != -1) {
            return this.nicknames[off];
        }
        return "";
    }
    
    /**
     * Unlike the other setters, a counter change calls markDirty, so it is saved within the
     * 10-second throttle.
     */
    public void setCounter(final String id, final int count) {
        final int off = this.indexOfBuddy(id);
        if (off != -1) {
            this.counters[off] = count;
            this.markDirty();
        }
    }
    
    /**
     * False when either the buddy or the group is unknown; otherwise scans the group's member
     * slots for the buddy's slot.
     */
    public boolean isMemberOfGroup(final String id, final String groupName) {
        final int buddyOff = this.indexOfBuddy(id);
        if (buddyOff >= 0) {
            final int grpOff = this.indexOfGroup(groupName);
            return grpOff >= 0 && this.isInGroup(buddyOff, grpOff);
        }
        return false;
    }
    
    /**
     * Falls back from list nickname, to nickname, to the id without its domain.
     */
    public String getDisplayName(final int off) {
        if (off != -1) {
            String ret = this.listNicknames[off];
            if (GraphicsUtil.isEmpty(ret)) {
                ret = this.nicknames[off];
            }
            if (GraphicsUtil.isEmpty(ret)) {
                // Example: with both nicknames empty and id "sip:Alice@host", stripDomain
                // normalizes to "alice@host" and cuts at '@', giving "alice".
                ret = normalizeKey(stripDomain(this.buddyIds[off]));
            }
            return ret;
        }
        return "";
    }
    
    /**
     * Synchronized so a save on one thread cannot interleave with another; writes only when dirty
     * and the roster arrays exist.
     */
    public synchronized void saveToStore() {
        if (this.dirty && this.buddyIds != null) {
            final StringBuffer val = new StringBuffer();
            // Each used slot becomes ten fields joined by '\n' with "\r\n" after the last; the
            // field order must match the parsing in loadFromStore.
            for (int i = 0; i < this.buddyIds.length; ++i) {
                if (this.buddyIds[i] != null) {
                    val.append(String.valueOf(String.valueOf(this.buddyIds[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.nicknames[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.listNicknames[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.availability[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.presenceCodes[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.counters[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.updatedAt[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.tags[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.labels[i])) + '\n');
                    val.append(String.valueOf(String.valueOf(this.aliases[i])) + "\r\n");
                }
            }
            // The whole roster is one string under "CNT", so each save replaces the previous one
            // entirely.
            this.store.putStrings("CNT", new String[] { val.toString() });
            if (this.blockListDirty) {
                this.store.putStrings("BLO", new String[] { this.blockList.toString() });
                this.blockListDirty = false;
            }
            this.store.putStrings("ALE", new String[] { this.alertList.toString() });
            for (int i = 0; i < this.groupNames.length; ++i) {
                if (this.groupNames[i] != null) {
                    final StringBuffer members = new StringBuffer();
                    for (int j = 0; j < this.groupMembers[i].length; ++j) {
                        if (this.groupMembers[i][j] >= 0) {
                            // Members are stored by id rather than slot index, so a reload can
                            // place them in different slots.
                            members.append(String.valueOf(this.buddyIds[this.groupMembers[i][j]]) + ';');
                        }
                    }
                    // Each group is its own record with a ':' prefix; loadFromStore recognizes
                    // group records by that prefix.
                    this.store.putStrings(':' + this.groupNames[i], new String[] { members.toString() });
                }
            }
            // The dirty flag is cleared only after the commit, so a save that throws leaves the
            // changes marked for the next attempt.
            this.store.commit();
            this.dirty = false;
            this.lastSaveTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Rebuilds the roster from the store: resetArrays empties everything first, then the "CNT"
     * records refill slots in order, followed by the block, alert and ':' group records.
     */
    public void loadFromStore() {
        this.resetArrays();
        final String val = this.readFirst("CNT");
        this.store.commit();
        int recordStart = 0;
        int recordEnd = val.indexOf("\r\n", recordStart);
        this.blockList = new StringBuffer();
        this.alertList = new StringBuffer();
        this.blockList.append(this.readFirst("BLO"));
        this.alertList.append(this.readFirst("ALE"));
        // The loop ends when no "\r\n" follows (indexOf gives -1) or a record is empty. Example:
        // "a\nn\nl\n1\nAVAILABLE\n0\n\n\n\n\r\n" yields one buddy "a" with availability 1 and
        // counter 0.
        for (; recordEnd > recordStart; recordStart = recordEnd + 2, recordEnd = val.indexOf("\r\n", recordStart)) {
            final String buddy = val.substring(recordStart, recordEnd);
            // A record missing a '\n' or holding a non-numeric number throws; the catch stops
            // parsing there, so earlier records stay loaded and later ones are skipped.
            try {
                int oldOff = 0;
                int newOff = buddy.indexOf("\n", oldOff);
                final String buddyId = buddy.substring(oldOff, newOff);
                oldOff = newOff + 1;
                newOff = buddy.indexOf("\n", oldOff);
                final String nick = buddy.substring(oldOff, newOff);
                oldOff = newOff + 1;
                newOff = buddy.indexOf("\n", oldOff);
                final String listNickname = buddy.substring(oldOff, newOff);
                oldOff = newOff + 1;
                newOff = buddy.indexOf("\n", oldOff);
                final String avail = buddy.substring(oldOff, newOff);
                oldOff = newOff + 1;
                newOff = buddy.indexOf("\n", oldOff);
                final String pres = buddy.substring(oldOff, newOff);
                oldOff = newOff + 1;
                newOff = buddy.indexOf("\n", oldOff);
                final String count = buddy.substring(oldOff, newOff);
                oldOff = newOff + 1;
                newOff = buddy.indexOf("\n", oldOff);
                final String updatedAt = buddy.substring(oldOff, newOff);
                oldOff = newOff + 1;
                newOff = buddy.indexOf("\n", oldOff);
                final String tag = buddy.substring(oldOff, newOff);
                // Reads the ninth field; both offsets move inside the expression, so the alias
                // below starts after this field's newline.
                final String label = buddy.substring(oldOff = newOff + 1, newOff = buddy.indexOf("\n", oldOff));
                // The alias is everything after the ninth newline, up to the end of the record.
                final String alias = normalizeKey(buddy.substring(newOff + 1));
                // addBuddy returns -1 once the table is full, which also ends loading.
                final int offset = this.addBuddy(buddyId);
                if (offset == -1) {
                    break;
                }
                this.nicknames[offset] = nick;
                this.listNicknames[offset] = listNickname;
                this.availability[offset] = Integer.parseInt(avail);
                this.presenceCodes[offset] = pres;
                this.counters[offset] = Integer.parseInt(count);
                this.updatedAt[offset] = updatedAt;
                this.tags[offset] = tag;
                this.labels[offset] = label;
                this.aliases[offset] = alias;
                continue;
            }
            catch (Exception e) {
                break;
            }
        }
        // Group records are found by scanning every key for the ':' prefix written by saveToStore.
        final String[] keys = this.store.keys();
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i].startsWith(":")) {
                final String groupName = keys[i].substring(1);
                final String buddies = this.readFirst(":" + groupName);
                // addGroup reuses an existing group of the same normalized name, so a duplicate
                // record merges into it.
                final int groupOff = this.addGroup(groupName);
                if (groupOff < 0) {
                    continue;
                }
                int memberStart = 0;
                int memberEnd = buddies.indexOf(";", memberStart);
                // Each member must end with ';'; the loop stops at the first empty entry, and text
                // after the last ';' is ignored.
                while (memberEnd > memberStart) {
                    this.addToGroup(buddies.substring(memberStart, memberEnd), groupOff);
                    memberStart = memberEnd + 1;
                    memberEnd = buddies.indexOf(";", memberStart);
                }
            }
        }
    }
    
    /**
     * Receives the answers to sendRequest; tag is the Integer given there. Bits of the tag steer
     * handling: 0x8000 records the return screen, 0x100 requires 2 lines, 0x200 requires 4 lines
     * and 0x4000 picks the transport-error message. Example: 49411 is 0xC103, so it captures the
     * screen, needs exactly 2 lines and, on transport failure, shows string 1138.
     */
    public void onResult(final int status, final String message, final ImageLoader data, final Object tag) throws UnsupportedEncodingException {
        final int requestTag = (Integer) tag;
        if (data != null) {
            // Every answer carrying headers updates the subscription record first, whatever the
            // outcome below.
            this.updateGroupFromResponse(data.headers);
        }
        // Only the first capture of a flow counts: a 921 flow has already kept the screen it came
        // from, while the current one is its own progress screen (startGetAoc).
        if ((requestTag & 0x8000) != 0 && this.returnScreen == null) {
            this.returnScreen = ImpsClient.currentScreen;
        }
        // Status 0 with data means a reply body arrived; it is decoded with the application
        // encoding and split into trimmed lines.
        if (status == 0 && data != null) {
            final String[] lines = GraphicsUtil.split(new String(data.data, GraphicsUtil.getEncoding()), '\n');
            for (int i = 0; i < lines.length; ++i) {
                lines[i] = lines[i].trim();
            }
            if (lines.length >= 1) {
                // The first line is the result code; an unparsable line counts as 5000, which
                // describeError has a message for.
                final int result = GraphicsUtil.parseIntOr(lines[0], 5000);
                // A failed subscription within a 921 flow gets a dialog of kind 12 rather than the
                // plain error, so that dialog's callbacks can still end the flow.
                if (result != 2000 && requestTag == 4365) {
                    new DialogScreen(12, null, this.describeError(result), null).dismiss();
                    this.dismissWaitAlert();
                    return;
                }
                // a 4040 answer to the inquiry is reported by the inquiry branch below
                final boolean noAccount = requestTag == 4618 && result == 4040;
                if (result != 2000 && !noAccount) {
                    this.showError(this.describeError(result));
                    this.dismissWaitAlert();
                    return;
                }
                // Checks the line count the tag's bits require. Example: 4618 is 0x120A, so an
                // inquiry answer needs 4 lines, while 4364 (0x110C) needs 2.
                if (!noAccount && requestTag != 4365 && (((requestTag & 0x100) == 256 && lines.length != 2) || ((requestTag & 0x200) == 512 && lines.length != 4))) {
                    this.showError(Localization.getString(1141));
                    return;
                }
                switch (requestTag) {
                    case 49411: {
                        new DialogScreen(1, Localization.getString(1142), lines[1], null).dismiss();
                        break;
                    }
                    // Both getaoc answers carry a URL on the second line; it is kept in pendingUrl
                    // for onAlertAction, and the dialog kind, 8 for 49410 and 7 for 49409, later
                    // selects the confirm context.
                    case 49409:
                    case 49410: {
                        final int kind = (requestTag == 49410) ? 8 : 7;
                        final StringBuffer text = new StringBuffer();
                        this.pendingUrl = lines[1];
                        text.append(Localization.getString(1166));
                        text.append(" ");
                        text.append(this.pendingUrl);
                        new DialogScreen(kind, Localization.getString(1133), text.toString(), null).dismiss();
                        break;
                    }
                    case 49412: {
                        new DialogScreen(9, Localization.getString(1183), lines[1], null).dismiss();
                        break;
                    }
                    case 5125: {
                        // 5125 and 5126 are the tags subscribe uses in the 920 or inquiry flows;
                        // each records its bundle through handleSubscription.
                        this.handleSubscription("DP", data.headers);
                        break;
                    }
                    case 5126: {
                        this.handleSubscription("NP", data.headers);
                        break;
                    }
                    case 4365: {
                        // 4365 is the subscription sent during a 921 flow; its "RP" branch ends
                        // the flow through completeSuccess.
                        this.handleSubscription("RP", data.headers);
                        break;
                    }
                    // Inquiry answer: the second line is the current bundle unless the account was
                    // not found (4040), and the text is built from the stored credits and expiry.
                    case 4618: {
                        String bundle = null;
                        if (result != 4040) {
                            bundle = lines[1];
                        }
                        String credits = this.groupNames[3];
                        final String expireTime = this.groupNames[2];
                        // Example: an expiry 90 minutes ahead gives 90; a missing expiry parses to
                        // -1 and gives a large negative value, which takes the branch without a
                        // remaining time.
                        final long minutesLeft = (GraphicsUtil.parseLongOr(expireTime, -1L) - System.currentTimeMillis()) / 60000L;
                        final StringBuffer text = new StringBuffer();
                        // Credits of 1,000,000 or more, or none at all, are shown as localized
                        // string 1165 instead of the number.
                        if (credits == null || Float.valueOf(credits).longValue() >= 1000000L) {
                            credits = Localization.getString(1165);
                        }
                        // No account, but a bundle other than "00" is on record: offers a
                        // subscription whose text depends on whether that bundle was "NP".
                        if (result == 4040 && this.groupNames[0] != null && !this.groupNames[0].equals("00")) {
                            final String title = Localization.getString(1133);
                            text.append(Localization.getString(1166));
                            text.append(" ");
                            text.append(Localization.getString(1143));
                            final DialogScreen dialog = new DialogScreen(6, title, text.toString(), null);
                            if ("NP".equals(this.groupNames[0])) {
                                dialog.setText(Localization.getString(1136));
                            }
                            else {
                                dialog.setText(Localization.getString(1137));
                            }
                            dialog.dismiss();
                        }
                        else if (bundle != null && !"00".equals(bundle)) {
                            // For "PP" an active subscription is recorded and confirmed; otherwise
                            // the user is offered a subscription instead.
                            if ("PP".equals(bundle)) {
                                DialogScreen dialog;
                                if (!this.isSubscriptionActive()) {
                                    final String title = Localization.getString(1133);
                                    text.append(Localization.getString(1143));
                                    dialog = new DialogScreen(6, title, text.toString(), null);
                                    if (!"NP".equals(this.groupNames[0])) {
                                        dialog.setText(Localization.getString(1137));
                                    }
                                    else {
                                        dialog.setText(Localization.getString(1136));
                                    }
                                }
                                else {
                                    this.groupNames[0] = "PP";
                                    final String title = Localization.getString(1128);
                                    text.append(Localization.getFormattedString(1168, new String[] { "Super SMS" }));
                                    dialog = new DialogScreen(4, title, text.toString(), AlertType.INFO);
                                }
                                dialog.dismiss();
                            }
                            else if ("DP".equals(bundle) || "NP".equals(bundle)) {
                                this.groupNames[0] = bundle;
                                DialogScreen dialog;
                                if (this.isSubscriptionActive()) {
                                    final String title = Localization.getString(1126);
                                    text.append(Localization.getString(1134));
                                    text.append(" ");
                                    text.append(credits);
                                    text.append(" ");
                                    text.append(Localization.getString(1129));
                                    text.append(" ");
                                    if (minutesLeft > 0L) {
                                        text.append(Localization.getString(1135));
                                        text.append(" ");
                                        text.append(GraphicsUtil.formatDuration(minutesLeft));
                                    }
                                    else {
                                        text.append(Localization.getString(1129));
                                    }
                                    if ("DP".equals(bundle)) {
                                        dialog = new DialogScreen(6, title, text.toString(), null);
                                        dialog.setText(Localization.getString(1137));
                                    }
                                    else {
                                        dialog = new DialogScreen(5, title, text.toString(), null);
                                    }
                                }
                                else {
                                    final String title = Localization.getString(1133);
                                    text.append(Localization.getString(1166));
                                    text.append(" ");
                                    text.append(Localization.getString(1143));
                                    dialog = new DialogScreen(6, title, text.toString(), null);
                                    if (!"NP".equals(this.groupNames[0])) {
                                        dialog.setText(Localization.getString(1137));
                                    }
                                    else {
                                        dialog.setText(Localization.getString(1136));
                                    }
                                }
                                dialog.dismiss();
                            }
                        }
                        else {
                            // No bundle, or "00", shows the message built from three localized
                            // strings.
                            final String title = Localization.getString(1126);
                            text.append(Localization.getString(1130));
                            text.append(Localization.getString(1131));
                            text.append(Localization.getString(1132));
                            new DialogScreen(6, title, text.toString(), null).dismiss();
                        }
                        ((MenuScreen) this.returnScreen).setMessage("", 100);
                        return;
                    }
                    case 4364: {
                        // Shows the second line as a confirmation with context 3.
                        this.showConfirm(lines[1], 3);
                        break;
                    }
                }
                // Shared exit for the handled tags: the progress screen goes away after the dialog
                // has been raised.
                this.dismissWaitAlert();
                return;
            }
            // A body with no lines gets its own error.
            this.showError(Localization.getString(1140));
            this.dismissWaitAlert();
            return;
        }
        // Transport failure or missing data: tags with 0x4000 set (the getaoc tags from 49409
        // upward) get string 1138, every other tag string 1139.
        if ((requestTag & 0x4000) != 0) {
            this.showError(Localization.getString(1138));
            return;
        }
        this.showError(Localization.getString(1139));
    }
    
    /**
     * Also returns 0 for an offset beyond the counters array, not only for -1.
     */
    public int getCounter(final int off) {
        if (off != -1 && off < this.counters.length) {
            return this.counters[off];
        }
        return 0;
    }
    
    public boolean hasGroup(final String groupName) {
        return this.indexOfGroup(groupName) != -1;
    }
    
    public boolean hasBuddy(final String buddyId) {
        return this.indexOfBuddy(buddyId) != -1;
    }
    
    /**
     * Case-sensitive prefix test: "T..." or "1..." are true, "t" or "true" are false (unlike
     * getBooleanSetting, which upper-cases).
     */
    public static boolean isSettingTrue(final short idx) {
        final String val = getStringSetting(idx);
        return val.startsWith("T") || val.startsWith("1");
    }
    
    /**
     * Example: with state 3 and readCount 0 the roster is not ready until incrementReadCount has
     * run three times; beginPending makes it ready at once.
     */
    public boolean isReady() {
        return this.readCount >= this.state;
    }
    
    /**
     * Bit 0 of config 123; hasFeatureB below tests bit 1 of the same value.
     */
    public static boolean hasFeatureA() {
        return (getIntConfig((short)123) & 0x1) != 0x0;
    }
    
    public static boolean hasFeatureB() {
        return (getIntConfig((short)123) & 0x2) != 0x0;
    }
    
    /**
     * Both conditions must hold: expiry in the future and whole credits above zero. Example:
     * credits "0.5" becomes 0 through longValue, so the subscription counts as inactive.
     */
    public boolean isSubscriptionActive() {
        final long credits = Float.valueOf(this.groupNames[3]).longValue();
        final long expire_time = GraphicsUtil.parseLongOr(this.groupNames[2], 0L);
        return expire_time > System.currentTimeMillis() && credits > 0L;
    }
    
    /**
     * True only for a valid slot whose id passes isPhoneNumber and also contains '@' (character
     * 64).
     */
    public boolean isEmailAddress(final int buddyOffset) {
        if (buddyOffset < 0 || buddyOffset >= this.buddyIds.length) {
            return false;
        }
        final String id = this.buddyIds[buddyOffset];
        return GraphicsUtil.isPhoneNumber(id) && id.indexOf(64) >= 0;
    }
    
    /**
     * The value is normalized the same way as the list entries written by updateBuffer, so lookups
     * ignore case and any prefix before ':'.
     */
    private boolean containsValue(final StringBuffer buffer, String value) {
        value = normalizeKey(value);
        return GraphicsUtil.indexOfToken(buffer, value) != -1;
    }
    
    public void addToGroupByName(final String name, final String groupName) {
        this.addToGroup(name, this.indexOfGroup(groupName));
    }
    
    /**
     * A token is non-empty and contains no space (character 32).
     */
    public static boolean isNonEmptyToken(final String str) {
        return str != null && str.length() > 0 && str.indexOf(32) == -1;
    }
    
    /**
     * Only the exact string "T" counts; "t" or "True" do not.
     */
    public static boolean isTrue(final String str) {
        return str != null && str.equals("T");
    }
    
    /**
     * HTTP 2xx range: 200 to 299 inclusive.
     */
    public static boolean isHttpSuccess(final int res) {
        return res >= 200 && res < 300;
    }
    
    public static boolean addDomain(String value) {
        if (value != null && value.length() != 0 && value.indexOf("@") != -1) {
            value = value.substring(value.indexOf(64), value.length());
            final String[] domainList = ImpsClient.settingsStore.getStrings("domainList");
            if (domainList != null && domainList.length != 0) {
                for (int i = 0; i < domainList.length; ++i) {
                    if (domainList[i].equals(value)) {
                        return true;
                    }
                }
                final String[] newList = new String[(domainList.length >= 5) ? 4 : (domainList.length + 1)];
                newList[0] = value;
                for (int j = 1; j < newList.length; ++j) {
                    newList[j] = domainList[j - 1];
                }
                ImpsClient.settingsStore.putStrings("domainList", newList);
                return true;
            }
            // An empty or missing list is started with a single entry.
            ImpsClient.settingsStore.appendString("domainList", value);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * -1 for an invalid or empty slot; 5 when the slot's tag equals setting 141; 4 when
     * availability is 0 or below; otherwise 0, 1 or 3 from the presence code, and -1 for any other
     * code. Example: availability 1 with "DISCREET" gives 3.
     */
    public int getPresenceState(final int off) {
        if (off >= this.availability.length || off < 0 || this.buddyIds[off] == null || this.buddyIds[off].length() == 0) {
            return -1;
        }
        boolean self = false;
        if (off < this.tags.length && off >= 0) {
            if (!GraphicsUtil.isEmpty(this.tags[off])) {
                final String owner = getStringSetting((short)141);
                if (owner != null && this.tags[off].equals(owner)) {
                    self = true;
                }
            }
        }
        if (self) {
            return 5;
        }
        if (this.availability[off] <= 0) {
            return 4;
        }
        final String code = this.presenceCodes[off];
        if (code.equals("AVAILABLE")) {
            return 0;
        }
        if (code.equals("NOT_AVAILABLE")) {
            return 1;
        }
        if (code.equals("DISCREET")) {
            return 3;
        }
        return -1;
    }
    
    /**
     * Concatenates every entry but the last and hashes the result; the last entry of the network
     * config (key 152) is where saveSettings stores this hash, so the hash does not depend on
     * itself.
     */
    private static int hashOf(final String[] ar) {
        final int len = ar.length - 1;
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; ++i) {
            buf.append(ar[i]);
        }
        return buf.toString().hashCode();
    }
    
    /**
     * Sums the byte length of each text in the platform default encoding and saves only when the
     * total is within the MaxQuickText application property, 750 by default; returns false without
     * saving otherwise.
     */
    public static boolean saveQuickTexts(final String[] arrays) {
        int totalBytes = 0;
        final int max = getIntSetting("MaxQuickText", 750);
        for (int i = 0; i < arrays.length; ++i) {
            if (arrays[i] != null) {
                totalBytes += arrays[i].getBytes().length;
            }
        }
        if (totalBytes <= max) {
            final boolean ret = ImpsClient.settingsStore.putStrings("QUICKTEXT", arrays);
            ImpsClient.settingsStore.commit();
            return ret;
        }
        return false;
    }
    
    /**
     * Scans only the first config-133 slots, the same bound addBuddy uses, and reports whether
     * none of them is free.
     */
    public boolean allSlotsFilled() {
        final int count = getIntConfig((short)133);
        boolean hasFreeSlot = false;
        for (int i = 0; i < count; ++i) {
            if (this.buddyIds[i] == null) {
                hasFreeSlot = true;
                break;
            }
        }
        return !hasFreeSlot;
    }
    
    /**
     * Maps a reply code to a localized message; codes 4020, 5020 and 5030 insert the service name,
     * and any unlisted code gets string 1154.
     */
    private String describeError(final int code) {
        switch (code) {
            case 2010: {
                return Localization.getString(1146);
            }
            case 4000: {
                return Localization.getString(1148);
            }
            case 4040: {
                return Localization.getString(1150);
            }
            case 4020: {
                return Localization.getFormattedString(1149, new String[] { getSuperSmsName() });
            }
            case 5000: {
                return Localization.getString(1147);
            }
            case 4050: {
                return Localization.getString(1151);
            }
            case 5010: {
                return Localization.getString(1249);
            }
            case 5020: {
                return Localization.getFormattedString(1152, new String[] { getSuperSmsName() });
            }
            case 5030: {
                return Localization.getFormattedString(1153, new String[] { getSuperSmsName() });
            }
            default: {
                return Localization.getString(1154);
            }
        }
    }
    
    /**
     * Closing the dialog ends the flow as a failure; exceptions are swallowed so the dialog
     * callback always returns.
     */
    public void onAlertClosed(final DialogScreen dlg) {
        try {
            this.completeFailure();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Yes resends the held request through completeSuccess, no fails it through completeFailure.
     */
    public void onAlertConfirm(final DialogScreen dlg, final boolean result) {
        try {
            if (!result) {
                this.completeFailure();
            }
            else {
                this.completeSuccess();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Asks to confirm the URL stored from the getaoc answer; action 8, the dialog kind used for
     * 49410, selects context 2, any other action context 1.
     */
    public void onAlertAction(final DialogScreen dlg, final int action) {
        this.showConfirm(this.pendingUrl, (action == 8) ? 2 : 1);
    }
    
    /**
     * Picks the MIME type from the file extension (.mid, .wav, .mp3, .au); other extensions return
     * false without touching the player. Any exception releases the player so the next call starts
     * fresh.
     */
    private static synchronized boolean playFile(final String url) {
        try {
            String type = null;
            if (url.endsWith(".mid")) {
                type = "audio/midi";
            }
            else if (url.endsWith(".wav")) {
                type = "audio/x-wave";
            }
            else if (url.endsWith(".mp3")) {
                type = "audio/mpeg";
            }
            else if (url.endsWith(".au")) {
                type = "audio/basic";
            }
            if (GraphicsUtil.isEmpty(type)) {
                return false;
            }
            // Switching to another file releases the old player first, so at most one player
            // exists.
            if (!url.equals(ImpsClient.lastSound)) {
                releasePlayer();
            }
            if (ImpsClient.soundPlayer == null) {
                // Created only when no player is kept; the returned flag lets playEventSound retry
                // or fall back.
                final InputStream stream = BoundedResourceStream.openResource(AppController.current.getClass(), url);
                if (stream == null) {
                    return false;
                }
                ImpsClient.soundPlayer = Manager.createPlayer(stream, type);
                ImpsClient.soundPlayer.prefetch();
            }
            ImpsClient.soundPlayer.start();
            ImpsClient.lastSound = url;
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            releasePlayer();
            return false;
        }
    }
    
    /**
     * For "DP" or "NP" records bundle, start time, duration and credits high mark and confirms
     * with a dialog; for "RP" stamps entries 4 to 6 and ends the flow at once. Either way
     * saveSettings then persists the record.
     */
    private void handleSubscription(final String bundle, final String[] headers) {
        final String last = this.groupNames[0];
        if (!"RP".equals(bundle)) {
            final String minutes = headers[1];
            this.groupNames[0] = bundle;
            this.groupNames[1] = String.valueOf(System.currentTimeMillis());
            // Example: headers[1] "30" stores 1,800,000, which updateGroupFromResponse below
            // replaces with now plus 1,800,000 as the absolute expiry.
            this.groupNames[2] = String.valueOf(Long.parseLong(minutes) * 60L * 1000L);
            this.groupNames[8] = headers[2];
            this.updateGroupFromResponse(headers);
            String title;
            // The title depends on the flow: first subscription ("00" before) in a 920 flow, the
            // inquiry flow, or any other case.
            if ("00".equals(last) && this.state == 1) {
                title = Localization.getString(1142);
            }
            else if (this.state == 3) {
                title = Localization.getString(1126);
            }
            else {
                title = Localization.getString(1133);
            }
            new DialogScreen(4, title, Localization.getString(1155), AlertType.INFO).dismiss();
        }
        else {
            this.groupNames[4] = "T";
            this.groupNames[5] = String.valueOf(System.currentTimeMillis());
            // The "RP" entry 6 is set to one minute after now.
            this.groupNames[6] = String.valueOf(System.currentTimeMillis() + Long.parseLong("1") * 60L * 1000L);
            try {
                this.completeSuccess();
            }
            catch (Exception ex) {}
        }
        saveSettings();
    }
    
    /**
     * Applies the answer headers to the subscription record: headers[1] is minutes until expiry,
     * headers[2] credits and headers[3] the auto-renew flag. A NumberFormatException ends the
     * update, so a bad minutes value also skips the credits and flag.
     */
    private void updateGroupFromResponse(final String[] headers) {
        try {
            final String expirationTime = headers[1];
            if (expirationTime != null) {
                final long expiry = System.currentTimeMillis() + Long.parseLong(expirationTime) * 60L * 1000L;
                this.groupNames[2] = String.valueOf(expiry);
                // A start time of 0, as in the default record, is replaced by now.
                if (Long.parseLong(this.groupNames[1]) == 0L) {
                    this.groupNames[1] = String.valueOf(System.currentTimeMillis());
                }
            }
            final String credits = headers[2];
            final String currentCredits = this.groupNames[8];
            if (credits != null) {
                // Parses the credits before storing them, so a non-numeric value throws before
                // entry 3 changes.
                Float.valueOf(credits);
                this.groupNames[3] = credits;
                // The high mark in entry 8 only rises: e.g. stored "5" and new "12" store "12",
                // while new "3" leaves "5".
                if (Float.valueOf(credits).intValue() > 0 && currentCredits != null && Float.valueOf(currentCredits).intValue() < Float.valueOf(credits).intValue()) {
                    this.groupNames[8] = credits;
                }
            }
            // Accepts "T" or "t"; anything else, including null, stores "F".
            if ("T".equals(headers[3]) || "t".equals(headers[3])) {
                this.groupNames[7] = "T";
            }
            else {
                this.groupNames[7] = "F";
            }
        }
        catch (NumberFormatException e) {}
    }
    
    /**
     * The vector is always cleared first; it stays empty while the roster is not ready.
     */
    public void fillFromBlockList(final Vector data) {
        data.removeAllElements();
        if (this.isReady()) {
            final String[] vals = this.getBlockListEntries();
            for (int i = 0; vals != null && i < vals.length; ++i) {
                data.addElement(vals[i]);
            }
        }
    }
    
    /**
     * Collects, as Integer slot indices, the unblocked members of the group whose presence state
     * is one of the codes; a code listed twice adds the slot twice.
     */
    public void filterBuddies(final String grpName, final Vector data, final int[] codes) {
        data.removeAllElements();
        if (!this.isReady() || grpName == null || codes.length == 0) {
            return;
        }
        final int off = this.indexOfGroup(grpName);
        if (off >= 0) {
            final int memberSlots = this.groupMembers[off].length;
            final int codeLen = codes.length;
            for (int i = 0; i < memberSlots; ++i) {
                final int offset = this.groupMembers[off][i];
                if (offset >= 0) {
                    if (!this.isBlocked(this.buddyIds[offset])) {
                        final int presence = this.getPresenceState(offset);
                        for (int j = 0; j < codeLen; ++j) {
                            if (codes[j] == presence) {
                                data.addElement(new Integer(offset));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same filter as filterBuddies over every slot; empty slots give presence -1 and match only if
     * -1 is among the codes.
     */
    public void filterAll(final Vector data, final int[] codes) {
        data.removeAllElements();
        if (!this.isReady() || codes.length == 0) {
            return;
        }
        final int limit = this.buddyIds.length;
        final int codeLen = codes.length;
        for (int i = 0; i < limit; ++i) {
            if (!this.isBlocked(this.buddyIds[i])) {
                final int presence = this.getPresenceState(i);
                for (int j = 0; j < codeLen; ++j) {
                    if (codes[j] == presence) {
                        data.addElement(new Integer(i));
                    }
                }
            }
        }
    }
    
    /**
     * Creates the buddy when unknown, then fills the group's first -1 place with its slot.
     */
    public void addToGroup(final String buddyId, final int groupid) {
        int off = this.indexOfBuddy(buddyId);
        if (off == -1) {
            off = this.addBuddy(buddyId);
        }
        int destNo = 0;
        final int size = this.groupMembers[groupid].length;
        for (; destNo < size; ++destNo) {
            if (this.groupMembers[groupid][destNo] == -1) {
                this.groupMembers[groupid][destNo] = off;
                return;
            }
        }
        // no free slot: grow the member list by 30 empty slots
        int i = 0;
        // Example: a full list of 30 becomes 60, with the new member at index 30 and indices 31 to
        // 59 set to -1.
        final int[] dest = new int[this.groupMembers[groupid].length + 30];
        for (; i < this.groupMembers[groupid].length; ++i) {
            dest[i] = this.groupMembers[groupid][i];
        }
        for (; i < dest.length; ++i) {
            dest[i] = -1;
        }
        this.groupMembers[groupid] = dest;
        this.groupMembers[groupid][destNo] = off;
    }
    
    /**
     * Clears only the first matching place; an unknown buddy gives -1, which matches only empty
     * places, so nothing changes.
     */
    public void removeFromGroup(final String buddyId, final String groupId) {
        final int grpOff = this.indexOfGroup(groupId);
        final int buddyOff = this.indexOfBuddy(buddyId);
        if (grpOff == -1) {
            return;
        }
        for (int i = 0, size = this.groupMembers[grpOff].length; i < size; ++i) {
            if (this.groupMembers[grpOff][i] == buddyOff) {
                this.groupMembers[grpOff][i] = -1;
                break;
            }
        }
    }
    
    /**
     * Linear scan of the group's member places for the buddy's slot index.
     */
    private boolean isInGroup(final int buddyOff, final int groupOff) {
        for (int i = 0, size = this.groupMembers[groupOff].length; i < size; ++i) {
            if (this.groupMembers[groupOff][i] == buddyOff) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Scans in order and uses the first null slot, unless the normalized name appears in an
     * earlier slot; a new group gets 30 empty places and raises state, which getGroupNames uses as
     * the group count. Returns -1 for an empty name or a full table.
     */
    public int addGroup(final String groupName) {
        final String normalized = normalizeKey(groupName);
        if (!GraphicsUtil.isEmpty(normalized)) {
            for (int i = 0, size = this.groupNames.length; i < size; ++i) {
                if (this.groupNames[i] == null) {
                    this.groupNames[i] = normalized;
                    this.groupMembers[i] = new int[30];
                    for (int j = 0; j < this.groupMembers[i].length; ++j) {
                        this.groupMembers[i][j] = -1;
                    }
                    ++this.state;
                    return i;
                }
                if (normalized.equals(this.groupNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * An empty alias returns "" at once, so unset aliases (also "") can never match.
     */
    public String getBuddyIdByAlias(final String alias) {
        if (!GraphicsUtil.isEmpty(alias)) {
            final String normalized = normalizeKey(alias);
            for (int i = 0, size = this.aliases.length; i < size; ++i) {
                if (normalized.equals(this.aliases[i])) {
                    return this.buddyIds[i];
                }
            }
        }
        return "";
    }
    
    /**
     * Compares phone-number ids by local part with a leading '+' added to the searched id.
     * Example: "123@a" becomes "+123" and matches a stored "+123@b"; a stored id without '+' does
     * not match.
     */
    public int findBuddyIndex(final String id) {
        if (GraphicsUtil.isPhoneNumber(id)) {
            final int count = getIntConfig((short)133);
            String noDomain = stripDomain(id);
            if (!noDomain.startsWith("+")) {
                noDomain = "+" + noDomain;
            }
            for (int i = 0; i < count; ++i) {
                if (GraphicsUtil.isPhoneNumber(this.buddyIds[i]) && noDomain.equals(stripDomain(this.buddyIds[i]))) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Takes the first free slot within the config-133 limit and resets every parallel field, since
     * a freed slot keeps its old values. It does not look for an existing entry; addToGroup calls
     * indexOfBuddy first.
     */
    public int addBuddy(final String buddyId) {
        final int count = getIntConfig((short)133);
        if (GraphicsUtil.isEmpty(buddyId)) {
            return -1;
        }
        for (int i = 0; i < count; ++i) {
            if (this.buddyIds[i] == null) {
                this.buddyIds[i] = normalizeKey(buddyId);
                this.availability[i] = -1;
                this.nicknames[i] = "";
                this.listNicknames[i] = "";
                this.presenceCodes[i] = "NOT_AVAILABLE";
                this.extraInfo[i] = "";
                this.aliases[i] = "";
                this.updatedAt[i] = "";
                this.tags[i] = "";
                this.labels[i] = "";
                this.counters[i] = 0;
                ++this.contactCount;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Scans the whole array, not just the config-133 limit, comparing with the normalized name.
     */
    public int indexOfBuddy(final String name) {
        if (!GraphicsUtil.isEmpty(name)) {
            final String fname = normalizeKey(name);
            int res = 0;
            for (int buddyIdCount = this.buddyIds.length; buddyIdCount > res; ++res) {
                final String buddyId = this.buddyIds[res];
                if (buddyId != null && buddyId.equals(fname)) {
                    return res;
                }
            }
        }
        return -1;
    }
    
    /**
     * Searches only the first config-139 entries, the same limit resetArrays sizes groupNames
     * with.
     */
    private int indexOfGroup(final String name) {
        final String fname = normalizeKey(name);
        if (!GraphicsUtil.isEmpty(fname)) {
            final int total = getIntConfig((short)139);
            int res = 0;
            for (int groupCount = total; groupCount > res; ++res) {
                final String groupName = this.groupNames[res];
                if (groupName != null && groupName.equals(fname)) {
                    return res;
                }
            }
        }
        return -1;
    }
    
    /**
     * Removing before appending keeps at most one copy of the normalized name; the dirty flag is
     * set only when a token was removed or added.
     */
    private void updateBuffer(final StringBuffer buffer, final String name, final boolean v) {
        if (!GraphicsUtil.isEmpty(name)) {
            final String fname = normalizeKey(name);
            final boolean removed = GraphicsUtil.removeToken(buffer, fname);
            if (v) {
                GraphicsUtil.appendItem(buffer, fname, false);
            }
            if (removed || v) {
                this.dirty = true;
            }
        }
    }
    
    /**
     * Stores 1 or 0, so hasPresence becomes true for the buddy from now on.
     */
    public void setAvailability(final String name, final boolean v) {
        final int i = this.indexOfBuddy(name);
        if (i != -1) {
            this.availability[i] = (v ? 1 : 0);
        }
    }
    
    /** Returns the names of the groups that contain the given buddy. */
    public String[] getGroupsOf(final String name) {
        final int target = this.indexOfBuddy(name);
        final int count = this.groupNames.length;
        final Vector v = new Vector();
        for (int i = 0; i < count; ++i) {
            if (target >= 0 && this.groupNames[i] != null) {
                if (this.isInGroup(target, i)) {
                    v.addElement(this.groupNames[i]);
                }
            }
        }
        final String[] ret = new String[v.size()];
        v.copyInto(ret);
        return ret;
    }
    
    /**
     * Returns the text after the first ':'; e.g. "wv:bob@x" gives "bob@x", an id without ':' comes
     * back whole and null gives "".
     */
    public static String getLocalPart(final String id) {
        if (id != null) {
            final int off = id.indexOf(':');
            if (off != -1) {
                return id.substring(off + 1);
            }
            return id;
        }
        else {
            return "";
        }
    }
    
    /**
     * Normalizes then cuts at the first '@' (character 64); e.g. "sip:Bob@host" gives "bob", and
     * null gives "".
     */
    public static String stripDomain(final String id) {
        if (id != null) {
            final String tel = normalizeKey(id);
            if (tel != null) {
                final int off = tel.indexOf(64);
                if (off != -1) {
                    return tel.substring(0, off);
                }
                return tel;
            }
            else {
                return "";
            }
        }
        else {
            return "";
        }
    }
    
    /**
     * Text after the first '@', or "" when there is none; unlike stripDomain it does not
     * normalize.
     */
    public static String getDomainPart(final String id) {
        if (id != null) {
            final int off = id.indexOf(64);
            if (off != -1) {
                return id.substring(off + 1, id.length());
            }
        }
        return "";
    }
    
    /**
     * Names are in the same order as getStatusCodes, so index i of this array labels code i of
     * that one.
     */
    public static String[] getDefaultStatusNames(final boolean shortList) {
        final int[] codes = getStatusCodes(shortList);
        final String[] names = new String[codes.length];
        for (int i = 0, size = codes.length; i < size; ++i) {
            names[i] = getStatusName(codes[i]);
        }
        return names;
    }
    
    /**
     * Parallel to getStatusCodes as well; focused selects the alternate icon of each pair.
     */
    public static int[] mapStatusIcons(final boolean shortList, final boolean focused) {
        final int[] statusList = getStatusCodes(shortList);
        final int[] result = new int[statusList.length];
        for (int i = 0, length = statusList.length; i < length; ++i) {
            result[i] = getIconId(statusList[i], focused);
        }
        return result;
    }
    
    public static synchronized ImpsClient getInstance() {
        if (ImpsClient.instance == null) {
            ImpsClient.instance = new ImpsClient();
        }
        return ImpsClient.instance;
    }
    
    public static String getSuperSmsName() {
        return "Super SMS";
    }
    
    /**
     * Seeds an empty list with the domain of setting 101 before reading it again; addDomain does
     * nothing when that setting has no '@'.
     */
    public static String[] getDomainList() {
        final String[] domainList = ImpsClient.settingsStore.getStrings("domainList");
        if (domainList.length == 0) {
            addDomain(getStringSetting((short)101));
        }
        return ImpsClient.settingsStore.getStrings("domainList");
    }
    
    /**
     * Needs setting 104 to be non-empty, and either config 105 is 0 or feature bit 1 of config 123
     * is set.
     */
    public static boolean isNetworkReady() {
        return !GraphicsUtil.isEmpty(getStringSetting((short)104)) && (getIntConfig((short)105) == 0 || hasFeatureB());
    }
    
    /**
     * -1 when no display can be obtained yet, for example before setMidlet.
     */
    public static int getCanvasWidth() {
        if (ensureDisplay()) {
            return ImpsClient.chatCanvas.getWidth();
        }
        return -1;
    }
    
    public static Canvas getCanvas() {
        if (ensureDisplay()) {
            return ImpsClient.chatCanvas;
        }
        return null;
    }

    /**
     * Sends authServer+query as a task whose sink is this object and whose payload is the tag as
     * an Integer, so the answer arrives in onResult with that tag; it is queued on the transport
     * of the held session.
     */
    private void sendRequest(final String query, final int tag) {
        final ImageFetchTask task = new ImageFetchTask(new ImageFetcher[] { new ByteBlock(null) }, this, new Integer(tag), null, this.context);
        task.configure(String.valueOf(this.authServer) + query, (short)(-1), (short)0, Short.MAX_VALUE, (short)getIntConfig((short)106), "text/plain");
        SessionTransport.forSession(this.context).enqueue(task);
    }
    
    /**
     * Array sizes come from config 133 (contacts) and 139 (groups); state 0 here means no groups
     * yet, as counted by addGroup.
     */
    public void resetArrays() {
        final int count = getIntConfig((short)133);
        final int total = getIntConfig((short)139);
        this.buddyIds = new String[count];
        this.groupNames = new String[total];
        this.groupMembers = new int[total][];
        this.availability = new int[count];
        this.nicknames = new String[count];
        this.listNicknames = new String[count];
        this.presenceCodes = new String[count];
        this.extraInfo = new String[count];
        this.aliases = new String[count];
        this.updatedAt = new String[count];
        this.tags = new String[count];
        this.labels = new String[count];
        this.counters = new int[count];
        this.alertList = new StringBuffer();
        this.blockList = new StringBuffer();
        this.readCount = 0;
        this.contactCount = 0;
        this.state = 0;
    }
    
    /**
     * An instance starts idle (state -1), so tryLockState can claim it.
     */
    public ImpsClient() {
        this.state = -1;
        this.stateLock = new Object();
    }
    
    /**
     * Puts readCount one past state, so isReady is true and remainingSlots is -1.
     */
    public void beginPending() {
        this.readCount = this.state + 1;
    }
    
    public void incrementReadCount() {
        ++this.readCount;
    }
    
    public void setAlertFlag(final String name, final boolean v) {
        this.updateBuffer(this.alertList, name, v);
    }
    
    /**
     * Unlike setAlertFlag this always marks the block list for rewriting, even when nothing
     * changed.
     */
    public void setBlockFlag(final String name, final boolean v) {
        this.updateBuffer(this.blockList, name, v);
        this.blockListDirty = true;
    }
    
    public boolean isBlocked(final String key) {
        return this.containsValue(this.blockList, key);
    }
    
    public boolean hasAlert(final String key) {
        return this.containsValue(this.alertList, key);
    }
    
    /**
     * Combines config 7 with setting 43: 1 with the flag gives 3, 2 gives 1 with the flag and 2
     * without, 0 with the flag gives 0; every other case, including an unknown config value, gives
     * -1.
     */
    public static int getPresenceMode() {
        final int main = getIntConfig((short)7);
        final boolean sub = isSettingTrue((short)43);
        byte mode = -1;
        switch (main) {
            case 1: {
                if (sub) {
                    mode = 3;
                }
                break;
            }
            case 2: {
                if (!sub) {
                    mode = 2;
                    break;
                }
                mode = 1;
                break;
            }
            case 0: {
                if (sub) {
                    mode = 0;
                    break;
                }
                break;
            }
        }
        return mode;
    }
    
    /**
     * The by-name getters below look up the slot and pass -1 through when the buddy is unknown,
     * which the slot getters turn into their empty result.
     */
    public int getPresenceStateByName(final String key) {
        return this.getPresenceState(this.indexOfBuddy(key));
    }
    
    public int getCounterByName(final String key) {
        return this.getCounter(this.indexOfBuddy(key));
    }
    
    public String getListNicknameByName(final String key) {
        return this.getListNickname(this.indexOfBuddy(key));
    }
    
    public String getNicknameByName(final String key) {
        return this.getNickname(this.indexOfBuddy(key));
    }
    
    /**
     * Keeps the photo bytes and its URL (setting 40) and saves at once; initSettings(2) reloads
     * the bytes into the image cache under that URL.
     */
    public static void savePhoto(final String url, final byte[] data) {
        ImpsClient.settingsStore.putBytes("PPIC", data);
        setStringSetting((short)40, url);
        saveSettings();
    }
    
    /**
     * Clears the URL in memory only; it is written at the next saveSettings.
     */
    public static void clearPhoto() {
        ImpsClient.settingsStore.removeBytes("PPIC");
        setStringSetting((short)40, null);
    }
    
    public static void setIntSetting(final short key, final int n) {
        setStringSetting(key, Integer.toString(n));
    }
    
    /**
     * Reads an application property, falling back to defaultVal when it is absent or not a number.
     */
    public static int getIntSetting(final String key, final int defaultVal) {
        return GraphicsUtil.parseIntOr(GraphicsUtil.getAppPropertyOr(key, Integer.toString(defaultVal)), defaultVal);
    }
    
    /**
     * Missing or non-numeric settings read as 0.
     */
    public static int getIntConfig(final short key) {
        return GraphicsUtil.parseIntOr(getStringSetting(key), 0);
    }
    
    public static void setBooleanSetting(final short key, final boolean val) {
        setStringSetting(key, val ? "T" : "F");
    }
    
    public static BaseCanvas getCurrentScreen() {
        return ImpsClient.currentScreen;
    }
    
    /**
     * Example: state 3 and readCount 1 leave 2.
     */
    public int remainingSlots() {
        return this.state - this.readCount;
    }
    
    /**
     * Returns the stored texts; initSettings(2) writes localized defaults when none exist or the
     * language changed.
     */
    public static String[] getQuickTexts() {
        final String[] stringList = ImpsClient.settingsStore.getStrings("QUICKTEXT");
        ImpsClient.settingsStore.commit();
        return stringList;
    }
    
    public static void saveOtauPending(final String[] value) {
        ImpsClient.settingsStore.putStrings("OTAUP", value);
        ImpsClient.settingsStore.commit();
    }
    
    public boolean isAutoRenew() {
        return "T".equals(this.groupNames[7]);
    }
    
    public String[] getBlockListEntries() {
        return GraphicsUtil.splitSemicolon(this.blockList.toString());
    }
    
    /**
     * Case-insensitive "T" prefix or "1" prefix, e.g. "true" and "1" are true; an empty property
     * falls back to defaultVal.
     */
    public static boolean getBooleanSetting(final String key, final boolean defaultVal) {
        final String defaultText = defaultVal ? "T" : "F";
        final String value = GraphicsUtil.getAppPropertyOr(key, defaultText);
        if (!GraphicsUtil.isEmpty(value)) {
            return value.toUpperCase().startsWith("T") || value.startsWith("1");
        }
        return defaultVal;
    }
    
    /**
     * Unknown indices use string id 3.
     */
    public static String getStatusName(final int index) {
        int id = 3;
        switch (index) {
            case 0: {
                id = 1081;
                break;
            }
            case 1: {
                id = 1082;
                break;
            }
            case 2: {
                id = 1083;
                break;
            }
            case 3: {
                id = 1084;
                break;
            }
            case 4: {
                id = 1085;
                break;
            }
            case 5: {
                id = 1174;
                break;
            }
        }
        return Localization.getString(id);
    }
    
    /**
     * Example: "Wv:Bob@Host" gives "bob@host"; null gives "" because getLocalPart returns "" for
     * null.
     */
    public static String normalizeKey(final String s) {
        return getLocalPart(s).toLowerCase();
    }
    
    private static void setCurrentDisplay(final Displayable d) {
        ImpsClient.display.setCurrent(d);
    }
    
    /**
     * Does nothing until the display exists. A ScreenItem brings its own Displayable, so the
     * shared canvas drops its scene; any other screen is drawn on the shared canvas, and null
     * clears the display.
     */
    public static void setCurrentScreen(final BaseCanvas screen) {
        synchronized (ImpsClient.STATE_LOCK) {
            if (ensureDisplay()) {
                ImpsClient.currentScreen = screen;
                if (screen != null) {
                    if (!(screen instanceof ScreenItem)) {
                        ImpsClient.chatCanvas.setScene(screen);
                        setCurrentDisplay(ImpsClient.chatCanvas);
                        ImpsClient.chatCanvas.repaint();
                    }
                    else {
                        ImpsClient.chatCanvas.setScene(null);
                        setCurrentDisplay(((ScreenItem)screen).displayable);
                    }
                }
                else {
                    setCurrentDisplay(null);
                }
                System.gc();
            }
        }
    }

    /**
     * Releases the flow: state -1 lets the next tryLockState succeed, and the held request,
     * session, return screen and URL are forgotten.
     */
    private void clearPendingState() {
        synchronized (this.stateLock) {
            this.pendingRequestData = null;
            this.pendingRequest = null;
            this.context = null;
            this.state = -1;
            this.returnScreen = null;
            this.pendingUrl = null;
        }
    }
    
    /**
     * Releases the held transport and restores the saved screen; for the 920 and 921 flows (states
     * 1 and 2) each held entry gets a new token and the request is queued again, while the inquiry
     * flow resends nothing.
     */
    private void completeSuccess() {
        SessionTransport.forSession(this.context).flush();
        setCurrentScreen(this.returnScreen);
        switch (this.state) {
            case 1:
            case 2: {
                final Request[] batch = (Request[])this.pendingRequest.entries;
                for (int i = 0; i < batch.length; ++i) {
                    batch[i].regenerateToken();
                }
                this.pendingRequest.height = Short.MAX_VALUE - 1;
                SessionTransport.forSession(this.context).enqueue(this.pendingRequest);
                break;
            }
        }
        this.clearPendingState();
    }
    
    /**
     * Same unwinding as completeSuccess, but the held request's own sink receives status 3000 with
     * the response that started the flow.
     */
    private void completeFailure() throws UnsupportedEncodingException {
        SessionTransport.forSession(this.context).flush();
        setCurrentScreen(this.returnScreen);
        switch (this.state) {
            case 1:
            case 2: {
                this.pendingRequest.sink.onResult(3000, "", this.pendingRequestData, this.pendingRequest.payload);
                break;
            }
        }
        this.clearPendingState();
    }
    
    /**
     * Builds a roster instance: opens the "CNT_" store and allocates the arrays; this constructor
     * does not load stored data, loadFromStore does.
     */
    public ImpsClient(final boolean flag) {
        if (this.store == null) {
            this.store = new ChannelStore("CNT_", -1, -1, false);
        }
        this.resetArrays();
    }
    
    /**
     * Needs setMidlet first; until a Display exists it returns false, and callers such as
     * setCurrentScreen do nothing.
     */
    private static boolean ensureDisplay() {
        if (!ImpsClient.displayReady) {
            synchronized (ImpsClient.STATE_LOCK) {
                if (!ImpsClient.displayReady) {
                    ImpsClient.display = Display.getDisplay(ImpsClient.midlet);
                    if (ImpsClient.midlet != null && ImpsClient.display != null) {
                        ImpsClient.chatCanvas = new MainCanvas();
                        ImpsClient.displayReady = true;
                    }
                }
            }
        }
        return ImpsClient.displayReady;
    }
    
    /**
     * Claims the flow only from idle (-1), so a second 920, 921 or inquiry while one is active is
     * refused.
     */
    private boolean tryLockState(final int val) {
        synchronized (this.stateLock) {
            boolean ret = false;
            if (this.state == -1) {
                this.state = val;
                ret = true;
            }
            return ret;
        }
    }
    
    /**
     * The long list omits 2, and getPresenceState never returns 2; the short list includes 2.
     */
    public static int[] getStatusCodes(final boolean shortList) {
        if (!shortList) {
            return new int[] { 0, 1, 3, 4, 5 };
        }
        return new int[] { 0, 1, 2 };
    }
    
    /**
     * The result is sized by state, which addGroup raised once per group, so it holds every
     * non-null name in slot order.
     */
    public String[] getGroupNames() {
        int count = 0;
        final String[] vals = new String[this.state];
        for (int i = 0; i < this.groupNames.length; ++i) {
            if (this.groupNames[i] != null) {
                vals[count++] = this.groupNames[i];
            }
        }
        return vals;
    }
    
    /** Returns the ids of all used contact slots. */
    public String[] getContactIds() {
        final Vector v = new Vector();
        for (int i = 0; i < this.buddyIds.length; ++i) {
            if (this.buddyIds[i] != null) {
                v.addElement(this.buddyIds[i]);
            }
        }
        final String[] ret = new String[v.size()];
        v.copyInto(ret);
        return ret;
    }
    
    /**
     * A stored list of any length other than 5 is replaced by five nulls, so callers can always
     * index 0 to 4.
     */
    public static String[] getOtauPending() {
        final String[] stringList = ImpsClient.settingsStore.getStrings("OTAUP");
        if (stringList.length != 5) {
            return new String[5];
        }
        return stringList;
    }
    
    /**
     * Falls back to the normalized local part of setting 101 when setting 138 is empty.
     */
    public static String getDefaultAccount() {
        String account = getStringSetting((short)138);
        if (GraphicsUtil.isEmpty(account)) {
            account = stripDomain(getStringSetting((short)101));
            if (account != null) {
                account = normalizeKey(account);
            }
        }
        return account;
    }
    
    /**
     * Expands the two-letter codes to the names getPresenceState compares; any other value is
     * returned unchanged.
     */
    public static String mapPresenceCode(final String code) {
        if ("AV".equals(code)) {
            return "AVAILABLE";
        }
        if ("DI".equals(code)) {
            return "DISCREET";
        }
        if ("NA".equals(code)) {
            return "NOT_AVAILABLE";
        }
        return code;
    }
    
    /**
     * An unknown id is returned as given, not normalized.
     */
    public String getDisplayNameOf(final String buddyId) {
        final int off = this.indexOfBuddy(buddyId);
        if (off != -1) {
            return this.getDisplayName(off);
        }
        return buddyId;
    }
    
    /**
     * Frees the slot and drops its alert; the other parallel fields stay until addBuddy reuses the
     * slot and resets them.
     */
    public void removeBuddy(final String buddyId) {
        final int i = this.indexOfBuddy(buddyId);
        if (i != -1) {
            this.setAlertFlag(buddyId, false);
            this.buddyIds[i] = null;
            --this.contactCount;
        }
    }
    
    /**
     * Error dialog of kind 0 with title 1144.
     */
    private void showError(final String message) {
        new DialogScreen(0, Localization.getString(1144), message, AlertType.ERROR).dismiss();
    }
    
    /**
     * The title is 1142 when the record still has bundle "00" outside the inquiry flow, 1133
     * otherwise.
     */
    private void showConfirm(final String message, final int context) {
        String title;
        if ("00".equals(this.groupNames[0]) && this.state != 3) {
            title = Localization.getString(1142);
        }
        else {
            title = Localization.getString(1133);
        }
        new DialogScreen(context, title, message, AlertType.CONFIRMATION).dismiss();
    }
    
    /**
     * In the inquiry flow, or with no active subscription, an info notice appears; with an active
     * subscription the flow ends as if the dialog were closed.
     */
    public void onAlertText(final DialogScreen dialog, final String text) {
        DialogScreen notice = null;
        if (this.state == 3) {
            notice = new DialogScreen(4, Localization.getString(1133), Localization.getString(1164), AlertType.INFO);
        }
        else if (this.isSubscriptionActive()) {
            this.onAlertClosed(null);
        }
        else {
            notice = new DialogScreen(10, Localization.getString(1133), Localization.getString(1164), AlertType.INFO);
        }
        if (notice != null) {
            notice.dismiss();
        }
    }
    
    /**
     * Nulls count as "". Example with fuzzyMatch on: "123@a" and "123" share a prefix, both strip
     * to "123", so they match; with fuzzyMatch off only equal strings match.
     */
    public static boolean sameAddress(final String first, final String second) {
        String str = first;
        String otherStr = second;
        if (str == null) {
            str = "";
        }
        if (otherStr == null) {
            otherStr = "";
        }
        if (str.equals(otherStr)) {
            return true;
        }
        if (!ImpsClient.fuzzyMatch || (!str.startsWith(otherStr) && !otherStr.startsWith(str))) {
            return false;
        }
        final String number1 = stripDomain(str);
        final String number2 = stripDomain(otherStr);
        return number1.equals(number2);
    }
    
    /**
     * Keys below 100 go to settings[key], others to networkConfig[key-100], and the matching dirty
     * flag is set; null is stored as "".
     */
    public static void setStringSetting(final short key, String value) {
        if (value == null) {
            value = "";
        }
        if (key < 100) {
            if (ImpsClient.settings[key] != value) {
                ImpsClient.settingsDirty = true;
                ImpsClient.settings[key] = value;
            }
        }
        else if (ImpsClient.networkConfig[key - 100] != value) {
            ImpsClient.networkDirty = true;
            ImpsClient.networkConfig[key - 100] = value;
        }
    }
    
    public static void setMidlet(final MIDlet m) {
        ImpsClient.midlet = m;
    }
    
    /**
     * Returns null when the arrays are not loaded yet, instead of failing.
     */
    public static String getStringSetting(final short key) {
        try {
            return (key < 100) ? ImpsClient.settings[key] : ((ImpsClient.networkConfig != null) ? ImpsClient.networkConfig[key - 100] : null);
        }
        catch (NullPointerException ex) {
            return null;
        }
    }
    
    /**
     * Steps the player down one state at a time (stop, deallocate, close), checking the state
     * after each step; the reference is always dropped so playFile creates a new player.
     */
    private static void releasePlayer() {
        if (ImpsClient.soundPlayer != null) {
            try {
                if (ImpsClient.soundPlayer.getState() == Player.STARTED) {
                    ImpsClient.soundPlayer.stop();
                }
                if (ImpsClient.soundPlayer.getState() == Player.PREFETCHED) {
                    ImpsClient.soundPlayer.deallocate();
                }
                if (ImpsClient.soundPlayer.getState() == Player.REALIZED || ImpsClient.soundPlayer.getState() == Player.UNREALIZED) {
                    ImpsClient.soundPlayer.close();
                }
            }
            catch (MediaException ex) {}
        }
        ImpsClient.soundPlayer = null;
    }
    
    /**
     * Each status has a focused and an unfocused icon id; 2 and 4 share a pair and unknown
     * statuses give -1.
     */
    public static int getIconId(final int status, final boolean focused) {
        switch (status) {
            case 0: {
                return focused ? 34149120 : 34149121;
            }
            case 3: {
                return focused ? 34149122 : 34149123;
            }
            case 1: {
                return focused ? 34149124 : 34149125;
            }
            case 2:
            case 4: {
                return focused ? 34149126 : 34149127;
            }
            case 5: {
                return focused ? 34149130 : 34149131;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Exact string match against every key in the settings store.
     */
    public static boolean hasStoredKey(final String val) {
        final String[] list = ImpsClient.settingsStore.keys();
        for (int i = 0; i < list.length; ++i) {
            if (val.compareTo(list[i]) == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Called for each response; headers always update the subscription record. Only when idle and
     * only for a message with status 920 or 921 does it take the response over, hold the transport
     * and return 2; otherwise it returns 0.
     */
    public int handleResult(final ImageLoader data, final ImageFetchTask entry) {
        if (data != null) {
            this.updateGroupFromResponse(data.headers);
        }
        if (this.state == -1 && data instanceof CspMessage) {
            final CspMessage msg = (CspMessage)data;
            final String statusText = msg.getStatus();
            if (statusText != null) {
                final int result = GraphicsUtil.parseIntOr(statusText, 0);
                switch (result) {
                    case 921: {
                        this.userId = msg.getId();
                        if (this.tryLockState(2)) {
                            SessionTransport.forSession(entry.listener).hold();
                            this.pendingRequestData = data;
                            this.pendingRequest = entry;
                            this.context = entry.listener;
                            this.returnScreen = ImpsClient.currentScreen;
                            // Config 45 picks the start of a 921 flow: 2 asks with a dialog of
                            // kind 11, 0 subscribes to "RP" at once (state 2 sends tag 4365), any
                            // other value asks for the getaoc charge first.
                            switch (getIntConfig((short)45)) {
                                case 2: {
                                    new DialogScreen(11, null, null, null).dismiss();
                                    break;
                                }
                                case 0: {
                                    this.subscribe("RP");
                                    break;
                                }
                                default: {
                                    this.startGetAoc();
                                    break;
                                }
                            }
                            return 2;
                        }
                        break;
                    }
                    case 920: {
                        if (!this.tryLockState(1)) {
                            break;
                        }
                        SessionTransport.forSession(entry.listener).hold();
                        this.pendingRequestData = data;
                        this.pendingRequest = entry;
                        this.context = entry.listener;
                        final String bundle;
                        int tag;
                        // The bundle on record picks the query: "NP" sends "MP" with tag 49410,
                        // "DP" sends "DP" with 49409 and anything else "DP" with 49411. The return
                        // screen is not kept here; onResult records it because all three tags have
                        // 0x8000 set.
                        if (!"NP".equals(this.groupNames[0])) {
                            if ("DP".equals(this.groupNames[0])) {
                                bundle = "DP";
                                tag = 49409;
                            }
                            else {
                                bundle = "DP";
                                tag = 49411;
                            }
                        }
                        else {
                            bundle = "MP";
                            tag = 49410;
                        }
                        this.sendRequest("?action=getaoc&bundle=" + bundle, tag);
                        return 2;
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Copies config 105 into setting 32.
     */
    public static void setSelfBlockDefault() {
        setIntSetting((short)32, getIntConfig((short)105));
    }
    
    /**
     * No bounds check; the caller has to pass a valid slot.
     */
    public String getBuddyId(final int off) {
        return this.buddyIds[off];
    }
    
    /**
     * Builds an image loader for run(): url is the image to fetch and cacheKey the key it is
     * cached under.
     */
    public ImpsClient(final String url, final String cacheKey) {
        this.authServer = url;
        this.pendingUrl = cacheKey;
    }
    
    /** Builds a name of at most 30 characters from the id's local part and the current time. */
    public static String buildFileName(final String id) {
        // The local part is cut after its first '/' and shortened so that name plus the
        // "_hhmm_ddMM" time-and-date suffix stays within 30 characters.
        if (id != null) {
            String name = normalizeKey(stripDomain(id));
            final int off = name.indexOf(47);
            if (off != -1) {
                name = name.substring(off + 1);
            }
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            final String suffix = "_" + GraphicsUtil.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + GraphicsUtil.twoDigits(calendar.get(Calendar.MINUTE)) + "_" + GraphicsUtil.twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + GraphicsUtil.twoDigits(calendar.get(Calendar.MONTH) + 1) + GraphicsUtil.twoDigits(calendar.get(Calendar.YEAR));
            if (suffix == null) {
                return name.substring(0, 30);
            }
            final int maxLen = 30 - suffix.length();
            if (name.length() > maxLen) {
                name = name.substring(0, maxLen);
            }
            return name + suffix;
        }
        return "";
    }
    
    /**
     * Config 44 set to 1 silences sounds. A failed play is retried once after a 50 ms pause and a
     * released player; if that fails too, the system alert sound plays instead.
     */
    public static void playEventSound(final short soundId) {
        if (getIntConfig((short)44) == 1) {
            return;
        }
        String soundName = null;
        if (soundId >= 0 && soundId < ImpsClient.SOUND_FILES.length) {
            soundName = ImpsClient.SOUND_FILES[soundId];
        }
        if (GraphicsUtil.isEmpty(soundName)) {
            return;
        }
        final String fname = "/imps/sounds/" + soundName;
        if (!playFile(fname)) {
            try {
                Thread.sleep(50L);
                releasePlayer();
            }
            catch (Exception ex) {}
            if (!playFile(fname)) {
                final Alert alert = new Alert(null);
                alert.setType(AlertType.INFO);
                alert.getType().playSound(Display.getDisplay(AppController.midlet));
            }
        }
    }
    
    /**
     * Writes only dirty parts; before storing the network config its hash goes into key 152, which
     * hashOf skips, so changeNetworkConfig can later tell whether the stored copy matches. The
     * subscription record of current is written every time.
     */
    public static void saveSettings() {
        if (ImpsClient.settingsDirty) {
            ImpsClient.settingsStore.putStrings("B", ImpsClient.settings);
            ImpsClient.settingsDirty = false;
        }
        if (ImpsClient.networkDirty) {
            final String name = "IMPS" + getStringSetting((short)0);
            setIntSetting((short)152, hashOf(ImpsClient.networkConfig));
            ImpsClient.settingsStore.putStrings(name, ImpsClient.networkConfig);
            ImpsClient.networkDirty = false;
        }
        ImpsClient.settingsStore.putStrings("OZ_B", ImpsClient.current.groupNames);
        ImpsClient.settingsStore.commit();
    }
    
    /**
     * Loads the stored config of a network; it is replaced by the application property
     * "imps"+network when its length is not 53, its hash differs from key 152, entry 2 differs
     * (or, with entry 2 equal, entry 3 or 48 does), or entry 34 still holds the placeholder.
     */
    public static void changeNetworkConfig(final String network) {
        String[] correctSettings;
        final String key = "IMPS" + network;
        ImpsClient.networkConfig = (correctSettings = ImpsClient.settingsStore.getStrings(key));
        final String correct = GraphicsUtil.getAppPropertyOr("imps" + network, "");
        final String[] conf = GraphicsUtil.splitSemicolon(correct);
        boolean copy = false;
        if (correctSettings.length != 53) {
            copy = true;
            correctSettings = GraphicsUtil.splitSemicolon(correct);
            ImpsClient.networkConfig = correctSettings;
            ImpsClient.networkDirty = true;
            // A replacement without 53 entries throws, since later code reads fixed indices such
            // as 2, 34 and 48.
            if (correctSettings.length != 53) {
                throw new IllegalStateException("Config.changeNetworkConfig - Failed to switch to network: " + network + "\nWrong number of network params in jad file!" + "\nsNetworkConfig.length=" + correctSettings.length);
            }
        }
        // A mismatch between the stored hash and the loaded entries means the stored copy was not
        // the one saveSettings wrote, so the property wins.
        if (!copy && getIntConfig((short)152) != hashOf(correctSettings)) {
            copy = true;
            correctSettings = GraphicsUtil.splitSemicolon(correct);
            ImpsClient.networkConfig = correctSettings;
            ImpsClient.networkDirty = true;
            if (correctSettings.length != 53) {
                throw new IllegalStateException("Config.changeNetworkConfig - Failed to switch to network: " + network + "\nWrong number of network params in jad file!" + "\nsNetworkConfig.length=" + correctSettings.length);
            }
        }
        if (!copy) {
            int changed;
            if (!conf[2].equals(correctSettings[2])) {
                changed = 1;
            }
            else {
                changed = 0;
            }
            int entry3Changed = 0;
            int entry48Changed = 0;
            if (changed == 0) {
                if (!conf[3].equals(correctSettings[3])) {
                    entry3Changed = 1;
                }
                if (!conf[48].equals(correctSettings[48])) {
                    entry48Changed = 1;
                }
            }
            if (((changed | entry3Changed) | entry48Changed) != 0x0) {
                copy = true;
                correctSettings = GraphicsUtil.splitSemicolon(correct);
                ImpsClient.networkConfig = correctSettings;
                ImpsClient.networkDirty = true;
                if (correctSettings.length != 53) {
                    throw new IllegalStateException("Config.changeNetworkConfig - Failed to switch to network: " + network + "\nWrong number of network params in jad file!" + "\nsNetworkConfig.length=" + correctSettings.length);
                }
            }
        }
        if (!copy && ImpsClient.networkConfig[34].equals("XXXX_CLIENT_ID")) {
            copy = true;
            correctSettings = GraphicsUtil.splitSemicolon(correct);
            ImpsClient.networkConfig = correctSettings;
            ImpsClient.networkDirty = true;
            if (correctSettings.length != 53) {
                throw new IllegalStateException("Config.changeNetworkConfig - Failed to switch to network: " + network + "\nWrong number of network params in jad file!" + "\nsNetworkConfig.length=" + correctSettings.length);
            }
        }
        // Setting 0 holds the active network, which saveSettings uses to name the config record
        // and the locale is loaded for.
        setStringSetting((short)0, network);
        Localization.setLocale(getStringSetting((short)0), "imps", getIntConfig((short)106) + 1);
        MenuScreen.setTruncateKeepTail(true);
        // Only a freshly copied config resets setting 102 from entry 2 and the setting 32 default.
        if (copy) {
            setStringSetting((short)102, correctSettings[2]);
            setSelfBlockDefault();
        }
        ImpsClient.fuzzyMatch = isSettingTrue((short)122);
    }
    
    /**
     * Phase 1 opens the settings store and loads settings and the subscription record, rebuilding
     * both when needed; phase 2 prepares quick texts and the cached profile photo and needs
     * Localization ready.
     */
    public static void initSettings(final int val) {
        switch (val) {
            case 1: {
                ImpsClient.settingsStore = new ChannelStore("CFG", -1, -1, false);
                final String version = GraphicsUtil.getAppPropertyOr("RMSVersion", "0");
                ImpsClient.settings = ImpsClient.settingsStore.getStrings("B");
                ImpsClient.current = getInstance();
                ImpsClient.current.authServer = GraphicsUtil.getAppPropertyOr("X-Auth-Server", null);
                ImpsClient.current.groupNames = ImpsClient.settingsStore.getStrings("OZ_B");
                boolean validLayout = ImpsClient.current.groupNames.length == 9;
                validLayout &= true;
                // Stored data is kept only with 53 settings, a nine-field record and an RMSVersion
                // property equal to the stored one; a missing property never counts as a change.
                if (ImpsClient.settings.length == 53) {
                    final String[] storedVersion = ImpsClient.settingsStore.getStrings("RMSVersion");
                    boolean versionChanged;
                    if (version != null) {
                        versionChanged = storedVersion.length == 0 || !version.equals(storedVersion[0]);
                    }
                    else {
                        versionChanged = false;
                    }
                    if (!versionChanged && validLayout) {
                        break;
                    }
                }
                // Otherwise the whole store is wiped and rebuilt from the default list, with each
                // application property below overriding its default.
                ImpsClient.settingsStore.clear();
                ImpsClient.settingsStore.putStrings("RMSVersion", new String[] { version });
                ImpsClient.settings = GraphicsUtil.splitSemicolon("0;;0;;;;;-1;;0;0;-1;0;0;0;;20;0;4000;4000;800;800;90000;0;2500;1;;5000;200;3600;2;9;0;0;0;;;;2;;;-1;-1;0;-1;1;;0;;;false;;10;");
                // The two idle-time properties are given in minutes and stored multiplied by 60,
                // e.g. 5 becomes 300.
                setIntSetting((short)16, 60 * getIntSetting("IdleTimeBeforeBackground", getIntConfig((short)16)));
                setIntSetting((short)17, 60 * getIntSetting("IdleTimeBeforeTurnOffBacklight", getIntConfig((short)17)));
                setIntSetting((short)18, getIntSetting("MaxHist", getIntConfig((short)18)));
                setIntSetting((short)19, getIntSetting("MaxActive", getIntConfig((short)19)));
                setIntSetting((short)20, getIntSetting("MaxChatSize", getIntConfig((short)20)));
                setIntSetting((short)21, getIntSetting("MaxChatItemCount", getIntConfig((short)21)));
                setIntSetting((short)52, getIntSetting("ExtImageCacheSize", getIntConfig((short)52)));
                setBooleanSetting((short)10, getBooleanSetting("ManualGetPresence", isSettingTrue((short)10)));
                setIntSetting((short)22, getIntSetting("TransactionTimeout", getIntConfig((short)22)));
                setBooleanSetting((short)23, getBooleanSetting("UseBinaryTransport", isSettingTrue((short)23)));
                setIntSetting((short)24, getIntSetting("SmsResendSleep", getIntConfig((short)24)));
                setIntSetting((short)25, getIntSetting("SmsResendMax", getIntConfig((short)25)));
                setStringSetting((short)26, GraphicsUtil.getAppPropertyOr("SWVersion", getStringSetting((short)26)));
                setIntSetting((short)13, getIntSetting("DefaultSortOrder", getIntConfig((short)13)));
                setIntSetting((short)28, getIntSetting("REBusySleep", getIntConfig((short)28)));
                setIntSetting((short)27, getIntSetting("EngineSleep", getIntConfig((short)27)));
                setIntSetting((short)29, getIntSetting("TTL", getIntConfig((short)29)));
                setIntSetting((short)30, getIntSetting("HttpRetryBeforeFallbackMax", getIntConfig((short)30)));
                setStringSetting((short)37, GraphicsUtil.getAppPropertyOr("MSISDN", getStringSetting((short)37)));
                setIntSetting((short)39, getIntSetting("IM_Provider_Count", getIntConfig((short)39)));
                setStringSetting((short)0, ImpsClient.DEFAULT_NAMES[0]);
                // Default subscription record: bundle "00", zero times and credits, and "F" in
                // entry 4.
                ImpsClient.settingsStore.putStrings("OZ_B", ImpsClient.current.groupNames = GraphicsUtil.splitSemicolon("00;0;0;0;F;0;0;0;0"));
                // A random number is stored in setting 31 each time the settings are rebuilt.
                setStringSetting((short)31, Long.toString(new Random().nextLong()));
                break;
            }
            case 2: {
                final int langIdx = Localization.getLangIndex();
                int oldIdx = 0;
                final String[] savedLangIdx = ImpsClient.settingsStore.getStrings("langIdx");
                // The stored language index decides whether the quick texts must be rewritten in
                // the current language.
                if (savedLangIdx != null && savedLangIdx.length > 0) {
                    oldIdx = Integer.valueOf(savedLangIdx[0]);
                }
                final boolean regen = langIdx != oldIdx;
                if (!hasStoredKey("QUICKTEXT") || regen) {
                    saveQuickTexts(new String[] { Localization.getString(28), Localization.getString(29), Localization.getString(30), Localization.getString(31), Localization.getString(32), Localization.getString(33), Localization.getString(34), Localization.getString(35), Localization.getString(36) });
                    ImpsClient.settingsStore.putStrings("langIdx", new String[] { String.valueOf(langIdx) });
                    saveSettings();
                }
                // A stored profile photo is put back into the image cache under the URL in setting
                // 40.
                if (hasStoredKey("PPIC")) {
                    final byte[] data = ImpsClient.settingsStore.getBytes("PPIC");
                    if (data != null && data.length > 0) {
                        GraphicsUtil.cacheImageBytes(getStringSetting((short)40), data);
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Claims the flow as state 3 and holds the session's transport, then sends the inquiry (tag
     * 4618); returns the progress screen for the caller to show, or null when another flow is
     * running.
     */
    public BaseCanvas startInquiry(final BaseCanvas returnscreen, final SessionClient context) {
        if (this.tryLockState(3)) {
            this.returnScreen = returnscreen;
            this.waitAlert = MenuScreen.createProgressScreen(Localization.getString(1127), null, null, true, false);
            final SessionTransport transport = SessionTransport.forSession(context);
            this.context = context;
            transport.hold();
            this.sendRequest("?action=inquiry&accountid=tmo", 4618);
            return this.waitAlert;
        }
        return null;
    }
    
    /**
     * Shows a progress screen and asks for the "RP" charge; tag 49412 shows the answer's second
     * line in a dialog of kind 9.
     */
    public void startGetAoc() {
        setCurrentScreen(this.waitAlert = MenuScreen.createProgressScreen(Localization.getString(1156), null, null, true, false));
        this.sendRequest("?action=getaoc&bundle=RP", 49412);
    }
    
    /**
     * Tag 4364 makes onResult show the answer's second line as a confirmation with context 3.
     */
    public void sendGetAoc(final String action, final DialogScreen opts) {
        this.sendRequest("?action=getaoc&bundle=" + action, 4364);
        setCurrentScreen(this.waitAlert = MenuScreen.createProgressScreen(Localization.getString(1156), null, null, true, false));
    }
    
    /**
     * The tag follows the flow state: in a 920 flow "DP" uses 5125 and "NP" 5126 (other bundles
     * get -1); the inquiry flow always uses 5126 and a 921 flow 4365. onResult then records the
     * bundle from the tag, not from action.
     */
    public void subscribe(final String action) {
        this.waitAlert = MenuScreen.createProgressScreen(Localization.getString(1145), null, null, true, false);
        setCurrentScreen(this.waitAlert);
        int tag = -1;
        if (this.state == 1) {
            if ("DP".equals(action)) {
                tag = 5125;
            }
            else if ("NP".equals(action)) {
                tag = 5126;
            }
        }
        else if (this.state == 3) {
            tag = 5126;
        }
        else if (this.state == 2) {
            tag = 4365;
        }
        this.sendRequest("?action=subscribe&vkey=tmo.net&bundle=" + action, tag);
    }
    
    /**
     * First line is the display name formatted to the canvas width; second line is the status:
     * offline when not connected, otherwise available unless the code is "NOT_AVAILABLE" or
     * "DISCREET".
     */
    public String buildStatusText(final String id, final boolean connected, final String presenceCode) {
        final StringBuffer statusMessage = new StringBuffer(String.valueOf(MessageDialog.formatText(this.getDisplayNameOf(id), getCanvasWidth(), 0)) + '\n');
        String statusName;
        if (connected) {
            statusName = getStatusName(0);
            if (!GraphicsUtil.isEmpty(presenceCode)) {
                if (presenceCode.equals("NOT_AVAILABLE")) {
                    statusName = getStatusName(1);
                }
                else if (presenceCode.equals("DISCREET")) {
                    statusName = getStatusName(3);
                }
            }
        }
        else {
            statusName = getStatusName(4);
        }
        statusMessage.append(statusName);
        return statusMessage.toString();
    }
}
