/*
 * Runs one client session against a messaging server: the public request methods each wrap a typed
 * Request and pass it to enqueueRequest, which packs it into an ImageFetchTask with transport
 * settings and queues it on the SessionTransport. Each reply comes back through onResult with the
 * integer tag it was sent under. The login tags walk a chain of steps, each reply sending the next
 * request, until the contact lists are loaded and the final step sets state 5. Replies to polls,
 * and unsolicited messages, go to handleEvent and processPresence, which update the contact store,
 * ChannelManager and the screens on AppController. Session data is persisted through ImpsClient's
 * numbered settings. startLogin or loginToSSGP must run before traffic is useful, and logout must
 * switch key 14 on before its own request.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Holds one session: builds commands, queues them through SessionTransport, and routes each reply
 * in onResult by the cspId it was sent with. state is 1 after a disconnect, 2 while logging in, 3
 * once a session id is held, and 5 after the last login step or when the stored-session poll
 * gets no reply; key 107 mirrors it.
 */
public final class SessionClient implements LoadCallback, Runnable {
    /**
     * Contact, group and presence store. connect resets its inner store and clearSession resets
     * the store itself, while loginToSSGP reloads it from persistent storage.
     */
    public ImpsClient store;
    /**
     * Thread started by connect to run run(); run sets it back to null when it finishes.
     */
    public Thread worker;
    /**
     * One-element array holding ImpsClient.current at construction time, handed to every queued
     * task.
     */
    private final ImpsClient[] slots;
    private int state;
    /**
     * True until the first updatePresence call after construction or startLogin, so only that
     * first call fills an empty online flag from key 43.
     */
    public boolean firstRun;
    private SessionTransport connManager;
    private AppController context;
    /**
     * Maps a chat send's request token to its recipient. Entries are added only for tag 3 and
     * removed when the matching reply is handled.
     */
    private Hashtable pendingRequests;
    private Hashtable pendingLists;
    /**
     * Cached default list id from key 109. Null means it is read again on next use, and "" means
     * there is no usable list.
     */
    private String cachedUserId;
    /**
     * Maps the hash of each member-list request tag to its list id. It is created anew on every LG
     * reply.
     */
    private Hashtable pendingIds;
    /**
     * Set at construction and by startLogin, and cleared by the first failed reply under tag 672.
     */
    private boolean waiting;
    /**
     * When true, finishing the contact lists also sends a type 18 request for the own id under tag
     * 671.
     */
    public boolean autoReconnect;
    /**
     * Keeps the 100 percent progress message from being shown again for each late ML reply.
     */
    private boolean progressShown;
    /**
     * Time of the last activity reset by refreshTimer. checkKeepAlive measures idle time from it,
     * and since it is static it is shared by all instances.
     */
    private static long startTime = System.currentTimeMillis();
    /**
     * Time the last poll was sent by checkKeepAlive. It starts at 0, so the first check always
     * polls.
     */
    private static long lastCheck;
    /**
     * Created at most once by startTimer and never replaced, so later timer settings are ignored.
     */
    private Timer timer;

    /**
     * Passes a null status, so the formatted messages in describeResult get null in place of the
     * status text.
     */
    public final String describeCode(int code, short errorType) {
        return this.describeResult(code, null, errorType);
    }

    /**
     * True only in state 5, which both the end of the login chain and an unanswered stored-session
     * poll set, so the methods built on it treat those two cases alike.
     */
    public final boolean isFailed() {
        return this.state == 5;
    }

    /**
     * A status that is not a number becomes -1, for which describeResult returns null; the null
     * status argument reaches the formatted messages as well.
     */
    public final String describeStatus(String status, short errorType) {
        return this.describeResult(GraphicsUtil.parseIntOr(status, -1), null, errorType);
    }

    /**
     * Both this and sendDestUnflagged send type 21 with inUse true, and differ only in the second
     * boolean.
     */
    public final int sendDestFlagged(String destId, LoadCallback cb, int cspId, boolean extra) {
        return this.sendDestHandler(true, true, destId, cb, cspId, extra);
    }

    public final int sendDestUnflagged(String destId, LoadCallback cb, int cspId, boolean extra) {
        return this.sendDestHandler(true, false, destId, cb, cspId, extra);
    }

    /**
     * Single-command shortcut that never asks for proxy option 4; the int it returns is the one
     * enqueueRequest returns.
     */
    public final int send(Request command, LoadCallback cb, int cspId, boolean extra) {
        return this.enqueueRequest(new Request[]{command}, cb, cspId, extra, false);
    }

    /**
     * The list command name travels as the first string of a type 13 request, with the same layout
     * used by removeNickList and by the member fetch in onResult.
     */
    public final int addNickList(String listId, String nickname, String userId, LoadCallback cb, int cspId, boolean extra) {
        return this.requestListManage("AddNickList", listId, nickname, userId, cb, cspId, extra);
    }

    public final int removeNickList(String listId, String nickname, String userId, LoadCallback cb, int cspId, boolean extra) {
        return this.requestListManage("RemoveNickList", listId, nickname, userId, cb, cspId, extra);
    }

