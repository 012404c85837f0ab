/*
 * Fills a card folder with five files whose contents are their own names, launches the app, and
 * opens the playback screen from the main screen's menu with open. It then switches cameras and
 * tabs and selects rows with longPress and tap. It locks, deletes and downloads through the
 * confirm dialog, and reads each result from the current fragment's media items, the card folder
 * and the local folder. row idles the main looper before finding a row's view, because tap and
 * longPress hand that view to the list's own item handlers.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import app.dvr.ui.manager.PlaybackCache;
import app.dvr.ui.manager.ToastManager;
import app.dvr.ui.settings.ConfirmDialog;
import app.screen.FileUtils;
import app.screen.LockMode;
import dvr.core.device.RecordingDevice;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.cardvr.ui.PlaybackActivity;
import com.zallalor.coredvr.MediaItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8: the playback list of the card, opened from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PlaybackTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void listsLocksDeletesAndDownloads() throws Exception {
		File tf = temp.newFolder("tf");
		for (String name : new String[] {"MOVI0001.mp4", "MOVI0002.mp4", "MOVI0003.mp4", "IMG0004.jpg", "MOVI0005R.mp4"}) {
			// Each file holds its name's bytes, so MOVI0003.mp4 is 12 bytes long, which the
			// download check expects of the copy.
			Files.write(new File(tf, name).toPath(), name.getBytes());
		}
		RecordingDevice.setTfDir(tf);
		RecordingDevice.setKind(1);
		RecordingDevice.setCameras(2);
		AppHost host = new AppHost().launch().settle(Duration.ofSeconds(5));

		PlaybackActivity playback = open(host);
		// The front list holds only the three videos without R; the picture and the R file show
		// elsewhere.
		assertEquals(names("MOVI0001.mp4", "MOVI0002.mp4", "MOVI0003.mp4"), names(playback));

		// the rear camera's list; the front one again is not asked for: a file new on the card stays unknown
		assertEquals(View.VISIBLE, playback.changePositionIv.getVisibility());
		playback.changePositionIv.performClick();
		assertTrue(host.await(() -> names(playback).equals(names("MOVI0005R.mp4")), Duration.ofSeconds(5)));
		File late = new File(tf, "MOVI0006.mp4");
		// Written after the front list was loaded; switching back must still show the old three,
		// and the cache for index 0 unlocked still holds 3 items.
		Files.write(late.toPath(), new byte[1]);
		playback.changePositionIv.performClick();
		host.settle(Duration.ofSeconds(2));
		assertEquals(names("MOVI0001.mp4", "MOVI0002.mp4", "MOVI0003.mp4"), names(playback));
		assertEquals(3, PlaybackCache.getInstance().getItems(0, LockMode.UNLOCK).size());
		// Removed again, so it can't show up in later lists or folder checks.
		late.delete();
		playback.imageTab.performClick();
		assertEquals(names("IMG0004.jpg"), names(playback));
		playback.lockTab.performClick();
		assertEquals(names(), names(playback));

		// lock two: a long press selects the first, a tap the second
		playback.unlockTab.performClick();
		// Row 0 is MOVI0001.mp4 and row 1 is MOVI0002.mp4; locking renames them on the card to
		// LOCK0001.mp4 and LOCK0002.mp4, keeping their numbers.
		longPress(playback, 0);
		tap(playback, 1);
		playback.lockIv.performClick();
		confirm();
		assertTrue(host.await(() -> new File(tf, "LOCK0002.mp4").exists() && names(playback).size() == 1,
				Duration.ofSeconds(5)));
		assertTrue(new File(tf, "LOCK0001.mp4").exists());
		assertEquals(names("MOVI0003.mp4"), names(playback));
		playback.lockTab.performClick();
		// The lock tab lists LOCK0002 before LOCK0001.
		assertEquals(names("LOCK0002.mp4", "LOCK0001.mp4"), names(playback));

		// delete one
		longPress(playback, 0);
		// Row 0 of the lock tab is LOCK0002.mp4, the file the wait expects gone.
		playback.deleteIv.performClick();
		confirm();
		assertTrue(host.await(() -> !new File(tf, "LOCK0002.mp4").exists() && names(playback).size() == 1,
				Duration.ofSeconds(5)));

		// download one: the local tab lists it
		playback.unlockTab.performClick();
		// Row 0 of the unlocked tab is now MOVI0003.mp4, the only one left there.
		row(playback, 0).findViewById(R.id.item_download_iv).performClick();
		File local = new File(FileUtils.getLocalDir(), "MOVI0003.mp4");
		// The copy is complete at 12 bytes, the length of the name it holds, and ToastManager's
		// dialog list is empty.
		assertTrue(host.await(() -> local.length() == 12 && ToastManager.dialogs.isEmpty(), Duration.ofSeconds(5)));
		playback.localTab.performClick();
		assertEquals(names("MOVI0003.mp4"), names(playback));

		// nothing selected
		playback.unlockTab.performClick();
		longPress(playback, 0);
		// A long press and then a tap on the same row select and unselect it, so lock has nothing
		// to act on and shows the toast.
		tap(playback, 0);
		playback.lockIv.performClick();
		assertEquals(playback.getString(R.string.please_select_at_least_one), ShadowToast.getTextOfLatestToast());
		// the select-all box selects every item
		assertTrue(playback.currentFragment.selectAllBox.isEnabled());
		// Select-all covers every item of the current list, whatever was selected before.
		playback.currentFragment.selectAllBox.performClick();
		assertEquals(playback.currentFragment.mediaItems.size(), playback.currentFragment.selectedIndexes.size());

		// the card pulled closes the screen
		RecordingDevice.setTfInserted(false);
		// isFinishing is polled until the screen closes itself on the card's removal.
		assertTrue(host.await(playback::isFinishing, Duration.ofSeconds(3)));
		assertEquals(playback.getString(R.string.tf_card_removed), ShadowToast.getTextOfLatestToast());
	}

	/** The main screen's menu: Playback. */
	static PlaybackActivity open(AppHost host) {
		// The preview tap shows the controls that hold the menu button.
		MainActivity main = (MainActivity) host.top.get();
		main.findViewById(R.id.preview_layout).performClick();
		main.findViewById(R.id.menu_iv).performClick();
		main.playbackItem.performClick();
		// AppHost creates the activity from the start intent during await; currentFragment is
		// waited for as well, since every list is read from it.
		assertTrue(host.await(() -> host.top.get() instanceof PlaybackActivity
				&& ((PlaybackActivity) host.top.get()).currentFragment != null, Duration.ofSeconds(5)));
		return (PlaybackActivity) host.top.get();
	}

	private static List<String> names(String... names) {
		return Arrays.asList(names);
	}

	private static List<String> names(PlaybackActivity playback) {
		List<String> names = new ArrayList<>();
		for (MediaItem item : playback.currentFragment.mediaItems) {
			names.add(item.name);
		}
		return names;
	}

	private static View row(PlaybackActivity playback, int position) {
		// Idling first lets the list lay out its rows, so the child views exist.
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView list = playback.currentFragment.listView;
		// A list holds views only for visible rows, so the child index is the position minus the
		// first visible one: position 3 with row 1 first visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(PlaybackActivity playback, int position) {
		View row = row(playback, position);
		// The position also serves as the id passed to the listener.
		playback.currentFragment.listView.performItemClick(row, position, position);
	}

	/** What the list does on a long press of a row. */
	private static void longPress(PlaybackActivity playback, int position) {
		View row = row(playback, position);
		AbsListView list = playback.currentFragment.listView;
		// Calls the list's long-click listener directly, with the row, position and id as the list
		// would pass them.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
	}

	/**
	 * The latest dialog shown must be a ConfirmDialog; pressing its confirm button carries out the
	 * pending action.
	 */
	private static void confirm() {
		((ConfirmDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
	}
}
