package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;

public final class ChannelList implements MenuListener {
	public static RequestEncoder channel;
	public static Hashtable channelsByName = new Hashtable();

	/**
	 * Initialize the channel list
	 */
	public static final void init() {
		ChannelList.channel = new RequestEncoder("CHT",
				ContactManager.getIntSetting((short) 19), ContactManager
						.getIntSetting((short) 20), true);
	}

	/**
	 * Reset the channel list
	 */
	public static final synchronized void reset() {
		ContactManager.setSetting((short) 15, null);

		if (ChannelList.channel != null)
			ChannelList.channel.flush();
	}

	/**
	 * Get the index of a channel
	 * 
	 * @param url - URL for the channel
	 */
	public static final int findIndex(final String url) {
		// Requires init to have run; unlike close and reset, this does not check channel for null.
		return ChannelList.channel.indexOf(url);
	}

	/**
	 * Close and free resources
	 */
	public static final void close() {
		if (ChannelList.channel != null)
			ChannelList.channel.release();
	}

	/**
	 * Return an array of all of the channel names
	 */
	public static final String[] listNames() {
		return ChannelList.channel.names();
	}

	/**
	 * Verifies if a channel is hidden
	 * 
	 * @param url - Channel URL
	 * @return true if it is hidden, false otherwise
	 */
	public static final boolean isHidden(final String url) {
		return (url != null) ? (url.startsWith("?")) : (false);
	}

	/**
	 * Subscribe to an address or channel
	 * 
	 * @param source - Address of the channel
	 * @param contents - The contents of the packet
	 * @param nickname - The nickname of the contact if null or empty then the resolved nick name is used
	 */
	public static final boolean addChannel(final String source, final String contents, final String nickname) {
		return ChannelList.subscribe(source, contents, nickname, (short) 2);
	}

	public static final String[] getChannelItems(final String url) {
		return ChannelList.channel.getItems(url);
	}

	/**
	 * Verifies if a URL is listed in the channel list
	 * 
	 * @param url - URL to check if it is listed
	 * @return true if it is listed, false otherwise
	 */
	public static final boolean isListed(final String url) {
		String list = ContactManager.getSetting((short) 15);

		// Setting 15 stores listed URLs each wrapped in plus signs, e.g. "+a++b+", so a URL
		// matches only as a whole entry. A null URL counts as listed when the list is non-empty.
		return !((url != null) ? (list.indexOf('+' + url + '+') <= -1)
				: (UiUtils.isNullOrEmpty(list)));
	}

	/**
	 * Hides a channel
	 * 
	 * @param url
	 * @param openState
	 */
	public static final void hideChannel(final String url, final int
			openState) {
		String hiddenUrl = "?" + url;

		// Any earlier hidden entry is dropped first, so the "?" entry is stored afresh with the
		// plain URL as its info.
		ChannelList.removeChannel(hiddenUrl);

		ChannelList.storeEntry(hiddenUrl, url);
		ChannelList.setListed(hiddenUrl, true);
		ContactManager.notifyChanged((short) 2);
	}

	public static final void removeChannel(final String url) {
		ChannelList.setListed(url, false);

		ChannelList.channel.remove(url);
	}

	public static final String stripPrefix(String nickname) {
		// The colon is stripped before the question mark, so ":?x" gives "x" but "?:x" gives ":x".
		if (nickname.startsWith(":")) {
			nickname = nickname.substring(1);
		}
		if (nickname.startsWith("?")) {
			nickname = nickname.substring(1);
		}
		return nickname;
	}

	public static final boolean subscribe(final String address, final String contents, String nickname, short transactionType) {
		// An empty nickname falls back to the resolver, or to the address itself when there is no
		// resolver.
		if (UiUtils.isNullOrEmpty(nickname)) {
			if (AppController.current.connection.resolver != null) {
				nickname = AppController.current.connection.resolver.resolveName(address);
			} else {
				nickname = address;
			}
		}
		ChatScreen.postMessage(address, nickname, contents, transactionType);
		// Type 1 only posts the message. Other types also list the address, refresh the cache
		// screen, remember it and notify. Always returns true.
		if (transactionType != 1) {

			if ((ChatScreen.isCurrent(address)) || (ChannelList.isListed(address))) {
			} else {
				ChannelList.setListed(address, true);
			}
			CacheListScreen localCacheListScreen = AppController.current.cacheScreen;
			if (localCacheListScreen != null) {
				localCacheListScreen.reloadList();
			}
			AppController.rememberUrl(address, nickname);

			ContactManager.notifyChanged((short) 1);
		}
		return true;
	}

