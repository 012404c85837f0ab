/*
 * Process-wide singleton that keeps the playback screens' media lists in a map, plus a set of
 * change marks that needsLoad consumes. Screens get the live list from getItems and edit it in
 * place. Whoever edits a list calls notifyChanged, and the screen that shows it checks needsLoad
 * before reading. The map is concurrent, but the lists themselves are plain ArrayLists handed out
 * as they are.
 */
package app.dvr.ui.manager;

import app.screen.LockMode;
import app.util.StoragePaths;

import com.zallalor.coredvr.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media lists of the playback screens, one per channel position and list type. PlaybackActivity
 * fills them from the device, PlayingActivity and PlaybackFragment read and change the same lists.
 * A list marked changed is reloaded by the screen that shows it; cachedPaths are the downloaded
 * temp files kept for playing, oldest first.
 */
public final class PlaybackCache {

	private static PlaybackCache instance;

	/**
	 * Creation still goes through synchronized getItems, so two callers asking for the same key
	 * get the same list.
	 */
	public final Map<String, List<MediaItem>> itemsByKey = new ConcurrentHashMap<String, List<MediaItem>>();
	/**
	 * A LinkedList, so the oldest path sits at the head; no method here touches it, and callers
	 * add and remove paths themselves.
	 */
	public final LinkedList<String> cachedPaths = new LinkedList<String>();
	/**
	 * A plain HashSet, read and written only inside synchronized methods.
	 */
	private final Set<String> changedKeys = new HashSet<String>();

	private PlaybackCache() {
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized PlaybackCache getInstance() {
		if (instance == null) {
			instance = new PlaybackCache();
		}
		return instance;
	}

	/**
	 * E.g. "LOCK_1"; every key of one position ends in StoragePaths.keySuffix("_", position).
	 */
	public String getCacheKey(int position, LockMode type) {
		return type.name() + StoragePaths.keySuffix("_", position);
	}

	/**
	 * The live list of that position and type, created empty on first use.
	 */
	public synchronized List<MediaItem> getItems(int position, LockMode type) {
		String key = getCacheKey(position, type);
		List<MediaItem> items = itemsByKey.get(key);
		if (items == null) {
			items = new ArrayList<MediaItem>();
			itemsByKey.put(key, items);
		}
		return items;
	}

	/**
	 * Marks the list as changed, so the screen showing it reloads it.
	 */
	public synchronized void notifyChanged(int position, LockMode type) {
		changedKeys.add(getCacheKey(position, type));
	}

	/**
	 * True once for a list marked changed, and for a list never filled.
	 */
	public synchronized boolean needsLoad(int position, LockMode type) {
		String key = getCacheKey(position, type);
		// remove returns true only when a mark was there, so the first check consumes it:
		// notifyChanged, then needsLoad gives true, then false until the next notifyChanged. A key
		// that getItems never created also reads true until getItems creates it.
		return changedKeys.remove(key) || !itemsByKey.containsKey(key);
	}

	/**
	 * Adds the item to a list (an item moved there from its paired list); null or already listed
	 * leaves the list as it is.
	 */
	public void addItem(List<MediaItem> items, MediaItem item) {
		// contains relies on MediaItem.equals, so that decides what counts as already listed.
		if (items != null && item != null && !items.contains(item)) {
			items.add(item);
		}
	}

	/**
	 * The list position of the item with that MediaItem.index, 0 when none has it.
	 */
	public int findIndex(List<MediaItem> items, int index) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).index == index) {
				return i;
			}
		}
		// An empty list and a missing index both return 0, the same value as a match at the first
		// item.
		return 0;
	}

	/**
	 * Drops every list and change mark. The temp files in cachedPaths outlive the lists.
	 */
	public synchronized void clear() {
		itemsByKey.clear();
		changedKeys.clear();
	}
}
