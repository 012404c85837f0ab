/*
 * Full-screen player for one group of recorded clips, which plays each item in one of three ways:
 * files from the local directory, remote items downloaded into a temp cache and then played
 * locally, or playback run on the device itself. initViews reads the group, type and start index
 * from the intent and shows only the controls that type supports. playCurrent chooses the path for
 * the current item, and the playbackHandler messages (0 refresh, 1 open, 2 release, 3 toggle, 4
 * seek) drive one IjkMediaPlayer on the UI thread. Device callbacks for download and playback feed
 * bufferRatio, pendingPath and the seek bar.
 */
package com.zallalor.cardvr.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import dvr.core.device.DvrDevice;
import app.dvr.device.AudioFocusDevice;
import app.dvr.preview.view.ViewFactory;
import app.screen.DebugConfig;
import app.screen.FileUtils;
import app.screen.LockMode;
import app.dvr.ui.common.OperationType;
import app.screen.ScreenInfo;
import app.dvr.ui.listener.CompletionListener;
import app.dvr.ui.listener.ConfirmListener;
import app.dvr.ui.listener.ErrorListener;
import app.dvr.ui.listener.PreparedListener;
import app.dvr.ui.listener.PrimaryViewListener;
import app.dvr.ui.listener.ProgressTask;
import app.dvr.ui.listener.SecondaryViewListener;
import app.dvr.ui.listener.SurfaceCallback;
import app.dvr.ui.settings.ConfirmDialog;
import app.dvr.ui.manager.PlaybackCache;
import app.dvr.ui.manager.ToastManager;