	public static final void moveSelection(String address,
			boolean directionUp) {
		final String[] addresses = ChannelList.channel.names();
		CacheListScreen cacheMenuHandler = AppController.current.cacheScreen;
		if (addresses.length == 0) {
			cacheMenuHandler.clearSelection();
			return;
		}
		int index = -1;
		int delta = !directionUp ? -1 : 1;
		int length = addresses.length;
		if (!UiUtils.isNullOrEmpty(address)) {
			// stops at the matching entry, or ends at length when there is none
			for (index = 0; index < length; index++) {
				if (address.equals(addresses[index])) {
					if (ChannelList.isHidden(address)) {
						continue;
					}

					break;
				}
			}
		}
		int newIndex = index + delta;
		// -2 arises only with no address while moving down, so it wraps to the last entry. Moving
		// up from no address starts at 0.
		if (newIndex == -2) {
			newIndex = length - 1;
		} else if ((newIndex == -1) || (newIndex >= length)) {
			cacheMenuHandler.selectEntry(null);
			cacheMenuHandler.clearSelection();
		}
		// Walks in the chosen direction, skipping hidden entries, and selects the first visible
		// one.
		for (int i = newIndex; (i < length) && (i >= 0); i += delta) {
			if (ChannelList.isHidden(addresses[i])) {
				continue;
			}
			AppController.instance.handleMessage(AppController.buildParams(
					addresses[i],
					AppController.current.connection.resolver
							.resolveName(addresses[i]), false,
					AppController.emptyParams(), true));
			return;
		}
		cacheMenuHandler.selectEntry(null);
		cacheMenuHandler.clearSelection();
	}

	public static final int storeEntry(final String address, final String info) {
		String[] allAddresses = ChannelList.listNames();
		int maxEntries = ContactManager
				.getIntSetting((short) 145);
		String removeAddress = null;
		long oldestTime = Long.MAX_VALUE, timestamp = oldestTime;
		if (address != null) {
			int count = allAddresses.length;
			// At capacity, an address already present is re-added without eviction. Otherwise the
			// oldest entry that is not the current chat is removed. If every entry is current,
			// nothing is evicted.
			if (count >= maxEntries) {
				for (int i = 0; i < count; i++) {
					String addr = allAddresses[i];
					if (addr != null) {
						if (address.equals(addr)) {
							return ChannelList.channel.add(address,
									new String[] { info });
						}
						if (!ChatScreen.isCurrent(addr)) {
							if ((timestamp = ChannelList.channel
									.getTimestamp(addr)) < oldestTime) {
								removeAddress = addr;
								oldestTime = timestamp;
							}
						}
					}
				}
				if (removeAddress != null) {
					ChannelList.channel.remove(removeAddress);
				}
			}
		}
		return ChannelList.channel.add(address, new String[] { info });
	}

	public static final int countHidden() {
		int count = 0;
		String[] addresses = ChannelList.listNames();
		for (int i = 0; i < addresses.length; i++) {
			if (ChannelList.isHidden(addresses[i])) {
				count++;
			}
		}
		return count;
	}

	public static final int statusCode(final String url, final boolean
			isHidden) {
		// A colon prefix wins over everything. After that hidden outranks listed, and the flag
		// picks one value of each pair.
		if ((url != null) ? (url.startsWith(":")) : (false)) {
			return -1;
		}
		if (ChannelList.isHidden(url)) {
			return !(isHidden) ? (34149139) : (34149138);
		}
		if (ChannelList.isListed(url)) {
			return !(isHidden) ? (34149137) : (34149136);
		}
		return !(isHidden) ? (34149135) : (34149134);
	}

	public static final void setListed(String url, boolean listed) {
		String allUrls = ContactManager.getSetting((short) 15);
		int index = allUrls.indexOf('+' + url + '+');
		boolean contains = index < 0 ? false : true;
		if ((listed) && (!contains)) {
			allUrls = allUrls + '+' + url + '+';
			ContactManager.setSetting((short) 15, allUrls);
		} else if ((!listed) && (contains)) {
			// For "+a++b+" removing b gives index 3, keeping "+a+" plus the text after index
			// 3+1+2=6, which is empty.
			if (index != 0) {
				allUrls = allUrls.substring(0, index)
						+ allUrls.substring(index + url.length() + 2);
			} else {
				allUrls = allUrls.substring(index + url.length() + 2);
			}
			ContactManager
					.setSetting((short) 15, allUrls.toString());
		}
		allUrls.length();
		FormItem.setItemListed(url, listed);
	}

	public static final boolean validateChannel(String name, String url, Context context,
			RequestEncoder activeRequestEncoder) {
		boolean added = false;
		String connectionNamespaceType = ContactManager
				.getSetting((short) 106);

		if ((connectionNamespaceType != null)
				&& (connectionNamespaceType.length() > 0)) {
			// A non-empty setting 106 prefixes the URL, e.g. "x" and "chan" give "x_chan".
			url = new StringBuffer(connectionNamespaceType).append("_").append(url).toString();
		}
		if (activeRequestEncoder.contains(url)) {
			FormDialog.showMessage(Lang.getString(1053),
					AlertType.ERROR, context);
			return false;
		}
		String[] channelItems = ChannelList.getChannelItems(name);
		if (channelItems != null) {
			String[] saveItems = ChatScreen.buildReport(channelItems, name);
			if (saveItems != null) {
				// Success needs items for the name, a built report and an add result other than
				// -1. Any other outcome shows error 1064.
				if (activeRequestEncoder.add(url, saveItems) != -1) {
					added = true;
				} else {
					added = false;
				}
			}
		}
		if (added == false) {
			FormDialog.showAlert(null, Lang.getString(1064),
					AlertType.ERROR, -2, context);
			return added;
		}
		FormDialog.showMessage(Lang.getString(1055), AlertType.INFO,
				context);
		return added;
	}
}