    public final int requestServices(LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)7, null, null, null, null), cb, cspId, extra);
    }

    public final int requestCapabilities(LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)8, null, null, null, null), cb, cspId, extra);
    }

    public final int acknowledge(String transactionId, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)0, new String[]{transactionId}, null, null, null), cb, cspId, extra);
    }

    public final int requestKeepAlive(String timeToLive, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)5, new String[]{timeToLive}, null, null, null), cb, cspId, extra);
    }

    /**
     * sessionId can be null when key 3 has never been set; it is passed through unchanged.
     */
    public final int requestPoll(String sessionId, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)6, new String[]{sessionId}, null, null, null), cb, cspId, extra);
    }

    /**
     * The two flags go into the boolean array in the order inUse, add.
     */
    private int sendDestHandler(boolean inUse, boolean add, String destId, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)21, new String[]{destId}, null, new boolean[]{inUse, add}, null), cb, cspId, extra);
    }

    public final int sendSetting(String target, boolean enabled, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)35, new String[]{target}, null, new boolean[]{enabled}, null), cb, cspId, extra);
    }

    public final int sendOption(String target, boolean enabled, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)33, new String[]{target}, null, new boolean[]{enabled}, null), cb, cspId, extra);
    }

    /**
     * extras and properties travel together in the object array, and flagProxy is forwarded so
     * enqueueRequest can choose proxy option 4.
     */
    public final int login(String userId, String password, String[] extras, String domain, String clientId, LoadCallback cb, int cspId, boolean extra, boolean flagProxy, String[] properties) {
        Request command = new Request((short)1, new String[]{userId, password, domain, clientId}, null, null, new Object[]{extras, properties});
        return this.enqueueRequest(new Request[]{command}, cb, cspId, extra, flagProxy);
    }

    /**
     * Strings go in as groupId, userId, filter, and the numbers as offset then limit.
     */
    public final int requestRange(String groupId, String userId, int offset, String filter, int limit, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)9, new String[]{groupId, userId, filter}, new int[]{offset, limit}, null, null), cb, cspId, extra);
    }

    /**
     * onResult calls this with an empty command name to fetch the members of the default list.
     */
    private int requestListManage(String command, String listId, String nickname, String userId, LoadCallback cb, int cspId, boolean extra) {
        return this.send(new Request((short)13, new String[]{command, listId, nickname, userId}, null, null, null), cb, cspId, extra);
    }

    public static final int getState(SessionClient client) {
        return client.state;
    }

    /**
     * Key 3 holds the session id that the login replies store.
     */
    public final String getCurrentSid() {
        return ImpsClient.getStringSetting((short)3);
    }

    /**
     * Replies to this poll come back under -2147483646 and are handled as events.
     */
    public final void sendPoll() {
        this.requestPoll(ImpsClient.getStringSetting((short)3), this, -2147483646, false);
    }

    /**
     * Starts the login chain at the services step under tag 1073741828, skipping the login and
     * capability replies.
     */
    public final void startListRequest() {
        this.context.onProgress(40, Localization.getString(1039));
        this.context.dismiss();
        this.requestServices(this, 1073741828, true);
    }

    public final void close() {
        this.connect(true);
    }

    /**
     * The transport is created for this session and loaded before any request can be queued. state
     * starts at 0, which is neither the disconnected value 1 nor any login state.
     */
    public SessionClient(AppController context) {
        this.store = new ImpsClient(false);
        this.pendingRequests = new Hashtable();
        this.worker = null;
        this.waiting = true;
        this.firstRun = true;
        this.autoReconnect = true;
        this.timer = null;
        this.slots = new ImpsClient[]{ImpsClient.current};
        this.context = context;
        this.connManager = SessionTransport.forSession(this);
        this.connManager.load();
        this.pendingLists = new Hashtable(5);
    }

    /**
     * synchronized so that two callers cannot both create a Timer. Once one exists, new delay and
     * period values are ignored.
     */
    public final synchronized void startTimer(int delay, int period) {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new StateCheckTask(this), delay, period);
        }

    }

    public final boolean canSend() {
        return !this.isFailed();
    }

    public static final String boolToString(boolean value) {
        return value ? "T" : "F";
    }

    /**
     * With nested true the result is [[[id]]]; with false it is [id], where id is key 143.
     * onResult uses these as fallbacks when a 531 reply has no usable EXT entry.
     */
    private Vector buildExtVector(boolean nested) {
        String defaultId = ImpsClient.getStringSetting((short)143);
        Vector entry = new Vector(1);
        entry.addElement(defaultId);
        Vector list = new Vector();
        list.addElement(entry);
        if (nested) {
            Vector wrapper = new Vector(1);
            wrapper.addElement(list);
            return wrapper;
        } else {
            return entry;
        }
    }

    /**
     * A field can arrive as a plain String or as a one-element Vector holding a String. Any other
     * Vector gives null, and a non-String, non-Vector value throws ClassCastException.
     */
    private String getStringField(CspMessage message, String key) {
        Object value = message.get(key);
        if (value != null) {
            if (value instanceof Vector) {
                Vector values = (Vector)value;
                if (values.size() == 1 && values.elementAt(0) instanceof String) {
                    return (String)values.elementAt(0);
                }
            } else {
                return (String)value;
            }
        }

        return null;
    }

    /**
     * Any Throwable is swallowed, so a failed save gives no sign; settings are saved before the
     * store.
     */
    public final synchronized void saveAll() {
        try {
            ImpsClient.saveSettings();
            if (this.store != null) {
                this.store.saveToStore();
            }
        } catch (Throwable e) {
            return;
        }

    }

    /**
     * The buddy leaves each of its groups before its own entry goes, and the store is marked dirty
     * once at the end.
     */
    public final void clearEntries(String buddyId) {
        // The groups are read before any removal, since removing the buddy first could leave
        // nothing to look up.
        String[] groups = this.store.getGroupsOf(buddyId);

        for(int index = 0; index < groups.length; ++index) {
            this.store.removeFromGroup(buddyId, groups[index]);
        }

        this.store.removeBuddy(buddyId);
        this.store.markDirty();
    }

    /**
     * Key 14 is on while logging out. In that case an error event ends the session quietly with
     * full progress instead of being reported through onError.
     */
    private void dispatchEvent(CspMessage message, int statusCode) {
        boolean notLoggingOut = !ImpsClient.isSettingTrue((short)14);
        if (notLoggingOut) {
            this.context.onError(message, statusCode);
        } else {
            this.context.onProgress(100, Localization.getString(1043));
            this.context.resetSession(false);
        }
    }

    /**
     * args is [Integer resultCode, String url, CspMessage, data], the layout onResult builds
     * before calling processUrgency. A malformed array disconnects with the generic error.
     */
    public final void handleCallback(Object[] args) {
        try {
            this.onResult(((Integer)args[0]).intValue(), (String)args[1], (CspMessage)args[2], args[3]);
        } catch (Exception e) {
            this.connect(true);
            this.context.onResult(Localization.getString(5), -1);
        }

    }

    /**
     * Loaded lazily from key 109, and "" is cached so a missing setting is not looked up again.
     * clearSession sets it back to null.
     */
    public final String getCachedUserId() {
        if (this.cachedUserId == null) {
            this.cachedUserId = ImpsClient.getStringSetting((short)109);
            if (this.cachedUserId == null) {
                this.cachedUserId = "";
            }
        }

        return this.cachedUserId;
    }

    /**
     * Runs on the worker thread that connect starts. It unsubscribes the push methods recorded in
     * key 34, but only when a PushListener exists, then stops the transport.
     */
    public final void run() {
        // Mode 0 in key 34 passes neither bit test in updateNotifications, so nothing is
        // unsubscribed.
        if (this.context.pushListener != null) {
            this.updateNotifications(ImpsClient.getIntConfig((short)34), false);
        }

        this.connManager.stop();
        this.worker = null;
    }

    /**
     * The contact list is refreshed after the store reset, so it redraws from empty data.
     */
    private void clearSession() {
        this.cachedUserId = null;
        this.store.resetStore();
        if (this.context != null && this.context.contactList != null) {
            this.context.contactList.refreshAll();
        }

    }

    /**
     * True in state 3 and in state 5; state 2, while logging in, counts as not connected.
     */
    public final boolean isConnected() {
        return this.state == 3 || this.isFailed();
    }

    /**
     * The reply lookup in onResult keys pendingRequests by the reply's transaction id, so the
     * token used here must match that id as a key.
     */
    public final int sendMessage(String sender, String recipient, String content, String contentType, String messageId, LoadCallback cb, int cspId, boolean extra) {
        Request command = new Request((short)19, new String[]{sender, recipient, content, contentType, messageId}, null, null, null);
        int requestId = this.send(command, cb, cspId, extra);
        if (cspId == 3) {
            // remembers the recipient so a failed delivery can be reported in its channel
            this.pendingRequests.put(command.token, recipient);
        }

        return requestId;
    }

    /**
     * The values array order is online, availability, statusText, infoLink, pictureUrl,
     * clientType, mood, note, and the flags go as includeInfo, includePicture, includeMood,
     * includeStatus.
     */
    public final int updatePresence(String online, String availability, String statusText, String infoLink, String pictureUrl, boolean includeInfo, String clientType, boolean includePicture, boolean includeMood, boolean includeStatus, String mood, String note, LoadCallback cb, int cspId, boolean extra) {
        // Only the first call after login gets the default: an empty online flag becomes "T" or
        // "F" from key 43. Later calls send it empty.
        if (GraphicsUtil.isEmpty(online) && this.firstRun) {
            online = boolToString(ImpsClient.isSettingTrue((short)43));
        }

        this.firstRun = false;
        String[] values = new String[]{online, availability, statusText, infoLink, pictureUrl, clientType, mood, note};
        return this.send(new Request((short)15, values, null, new boolean[]{includeInfo, includePicture, includeMood, includeStatus}, null), cb, cspId, extra);
    }

    /**
     * Presence modes -1, 0 and 3 are all reset to status 0; any other mode is left as the user set
     * it.
     */
    private void applyDefaultPresence() {
        int presenceMode = ImpsClient.getPresenceMode();
        if (presenceMode == -1 || presenceMode == 3 || presenceMode == 0) {
            AppController.current.setStatus(0, null, true, this, 0);
        }

    }

    /**
     * Guarded by state 1, so repeated disconnects do nothing until a login changes the state.
     */
    public final void connect(boolean disconnect) {
        if (this.state != 1) {
            this.state = 1;
            // The worker starts before the cleanup below, so run() and the resets can overlap.
            this.worker = new Thread(this);
            this.worker.start();
            this.pendingLists.clear();
            if (this.store != null) {
                this.store.store.reset();
            }

            // Key 3 is cleared and saved only when it holds a value, which avoids a needless save.
            if (disconnect) {
                if (!GraphicsUtil.isEmpty(ImpsClient.getStringSetting((short)3))) {
                    ImpsClient.setStringSetting((short)3, null);
                    ImpsClient.saveSettings();
                }

                this.clearSession();
                ChannelManager.clearAll();
            }

        }
    }

    /**
     * An upgrade offer needs EXT plus all four fields: version, upgrade type, description and URL.
     * Otherwise only the primary login tag shows a message. describeCode(490, 1) takes the default
     * of the errorType 1 table, so it shows string 5.
     */
    private void handleUpgrade(CspMessage message, int cspId) {
        if (message.get("EXT") != null) {
            String version = this.getStringField(message, "lt-version");
            String upgradeType = this.getStringField(message, "lt-upgradetype");
            String description = this.getStringField(message, "DS");
            String url = this.getStringField(message, "UR");
            boolean complete = !GraphicsUtil.isEmpty(upgradeType) && !GraphicsUtil.isEmpty(version) && !GraphicsUtil.isEmpty(url) && !GraphicsUtil.isEmpty(description);
            if (complete) {
                this.context.processUrgency(upgradeType, version, url, description, cspId, null);
                return;
            }

            if (cspId == 1073741825) {
                this.context.showMessage(this.describeCode(490, (short)1), null);
            }
        } else if (cspId == 1073741825) {
            this.context.showMessage(this.describeCode(490, (short)1), null);
        }

    }

    /**
     * Returns true after an immediate local disconnect when there is no session to end, or false
     * when a type 2 logout has been sent under tag 668, whose reply shuts the context down.
     */
    public final boolean logout() {
        if (!this.isConnected() && this.state != 2) {
            this.connect(true);
            this.context.shutdown();
            return true;
        }

        AppController.screenState = 4;
        this.context.dismiss();
        this.context.onProgress(5, Localization.getString(1041));
        ImpsClient.setBooleanSetting((short)14, true);
        ImpsClient.saveSettings();
        // The single flag tells the server to keep the user online only when key 112 is on and the
        // network is ready.
        boolean keepOnline = ImpsClient.isSettingTrue((short)112) && ImpsClient.isNetworkReady();
        boolean[] flags = new boolean[]{keepOnline};
        Request command = new Request((short)2, null, null, flags, null);
        ImpsClient.getIntConfig((short)120);
        this.context.onProgress(15, Localization.getString(1042));
        // The transport owner is cleared before the logout is queued.
        this.connManager.setOwner(null);
        this.send(command, this, 668, true);
        return false;
    }

    /**
     * Returns true when it has fully handled the status, in which case onResult stops at once. The
     * first block applies only to tags outside the login chain and not to the logout tag 668.
     */
    public final boolean handleErrorCode(int statusCode, int cspId, CspMessage message) {
        if (0 == (cspId & 1073741824) && cspId != 668) {
            // Status 604 drops back to state 1, clears the session id, user id and own nickname,
            // saves, and restarts startup.
            if (statusCode == 604) {
                this.state = 1;
                ImpsClient.setStringSetting((short)3, "");
                ImpsClient.setStringSetting((short)101, "");
                ImpsClient.setStringSetting((short)138, "");
                ImpsClient.setIntSetting((short)107, this.state);
                ImpsClient.clearPhoto();
                ImpsClient.saveSettings();
                this.context.continueStartup();
                return true;
            }

            // Any other status from 600 to 699 on those tags is passed on as an error event.
            if (statusCode >= 600 && statusCode < 700) {
                this.dispatchEvent(message, statusCode);
                return true;
            }
        }

        // Statuses 974 and 902 are handled for every tag, including the login chain.
        if (statusCode == 974) {
            ImpsClient.setStringSetting((short)3, null);
            ImpsClient.clearPhoto();
            ImpsClient.setStringSetting((short)101, null);
            ImpsClient.saveSettings();
            this.dispatchEvent(message, statusCode);
            return true;
        } else if (statusCode == 902) {
            ImpsClient.setStringSetting((short)3, "");
            ImpsClient.setStringSetting((short)101, "");
            ImpsClient.clearPhoto();
            ImpsClient.setStringSetting((short)143, "");
            ImpsClient.setStringSetting((short)8, "");
            ImpsClient.setIntSetting((short)127, 1);
            ImpsClient.saveSettings();
            this.clearSession();
            ChannelManager.clearAll();
            String[] channels = ChannelManager.getChannels();
            int count = channels.length;
            if (count > 0) {
                for(int index = 0; index < count; ++index) {
                    ChannelManager.removeChannel(channels[index]);
                }
            }

            this.dispatchEvent(message, statusCode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mode 1 logs in under tag 1073741825, mode 6 under 1073741826, and any other mode under
     * 1073741824. Failures while attaching the transport are ignored, so the login request is
     * still sent.
     */
    public final void startLogin(String password, int mode) {
        try {
            this.connManager.setOwner(this);
            this.connManager.load();
        } catch (Exception e) {
        }

        this.state = 2;
        this.waiting = true;
        this.firstRun = true;
        ImpsClient.setSelfBlockDefault();
        ImpsClient.setBooleanSetting((short)14, false);
        ImpsClient.setIntSetting((short)107, this.state);
        // The last notified version is the pending upgrade's first field, or key 134 when nothing
        // is pending.
        String lastVersion = ImpsClient.getOtauPending()[0];
        if (GraphicsUtil.isEmpty(lastVersion)) {
            lastVersion = ImpsClient.getStringSetting((short)134);
        }

        String[] properties = new String[]{null, "oz/Upgrade/V1.0", "LastNotifiedVersion", lastVersion};
        switch(mode) {
            case 1:
                this.login(ImpsClient.getStringSetting((short)101), password, new String[0], "", ImpsClient.getStringSetting((short)29), this, 1073741825, true, false, properties);
                break;
            case 6:
                this.login(ImpsClient.getStringSetting((short)101), password, new String[0], "", ImpsClient.getStringSetting((short)29), this, 1073741826, true, false, properties);
                break;
            default:
                this.login(ImpsClient.getStringSetting((short)101), password, new String[0], "", ImpsClient.getStringSetting((short)29), this, 1073741824, true, false, properties);
                break;
        }

        this.context.onProgress(10, Localization.getString(1036));
    }

    /**
     * Returns null for a negative code. An errorType table is tried first, then the general table.
     * Type 1 always yields text, since its default is string 5, so for type 1 the general table is
     * never used. For example, 531 gives string 1007 under type 1 and string 1006 under type 2,
     * while under type 5, code 700 matches nothing and gives null.
     */
    public final String describeResult(int code, String status, short errorType) {
        if (code >= 0) {
            String message = null;

            switch(errorType) {
                case 1:
                    switch(code) {
                        case 402:
                            message = Localization.getString(1007);
                            break;
                        case 403:
                            message = Localization.getString(73);
                            break;
                        case 409:
                        case 531:
                            message = Localization.getString(1007);
                            break;
                        case 503:
                        case 974:
                            message = Localization.getString(74);
                            break;
                        default:
                            message = Localization.getString(5);
                    }
                    break;
                case 2:
                    switch(code) {
                        case 403:
                            message = Localization.getString(1005);
                            break;
                        case 531:
                            message = Localization.getString(1006);
                            break;
                        default:
                            // Under type 2, codes other than 403 and 531 fall through to the
                            // general table below.
                            message = null;
                    }
                    break;
                case 3:
                    switch(code) {
                        case 531:
                            message = Localization.getString(1067);
                            break;
                        case 533:
                            message = Localization.getString(37);
                    }
            }

            // Reached for types 2 and 3 when their own table gave nothing, and for every other
            // errorType.
            if (message == null) {
                switch(code) {
                    case 400:
                    case 402:
                    case 404:
                    case 408:
                    case 410:
                    case 420:
                    case 422:
                        return Localization.getString(52);
                    case 401:
                    case 403:
                        return Localization.getString(73);
                    case 405:
                    case 415:
                    case 501:
                    case 503:
                        return Localization.getString(54);
                    case 423:
                    case 424:
                    case 425:
                    case 426:
                    case 432:
                    case 500:
                        // These codes, and 490 when errorType is not 6, leave the switch and get
                        // string 53.
                        break;
                    case 490:
                        if (errorType == 6) {
                            return Localization.getString(1212);
                        }
                        break;
                    case 504:
                        return Localization.getString(55);
                    case 505:
                    case 516:
                    case 531:
                        return Localization.getFormattedString(1006, new String[]{String.valueOf(code), status});
                    case 506:
                    case 507:
                    case 521:
                    case 522:
                    case 902:
                    case 903:
                        return Localization.getFormattedString(1044, new String[]{String.valueOf(code), status});
                    case 533:
                        return Localization.getFormattedString(1047, new String[]{String.valueOf(code), status});
                    case 540:
                        return Localization.getFormattedString(7, new String[]{String.valueOf(code), status});
                    case 600:
                    case 604:
                        return Localization.getFormattedString(43, new String[]{String.valueOf(code), status});
                    case 601:
                    case 974:
                        return Localization.getFormattedString(1045, new String[]{String.valueOf(code), status});
                    case 701:
                        return Localization.getFormattedString(1077, new String[]{status});
                    case 753:
                        return Localization.getString(1076);
                    case 754:
                        return Localization.getString(56);
                    case 802:
                    case 803:
                    case 804:
                    case 805:
                    case 816:
                        return Localization.getFormattedString(1044, new String[]{String.valueOf(code), status});
                    case 811:
                        return Localization.getFormattedString(1046, new String[]{String.valueOf(code), status});
                    case 817:
                    case 823:
                        return Localization.getFormattedString(44, new String[]{String.valueOf(code), status});
                    // Unlisted codes return message, which is null on this path.
                    default:
                        return message;
                }

                return Localization.getString(53);
            }

            return message;
        } else {
            return null;
        }
    }

    /**
     * Bit 1 of mode subscribes or unsubscribes the method using keys 5 and 6 as address and port,
     * and bit 2 does the same on a fixed port. When bit 1 is clear, bit 2 gets the empty address.
     * Key 6 must hold a number, or Integer.parseInt throws.
     */
    public final void updateNotifications(int mode, boolean subscribe) {
        String address = "";
        if ((mode & 1) != 0) {
            address = ImpsClient.getStringSetting((short)5);
            int port = Integer.parseInt(ImpsClient.getStringSetting((short)6));
            if (subscribe) {
                this.context.pushListener.subscribe(1, ImpsClient.getStringSetting((short)3), address, port);
            } else {
                this.context.pushListener.unsubscribe(1, ImpsClient.getStringSetting((short)3), address, port);
            }
        }

        if ((mode & 2) != 0) {
            if (subscribe) {
                this.context.pushListener.subscribe(2, ImpsClient.getStringSetting((short)3), address, 3716);
            } else {
                this.context.pushListener.unsubscribe(2, ImpsClient.getStringSetting((short)3), address, 3716);
            }
        }

    }

    public final int enqueueRequest(Request[] commands, LoadCallback cb, int cspId, boolean extra, boolean flagProxy) {
        // A request is refused with -1 when the batch is empty, or when its first command is type
        // 2 while key 14 is off. For that reason logout turns key 14 on before it sends its type 2
        // command. Otherwise the return value is the tag hash of the first command, even when a
        // duplicate keep-alive is dropped below and nothing is queued.
        if (commands.length != 0 && (ImpsClient.isSettingTrue((short)14) || commands[0].type != 2)) {
            boolean enqueue = true;
            short type = commands[0].type;
            // Type 22 requests are queued with push flag 1; every other type uses 0.
            int pushFlag = 0;
            if (type == 22) {
                pushFlag = 1;
            }

            if (type == 5) {
                // a keep-alive is not queued twice
                Vector pending = new Vector();
                if (this.connManager.fetchPending(this, pending) > 0) {
                    for(int index = 0; index < pending.size(); ++index) {
                        // Only queued batches whose first command is a keep-alive count as duplicates.
                        Request queued = (Request)((ImageFetchTask)pending.elementAt(index)).entries[0];
                        if (queued.type == 5 && queued.type == commands[0].type) {
                            enqueue = false;
                            break;
                        }
                    }
                }
            }

            if (enqueue) {
                ImageFetchTask task = new ImageFetchTask(commands, cb, new Integer(cspId), commands[0].token, this);
                int accessMode = ImpsClient.getIntConfig((short)105);
                short transport = (short)ImpsClient.getIntConfig((short)120);
                short encoding = (short)ImpsClient.getIntConfig((short)106);
                String proxy = "";
                int options = 0;
                // The proxy from key 103 is used when the access mode in key 105 is 1 or has bit 2
                // set; for example, mode 3 qualifies and mode 4 does not. Option 4 is added only
                // when the caller asked for it.
                if (accessMode == 1 || (accessMode & 2) != 0) {
                    proxy = ImpsClient.getStringSetting((short)103);
                    if (!flagProxy) {
                        options = 0;
                    } else {
                        options = 4;
                    }
                }

                String contentType = "";
                // Only transport 2 gets a content type, the WBXML one; other transports send an
                // empty string.
                switch(transport) {
                    case 2:
                        contentType = "application/vnd.wv.csp.wbxml";
                        break;
                    default:
                        break;
                }

                // The slots are attached before configure and enqueue, so the task carries them
                // from the start.
                task.slots = this.slots;
                task.configure(proxy, transport, (short)options, (short)pushFlag, encoding, contentType);
                this.connManager.enqueue(task);
            }

            return commands[0].token.hashCode();
        }

        return -1;
    }

    /**
     * The reset time is also stored in key 41. A user in presence mode 3 goes back to status 0 and
     * the contact list is saved. The timer is started only if none exists yet.
     */
    public final void refreshTimer() {
        SessionClient.startTime = System.currentTimeMillis();
        ImpsClient.setStringSetting((short)41, String.valueOf(SessionClient.startTime));
        if (ImpsClient.getPresenceMode() == 3) {
            AppController.current.setStatus(0, null, true, this, 0);
            if (AppController.current.contactList != null) {
                AppController.current.contactList.saveList();
            }
        }

        int interval = ImpsClient.getIntConfig((short)27);
        this.startTimer(interval, interval);
    }

    /**
     * Runs only while PushListener.connected is false, and idle time counts from startTime, which
     * refreshTimer resets. Up to 300000 ms (5 minutes) polls go out at most every 30 s, and
     * up to 600000 ms (10 minutes) at most every 60 s. Beyond that no poll is sent, presence
     * mode 0 becomes 3, and bit 1 notifications are unsubscribed. For example, at 400000 ms idle
     * with the last check 45 s ago nothing is sent, as 45000 is not above 60000.
     */
    public final void checkKeepAlive() {
        if (!PushListener.connected) {
            long idle = System.currentTimeMillis() - SessionClient.startTime;
            int period;
            if (idle > 600000L) {
                if (ImpsClient.getPresenceMode() == 0) {
                    AppController.current.setStatus(3, null, true, this, 0);
                    if (AppController.current.contactList != null) {
                        AppController.current.contactList.saveList();
                    }
                }

                period = -1;
            } else {
                period = idle > 300000L ? 60000 : 30000;
            }

            // Between polls nothing happens; see the class doc.
            if (period != -1) {
                if (System.currentTimeMillis() - lastCheck > period) {
                    this.requestPoll(ImpsClient.getStringSetting((short)3), this.context.session, -2147483646, false);
                    lastCheck = System.currentTimeMillis();
                    // Only the CIR methods recorded in key 34 are subscribed again.
                    if (this.context.pushListener != null) {
                        if (!this.context.pushListener.tcpSubscribed) {
                            this.updateNotifications(ImpsClient.getIntConfig((short)34) & 1, true);
                        }

                        if (!this.context.pushListener.smsSubscribed) {
                            this.updateNotifications(ImpsClient.getIntConfig((short)34) & 2, true);
                        }
                    }
                }
            } else if (this.context.pushListener != null && this.context.pushListener.tcpSubscribed) {
                this.updateNotifications(1, false);
            }
        }

    }

    /**
     * Reuses an existing session id instead of logging in, and returns false if anything throws.
     * If the stored default list (key 109) is no longer a group in the store, the cached id
     * becomes "". The poll goes out under -2147483647; an empty reply to it sets state 5 and
     * restarts the context.
     */
    public final boolean loginToSSGP(String sessionId) {
        if (!GraphicsUtil.isEmpty(sessionId)) {
            try {
                this.store.loadFromStore();
                this.store.beginPending();
                this.cachedUserId = ImpsClient.getStringSetting((short)109);
                if (!GraphicsUtil.isEmpty(this.cachedUserId)) {
                    if (!this.store.hasGroup(this.cachedUserId)) {
                        this.cachedUserId = "";
                    }
                } else {
                    this.cachedUserId = "";
                }

                // refreshTimer below calls startTimer again with the same interval, so only this
                // first call can create the timer.
                int interval = ImpsClient.getIntConfig((short)27);
                this.startTimer(interval, interval);
                // Any nonzero access mode in key 105 sets key 32 to 1.
                if (ImpsClient.getIntConfig((short)105) != 0) {
                    ImpsClient.setIntSetting((short)32, 1);
                }

                this.refreshTimer();
                this.connManager.load();
                this.requestPoll(sessionId, this, -2147483647, false);
                // A PushListener is created here only if none exists, so one listener serves the
                // whole context.
                if (this.context.pushListener == null) {
                    this.context.pushListener = new PushListener(this.context, this);
                }

                this.applyDefaultPresence();
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Reads the capability reply as a Vector of [name, value] pairs. TA and TP overwrite keys 5
     * and 6 when non-empty, so they are stored before any subscription, wherever they appear. SC
     * may be one name or a Vector of names. For example, SC ["STCP", "SSMS"] with both features
     * gives flags 3, so both methods are subscribed and key 34 becomes 3. When no method matches,
     * key 34 is left as it was.
     */
    public final void processVectorFlags(Object capabilities) {
        int flags = 0;
        if (capabilities instanceof Vector) {
            Vector entries = (Vector)capabilities;
            int size = entries.size();

            for(int index = 0; index < size; ++index) {
                Object entry = entries.elementAt(index);
                if (entry instanceof Vector) {
                    Vector pair = (Vector)entry;
                    if (pair.size() == 2 && pair.elementAt(0) instanceof String) {
                        String key = (String)pair.elementAt(0);
                        if (key.equals("TA")) {
                            if (pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                ImpsClient.setStringSetting((short)5, (String)pair.elementAt(1));
                            }
                        } else if (key.equals("TP")) {
                            if (pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                ImpsClient.setStringSetting((short)6, (String)pair.elementAt(1));
                            }
                        } else if (key.equals("SC")) {
                            Vector methods = null;
                            if (pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                methods = new Vector();
                                methods.addElement(pair.elementAt(1));
                            } else if (pair.elementAt(1) instanceof Vector) {
                                methods = (Vector)pair.elementAt(1);
                            }

                            if (methods != null) {
                                int methodCount = methods.size();

                                for(int methodIndex = 0; methodIndex < methodCount; ++methodIndex) {
                                    if (methods.elementAt(methodIndex) instanceof String) {
                                        String method = (String)methods.elementAt(methodIndex);
                                        if (ImpsClient.hasFeatureA() && ("ST".equals(method) || "STCP".equals(method))) {
                                            flags |= 1;
                                        }

                                        if (ImpsClient.hasFeatureB() && ("SS".equals(method) || "SSMS".equals(method))) {
                                            flags |= 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (flags != 0) {
            if (this.context.pushListener == null) {
                this.context.pushListener = new PushListener(this.context, this);
            }

            this.updateNotifications(flags, true);
            ImpsClient.setIntSetting((short)34, flags);
        }

    }

    /**
     * Each PR entry is [contactId, attributes], and each attribute is [name, ..., value], of which
     * only the last element is read. Entries are handled from the last to the first and removed as
     * they are done. An exception stops processing quietly and leaves the unhandled entries in the
     * vector. Returns true if any contact's stored data changed, and in that case marks the store
     * dirty once.
     */
    public final boolean processPresence(CspMessage message) {
        boolean changed = false;
        // Declared outside the loop, so once any contact has OS or UA, it stays true for the
        // contacts handled after it.
        boolean clientInfoSeen = false;

        try {
            Vector presences = (Vector)message.get("PR");
            if (presences != null) {
                for(int index = presences.size() - 1; index >= 0; --index) {
                    Vector presence = (Vector)presences.elementAt(index);
                    if (presence != null) {
                        String contactId = ImpsClient.normalizeKey((String)presence.elementAt(0));
                        Vector attributes = (Vector)presence.elementAt(1);
                        String pictureUrl = null;
                        String alias = null;
                        String onlineStatus = null;
                        String statusText = null;
                        String nickname = null;
                        String availability = null;

                        for(int attrIndex = attributes.size() - 1; attrIndex >= 0; --attrIndex) {
                            Vector attribute = (Vector)attributes.elementAt(attrIndex);
                            if (attribute != null) {
                                String name = (String)attribute.elementAt(0);
                                Object value = attribute.lastElement();
                                if (name.equals("OS")) {
                                    clientInfoSeen = true;
                                    onlineStatus = (String)value;
                                } else if (name.equals("UA")) {
                                    availability = (String)value;
                                    clientInfoSeen = true;
                                } else if (name.equals("CT")) {
                                    String contentType = (String)value;
                                } else if (name.equals("AI")) {
                                    nickname = (String)value;
                                } else if (name.equals("ST")) {
                                    statusText = (String)value;
                                } else if (name.equals("PicturePresence")) {
                                    if (value instanceof Vector) {
                                        Vector picture = (Vector)value;

                                        for(int partIndex = 0; partIndex < picture.size(); ++partIndex) {
                                            Object part = picture.elementAt(partIndex);
                                            if (part instanceof Vector && ((Vector)part).size() == 2) {
                                                Object partName = ((Vector)part).elementAt(0);
                                                if (partName instanceof String) {
                                                    String partKey = (String)partName;
                                                    if (partKey.equals("ReferredContent")) {
                                                        pictureUrl = (String)((Vector)part).elementAt(1);
                                                    } else if (partKey.equals("ContentType")) {
                                                        ((Vector)part).elementAt(1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (name.equals("CB")) {
                                    alias = (String)value;
                                }
                            }
                        }

                        boolean availabilityChanged = false;
                        // Compared before the store is updated below, so it reflects the change
                        // this message brings.
                        if (!GraphicsUtil.isEmpty(availability) && !ImpsClient.mapPresenceCode(availability).equals(this.store.getPresenceCode(contactId))) {
                            availabilityChanged = true;
                        }

                        boolean updated = false;
                        String presenceCode = null;
                        boolean isSelf = contactId.equals(ImpsClient.normalizeKey(ImpsClient.getStringSetting((short)101)));
                        boolean ownChanged = false;
                        boolean online = false;
                        if (!GraphicsUtil.isEmpty(onlineStatus)) {
                            online = ImpsClient.isTrue(onlineStatus);
                            // A contact not yet enabled is always written, even when the new value
                            // is also false.
                            if (!this.store.isEnabled(contactId) || online != this.store.isEnabled(contactId)) {
                                updated = true;
                                this.store.setAvailability(contactId, online);
                            }
                        }

                        if (!GraphicsUtil.isEmpty(availability)) {
                            presenceCode = ImpsClient.mapPresenceCode(availability);
                            if (!presenceCode.equals(this.store.getPresenceCode(contactId))) {
                                updated = true;
                                this.store.setPresenceCode(contactId, presenceCode);
                            }
                        }

                        if (!GraphicsUtil.isEmpty(pictureUrl)) {
                            if (!pictureUrl.equals(this.store.getLabel(contactId))) {
                                updated = true;
                                this.store.setLabel(contactId, pictureUrl);
                            }

                            // For the own id, the picture URL is saved in key 40 and the image is
                            // fetched with the session id appended as a query parameter.
                            if (isSelf) {
                                ImpsClient.setStringSetting((short)40, pictureUrl);
                                ownChanged = true;
                                ImpsClient.saveSettings();
                                GraphicsUtil.loadImageAsync(pictureUrl + "?sid=" + ImpsClient.getStringSetting((short)3), pictureUrl);
                            }
                        }

                        // A missing AI attribute counts as an empty nickname, so a stored nickname
                        // is cleared when the reply leaves it out.
                        if (nickname == null) {
                            nickname = "";
                        }

                        if (!nickname.equals(this.store.getNicknameByName(contactId))) {
                            updated = true;
                            this.store.setNickname(contactId, nickname);
                        }

                        if (isSelf) {
                            ownChanged = true;
                            ImpsClient.setStringSetting((short)138, nickname);
                            ImpsClient.saveSettings();
                        }

                        if (!GraphicsUtil.isEmpty(alias)) {
                            this.store.setAlias(contactId, alias);
                        }

                        // For the own id, a status text from the reply is copied into key 130 even
                        // when the stored tag already matches.
                        if (statusText != null) {
                            if (!statusText.equals(this.store.getTag(contactId))) {
                                updated = true;
                                this.store.setTag(contactId, statusText);
                            }

                            if (isSelf) {
                                ownChanged = true;
                                ImpsClient.setStringSetting((short)130, statusText);
                            }
                        }

                        if (online || this.store.isEnabled(contactId)) {
                            if (!GraphicsUtil.isEmpty(null)) {
                                this.store.setUpdatedAt(contactId, null);
                                updated = true;
                            }

                            if (!GraphicsUtil.isEmpty(statusText)) {
                                updated = true;
                                this.store.setTag(contactId, statusText);
                            }
                        }

                        // A contact flagged for an alert gets one status channel entry and loses
                        // the flag. Unless key 135 is on, a type 17 request for that contact
                        // follows.
                        if (updated && this.store.hasAlert(contactId)) {
                            String statusMessage = this.store.buildStatusText(contactId, online, presenceCode);
                            this.store.setAlertFlag(contactId, false);
                            ChannelManager.addChannel(contactId, statusMessage, contactId, (short)0);
                            if (this.context.contactList != null) {
                                this.context.contactList.resetRefresh();
                            }
                            if (!ImpsClient.isSettingTrue((short)135)) {
                                this.send(new Request((short)17, new String[]{contactId}, null, null, new Object[]{null}), null, Integer.MIN_VALUE, false);
                            }
                        }

                        if (updated) {
                            if (this.context.contactList != null) {
                                this.context.contactList.updateEntry(contactId, null);
                            }

                            // Contacts whose presence state is 5 are written to persistent storage
                            // at once, instead of waiting for markDirty.
                            if (this.store.getPresenceStateByName(contactId) == 5) {
                                this.store.saveToStore();
                            }
                        }

                        if (ownChanged && this.context.contactList != null) {
                            this.context.contactList.saveList();
                            ImpsClient.saveSettings();
                        }

                        if (updated) {
                            changed = true;
                        }

                        // The selection hint is set only when availability changed and online or
                        // availability data has been seen.
                        boolean notify;
                        if (clientInfoSeen && availabilityChanged) {
                            notify = true;
                        } else {
                            notify = false;
                        }

                        DocumentPage.selectEntry(contactId, notify);
                        presences.removeElementAt(index);
                        System.gc();
                    }
                }
            }
        } catch (Exception e) {
        }

        if (changed) {
            this.store.markDirty();
        }

        return changed;
    }

    /**
     * Accepts a message only when type, id and code are all present, and the id matches the
     * session id in key 3 unless the code is RL. The return value is false on every path; handled
     * only decides whether the contact list refresh is reset.
     */
    public final boolean handleEvent(CspMessage message) {
        try {
            if (message != null) {
                String type = message.getType();
                String id = message.getId();
                String code = message.code;
                if (type == null || id == null || code == null || !code.equals("RL") && !id.equals(ImpsClient.getStringSetting((short)3))) {
                    return false;
                }

                String status = message.getStatus();
                if (status == null) {
                    status = "";
                }

                String eventCode = message.code;
                int statusCode = GraphicsUtil.parseIntOr(status, 200);
                boolean handled = false;
                // A break out of this block skips the acknowledgement that closes the NM branch.
                events: {
                    if (eventCode.equals("BG")) {
                        handled = false;
                        String listKey;
                        // The two literals always differ, so the blocked ids are always read from
                        // BL.
                        if (!"UserID".equals("GroupID")) {
                            listKey = "BL";
                        } else {
                            listKey = "BG";
                        }

                        try {
                            Object blocked = message.get(listKey);
                            if (blocked instanceof Vector) {
                                Vector blockedList = (Vector)blocked;
                                if (blockedList != null) {
                                    int limit = ImpsClient.getIntConfig((short)151);

                                    // At most key 151 entries are read. Already blocked ids are
                                    // skipped, so handled becomes true only when something new is
                                    // blocked.
                                    for(int index = 0; index < blockedList.size() && index < limit; ++index) {
                                        String blockedId = ImpsClient.normalizeKey(GraphicsUtil.asText(blockedList.elementAt(index)));
                                        if (!this.store.isBlocked(blockedId)) {
                                            this.store.setBlockFlag(blockedId, true);
                                            if (this.context.contactList != null) {
                                                this.context.contactList.updateEntry(blockedId, null);
                                            }

                                            handled = true;
                                        }
                                    }
                                }
                            } else if (blocked instanceof String) {
                                // A single blocked id is flagged without updating the contact list
                                // entry.
                                String blockedId = ImpsClient.normalizeKey((String)blocked);
                                this.store.setBlockFlag(blockedId, true);
                                handled = true;
                            }
                        } catch (Exception e) {
                        }

                        // The store is marked dirty whether or not anything changed.
                        this.context.session.store.markDirty();
                    } else if (eventCode.equals("PN")) {
                        handled = this.processPresence(message);
                        // The presence notice is acknowledged with its transaction id, whatever
                        // processPresence returned.
                        this.acknowledge(message.getType(), null, Integer.MIN_VALUE, false);
                    } else if (eventCode.equals("NM")) {
                        String senderName = null;
                        String sender = GraphicsUtil.asText(message.get("SE"));
                        // Without SE, the sender comes from an SN pair of [name, id], which also
                        // supplies the display name.
                        if (sender == null) {
                            try {
                                Vector senderInfo = (Vector)message.get("SN");
                                if (senderInfo != null) {
                                    senderName = (String)senderInfo.elementAt(0);
                                    sender = (String)senderInfo.elementAt(1);
                                }
                            } catch (Exception e) {
                            }
                        }

                        String senderKey = ImpsClient.normalizeKey(sender);
                        String content = GraphicsUtil.truncate((String)message.get("MC"), 810);
                        boolean fromSystem = false;
                        String[] systemSenders = GraphicsUtil.split("system@carrier.example;software.upgrade@vendor.example", ';');

                        for(int index = 0; index < systemSenders.length; ++index) {
                            String address = systemSenders[index];
                            // A "wv:" prefix on a listed system address is removed before the
                            // comparison.
                            if (address.startsWith("wv:")) {
                                address = address.substring(3);
                            }

                            if (ImpsClient.sameAddress(senderKey, address)) {
                                fromSystem = true;
                                break;
                            }
                        }

                        if (!fromSystem) {
                            String contactId;
                            if (this.store != null) {
                                // A sender who is not in the default list may be known under an
                                // alias, so the buddy id for that alias is used when one exists.
                                if (!this.store.isMemberOfGroup(senderKey, this.getCachedUserId())) {
                                    contactId = this.store.getBuddyIdByAlias(senderKey);
                                    if (GraphicsUtil.isEmpty(contactId)) {
                                        contactId = senderKey;
                                    }
                                } else {
                                    contactId = senderKey;
                                }
                            } else {
                                contactId = senderKey;
                            }

                            // When the channel refuses the message, the break skips the
                            // acknowledgement.
                            if (!ChannelManager.joinChannel(contactId, content, senderName)) {
                                handled = false;
                                break events;
                            }
                        } else {
                            boolean showNotice = true;
                            // A system message carrying lt-version is an upgrade offer. Tag 674
                            // keeps handleUpgrade from showing its fallback text.
                            if (message.get("lt-version") != null) {
                                showNotice = false;
                                this.handleUpgrade(message, 674);
                            }

                            if (showNotice) {
                                this.context.showInfo(Localization.getString(1157), content);
                            }
                        }

                        handled = true;
                        String messageId = (String)message.get("MI");
                        String transactionId = message.getType();
                        // Acknowledges the delivered message with its transaction and message ids;
                        // enqueueRequest marks this type 22 request with push flag 1.
                        this.send(new Request((short)22, new String[]{transactionId, messageId}, null, null, null), this, Integer.MIN_VALUE, false);
                    } else if (eventCode.equals("DI")) {
                        this.dispatchEvent(message, statusCode);
                    } else if (eventCode.equals("PR")) {
                        if (this.store.isReady()) {
                            // Requests are considered only while the loaded contacts plus hidden
                            // channels stay under the key 133 limit; they are acknowledged before
                            // any other check.
                            if (this.store.contactCount + ChannelManager.countHidden() < ImpsClient.getIntConfig((short)133)) {
                                this.acknowledge(message.getType(), null, Integer.MIN_VALUE, false);
                                String requester = (String)message.get("UI");
                                if (requester != null) {
                                    String requesterId = ImpsClient.normalizeKey(requester);
                                    if (!this.store.hasBuddy(requesterId) && !this.store.isBlocked(requesterId)) {
                                        // With key 11 set to 1, the request is answered at once
                                        // through the picker's dismiss command instead of opening
                                        // a channel.
                                        if (ImpsClient.getIntConfig((short)11) == 1) {
                                            new ContactPickerScreen(AppController.current, null, (short)8, requesterId, "", AppController.current.session.getCachedUserId()).onCommand(MenuScreen.cmdDismiss, null, null);
                                            handled = false;
                                        } else {
                                            ChannelManager.openChannel(requesterId, AppController.screenState);
                                            handled = true;
                                        }
                                    } else {
                                        handled = false;
                                    }
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else if (eventCode.equals("PG")) {
                        // Unlike PN, a PG notice is not acknowledged.
                        handled = this.processPresence(message);
                    }
                }

                System.gc();
                if (!handled || AppController.current.contactList == null) {
                    return false;
                }

                AppController.current.contactList.resetRefresh();
            }

            return false;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Routes each reply by the tag the request was queued with. The login chain moves from one tag
     * to the next by sending the next request from here. Event-style replies go to handleEvent.
     * After each message, the loop repeats on whatever message.copy() returns until it returns
     * null. An exception resets the connection only for the two login-start tags.
     */
    public final void onResult(int resultCode, String url, ImageLoader result, Object data) {
        // data is the Integer tag that enqueueRequest gave the task.
        int cspId = (Integer)data;
        if (resultCode != 0) {
            // Bit 1073741824 (0x40000000) marks the login chain: 1073741824, 1073741825,
            // 1073741826, 1073741828, 1073741832 and 1073741840 all carry it, while
            // Integer.MIN_VALUE and the values just above it do not. When resultCode is nonzero, the
            // error text is shown only for the login chain and for the stored-session poll
            // -2147483647. Every cspId except 3 then stops, so a failed chat send can still be
            // reported in its channel.
            if (0 != (cspId & 1073741824) || cspId == -2147483647) {
                String error = Localization.getString(5);
                this.context.showMessage(error, null);
            }

            if (cspId != 3) {
                return;
            }
        }

        // While logging out (key 14), every reply except 669 is treated as the logout reply 668.
        if (ImpsClient.isSettingTrue((short)14) && cspId != 669) {
            cspId = 668;
        }

        String status = "200";
        String code = null;

        try {
            CspMessage message = (CspMessage)result;
            boolean flagged = false;
            if (message != null) {
                code = message.code;
                if (null == code) {
                    return;
                }

                flagged = message.flagged;
                status = message.getStatus();
                int statusCode = GraphicsUtil.parseIntOr(status, 200);
                // Error statuses that handleErrorCode handles end the method here.
                if (!ImpsClient.isHttpSuccess(statusCode) && this.handleErrorCode(statusCode, cspId, message)) {
                    return;
                }
            } else {
                // With no reply, the stored-session poll -2147483647 sets state 5 and
                // restarts the context; every other cspId except 3 stops.
                if (cspId == -2147483647) {
                    this.state = 5;
                    this.context.showMainScreen();
                    return;
                }

                if (cspId != 3) {
                    return;
                }
            }

            while(true) {
                // A flagged reply outside the login chain triggers an event poll under
                // -2147483646.
                if (0 == (cspId & 1073741824) && flagged) {
                    this.requestPoll(ImpsClient.getStringSetting((short)3), this, -2147483646, false);
                }

                if (message != null) {
                    status = message.getStatus();
                }

                int statusCode = GraphicsUtil.parseIntOr(status, 200);
                boolean success = ImpsClient.isHttpSuccess(statusCode);
                // Status 490 goes to the upgrade handler for any tag.
                if (statusCode == 490) {
                    this.handleUpgrade(message, cspId);
                    return;
                }

                if (cspId == 1073741825) {
                    // A successful ST here is not expected and shows the generic error. A failed
                    // ST clears the stored identity and is handled as a failed RL below, so ST
                    // with 531, for example, reaches the list-choice branch.
                    if (code.equals("ST")) {
                        if (ImpsClient.isHttpSuccess(statusCode)) {
                            String error = Localization.getString(5);
                            this.context.showMessage(error, null);
                            return;
                        }

                        ImpsClient.setStringSetting((short)3, null);
                        ImpsClient.setStringSetting((short)101, null);
                        ImpsClient.setStringSetting((short)138, null);
                        ImpsClient.clearPhoto();
                        code = "RL";
                        ImpsClient.saveSettings();
                    }

                    if (code.equals("RL")) {
                        if (statusCode == 531) {
                            // The choices come from the first element of EXT. With no EXT,
                            // buildExtVector(true) supplies [[id]]. With an empty entry list,
                            // buildExtVector(false) supplies [id], whose String element fails the
                            // Vector cast, and the catch adds key 143. Either fallback therefore
                            // offers the key 143 value alone.
                            Vector ext = (Vector)message.get("EXT");
                            if (ext == null) {
                                ext = this.buildExtVector(true);
                            }

                            Vector entries = (Vector)ext.elementAt(0);
                            if (entries == null || entries.isEmpty()) {
                                entries = this.buildExtVector(false);
                            }

                            Vector choices = new Vector(10);

                            try {
                                int size = entries.size();

                                for(int index = 0; index < size; ++index) {
                                    choices.addElement(((Vector)entries.elementAt(index)).elementAt(0));
                                }
                            } catch (Exception e) {
                                choices.addElement(ImpsClient.getStringSetting((short)143));
                            }

                            // The session, channels and keys 8 and 127 are reset before the
                            // choices are offered, so the next login starts clean.
                            this.clearSession();
                            ChannelManager.clearAll();
                            String[] channels = ChannelManager.getChannels();
                            int count = channels.length;
                            if (count > 0) {
                                for(int index = 0; index < count; ++index) {
                                    ChannelManager.removeChannel(channels[index]);
                                }
                            }

                            ImpsClient.setStringSetting((short)8, "");
                            ImpsClient.setIntSetting((short)127, 1);
                            ImpsClient.saveSettings();
                            this.context.onAction(2, choices);
                            return;
                        }

                        if (statusCode == 902) {
                            ImpsClient.setStringSetting((short)3, "");
                            ImpsClient.setStringSetting((short)101, "");
                            ImpsClient.setStringSetting((short)143, "");
                            ImpsClient.setStringSetting((short)8, "");
                            ImpsClient.setIntSetting((short)127, 1);
                            ImpsClient.saveSettings();
                            this.clearSession();
                            ChannelManager.clearAll();
                            String[] channels = ChannelManager.getChannels();
                            int count = channels.length;
                            if (count > 0) {
                                for(int index = 0; index < count; ++index) {
                                    ChannelManager.removeChannel(channels[index]);
                                }
                            }

                            this.dispatchEvent(message, statusCode);
                            return;
                        }

                        if (statusCode == 921) {
                            // Status 921 leaves the loop, and the method returns without further
                            // action.
                            break;
                        }

                        if (!success) {
                            this.context.showMessage(this.describeStatus(status, (short)1), null);
                            return;
                        }

                        // A reply without a session id drops the state back to 1. Otherwise the id
                        // is stored, state 3 is saved, and the chain moves to capabilities under
                        // the same tag.
                        String sessionId = message.getId();
                        if (sessionId != null) {
                            this.state = 3;
                            ImpsClient.setStringSetting((short)3, sessionId);
                            ImpsClient.setIntSetting((short)107, this.state);
                            ImpsClient.saveSettings();
                            if (statusCode == 200) {
                                String[] otau;
                                boolean deferred;
                                // a pending over-the-air upgrade whose time has come is offered before the login goes on
                                if (cspId == 1073741825 && !GraphicsUtil.isEmpty((otau = ImpsClient.getOtauPending())[0]) && GraphicsUtil.parseLongOr(otau[3], 0L) < System.currentTimeMillis()) {
                                    // This array has the layout handleCallback unpacks: Integer
                                    // resultCode, url, message, then the original cspId data.
                                    // Passing it to processUrgency lets the same reply be fed back
                                    // into onResult through handleCallback.
                                    Object[] args = new Object[]{new Integer(resultCode), url, message, data};
                                    this.context.processUrgency(null, null, null, null, 1667, args);
                                    deferred = true;
                                } else {
                                    deferred = false;
                                }

                                if (deferred) {
                                    // When the upgrade is offered, the loop ends here. The
                                    // capability step runs only if the reply is fed back through
                                    // handleCallback.
                                    break;
                                }
                            }

                            this.context.onProgress(20, Localization.getString(1037));
                            this.context.dismiss();
                            this.requestCapabilities(this, 1073741825, true);
                        } else {
                            this.state = 1;
                        }
                    }

                    // After capabilities, the chain moves to the services step under tag
                    // 1073741828.
                    if (code.equals("PC")) {
                        Object capabilities = message.get("AP");
                        if (capabilities != null) {
                            this.processVectorFlags(capabilities);
                        }

                        this.context.onProgress(40, Localization.getString(1038));
                        this.requestServices(this, 1073741828, true);
                    }
                } else if (cspId == 1073741826) {
                    // A successful RL here also sets key 49 and then joins the primary chain at
                    // capabilities under tag 1073741825. A failed RL falls through to the end of
                    // the loop.
                    if (code.equals("RL")) {
                        String sessionId = message.getId();
                        if (sessionId != null && success) {
                            this.state = 3;
                            ImpsClient.setStringSetting((short)3, sessionId);
                            ImpsClient.setBooleanSetting((short)49, true);
                            ImpsClient.setIntSetting((short)107, this.state);
                            ImpsClient.saveSettings();
                            this.context.onProgress(20, Localization.getString(1037));
                            this.context.dismiss();
                            this.requestCapabilities(this, 1073741825, true);
                            return;
                        }
                    } else if (code.equals("ST")) {
                        // Unlike the primary tag, this path offers the choices without clearing
                        // the session or the channels.
                        if (statusCode == 531) {
                            Vector ext = (Vector)message.get("EXT");
                            if (ext == null) {
                                ext = this.buildExtVector(true);
                            }

                            Vector entries = (Vector)ext.elementAt(0);
                            if (entries == null || entries.isEmpty()) {
                                entries = this.buildExtVector(false);
                            }

                            Vector choices = new Vector(10);

                            try {
                                int size = entries.size();

                                for(int index = 0; index < size; ++index) {
                                    choices.addElement(((Vector)entries.elementAt(index)).elementAt(0));
                                }
                            } catch (Exception e) {
                                choices.addElement(ImpsClient.getStringSetting((short)143));
                            }

                            this.context.onAction(2, choices);
                            return;
                        }

                        this.context.showMessage(this.describeStatus(status, (short)1), null);
                        return;
                    }
                } else if (cspId == 1073741828) {
                    if (code.equals("QS")) {
                        // Each QS reply is followed by a type 4 request under the same tag.
                        this.send(new Request((short)4, null, null, null, null), this, 1073741828, true);
                        this.context.onProgress(60, Localization.getString(1039));
                    }

                    if (code.equals("LG")) {
                        if (!ImpsClient.isSettingTrue((short)14)) {
                            this.context.onProgress(70, Localization.getString(1039));
                        }

                        this.progressShown = false;
                        Vector lists = new Vector();
                        this.cachedUserId = null;
                        // The default list id from DC is normalised and kept in key 109. Without
                        // it an error is shown and no member list is requested.
                        String defaultList = (String)message.get("DC");
                        if (defaultList != null) {
                            this.cachedUserId = ImpsClient.normalizeKey(defaultList);
                            lists.addElement(this.cachedUserId);
                            ImpsClient.setStringSetting((short)109, this.cachedUserId);
                            ImpsClient.saveSettings();
                        } else {
                            this.context.showMessage(Localization.getString(5), null);
                        }

                        this.pendingIds = new Hashtable();
                        if (lists.size() > 0) {
                            String listId = (String)lists.elementAt(0);
                            this.store.addGroup(listId);
                            String requestedList = listId;
                            this.context.onProgress(80, Localization.getString(1039));
                            // The returned hash of the request tag is the key that ML replies are
                            // matched by.
                            int requestHash = this.requestListManage("", requestedList, "", "", this, 1073741828, true);
                            this.pendingIds.put(new Integer(requestHash), requestedList);
                        }
                    }

                    if (code.equals("ML")) {
                        boolean known = true;
                        if (this.store.remainingSlots() > 2) {
                            // For example, with store.state 10 and 6 slots left, progress is 70 +
                            // 4 * 30 / 10 = 82. Once 2 or fewer slots remain, 100 percent is shown
                            // once.
                            int progress = 70 + (this.store.state - this.store.remainingSlots()) * 30 / this.store.state;
                            this.context.onProgress(progress, Localization.getString(1039));
                            this.progressShown = false;
                        } else if (!this.progressShown) {
                            this.context.onProgress(100, Localization.getString(1040));
                            this.progressShown = true;
                        }

                        String listId = "";
                        // The reply's transaction id (getType) has to hash to the same value as
                        // the request tag that requestListManage returned, because pendingIds maps
                        // that hash to the list id. pendingIds is created only when LG arrives. An
                        // ML before LG throws, and the outer catch drops it without a reset, since
                        // this cspId is not one of the two login-start ids.
                        int hashCode = message.getType().hashCode();
                        if (this.pendingIds.containsKey(new Integer(hashCode))) {
                            listId = (String)this.pendingIds.get(new Integer(hashCode));
                        } else {
                            known = false;
                        }

                        if (known) {
                            try {
                                Vector members = (Vector)message.get("UN");
                                // A list longer than key 133 clears the stored identity and shows
                                // the limit, and no member is added.
                                if (members.size() > ImpsClient.getIntConfig((short)133)) {
                                    ImpsClient.setStringSetting((short)3, "");
                                    ImpsClient.setStringSetting((short)101, "");
                                    ImpsClient.setStringSetting((short)138, "");
                                    ImpsClient.setStringSetting((short)40, "");
                                    ImpsClient.saveSettings();
                                    this.context.showMessage(Localization.getFormattedString(1248, new String[]{String.valueOf(ImpsClient.getIntConfig((short)133))}), null);
                                    return;
                                }

                                // Members are read from the last to the first. Each is a plain id
                                // or a [nickname, id] pair, and empty or already present ids are
                                // skipped.
                                for(int size = members.size(); size != 0; --size) {
                                    String memberNick = "";
                                    Object member = members.elementAt(size - 1);
                                    String memberId;
                                    if (!(member instanceof String)) {
                                        memberNick = (String)((Vector)member).elementAt(0);
                                        memberId = (String)((Vector)member).elementAt(1);
                                    } else {
                                        memberId = (String)member;
                                    }

                                    String memberKey = ImpsClient.normalizeKey(memberId);
                                    if (!memberKey.equals("") && !this.store.isMemberOfGroup(memberKey, listId)) {
                                        this.store.addToGroupByName(memberKey, listId);
                                        this.store.setListNickname(memberKey, memberNick);
                                    }
                                }
                            } catch (Exception e) {
                                // Reached when UN is a single String rather than a Vector. That id
                                // is added directly, and a duplicate or empty id shows an alert
                                // instead.
                                Object member = message.get("UN");
                                if (member != null && member instanceof String) {
                                    String memberKey = ImpsClient.normalizeKey((String)member);
                                    if (!memberKey.equals("") && !this.store.isMemberOfGroup(memberKey, listId)) {
                                        this.store.addToGroupByName(memberKey, listId);
                                        this.store.setListNickname(memberKey, "");
                                    } else if (!memberKey.equals("")) {
                                        AppController.showAlert(Localization.getString(1008), AlertType.ERROR);
                                    } else {
                                        AppController.showAlert(Localization.getString(1006), AlertType.ERROR);
                                    }
                                }
                            }

                            // Each ML reply counts as one read. When the store is ready it is
                            // saved, and unless the user is logging out the session is completed
                            // below.
                            this.store.incrementReadCount();
                            if (this.store.isReady()) {
                                this.store.markDirty();
                                this.saveAll();
                            }

                            if (this.store.isReady() && !ImpsClient.isSettingTrue((short)14)) {
                                this.context.onAction(0, null);
                                this.applyDefaultPresence();
                                if (ImpsClient.isSettingTrue((short)135)) {
                                    String[] contactIds = this.store.getContactIds();
                                    // With key 135 on, one type 16 request carries every contact
                                    // id and continues the chain under tag 1073741832.
                                    this.send(new Request((short)16, new String[]{null}, null, null, new Object[]{contactIds}), this, 1073741832, false);
                                }

                                boolean restartTimer;
                                if (!ImpsClient.isSettingTrue((short)136) && !ImpsClient.isSettingTrue((short)137)) {
                                    restartTimer = false;
                                } else {
                                    restartTimer = true;
                                }

                                // The timer is started when key 136 or key 137 is on.
                                if (restartTimer) {
                                    int interval = ImpsClient.getIntConfig((short)27);
                                    this.startTimer(interval, interval);
                                }

                                if (this.autoReconnect) {
                                    String ownId = ImpsClient.getStringSetting((short)101);
                                    this.send(new Request((short)18, new String[]{ownId}, null, null, new Object[]{null}), this, 671, false);
                                }
                            }
                        }
                    }
                } else if (cspId == 1073741832) {
                    if (!success) {
                        this.context.showMessage(this.describeStatus(status, (short)1), null);
                        return;
                    }

                    // A successful reply moves to the type 20 request under tag 1073741840.
                    this.send(new Request((short)20, null, null, null, null), this, 1073741840, true);
                } else if (cspId == 1073741840) {
                    if (success && message != null) {
                        // The final step treats the reply as an event and marks the chain complete
                        // with state 5 in key 107.
                        this.handleEvent(message);
                        this.state = 5;
                        ImpsClient.setIntSetting((short)107, this.state);
                        ImpsClient.saveSettings();
                        return;
                    }

                    this.context.showMessage(this.describeStatus(status, (short)1), null);
                    return;
                } else if (cspId == 1073741824) {
                    if (statusCode == 921) {
                        break;
                    }

                    if (!success) {
                        this.context.showMessage(this.describeStatus(status, (short)1), null);
                        return;
                    }

                    if (code.equals("RL")) {
                        String userId = (String)message.get("UID");
                        String sessionId = message.getId();
                        int nextRequest = 0;
                        if (null != userId) {
                            ImpsClient.setStringSetting((short)3, sessionId);
                            AppController.pendingValue = userId;
                            this.state = 3;
                            ImpsClient.setIntSetting((short)107, this.state);
                            // A user id starting with "wv:+" is stored in key 143, and
                            // capabilities are requested under this same tag; any other id becomes
                            // key 101 and continues under tag 1073741825. Without UID, the
                            // capability request goes out under tag 0.
                            if (!userId.startsWith("wv:+")) {
                                ImpsClient.setStringSetting((short)101, userId);
                                nextRequest = 1073741825;
                            } else {
                                nextRequest = 1073741824;
                                ImpsClient.setStringSetting((short)143, userId);
                            }

                            // Everything from the first '@' onward is stored in key 140; for
                            // example, "user@host" gives "@host".
                            if (userId.indexOf("@") != -1) {
                                ImpsClient.setStringSetting((short)140, userId.substring(userId.indexOf('@'), userId.length()));
                            }
                        }

                        ImpsClient.saveSettings();
                        this.requestCapabilities(this, nextRequest, true);
                        return;
                    }

                    if (code.equals("PC")) {
                        Object capabilities = message.get("AP");
                        if (capabilities != null) {
                            this.processVectorFlags(capabilities);
                        }

                        // Capabilities under this tag end the automatic chain and hand control
                        // back through onAction(1).
                        this.context.onAction(1, null);
                        return;
                    }
                } else if (cspId == 672) {
                    // Under 672, a failed reply with resultCode 0 falls back to an AVAILABLE presence
                    // using the nickname stored in key 138.
                    if (resultCode == 0 && !ImpsClient.isHttpSuccess(statusCode)) {
                        if (this.waiting) {
                            this.waiting = false;
                        }

                        this.updatePresence("", "AVAILABLE", ImpsClient.getStringSetting((short)138), null, null, false, null, false, false, false, null, null, null, Integer.MIN_VALUE, false);
                    }
                } else if (cspId == 668 || cspId == 669) {
                    // A DI or ST reply, or no reply at all, clears the session id and shuts down.
                    // Only the DI or ST case also sets state 1.
                    if (message != null && ("DI".equals(message.code) || "ST".equals(message.code))) {
                        ImpsClient.setStringSetting((short)3, "");
                        this.state = 1;
                        this.context.shutdown();
                    } else if (message == null) {
                        ImpsClient.setStringSetting((short)3, "");
                        this.context.shutdown();
                    }
                } else if (cspId == 3) {
                    String transactionId = null;
                    String recipient = null;
                    if (message == null) {
                        // a failed send without a response carries its transaction id above 3000
                        if (resultCode > 3000) {
                            // For example, resultCode 3042 with no message gives transaction id "42".
                            // Mode then becomes 3000, so the generic text 6 goes into the
                            // recipient's channel below.
                            transactionId = Integer.toString(resultCode - 3000);
                            resultCode = 3000;
                        }
                    } else {
                        transactionId = message.getType();
                    }

                    if (transactionId != null && this.pendingRequests.containsKey(transactionId)) {
                        recipient = (String)this.pendingRequests.remove(transactionId);
                    }

                    // With a message, status is the reply's status. Without one it stays "200", so
                    // a failure with resultCode at or below 3000 reports nothing. The error text
                    // uses errorType 3, the tag cast to short.
                    if (resultCode != 3000) {
                        if (recipient != null && !ImpsClient.isHttpSuccess(statusCode)) {
                            String error = this.describeStatus(status, (short)cspId);
                            if (error != null && !error.equals("")) {
                                ChannelManager.addChannel(recipient, error, "", (short)3);
                            }
                        }
                    } else {
                        ChannelManager.addChannel(recipient, Localization.getString(6), "", (short)3);
                    }
                } else if (cspId == Integer.MIN_VALUE || cspId == -2147483646 || cspId == 671) {
                    if (message != null) {
                        this.handleEvent(message);
                    }
                } else if (cspId == -2147483647) {
                    this.state = 5;
                    this.context.showMainScreen();
                    this.handleEvent(message);
                } else if (resultCode == 0 && result != null && message.code.equals("AK")) {
                    Object keepAlive = message.get("KA");
                    if (keepAlive != null && keepAlive instanceof String) {
                        int interval = GraphicsUtil.parseIntOr((String)keepAlive, ImpsClient.getIntConfig((short)29));
                        // The KA value is stored only when strictly between 300 and 604800. For
                        // example, "600" is kept, while "300" is not. An unparseable value falls
                        // back to the current key 29, which is then stored again if it is in
                        // range.
                        if (interval > 300 && interval < 604800) {
                            ImpsClient.setIntSetting((short)29, interval);
                        }
                    }
                }

                // The loop goes on with whatever copy returns, and stops when it returns null.
                message = message.copy();
                if (message != null) {
                    code = message.code;
                    status = message.getStatus();
                }

                // Follow-up messages with a valid code are handled as events under
                // Integer.MIN_VALUE, unless the user is logging out.
                if (message != null && message.isValidCode(false) && !ImpsClient.isSettingTrue((short)14)) {
                    cspId = Integer.MIN_VALUE;
                }

                if (message == null) {
                    return;
                }
            }

            return;
        } catch (Exception e) {
            // Only the two login-start tags disconnect and report a failure here, and they also
            // clear key 124.
            if (cspId == 1073741825 || cspId == 1073741824) {
                this.connect(true);
                this.context.onResult(Localization.getString(5), -1);
                if (ImpsClient.isSettingTrue((short)124)) {
                    ImpsClient.setBooleanSetting((short)124, false);
                }
            }

        }

    }
}