import com.zallalor.ardvr.R;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.dvr.service.ProxyService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayingActivity extends BaseActivity implements OnClickListener,
		OnSeekBarChangeListener {
	public static final int DEFAULT_CODE = 0;
	public IjkMediaPlayer mediaPlayer;
	public TextView titleView;
	public FrameLayout previewLayout;
	public View topLayout;
	public ImageView playPauseView;

	public List<MediaItem> mediaItems;
	public List<MediaItem> pairedItems;
	public int groupIndex;
	public LockMode mediaType;

	public boolean isStreaming;

	public int currentIndex;
	public long duration, currentPosition;
	public View seekLayout;
	public TextView currentTimeView, totalTimeView;

	public boolean paused, tracking;
	public SeekBar seekBar;
	public View playerView;
	public SurfaceView surfaceView;

	/**
	 * Re-posted with a 250 ms delay after the user lets go of the seek bar, after
	 * onStartTrackingTouch removed it.
	 */
	public Runnable progressTask = new ProgressTask(this);

	/**
	 * Posted with a 500 ms delay and removed before each re-post, so several quick prev/next taps
	 * start only the last chosen item.
	 */
	public Runnable playCurrentTask = this::playCurrent;

	/**
	 * Resolves name under base and returns the file only if its canonical path begins with base's
	 * canonical path plus a separator; if not, it retries with just the last path component. For
	 * example, "../x.mp4" resolves outside base, so base/x.mp4 is returned instead. It returns
	 * null when both tries land outside base or when canonicalisation throws.
	 */
	private static File fileInside(File base, String name) {
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/tmp2" from matching a base of
			// "/data/tmp".
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			File file = new File(base, name);
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
			file = new File(base, new File(name).getName());
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Does nothing on an empty list. An index left out of range, for example by deletions, falls
	 * back to 0 before the item is read.
	 */
	public final void playCurrent() {
		if (!mediaItems.isEmpty()) {
			currentIndex = currentIndex < mediaItems.size() ? currentIndex
					: 0;
			MediaItem item = mediaItems.get(currentIndex);
			titleView.setText(item.name);
			if (mediaType == LockMode.LOCAL) {
				// resetPlayback queues message 2 (release) before message 1 is sent; both go to
				// the same handler in order, so the old player is gone before case 1 checks that
				// mediaPlayer is null.
				resetPlayback();
				String path = FileUtils.getLocalDir().getAbsolutePath() + "/"
						+ item.name;
				playbackHandler.sendMessage(playbackHandler.obtainMessage(
						1, path));
			} else if (isStreaming) {
				ToastManager.getInstance().showLoading(PlayingActivity.this, null);
				resetPlayback();
				File file = fileInside(FileUtils.getTmpDir(), item.name + ".tmp");
				if (file == null) {
					ToastManager.getInstance().dismiss(PlayingActivity.this);
					return;
				}
				String path = file.getAbsolutePath();
				// A cached path is replayed only if this session's cache list has it and the file
				// still exists on disk; otherwise the item is downloaded to the .tmp file, and
				// onDownloadStart and onDownloadProgress later queue the open.
				if (PlaybackCache.getInstance().cachedPaths.contains(path) && file.exists()) {
					playbackHandler.sendMessage(playbackHandler.obtainMessage(
							1, path));
				} else {
					// 首次本地播放远程需要先缓存
					ProxyService.getDevice().download(item,
							file.getAbsolutePath());
				}
			} else {
				// Device-side playback: the remote device plays the item and reports back through
				// onPlayStarted and onPlayProgress.
				ProxyService.getDevice().play(item);
			}
		}
	}

	/**
	 * Clears the seek bar. It drops queued refresh (0) and open (1) messages, which also ends the
	 * 500 ms refresh loop, then queues a release (2).
	 */
	public final void resetPlayback() {
		updateProgress(0, 0);
		playbackHandler.removeMessages(0);
		playbackHandler.removeMessages(1);
		playbackHandler.sendEmptyMessage(2);
	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_playing);
		Intent intent = getIntent();
		// Extras: "position" picks the group (0 also picks the title colour), "type" the LockMode,
		// and "index" is turned into a list index by PlaybackCache.findIndex.
		groupIndex = intent.getIntExtra("position", 0);
		mediaType = LockMode.get(intent.getStringExtra("type"));
		mediaItems = PlaybackCache.getInstance().getItems(groupIndex, mediaType);
		currentIndex = PlaybackCache.getInstance().findIndex(mediaItems,
				intent.getIntExtra("index", 0));

		titleView = (TextView) findViewById(R.id.title_tv);
		titleView.setTextColor(getResources().getColor(
				groupIndex == 0 ? R.color.forward_txt : R.color.backward_txt));
		previewLayout = (FrameLayout) findViewById(R.id.preview_layout);

		findViewById(R.id.back_iv).setOnClickListener(this);
		findViewById(R.id.prev_iv).setOnClickListener(this);
		findViewById(R.id.next_iv).setOnClickListener(this);

		// Image items get no play, pause, stop or seek controls; isStreaming stays false and
		// pairedItems stays null for them.
		if (mediaType != LockMode.IMAGE) {
			playPauseView = (ImageView) findViewById(R.id.pp_iv);
			playPauseView.setVisibility(View.VISIBLE);
			playPauseView.setOnClickListener(this);
			stopView = (ImageView) findViewById(R.id.stop_iv);
			stopView.setVisibility(View.VISIBLE);
			stopView.setOnClickListener(this);

			// 远程回放需要下载已下载的文件则使用本地回放
			isStreaming = ProxyService.getDevice().getSettings().playMode == 1;
			// The seek row is shown only for players driven in this process: local files or
			// streamed downloads.
			if ((mediaType == LockMode.LOCAL) || isStreaming) {
				findViewById(R.id.seek_layout).setVisibility(View.VISIBLE);
				seekLayout = findViewById(R.id.seek_layout);
				topLayout = findViewById(R.id.top_layout);
				currentTimeView = (TextView) findViewById(R.id.current_tv);
				totalTimeView = (TextView) findViewById(R.id.total_tv);
				seekBar = (SeekBar) findViewById(R.id.seek_bar);
				seekBar.setMax(0);
				seekBar.setOnSeekBarChangeListener(this);
			}

			// Locked and unlocked lists are paired, so an item moved by a lock or unlock operation
			// can be added to the opposite list.
			if (mediaType == LockMode.LOCK) {
				pairedItems = PlaybackCache.getInstance().getItems(groupIndex,
						LockMode.UNLOCK);
			} else if (mediaType == LockMode.UNLOCK) {
				pairedItems = PlaybackCache.getInstance().getItems(groupIndex,
						LockMode.LOCK);
			}
		}
		findViewById(R.id.delete_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.delete_iv).setOnClickListener(this);

		if (mediaType == LockMode.UNLOCK) {
			findViewById(R.id.lock_iv).setVisibility(View.VISIBLE);
			findViewById(R.id.lock_iv).setOnClickListener(this);
		} else if (mediaType == LockMode.LOCK) {
			findViewById(R.id.unlock_iv).setVisibility(View.VISIBLE);
			findViewById(R.id.unlock_iv).setOnClickListener(this);
		}
		// seekBar is non-null only when the seek row was set up above.
		if (seekBar != null) {
			findViewById(R.id.seek_bar_parent).setOnTouchListener(
					new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							Rect rect = new Rect();
							seekBar.getHitRect(rect);
							// Widens the touch target to 500 px above and below the bar. The event
							// is rewritten to the bar's vertical centre, with x clamped to its
							// width; with left 100 and width 600, a touch at x 50 becomes x 0.
							if (event.getY() >= (rect.top - 500)
									&& event.getY() <= (rect.bottom + 500)) {
								float y = rect.top + rect.height() / 2;
								float x = event.getX() - rect.left;
								if (x < 0) {
									x = 0;
								} else if (x > rect.width()) {
									x = rect.width();
								}
								MotionEvent seekEvent = MotionEvent.obtain(
										event.getDownTime(),
										event.getEventTime(), event.getAction(),
										x, y, event.getMetaState());
								return seekBar.onTouchEvent(seekEvent);
							}
							return false;
						}
					});
		}

		// Tapping the preview area toggles the top bar and seek row together; this is only wired
		// when both exist.
		if (topLayout != null && seekLayout != null) {
			previewLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (topLayout != null && seekLayout != null) {
						if (topLayout.getVisibility() != View.VISIBLE) {
							topLayout.setVisibility(View.VISIBLE);
							seekLayout.setVisibility(View.VISIBLE);
						} else {
							topLayout.setVisibility(View.GONE);
							seekLayout.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	@Override
	public void onServiceStop(String message) {
		finish();
	}

	@Override
	public void onCleanup() {
		ToastManager.getInstance().dismiss(PlayingActivity.this);
		ToastManager.getInstance().dismissDialog(PlayingActivity.this);
	}

	@Override
	public void onLeave() {
		PlaybackCache.getInstance().clear();
	}

	@Override
	public void onDisconnected(DvrDevice sender) {
		ToastManager.getInstance().showToast(PlayingActivity.this,
				R.string.dvr_device_disconnected, 2000);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.prev_iv:
			if (isStreaming) {
				stopPlayback();
			}
			removeTask(playCurrentTask);
			// The delayed playCurrentTask starts the new item, while the title changes at once.
			currentIndex = (currentIndex + mediaItems.size() + 1)
					% mediaItems.size();
			titleView.setText(mediaItems.get(currentIndex).name);
			postTask(playCurrentTask, 500);
			break;
		case R.id.next_iv:
			if (isStreaming) {
				stopPlayback();
			}
			removeTask(playCurrentTask);
			// Adding size before subtracting keeps the dividend non-negative, so index 0 in a list
			// of 5 wraps to (0+5-1)%5 = 4.
			currentIndex = (currentIndex + mediaItems.size() - 1)
					% mediaItems.size();
			titleView.setText(mediaItems.get(currentIndex).name);
			postTask(playCurrentTask, 500);
			break;
		case R.id.pp_iv:// 播放暂停按钮事件处理
			// When paused, the current item is reopened after the debounce; otherwise the local
			// player toggles through message 3, or the device toggles its own playback.
			if (paused) {
				removeTask(playCurrentTask);
				postTask(playCurrentTask, 500);
			} else {
				if (mediaType == LockMode.LOCAL || isStreaming) {
					playbackHandler.sendEmptyMessage(3);
				} else {
					ProxyService.getDevice().togglePlayback();
				}
			}
			break;
		case R.id.stop_iv:
			stopPlayback();
			break;
		case R.id.lock_iv:
			confirmOperation(OperationType.LOCK);
			break;
		case R.id.unlock_iv:
			confirmOperation(OperationType.UNLOCK);
			break;
		case R.id.delete_iv:
			confirmOperation(OperationType.DELETE);
			break;
		}
	}
	public ImageView stopView;
	/**
	 * Device playback is stopped on the device. Local and streamed playback release the player,
	 * and while a download is unfinished (bufferRatio below 1) the device download is called with
	 * null item and path.
	 */
	public final void stopPlayback() {
		removeTask(playCurrentTask);
		if (mediaType != LockMode.LOCAL && !isStreaming) {
			ProxyService.getDevice().stopPlayback();
		} else {
			resetPlayback();
			if (bufferRatio != 1.0f) {
				ProxyService.getDevice().download(null, null);
			}
		}
	}

	/**
	 * Runs one lock, unlock or delete on the current item: it stops playback first, changes the
	 * lists in the background, and then moves to a neighbouring item.
	 */
	public class OperationTask extends AsyncTask<Void, String, Void> {
		public OperationType operation;

		public OperationTask(OperationType operation) {
			this.operation = operation;
		}

		@Override
		public void onPreExecute() {
			Log.d("app", "Playing->onPreExecute");
			ToastManager.getInstance().showLoading(PlayingActivity.this, 0);
			stopPlayback();
		}

		@Override
		public Void doInBackground(Void... unused) {
			// The item is removed from mediaItems before the operation and PlaybackCache is told
			// the group changed; lock and unlock also add it to pairedItems and notify that list's
			// mode.
			if (currentIndex < mediaItems.size()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// isAlive is checked after the 200 ms sleep, so nothing is changed if the activity
				// has gone by then.
				if (isAlive) {
					MediaItem item = mediaItems.get(currentIndex);
					mediaItems.remove(item);
					PlaybackCache.getInstance().notifyChanged(groupIndex, mediaType);
					switch (operation) {
					case DELETE:
						publishProgress(getString(R.string.title_delete) + " '"
								+ item.name + "' ");
						if (mediaType == LockMode.LOCAL) {
							File file = FileUtils.getLocalDir();
							// Local deletion goes through fileInside so only a file inside the
							// local directory is deleted; a null result deletes nothing.
							File target = fileInside(file, item.name);
							if (target != null) {
								target.delete();
							}
						} else {
							ProxyService.getDevice().delete(item);
						}
						break;
					case LOCK:
						publishProgress(getString(R.string.title_lock) + " '"
								+ item.name + "' ");
						ProxyService.getDevice().lock(item);
						PlaybackCache.getInstance().addItem(pairedItems, item);
						PlaybackCache.getInstance().notifyChanged(groupIndex, LockMode.LOCK);
						break;
					case UNLOCK:
						publishProgress(getString(R.string.title_unlock) + " '"
								+ item.name + "' ");
						ProxyService.getDevice().unlock(item);
						PlaybackCache.getInstance().addItem(pairedItems, item);
						PlaybackCache.getInstance().notifyChanged(groupIndex, LockMode.UNLOCK);
						break;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		public void onProgressUpdate(String... values) {
			ToastManager.getInstance().setMessage(PlayingActivity.this, values[0]);
		}

		@Override
		public void onPostExecute(Void unused) {
			Log.d("app", "Playing->onPostExecute");
			ToastManager.getInstance().dismiss(PlayingActivity.this);
			// With the item removed, the index steps back one and wraps: removing index 2 from 5
			// items leaves 4, and (2+4-1)%4 = 1; index 0 goes to 3. An empty list closes the
			// activity.
			if (!mediaItems.isEmpty()) {
				currentIndex = (currentIndex + mediaItems.size() - 1)
						% mediaItems.size();
				MediaItem item = mediaItems.get(currentIndex);
				titleView.setText(item.name);
				if (mediaType == LockMode.LOCAL) {
					resetPlayback();
					String path = FileUtils.getLocalDir().getAbsolutePath() + "/"
							+ item.name;
					playbackHandler.sendMessage(playbackHandler.obtainMessage(
							1, path));
				} else if (isStreaming) {
					ToastManager.getInstance().showLoading(PlayingActivity.this, null);
					resetPlayback();
					File file = fileInside(FileUtils.getTmpDir(), item.name + ".tmp");
					if (file == null) {
						ToastManager.getInstance().dismiss(PlayingActivity.this);
						return;
					}
					String path = file.getAbsolutePath();
					if (PlaybackCache.getInstance().cachedPaths.contains(path) && file.exists()) {
						playbackHandler.sendMessage(playbackHandler.obtainMessage(
								1, path));
					} else {
						// 首次本地播放远程需要先缓存
						ProxyService.getDevice().download(item,
								file.getAbsolutePath());
					}
				} else {
					ProxyService.getDevice().play(item);
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Builds "<title> '<name>' ?" for the current item and shows a ConfirmDialog whose tag carries
	 * the operation for dialogCallback. An out-of-range index shows nothing.
	 */
	public final void confirmOperation(OperationType operation) {
		if (currentIndex < mediaItems.size()) {
			MediaItem item = mediaItems.get(currentIndex);
			String title = null;
			String content = null;
			switch (operation) {
			case UNLOCK:
				title = getString(R.string.title_unlock);
				content = title + " '" + item.name + "' ?";
				break;
			case LOCK:
				title = getString(R.string.title_lock);
				content = title + " '" + item.name + "' ?";
				break;
			case DELETE:
				title = getString(R.string.title_delete);
				content = title + " '" + item.name + "' ?";
				break;
			}
			if (title != null && content != null) {
				ConfirmDialog confirmDialog = new ConfirmDialog(this, 0.4f, 0,
						title, content, 0);
				confirmDialog.listener = dialogCallback;
				confirmDialog.tag = operation;
				confirmDialog.show();
			}
		}
	}

	public ConfirmDialog.Listener dialogCallback = new ConfirmListener(this);

	/**
	 * Fraction of the current download received: 1.0 when none is running or it has finished, 0.0
	 * at start. It sets the secondary progress and limits seeking.
	 */
	public float bufferRatio = 1.0f;
	/**
	 * Temp path waiting to be opened; it is set when a download starts and cleared once the open
	 * is queued or the download ends.
	 */
	public String pendingPath = null;

	@Override
	public void onDownloadComplete(DvrDevice sender, String path) {
		bufferRatio = 1.0f;
		pendingPath = null;
		ToastManager.getInstance().dismiss(PlayingActivity.this);
		PlaybackCache manager = PlaybackCache.getInstance();
		// keep at most ten cached files, deleting the oldest one first
		if (manager.cachedPaths.size() > 9) {
			String oldest = manager.cachedPaths.removeFirst();
			new File(oldest).delete();
		}
		manager.cachedPaths.addLast(path);
	}

	@Override
	public void onDownloadStart(DvrDevice sender, String path) {
		bufferRatio = 0.0f;
		pendingPath = path;
		ToastManager.getInstance().showLoading(PlayingActivity.this, null);
	}

	@Override
	public void onDownloadProgress(DvrDevice sender, int every, int total) {
		// Float division; with total 0 this gives infinity or NaN rather than throwing.
		bufferRatio = (float) every / total;
		// start playing once the download is complete or has buffered enough
		if (pendingPath != null && (every >= total || every >= 2.097152E7f)) {
			playbackHandler.sendMessage(playbackHandler.obtainMessage(
					1, pendingPath));
			pendingPath = null;
		}
	}

	@Override
	public void onDvrStatus(DvrDevice sender, DvrStatus dvrConfig) {
		// A missing TF card ends playback, since the items it held are gone.
		if (!dvrConfig.isTfExist) {
			ToastManager.getInstance().showToast(PlayingActivity.this, R.string.tf_card_removed,
					2000);
			finish();
		}
	}

	@Override
	public void onPlayStarted(DvrDevice sender) {
		startPlayback();
	}

	/**
	 * Runs on the thread that created the activity, so player calls and view updates here happen
	 * in order with the UI.
	 */
	public Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// periodic progress refresh
				if (msg.obj instanceof Boolean && (Boolean) msg.obj) {
					ToastManager.getInstance().dismiss(PlayingActivity.this);
					startPlayback();
				}
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					duration = mediaPlayer.getDuration();
					currentPosition = mediaPlayer.getCurrentPosition();
					if (seekBar != null) {
						seekBar.setEnabled(!paused && bufferRatio != 0.0f);
					}
					// Milliseconds are shown as whole seconds; the seek bar works in seconds.
					updateProgress((int) (currentPosition / 1000),
							(int) (duration / 1000));
				}
				// Re-queues itself every 500 ms until resetPlayback removes message 0.
				sendEmptyMessageDelayed(0, 500);
			}
				break;

			case 1: {
				// open the given path in a new player
				String path = (String) msg.obj;
				// A path is opened only with a surface ready and no existing player; otherwise the
				// message is dropped.
				if (surfaceView != null && mediaPlayer == null) {
					mediaPlayer = new IjkMediaPlayer();
					mediaPlayer.setOnPreparedListener(new PreparedListener(
							PlayingActivity.this));
					mediaPlayer.setOnCompletionListener(new CompletionListener(
							PlayingActivity.this));
					mediaPlayer.setOnErrorListener(new ErrorListener(
							PlayingActivity.this));
					try {
						mediaPlayer.setDataSource(path);
						mediaPlayer.setDisplay(surfaceView.getHolder());
						// Preparation is asynchronous, so prepared, completion and error are
						// reported through the listeners set above.
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						// as on a play error: the player is released, so a later open makes a new one
						resetPlayback();
					}
				}
			}
				break;

			case 2:
				// release the player
				ToastManager.getInstance().dismiss(PlayingActivity.this);
				releasePlayer();
				break;

			case 3: {
				// toggle play and pause
				if (mediaPlayer != null && !paused) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						paused = false;
						updatePlayState(false);
					} else {
						mediaPlayer.start();
						startPlayback();
					}
				} else {
					// With no player, or while paused, the toggle releases and reopens the current
					// item.
					releasePlayer();
					playCurrent();
				}
			}
				break;

			case 4:
				// seek to the given second
				if (msg.obj instanceof Integer) {
					// The payload is in seconds, while IjkMediaPlayer.seekTo takes milliseconds.
					int progress = (Integer) msg.obj;
					if (mediaPlayer != null) {
						mediaPlayer.seekTo(progress * 1000);
					}
				}
				break;
			}
		}
	};

	public final void startPlayback() {
		paused = false;
		updatePlayState(true);
	}

	/**
	 * Stops and releases the player, then marks the state paused, so a later message 1 can build a
	 * fresh one.
	 */
	public final void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		paused = true;
		updatePlayState(false);
	}

	public final void updatePlayState(boolean playing) {
		if (playPauseView != null) {
			playPauseView.setImageResource(playing ? R.drawable.pause
					: R.drawable.play);
		}
		if (seekBar != null) {
			// The bar can be dragged only while not paused and with some data buffered.
			seekBar.setEnabled(!paused && bufferRatio != 0.0f);
			if (paused) {
				updateProgress(0, 0);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The progress is read back from the bar itself, so the label shows its stored value.
		progress = seekBar.getProgress();
		if (currentTimeView != null) {
			currentTimeView.setText(String.format("%02d:%02d",
					(progress / 60), (progress % 60)));
		}
	}

	/**
	 * tracking stops updateProgress from moving the thumb while the user drags it.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		removeTask(progressTask);
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		if (mediaType == LockMode.LOCAL || isStreaming) {
			// During a download the seek is capped at 80% of the buffered part: max 300 s at ratio
			// 0.5 gives 120, so a drop at 200 seeks to 120.
			if(bufferRatio == 1.0f) {
				playbackHandler.sendMessage(playbackHandler.obtainMessage(
						4, progress));
			} else {
				int max = (int) (seekBar.getMax() * bufferRatio * 0.8f);
				playbackHandler.sendMessage(playbackHandler.obtainMessage(
					4, Math.min(progress, max)));
			}
		} else {
			ProxyService.getDevice().seekTo(progress);
		}
		postTask(progressTask, 250);
	}

	@Override
	public void onResume() {
		super.onResume();
		DvrDevice service = ProxyService.getDevice();
		if (service instanceof AudioFocusDevice) {
			((AudioFocusDevice) service)
					.sendCommand("request_audio_focus");
		}

		// Local and streamed playback draw into a SurfaceView that is made once and kept; the
		// SurfaceCallback is told when it is ready.
		if (mediaType == LockMode.LOCAL || isStreaming) {
			if (surfaceView == null) {
				surfaceView = new SurfaceView(PlayingActivity.this);
				surfaceView.getHolder().addCallback(
						new SurfaceCallback(PlayingActivity.this));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
				surfaceView.setLayoutParams(params);
				previewLayout.addView(surfaceView);
			}
		} else {
			View view;
			if (DebugConfig.debug) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
				view = ViewFactory.createDebugPreview(PlayingActivity.this,
						previewLayout, params, new PrimaryViewListener(
								PlayingActivity.this));
			} else {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
				view = ViewFactory.createPreview(PlayingActivity.this,
						previewLayout, params, new SecondaryViewListener(
								PlayingActivity.this));
			}
			if (view != null) {
				this.playerView = view;
				// Full screen defaults to landscape, but a saved "is_full_screen" preference
				// overrides it.
				boolean fullScreen = ScreenInfo.getInstance().screenWidth > ScreenInfo
						.getInstance().screenHeight;
				SharedPreferences sp = getSharedPreferences(
						"dvr_app_shared", Context.MODE_PRIVATE);
				fullScreen = sp.getBoolean("is_full_screen", fullScreen);
				if (playerView != null) {
					ViewGroup.LayoutParams layoutParams = playerView
							.getLayoutParams();
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

					if (!fullScreen && ScreenInfo.getInstance().screenWidth != 0
							&& ScreenInfo.getInstance().screenHeight != 0) {
						int headHeight = (int) getResources().getDimension(
								R.dimen.head_size)
								+ (int) ((seekBar != null)?getResources()
										.getDimension(R.dimen.tab_size):0);
						int player_height = 0;
						// The height is a 16:9 frame from the width, plus a fifth of the height in
						// portrait. At 1080x1920 that is 607 + 384 = 991, used only if it fits
						// under 1920 minus the header and tab heights; otherwise the view fills
						// its parent.
						player_height = ScreenInfo.getInstance().screenWidth * 9 / 16;
						player_height += (ScreenInfo.getInstance().screenHeight > ScreenInfo
								.getInstance().screenWidth) ? ScreenInfo.getInstance().screenHeight / 5 : 0;
						// 如果判定根据比例尺寸会画面超出屏幕则仍采用铺满屏幕模式
						if (player_height < (ScreenInfo.getInstance().screenHeight - headHeight)) {
							layoutParams.width = ScreenInfo.getInstance().screenWidth;
							layoutParams.height = player_height;
						}
					}
					playerView.setLayoutParams(layoutParams);
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Only device-side playback holds a preview view that must be released when the activity
		// leaves the foreground.
		if (mediaType != LockMode.LOCAL && !isStreaming) {
			playerView = null;
			ViewFactory.releasePreview(PlayingActivity.this);
		}
		DvrDevice service = ProxyService.getDevice();
		if (service instanceof AudioFocusDevice) {
			((AudioFocusDevice) service)
					.sendCommand("abandon_audio_focus");
		}
		super.onPause();
	}

	/**
	 * maxProgress and progress are in seconds, and secondary progress is maxProgress times
	 * bufferRatio. When a duration is known, the labels round milliseconds to seconds instead:
	 * (59800+250)/1000 = 60 shows "01:00".
	 */
	public final void updateProgress(int progress, int maxProgress) {
		if (seekBar != null) {
			seekBar.setMax(maxProgress);
			int secondaryProgress = (int) (maxProgress * bufferRatio);
			seekBar.setSecondaryProgress(secondaryProgress);
			if (totalTimeView != null) {
				if(maxProgress == 0 || duration == 0) {
					totalTimeView.setText(String.format("%02d:%02d",
							(maxProgress / 60), (maxProgress % 60)));
				} else {
					int totalTime = (int) ((duration + 250) / 1000);
					totalTimeView.setText(String.format("%02d:%02d",
							(totalTime / 60), (totalTime % 60)));
				}
			}
			// While dragging, only the maximum and total time change, so the thumb stays under the
			// user's finger.
			if (tracking) {
				return;
			}
			seekBar.setProgress(progress);
			if (currentTimeView != null) {
				if (progress == 0 || currentPosition == 0) {
					currentTimeView.setText(String.format("%02d:%02d",
							(progress / 60), (progress % 60)));
				} else {
					int elapseTime = (int) ((currentPosition + 250) / 1000);
					currentTimeView.setText(String.format("%02d:%02d",
							(elapseTime / 60), (elapseTime % 60)));
				}
			}
		}
	}

	@Override
	public void onPlayStopped(DvrDevice sender) {
		paused = true;
		updatePlayState(false);
	}

	@Override
	public void onPlayPaused(DvrDevice sender) {
		paused = false;
		updatePlayState(false);
	}

	@Override
	public void onPlayProgress(DvrDevice sender, int currentPosition, int duration) {
		updateProgress(currentPosition, duration);
	}

	@Override
	public void onNotify(DvrDevice sender) {
	}

	@Override
	public void onDownloadFailed(DvrDevice sender, String path) {
		bufferRatio = 1.0f;
		pendingPath = null;
		ToastManager.getInstance().dismiss(PlayingActivity.this);
	}
}
