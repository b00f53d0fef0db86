/*
 * Manages a ChannelStore of named channels, where each name maps to a list of strings, together
 * with a pinned list kept in string setting 15. Names starting with "?" count as hidden, and a
 * leading ":" marks a name as system. New entries pass through storeEntry, which evicts the least
 * recently accessed entry when the store is full. addChannel and openChannel add entries, pin them
 * and notify the UI, and moveSelection steps through the keys to dispatch the next visible
 * channel. init must run first, because most methods use store without a null check; only flush
 * and clearAll guard against it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;

public final class ChannelManager {
	
    // 讨论区管理程式
    public static ChannelStore store;
    public static Hashtable pendingChannels = new Hashtable();
    
    public static final String[] getChannels() {
        return store.keys();
    }
    
    public static final void init() {
		// The two capacity-style values come from int configs 19 and 20, so changing those configs
		// changes how the store is built.
		store = new ChannelStore("CHT", ImpsClient.getIntConfig((short)19), ImpsClient.getIntConfig((short)20), true);
    } 
    
    public static final boolean joinChannel(String name, String accessName, String accessUrl) {
        return addChannel(name, accessName, accessUrl, (short)2);
    }
    
    public static final void openChannel(String name, int i) {
        // Hidden copies are keyed as "?" plus the name; for example, "news" becomes "?news". Any
        // old entry is removed first, so the channel is re-added with the plain name as its only
        // line and pinned again.
        String hiddenName = new StringBuffer().append("?").append(name).toString();
        removeChannel(hiddenName);
        storeEntry(hiddenName, name);
        setPinned(hiddenName, true);
        ImpsClient.playEventSound((short)2);       
    }
    
    public static final void removeChannel(String name) {
        setPinned(name, false);
        store.remove(name);
    } 
    
    public static final int getChannelSize(String name) {
        return store.sizeOf(name);
    }
    
    public static final void flush() {
        if(store != null) {
            store.persist();
        }
    }
    
    public static final synchronized void clearAll() {
		ImpsClient.setStringSetting((short)15, null);
        if(store != null) {
            store.clear();
        }
    } 
    
    public static final String[] getLines(String name) {
        return store.getStrings(name);
    }
    
    /**
     * The pinned list holds each name wrapped in '+' characters, so "+a++b+" pins a and b, and the
     * delimiters stop a name from matching inside a longer one. Pinning an absent name appends
     * "+name+". Unpinning cuts out name.length()+2 characters from the match: removing b from
     * "+a++b+" finds index 3 and keeps "+a+" plus the text from index 6, which gives "+a+".
     * Indicators are refreshed even when the list was not changed.
     */
    public static final void setPinned(String name, boolean pinned) {
		String list = ImpsClient.getStringSetting((short)15);
        int i = list.indexOf((new StringBuffer()).append('+').append(name).append('+').toString());
        boolean present = i >= 0;
        if(pinned && !present) {
            list = (new StringBuffer()).append(list).append('+').append(name).append('+').toString();
            ImpsClient.setStringSetting((short)15, list);
        } else if(!pinned && present) {
            if(i != 0) {
				list = (new StringBuffer()).append(list.substring(0, i)).append(list.substring(i + name.length() + 2)).toString();
            } else {
				list = list.substring(i + name.length() + 2);
            }
			ImpsClient.setStringSetting((short)15, list.toString());
        }
        list.length();
        FormItem.updateIndicators(name, pinned); 
    }
    
    public static final boolean verifyAndCreate(String name, String title, SelectionListener accepter, ChannelStore channelStore) {
        boolean created = false;
		// A non-empty prefix from setting 106 is joined with an underscore; for example, prefix
		// "P" and title "x" become "P_x". The existence check and the add both use this prefixed
		// title.
		String prefix = ImpsClient.getStringSetting((short)106);
        if(prefix != null && prefix.length() > 0) {
            title = (new StringBuffer(prefix)).append("_").append(title).toString();
        }
        if(!channelStore.contains(title)) {
            String members[] = getLines(name);
            if(members != null) {
                String report[] = DocumentPage.buildReport(members, name);
                if(report != null) {
                    // Success depends on the report being built and on add not returning -1. An
                    // empty member list or a null report goes to the failure message and returns
                    // false.
                    created = channelStore.add(title, report) != -1;
                }
            }
            if(!created) {
				MessageDialog.showMessage(null, Localization.getString(1064), AlertType.ERROR, -2, accepter);
                return created;
            }
            MessageDialog.showAlert(Localization.getString(1055), AlertType.INFO, accepter);
        } else {
			MessageDialog.showAlert(Localization.getString(1053), AlertType.ERROR, accepter);
            return false;
        }
        return true;
    }
    
    // 加入讨论区，数目达到上限时先移除最久未使用的讨论区
    public static final int storeEntry(String name, String sender) {
        String names[] = getChannels();
        // The limit comes from int config 145. With a null name the whole eviction block is
        // skipped.
        int max = ImpsClient.getIntConfig((short)145);
		// 现有讨论区数目已经达到最大限制
        if(name != null && names.length >= max) {
            String oldest = null;
            long minTime = 0x7fffffffffffffffL;
			// 遍历每个讨论区
            for(int j = 0; j < names.length; j++) {
                String entry = names[j];
				// 讨论区名称不为空
                if(entry != null) {
					// 讨论区名称相同
                    if(name.equals(entry)) {
						// 加入
                        return store.add(name, new String[] { sender });
                    }
					// 跳过当前讨论区
                    if(!DocumentPage.isCurrent(entry)) {
                        long lastAccess = store.getLastAccess(entry);
						// 找出最久未使用的讨论区
                        if(lastAccess < minTime) {
                            oldest = entry;
                            minTime = lastAccess;
                        }
                    }
                }
            }
            if(oldest != null) {
                store.remove(oldest);
            }        
        }
		// 直接加入
        return store.add(name, new String[] { sender });
    } 
    
    /**
     * Strips at most one ":" and then at most one "?". For example, ":?x", "?x" and ":x" all
     * become "x".
     */
    public static final String stripPrefix(String s) {
        if(s.startsWith(":")) {
            s = s.substring(1);
        }
        if(s.startsWith("?")) {
            return s.substring(1);
        } else {
            return s;
        }
    }
    
    public static final boolean isHidden(String s) {
        if(s != null) {
            return s.startsWith("?");
        } else {
            return false;
        }
    }
    
    public static final int countHidden() {
        String names[] = getChannels();
        int i = 0;
        for(int j = 0; j < names.length; j++) {
			if(isHidden(names[j])) {
				i++;
			}
		}
        return i;
    }
    
    /**
     * System names get -1. Every other name gets one of three pairs: hidden, pinned, or neither.
     * Inside each pair the active flag picks the lower code. The check order means a hidden name
     * is never tested for pinning.
     */
    public static final int getOpenCode(String name, boolean active) {
        boolean isSystem = name == null ? false : name.startsWith(":");
        if(!isSystem) {
			if(!isHidden(name)) {
				if(isInList(name)) {
					if(!active)
						return 0x2091311;
					else
						return 0x2091310;
				}
				if(!active)
					return 0x209130f;
				else
					return 0x209130e;
			}
			if(!active)
				return 0x2091313;
			else
				return 0x2091312;
        } else {
			return -1;
        }
    }
    
    public static final boolean isInList(String name) {
		String list = ImpsClient.getStringSetting((short)15);
		boolean resut;
		// A non-null name is in the list when "+name+" occurs in it. A null name returns the
		// negation of GraphicsUtil.isEmpty on the whole list.
		if(name != null) {
			resut = list.indexOf((new StringBuffer()).append('+').append(name).append('+').toString()) <= -1;
		} else {
			resut = GraphicsUtil.isEmpty(list);
		}
		if(resut) {
			return false;
		} else {
			return true;
		}
    }

    /**
     * Always returns true. Type 1 only appends the entry. Every other type also pins the channel
     * if it is neither current nor already pinned, rebuilds the contact list, records the pending
     * URL and plays sound 1.
     */
    public static final boolean addChannel(String channelName, String accessName, String accessUrl, short channelType) {
		// When no URL is given, the display name from the session's store is used, or the channel
		// name itself if there is no store.
		String sendUrl = accessUrl;
        if(GraphicsUtil.isEmpty(sendUrl))
        {
            if(AppController.current.session.store != null)
            {
				sendUrl = AppController.current.session.store.getDisplayNameOf(channelName);
            } else
            {
				sendUrl = channelName;
            }
        }
        DocumentPage.appendEntry(channelName, sendUrl, accessName, channelType);
        if(channelType != 1) {
            if(!DocumentPage.isCurrent(channelName) && !isInList(channelName)) {
                setPinned(channelName, true);
            }
            FileBrowserScreen browser = AppController.current.contactList;
            if(browser != null)
            {
                browser.rebuildEntries();
            }
			// 设置待接收讨论区
            AppController.setPendingUrl(channelName, sendUrl);
            ImpsClient.playEventSound((short)1);
        }
        return true;
    }

    /**
     * The browser is dereferenced without a check, so a contact list must exist before this is
     * called.
     */
    public static final void moveSelection(String name, boolean forward)  {
        int dir;
        String names[] = ChannelManager.store.keys();
        FileBrowserScreen browser = AppController.current.contactList;
        if(names.length == 0) {
            browser.dismiss();
            return;
        }
        int index = -1;
        if(!forward)
            dir = -1;
        else
            dir = 1;
        int count = names.length;
        // With an empty name the index stays -1, so forward starts at 0. Backward gives -2, which
        // wraps to count-1, the last entry.
        if(!GraphicsUtil.isEmpty(name)) {
            // 找不到时 index 等于 count
            for(index = 0; index < count; index++) {
				if(!name.equals(names[index]) || isHidden(name)) {
					continue;
				}
				break;
            }
        }
        // A name that is not found, or is hidden, leaves the index at count. Forward then gives
        // count+1 and dismisses; backward starts at count-1. Example: keys [a, ?b, c], name a,
        // forward: i=1 is hidden and skipped, so c at i=2 is dispatched.
        int i = index + dir;
        if(i == -2)
        {
            i = count - 1;
        }
        if(i == -1 || i >= count)
        {
            browser.selectChannel(null);
            browser.dismiss();
        }
        // The loop steps past hidden names in the chosen direction. The first visible name is
        // dispatched with its display name, and running off either end clears the selection and
        // dismisses the browser.
        while(i < count && i >= 0) {
            if(!isHidden(names[i])) {
			    AppController.mainInstance.dispatch(AppController.buildArgs(names[i], AppController.current.session.store.getDisplayNameOf(names[i]), false, AppController.buildQuitRequest(), true));
                return;
            }
            i += dir;
        }
        browser.selectChannel(null);
        browser.dismiss();
    }
}
