/*
 * Shows the recordings of a connected DVR device in unlocked, locked and image tabs, and for
 * device type 1 also in a tab of .avi and .mp4 files from the local directory, for one or two
 * camera positions. checkDevice empties the shared PlaybackCache and calls switchPosition, which
 * asks ProxyService once for a position's list. onPlaybackList splits the reply into cache lists,
 * and showFragment swaps in a PlaybackFragment built from them, reused per cache key. The fragment
 * reports selection mode through fragmentListener, which toggles the action buttons; confirmAction
 * then asks for confirmation, and PlaybackTask works through the selection off the UI thread while
 * updating the current fragment.
 */
package com.zallalor.cardvr.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StoragePaths;
import app.dvr.ui.media.ActionType;
import app.screen.FileUtils;
import app.screen.LockMode;
import dvr.core.device.DvrDevice;
import app.dvr.ui.manager.PlaybackCache;
import app.dvr.ui.manager.ToastManager;
import app.dvr.ui.widget.TaskCanceller;
import app.dvr.ui.widget.ConfirmListener;
import app.dvr.ui.settings.BaseDialog;
import app.dvr.ui.widget.dialog.CancelClickListener;
import app.dvr.ui.settings.ConfirmDialog;
import app.dvr.ui.widget.dialog.ProgressDialog;
import app.dvr.ui.settings.WifiDialog;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.fragment.PlaybackFragment;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.dvr.service.ProxyService;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PlaybackActivity extends BaseActivity implements View.OnClickListener {

	public TextView titleTv;
	public FrameLayout mainFragment;

	public ImageView lockTab;
	public ImageView unlockTab;
	public ImageView imageTab;
	public ImageView localTab;
	public ImageView lockIv;
	public ImageView unlockIv;
	public ImageView deleteIv;
	public ImageView downloadIv;
	public ImageView changePositionIv;

	/**
	 * Tab type of currentFragment; null until the first fragment is shown, which onRestart checks
	 * before reshowing.
	 */
	public LockMode currentType;

	public PlaybackFragment currentFragment;

	/**
	 * Camera position of the shown list: 0 is front (forward colour and label), any other value
	 * rear. switchPosition sets it before a list is requested, so callbacks that arrive before the
	 * fragment changes read the requested position.
	 */
	public int position;
	public boolean dualChannel;
	/**
	 * Copied from the device status in checkDevice; 1 adds the local tab, and 2 on a dual-channel
	 * device hides the image tab for the rear position.
	 */
	public int deviceType;

	/**
	 * Shared formatter for the datetime of local files, pattern year-month-day hour:minute:second.
	 */
	public static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * One PlaybackFragment per PlaybackCache key (position plus tab), so returning to a tab reuses
	 * its fragment and adapter; emptied only in onCleanup.
	 */
	public HashMap<String, PlaybackFragment> fragmentCache = new HashMap<String, PlaybackFragment>();
	/**
	 * Positions whose list has been requested or received; switchPosition calls openPlayback only
	 * for a position not in here, and onPlaybackError takes it out again.
	 */
	public HashSet<Integer> loadedPositions = new HashSet<Integer>();

	/**
	 * Relays the fragment's selection-mode changes: entering shows the buttons valid for the tab,
	 * leaving hides them all.
	 */
	public PlaybackFragment.PlaybackListener fragmentListener = new PlaybackFragment.PlaybackListener() {
		@Override
		public void onSelectModeChanged(int position, LockMode type, boolean show) {
			updateActionButtons(type, show);
		}
	};

	@Override
	public void initViews() {
		setContentView(R.layout.activity_playback);

		findViewById(R.id.back_iv).setOnClickListener(this);

		lockIv = (ImageView) findViewById(R.id.lock_iv);
		lockIv.setOnClickListener(this);
		unlockIv = (ImageView) findViewById(R.id.unlock_iv);
		unlockIv.setOnClickListener(this);
		deleteIv = (ImageView) findViewById(R.id.delete_iv);
		deleteIv.setOnClickListener(this);
		downloadIv = (ImageView) findViewById(R.id.download_iv);
		changePositionIv = (ImageView) findViewById(R.id.change_position_iv);
		changePositionIv.setOnClickListener(this);

		unlockTab = (ImageView) findViewById(R.id.unlock_tab);
		unlockTab.setOnClickListener(this);
		imageTab = (ImageView) findViewById(R.id.image_tab);
		imageTab.setOnClickListener(this);
		lockTab = (ImageView) findViewById(R.id.lock_tab);
		lockTab.setOnClickListener(this);

		// The download icon gets its click handler only for device type 1; for other types or a
		// null status it stays without one.
		DvrStatus status = ProxyService.getInstance().getStatus();
		if (status != null && status.deviceType == 1) {
			downloadIv.setOnClickListener(this);
			localTab = (ImageView) findViewById(R.id.local_tab);
			localTab.setOnClickListener(this);
			localTab.setVisibility(View.VISIBLE);
			// The local tab and its click handlers exist only when status.deviceType is 1, so localTab
			// stays null otherwise and must be null-checked.
			PlaybackCache.getInstance().notifyChanged(position, LockMode.LOCAL);
		}

		titleTv = (TextView) findViewById(R.id.title_tv);
		mainFragment = (FrameLayout) findViewById(R.id.main_fragment);
	}

	@Override
	public void checkDevice() {
		// Starts every device check from an empty cache; each failure path below shows a toast and
		// closes the activity.
		PlaybackCache.getInstance().clear();
		if (ProxyService.getInstance().isConnected()) {
			DvrStatus status = ProxyService.getInstance().getStatus();
			if (status != null) {
				deviceType = status.deviceType;
				dualChannel = status.isMulti;
				changePositionIv.setVisibility(dualChannel ? View.VISIBLE : View.GONE);
				if (status.isTfExist) {
					// Only a dual-channel device honours the "position" extra (default 0); a
					// single-channel one always opens position 0.
					int pos = (dualChannel ? getIntent().getIntExtra("position", 0) : 0);
					switchPosition(pos);
				} else {
					ToastManager.getInstance().showToast(this, R.string.tf_card_removed, 2000);
					finish();
				}
			} else {
				ToastManager.getInstance().showToast(this, R.string.dvr_device_disconnected, 2000);
				finish();
			}
		} else {
			ToastManager.getInstance().showToast(this, R.string.dvr_device_disconnected, 2000);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only leaves selection mode; the next one stops device playback
		// before the normal back handling, the same rule the back icon follows in onClick.
		if (currentFragment != null && currentFragment.isSelectMode()) {
			currentFragment.exitSelectMode();
		} else {
			ProxyService.getInstance().stopPlayback();
			super.onBackPressed();
		}
	}

	@Override
	public void onCleanup() {
		ProxyService.getInstance().stopPlayback();
		// Each cached list object is emptied before the map is cleared, so any code still holding
		// one of these lists sees it empty too.
		for (Map.Entry<String, List<MediaItem>> entry : PlaybackCache.getInstance().itemsByKey.entrySet()) {
			entry.getValue().clear();
		}
		PlaybackCache.getInstance().clear();
		fragmentCache.clear();
		loadedPositions.clear();
		ToastManager.getInstance().dismiss(this);
		ToastManager.getInstance().dismissDialog(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Shows the same fragment again. No transaction runs, and its list is reloaded only if the
		// cache says it needs loading. Before the first list arrives there is none yet.
		if (currentType != null) {
			showFragment(position, currentType);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			if (currentFragment != null && currentFragment.isSelectMode()) {
				currentFragment.exitSelectMode();
			} else {
				ProxyService.getInstance().stopPlayback();
				finish();
			}
			break;
		case R.id.unlock_tab:
			showFragment(position, LockMode.UNLOCK);
			break;
		case R.id.image_tab:
			showFragment(position, LockMode.IMAGE);
			break;
		case R.id.lock_tab:
			showFragment(position, LockMode.LOCK);
			break;
		case R.id.local_tab:
			{
				PlaybackCache cache = PlaybackCache.getInstance();
				int pos = position;
				LockMode type = LockMode.LOCAL;
				// needsLoad decides whether the local list is rebuilt from disk; otherwise the
				// cached list and fragment are shown as they are.
				if (cache.needsLoad(pos, type)) {
					PlaybackCache.getInstance().notifyChanged(position, type);
					List<MediaItem> list = PlaybackCache.getInstance().getItems(position, type);
					list.clear();
					// Builds items from .avi and .mp4 files in the local directory, sorted by
					// File's natural path order; a null listFiles result leaves the list empty.
					File localDir = FileUtils.getLocalDir();
					File[] localFiles = localDir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".avi") || filename.endsWith(".mp4");
						}
					});
					if (localFiles != null) {
						Arrays.sort(localFiles);
						for (int i = 0; i < localFiles.length; i++) {
							MediaItem mediaItem = new MediaItem();
							mediaItem.position = position;
							mediaItem.name = localFiles[i].getName();
							String name = localFiles[i].getName();
							int num;
							try {
								// The index is the name's digits joined: "MOVI0012.avi" gives
								// "0012", so 12. A name with no digits, like "clip.avi", gives ""
								// and parseInt throws, as does a digit run too long for an int;
								// then the file's place in the sorted array is used.
								num = Integer.parseInt(Pattern.compile("[^0-9]").matcher(name).replaceAll("").trim());
							} catch (Exception e) {
								num = i;
							}
							mediaItem.index = num;
							long lastModified = localFiles[i].lastModified();
							// Local items take their datetime from the file's last-modified time.
							mediaItem.datetime = dateFormat.format(new Date(lastModified));
							list.add(mediaItem);
						}
					}
				}
				showFragment(position, LockMode.LOCAL);
			}
			break;

		case R.id.lock_iv:
			confirmAction(ActionType.LOCK);
			break;

		case R.id.unlock_iv:
			confirmAction(ActionType.UNLOCK);
			break;

		case R.id.delete_iv:
			confirmAction(ActionType.DELETE);
			break;

		case R.id.download_iv:
			confirmAction(ActionType.DOWNLOAD);
			break;

		case R.id.change_position_iv:
			// Toggles between positions 0 and 1; any position other than 0 goes to 0.
			if (position == 0) {
				switchPosition(1);
			} else {
				switchPosition(0);
			}
			break;

		}
	}

	@Override
	public void onDvrStatus(DvrDevice dvrDevice, DvrStatus status) {
		// A card removal reported at any time closes the screen, like the check in checkDevice.
		if (!status.isTfExist) {
			ToastManager.getInstance().showToast(this, R.string.tf_card_removed, 2000);
			finish();
		}
	}

	@Override
	public void onDisconnected(DvrDevice dvrDevice) {
		ToastManager.getInstance().showToast(this, R.string.dvr_device_disconnected, 2000);
		finish();
	}

	@Override
	public void onChannelChanged(DvrDevice dvrDevice, int position) {
	}

	@Override
	public void onPlaybackList(DvrDevice dvrDevice, int position, List<MediaItem> mediaItems) {
		ToastManager.getInstance().dismiss(this);
		loadedPositions.add(position);

		PlaybackCache cache = PlaybackCache.getInstance();
		// Empties every cached list of this position, found by the key suffix built for it, so a
		// reloaded list replaces the old one instead of extending it; lists of other positions
		// keep their items.
		String suffix = StoragePaths.keySuffix("_", position);
		for (Map.Entry<String, List<MediaItem>> entry : cache.itemsByKey.entrySet()) {
			if (entry.getKey().endsWith(suffix)) {
				entry.getValue().clear();
			}
		}

		cache = PlaybackCache.getInstance();
		if (mediaItems != null) {
			for (MediaItem item : mediaItems) {
				// isLocked() is tested before the isLock field, so an item for which both hold
				// goes to the image tab; the rest split into the lock and unlock tabs by isLock.
				if (item.isLocked()) {
					cache.getItems(position, LockMode.IMAGE).add(item);
				} else if (item.isLock) {
					cache.getItems(position, LockMode.LOCK).add(item);
				} else {
					cache.getItems(position, LockMode.UNLOCK).add(item);
				}
			}
		}
		// Each list arrival shows the unlock tab of that position.
		showFragment(position, LockMode.UNLOCK);
	}

	@Override
	public void onStartLoading(DvrDevice dvrDevice) {
	}

	@Override
	public void onPlaybackPrepared(DvrDevice dvrDevice, int position) {
		ToastManager.getInstance().dismiss(this);
		// Labels the loading text by the position switchPosition stored, not the callback's
		// argument, e.g. "<prepared text> (<front label>) ".
		if (dualChannel) {
			StringBuilder text = new StringBuilder().append(getString(R.string.load_playback_prepared)).append(" (");
			if (this.position == 0) {
				text.append(getString(R.string.position_front));
			} else {
				text.append(getString(R.string.position_rear));
			}
			text.append(") ");
			ToastManager.getInstance().showLoading(this, text.toString());
		} else {
			ToastManager.getInstance().showLoading(this, R.string.load_playback_prepared);
		}
	}

	@Override
	public void onPlaybackError(DvrDevice dvrDevice, int position) {
		// no list came for the position switchPosition asked for: a later visit asks again
		loadedPositions.remove(this.position);
		ToastManager.getInstance().showToast(this, R.string.load_playback_error, 2000);
	}

	@Override
	public void onDownloadStart(DvrDevice dvrDevice, String path) {
		// Paths ending in .tmp and callbacks after the activity is gone are ignored. The filename
		// is everything after the last '/', or the whole path if it has none. The dialog is stored
		// under this activity in ToastManager.dialogs so progress and completion can find and
		// close it.
		if (path != null && !path.endsWith(".tmp") && isAlive) {
			String filename = path.substring(path.lastIndexOf("/") + 1);
			Dialog dialog = new ProgressDialog(this, filename);
			ToastManager.dialogs.put(this, dialog);
			dialog.show();
		}
	}

	@Override
	public void onDownloadProgress(DvrDevice dvrDevice, int current, int total) {
		if(isAlive)
		{
			// Looks up the dialog onDownloadStart stored; the maximum is reset on every call, and
			// the text reads e.g. "( 3 / 10 )".
			ProgressDialog dialog = (ProgressDialog) ToastManager.dialogs.get(this);
			if (dialog != null && dialog.isShowing()) {
				ProgressBar progressBar = dialog.progressBar;
				if (progressBar != null) {
					progressBar.setMax(total);
					dialog.progressBar.setProgress(current);
					dialog.progressText.setText("( " + current + " / " + total + " )");
				}
			}
		}
	}

	@Override
	public void onDownloadComplete(DvrDevice dvrDevice, String path) {
		if (path != null && !path.endsWith(".tmp")) {
			if(isAlive)
			{
				String filename = path.substring(path.lastIndexOf("/") + 1);
				StringBuilder text = new StringBuilder().append(" '").append(filename).append("' ").append(getString(R.string.download_completion));
				ToastManager.getInstance().showText(this, text.toString(), 2000);
			}
			  // The stored dialog is dismissed even when the activity is no longer alive; only the
			  // toast depends on isAlive.
			  ToastManager.getInstance().dismissDialog(this);
		}
	}

	@Override
	public void onDownloadFailed(DvrDevice dvrDevice, String path) {
		if (path != null && !path.endsWith(".tmp")) {
			if (isAlive) {
				String filename = path.substring(path.lastIndexOf("/") + 1);
				StringBuilder text = new StringBuilder().append(" '").append(filename).append("' ").append(getString(R.string.download_error));
				ToastManager.getInstance().showText(this, text.toString(), 2000);
			}
			ToastManager.getInstance().dismissDialog(this);
		}
	}

	@Override
	public void onServiceStop(String path) {
		finish();
	}

	public final void switchPosition(int position) {
		// The position is recorded and marked loaded before the request, so a second switch to it
		// while its list is pending shows its unlock tab instead of sending openPlayback again. A
		// loaded position likewise shows its unlock tab.
		if (!loadedPositions.contains(position)) {
			this.position = position;
			loadedPositions.add(position);
			ProxyService.getInstance().openPlayback(this.position);
		} else {
			showFragment(position, LockMode.UNLOCK);
		}
	}

	/**
	 * Set as the listener of each confirm dialog built by confirmAction; the dialog's tag carries
	 * the chosen ActionType.
	 */
	public ConfirmDialog.Listener dialogListener = new ConfirmListener(this);

	public final void confirmAction(ActionType type) {
		if (currentFragment != null) {
			// Needs a shown fragment and at least one selected item; with none selected it only
			// shows a short toast. When getSingleSelectedItem returns an item the message names
			// it, e.g. "<title> 'MOVI0001.avi' ?", else the action's generic message is used.
			if (currentFragment.selectedIndexes.size() > 0) {
				String title = null;
				String message = null;
				MediaItem singleSelectedItem = currentFragment.getSingleSelectedItem();
				switch (type) {
				case LOCK:
					title = getString(R.string.title_lock);
					if (singleSelectedItem == null) {
						message = getString(R.string.msg_lock);
					} else {
						StringBuilder sb = new StringBuilder().append(title).append(" '");
						sb.append(singleSelectedItem.name).append("' ?");
						message = sb.toString();
					}
					break;
				case UNLOCK:
					title = getString(R.string.title_unlock);
					if (singleSelectedItem == null) {
						message = getString(R.string.msg_unlock);
					} else {
						StringBuilder sb = new StringBuilder().append(title).append(" '");
						sb.append(singleSelectedItem.name).append("' ?");
						message = sb.toString();
					}
					break;
				case DELETE:
					title = getString(R.string.title_delete);
					if (singleSelectedItem == null) {
						message = getString(R.string.msg_delete);
					} else {
						StringBuilder sb = new StringBuilder().append(title).append(" '");
						sb.append(singleSelectedItem.name).append("' ?");
						message = sb.toString();
					}
					break;
				case DOWNLOAD:
					title = getString(R.string.title_download);
					if (singleSelectedItem == null) {
						message = getString(R.string.msg_download);
					} else {
						StringBuilder sb = new StringBuilder().append(title).append(" '");
						sb.append(singleSelectedItem.name).append("' ?");
						message = sb.toString();
					}
					break;
				default:
					break;
				}
				// A type outside the four cases leaves the title null, so no dialog is shown.
				if (title != null && message != null) {
					ConfirmDialog dialog = new ConfirmDialog(this, 0.4f, 0.0f, title, message, 0);
					dialog.listener = dialogListener;
					dialog.tag = type;
					dialog.show();
				}
			} else {
				Toast.makeText(this, R.string.please_select_at_least_one, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public final void showFragment(int position, LockMode fileType) {
		// A new fragment gets a copy of the cached list, so later cache changes reach it only
		// through the needsLoad branch on a later call. A reused fragment is refreshed in place
		// when the cache reports it needs loading; tab, title and buttons are updated there
		// because no swap may follow.
		String key = PlaybackCache.getInstance().getCacheKey(position, fileType);
		PlaybackFragment fragment = fragmentCache.get(key);
		if (fragment == null) {
			fragment = new PlaybackFragment();
			List<MediaItem> items = PlaybackCache.getInstance().getItems(position, fileType);
			fragment.position = position;
			fragment.fileType = fileType;
			fragment.mediaItems.clear();
			fragment.mediaItems.addAll(items);
			fragment.listener = fragmentListener;
			fragment.mode = deviceType;
			fragmentCache.put(key, fragment);
		} else if (PlaybackCache.getInstance().needsLoad(position, fileType)) {
			List<MediaItem> items = PlaybackCache.getInstance().getItems(position, fileType);
			fragment.position = position;
			fragment.fileType = fileType;
			fragment.mediaItems.clear();
			fragment.mediaItems.addAll(items);
			BaseAdapter adapter = fragment.adapter;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			updateTabHighlight(position, fileType);
			updateTitle(fileType, fragment.getMediaCount());
			updateActionButtons(fileType, false);
		}

		// Only a different fragment is swapped in, with the replace animation, and becomes
		// current; showing the shown fragment again changes nothing unless the branch above
		// refreshed it. The title colour marks position 0 against any other.
		if (fragment != currentFragment) {
			getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
			currentFragment = fragment;

			this.position = position;

			currentType = fileType;
			mainFragment.clearAnimation();
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fragment_replace);
			mainFragment.startAnimation(anim);

			updateTabHighlight(position, fileType);
			updateTitle(fileType, fragment.getMediaCount());
			updateActionButtons(fileType, false);
			if (position == 0) {
				titleTv.setTextColor(getResources().getColor(R.color.forward_txt));
			} else {
				titleTv.setTextColor(getResources().getColor(R.color.backward_txt));
			}
		}
	}

	public final void updateTabHighlight(int position, LockMode fileType) {
		// Highlights only the tab of fileType; localTab is null unless the device type is 1.
		unlockTab.setBackgroundResource(fileType == LockMode.UNLOCK ? R.drawable.event_bg : android.R.color.transparent);
		lockTab.setBackgroundResource(fileType == LockMode.LOCK ? R.drawable.event_bg : android.R.color.transparent);
		imageTab.setBackgroundResource(fileType == LockMode.IMAGE ? R.drawable.event_bg : android.R.color.transparent);
		if (localTab != null) {
			localTab.setBackgroundResource(fileType == LockMode.LOCAL ? R.drawable.event_bg : android.R.color.transparent);
		}

		// On a dual-channel device of type 2 the image tab is shown only for position 0; other
		// devices keep its visibility.
		if (dualChannel) {
			if (deviceType == 2) {
				if (position == 0) {
					imageTab.setVisibility(View.VISIBLE);
				} else {
					imageTab.setVisibility(View.GONE);
				}
			}
		}

	}

	public final void updateViews() {
	}

	public final void updateActionButtons(LockMode fileType, boolean show) {
		// show is true while the fragment is in selection mode. The unlock tab offers lock, the
		// lock tab offers unlock, the image tab neither; LOCAL has no case, so lock and unlock
		// keep their state, which showFragment sets to hidden. Delete is shown for every tab.
		if (show) {
			switch (fileType) {
			case UNLOCK:
				lockIv.setVisibility(View.VISIBLE);
				unlockIv.setVisibility(View.GONE);
				break;

			case LOCK:
				lockIv.setVisibility(View.GONE);
				unlockIv.setVisibility(View.VISIBLE);
				break;

			case IMAGE:
				lockIv.setVisibility(View.GONE);
				unlockIv.setVisibility(View.GONE);
				break;
			}
			deleteIv.setVisibility(View.VISIBLE);
			if (deviceType == 1) {
				downloadIv.setVisibility(View.GONE);
			}
		} else {
			lockIv.setVisibility(View.GONE);
			unlockIv.setVisibility(View.GONE);
			deleteIv.setVisibility(View.GONE);
			downloadIv.setVisibility(View.GONE);
		}
	}

	public final void updateTitle(LockMode fileType, int count) {
		// Builds "<label> (<count>) ", e.g. a count of 5 on the unlock tab gives "<unlock label>
		// (5) ". An unmatched type leaves it empty.
		String title = "";
		switch (fileType) {
		case IMAGE:
			title = getString(R.string.image_title) + " (" + count + ") ";
			break;
		case LOCK:
			title = getString(R.string.lock_title) + " (" + count + ") ";
			break;
		case UNLOCK:
			title = getString(R.string.unlock_title) + " (" + count + ") ";
			break;
		case LOCAL:
			title = getString(R.string.local_title) + " (" + count + ") ";
			break;
		}

		// Dual-channel titles get the front or rear label by this.position, except the image tab
		// of device type 2, which updateTabHighlight shows only for position 0.
		if (dualChannel) {
			StringBuilder text = new StringBuilder();
			if (deviceType == 2 && fileType == LockMode.IMAGE) {
				text.append(title);
			} else {
				if (position == 0) {
					text.append(getString(R.string.position_front)).append(title);
				} else {
					text.append(getString(R.string.position_rear)).append(title);
				}
			}
			titleTv.setText(text.toString());
		} else {
			titleTv.setText(title);
		}
	}

	/**
	 * Applies one ActionType to the current fragment's selection off the UI thread, one item at a
	 * time, mirroring each removal into the fragment through progress updates. running and isAlive
	 * are checked before each item, so clearing either stops the loop at the next item.
	 */
	public class PlaybackTask extends AsyncTask<Void, Integer, Void> {
		public List<Integer> pendingPositions;
		public List<MediaItem> pendingItems;
		/**
		 * cachedItems is the cache list of the shown tab. For LOCK and UNLOCK, typeItems is the
		 * cache list of the destination tab and otherItems that tab's fragment list, which stays
		 * null if that fragment was never built.
		 */
		public List<MediaItem> cachedItems, typeItems, otherItems;
		public boolean running = true;
		public ActionType action;

		public PlaybackTask(ActionType action) {
			this.action = action;
		}

		@Override
		public Void doInBackground(Void... params) {
			// Works on copies of the selected indexes and the item list, so the UI thread can
			// change the fragment's own lists while this runs.
			pendingPositions = new ArrayList<Integer>();
			pendingPositions.addAll(currentFragment.selectedIndexes);
			pendingItems = new ArrayList<MediaItem>();
			pendingItems.addAll(currentFragment.mediaItems);
			cachedItems = PlaybackCache.getInstance().getItems(currentFragment.position, currentFragment.fileType);
			if (action == ActionType.LOCK) {
				PlaybackFragment fragment = fragmentCache.get(PlaybackCache.getInstance().getCacheKey(currentFragment.position, LockMode.LOCK));
				if (fragment != null) {
					otherItems = fragment.mediaItems;
				}
				typeItems = PlaybackCache.getInstance().getItems(currentFragment.position, LockMode.LOCK);
			} else if (action == ActionType.UNLOCK) {
				PlaybackFragment fragment = fragmentCache.get(PlaybackCache.getInstance().getCacheKey(currentFragment.position, LockMode.UNLOCK));
				if (fragment != null) {
					otherItems = fragment.mediaItems;
				}
				typeItems = PlaybackCache.getInstance().getItems(currentFragment.position, LockMode.UNLOCK);
			}

			int total=pendingPositions.size();
			int counter=0;
			if(!pendingPositions.isEmpty())
			{
				// Walks from the last item down, so every item removed earlier sat above i and i
				// still points at the same item in the fragment's list, which onProgressUpdate
				// reads by position.
				for (int i = pendingItems.size() - 1; i >= 0 && isAlive && running; i--) {
					MediaItem item = pendingItems.get(i);
					Integer index = item.index;
					// Selections hold MediaItem.index values, not list positions. index is a boxed
					// Integer, so remove(index) calls remove(Object) and drops that value; an int
					// would remove by position.
					if (pendingPositions.contains(index)) {
						pendingPositions.remove(index);
						pendingItems.remove(item);
						if (cachedItems != null) {
							cachedItems.remove(item);
						}
						// Reported before the device call, so the UI side removes the item and
						// shows its name without waiting for the action.
						publishProgress(i);
						switch (action) {
						case LOCK:
							// The moved item is passed to PlaybackCache.addItem with the
							// destination tab's cache list and its fragment list.
							ProxyService.getInstance().lockMedia(item);
							PlaybackCache.getInstance().addItem(typeItems, item);
							PlaybackCache.getInstance().addItem(otherItems, item);
							break;
						case UNLOCK:
							ProxyService.getInstance().unlockMedia(item);
							PlaybackCache.getInstance().addItem(typeItems, item);
							PlaybackCache.getInstance().addItem(otherItems, item);
							break;
						case DELETE:
							// Local items are deleted from the local directory by name; device
							// items through ProxyService.
							if (currentFragment.fileType == LockMode.LOCAL) {
								File localDir = FileUtils.getLocalDir();
								new File(localDir, item.name).delete();
							} else {
								ProxyService.getInstance().deleteMedia(item);
							}
							break;
						case DOWNLOAD:						
							break;
						}

						// Pauses after each item while still running. counter starts at 0, so
						// items 1, 11, 21 and so on wait 400 ms and the rest 200 ms; twelve items
						// wait 2 x 400 + 10 x 200 = 2800 ms. counter thus counts items processed
						// while running, as logged below.
						if(isAlive&&running)
						{
							// every tenth item waits longer
							if (counter++ % 10 == 0) {
								try {
									Thread.sleep(400);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			Log.d("app", "Playback->doInBackground["+counter+" / "+total+"]");			
			// Clears only the task's copies; the fragment's lists are changed on the UI thread.
			pendingPositions.clear();
			pendingItems.clear();
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			int i = values[0];
			String message = "";
			// Re-checks the bounds and that the item's index is still selected, so a stale or
			// repeated position changes nothing.
			if (i < currentFragment.mediaItems.size()) {
				MediaItem item = currentFragment.mediaItems.get(i);
				Integer index = item.index;
				if (currentFragment.selectedIndexes.contains(index)) {
					currentFragment.selectedIndexes.remove(index);
					currentFragment.mediaItems.remove(item);
					switch (action) {
					case LOCK:
						StringBuilder lockText = new StringBuilder().append(getString(R.string.title_lock)).append(" '");
						String lockName = item.name;
						// The shown name is rewritten: for lock, "LOCK0001.avi" becomes
						// "MOVI0001.avi" and "LOK12345.mp4" becomes "MOV12345.mp4"; unlock does
						// the reverse with MOVI and MOV; other names stay as they are. replace
						// changes every occurrence in the name.
						if (Pattern.matches("LOCK[0-9]{4}.*", lockName)) {
							lockName = lockName.replace("LOCK", "MOVI");
						} else if (Pattern.matches("LOK[0-9]{4,5}.*", item.name)) {
							lockName = lockName.replace("LOK", "MOV");
						}
						lockText.append(lockName).append("' ");
						message = lockText.toString();
						break;
					case UNLOCK:
						StringBuilder unlockText = new StringBuilder().append(getString(R.string.title_unlock)).append(" '");
						String unlockName = item.name;
						if (Pattern.matches("MOVI[0-9]{4}.*", unlockName)) {
							unlockName = unlockName.replace("MOVI", "LOCK");
						} else if (Pattern.matches("MOV[0-9]{4,5}.*", item.name)) {
							unlockName = unlockName.replace("MOV", "LOK");
						}
						unlockText.append(unlockName).append("' ");
						message = unlockText.toString();
						break;
					case DELETE:
						StringBuilder deleteText = new StringBuilder().append(getString(R.string.title_delete)).append(" '");
						deleteText.append(item.name).append("' ");
						message = deleteText.toString();
						break;
					case DOWNLOAD:
						break;
					}

					// Passes the message to ToastManager for this activity; for DOWNLOAD it stays
					// empty.
					ToastManager.getInstance().setMessage(PlaybackActivity.this, message);
					PlaybackFragment current = currentFragment;
					current.selectAllBox.setText(current.buildSelectionText());
					// When the last item goes while selecting, selection mode is closed by hand:
					// the box is unchecked, the bottom bar hidden and the listener told with show
					// false, which in fragmentListener hides the action buttons.
					if (current.mediaItems.isEmpty() && current.isSelectMode()) {
						current.selectAllBox.setChecked(false);
						current.bottomBar.setVisibility(View.INVISIBLE);
						PlaybackFragment.PlaybackListener listener = current.listener;
						if (listener != null) {
							listener.onSelectModeChanged(current.position, current.fileType, false);
						}
					}
					BaseAdapter adapter = current.adapter;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					PlaybackFragment fragment = currentFragment;
					int position = fragment.position;
					// The title count follows the shrinking list.
					updateTitle(fragment.fileType, fragment.getMediaCount());
				}
			}
		}

		@Override
		public void onPreExecute() {
			Log.d("app", "Playback->onPreExecute");
			// Shows a loading display before the loop; when it is a WifiDialog, its cancel button
			// is revealed and linked to this task through TaskCanceller.
			BaseDialog dialog = ToastManager.getInstance().showLoading(PlaybackActivity.this, 0);
			if(dialog instanceof WifiDialog)
			{
			  WifiDialog wifiDialog = (WifiDialog) dialog;
			  TaskCanceller canceller = new TaskCanceller(this);
			  wifiDialog.cancelBtn.setVisibility(View.VISIBLE);
			  wifiDialog.cancelBtn.setOnClickListener(new CancelClickListener(canceller));
			}
		}

		@Override
		public void onPostExecute(Void result) {
			Log.d("app", "Playback->onPostExecute");
			// Closes the loading display whether the loop finished or was stopped.
			ToastManager.getInstance().dismiss(PlaybackActivity.this);
		}
	}
}
