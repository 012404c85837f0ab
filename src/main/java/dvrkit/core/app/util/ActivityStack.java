/*
 * Registered as lifecycle callbacks, it keeps the activities from creation to destruction and
 * counts the started ones. A change between zero and one started activity calls
 * MainService.updateWindowState. dispatch may be called from any thread: it moves to the main
 * looper, then deliver copies the list under the lock and routes the event by class, to toMain for
 * MainEventListener screens and to toBase for BaseActivity screens, so one screen may get both.
 * StatusEvent takes its own path, which tracks the camera position across calls in lastPosition.
 */
package dvrkit.core.app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.dvr.main.ui.AppEvent;
import app.lib.system.AppHolder;
import app.dvr.main.ui.listener.MainEventListener;
import dvr.core.device.DvrDevice;
import dvrkit.core.app.event.AdasVerifiedEvent;
import dvrkit.core.app.event.BackgroundEvent;
import dvrkit.core.app.event.ConnectedEvent;
import dvrkit.core.app.event.DisconnectedEvent;
import dvrkit.core.app.event.ExitEvent;
import dvrkit.core.app.event.FormatFinishedEvent;
import dvrkit.core.app.event.FormatStartedEvent;
import dvrkit.core.app.event.LinkEvent;
import dvrkit.core.app.event.MediaListEvent;
import dvrkit.core.app.event.MessageEvent;
import dvrkit.core.app.event.ProgressEvent;
import dvrkit.core.app.event.RebootedEvent;
import dvrkit.core.app.event.SettingsEvent;
import dvrkit.core.app.event.StatusEvent;
import dvrkit.core.app.event.StatusTextEvent;
import dvrkit.core.app.event.WindowModeEvent;

import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.ui.BaseActivity;
import com.zallalor.dvr.service.ProxyService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's activities, oldest first, kept from the Application's lifecycle callbacks, and the hub
 * that hands the main service's events to them: dispatch turns each event into calls of the
 * activities' MainEventListener methods and BaseActivity hooks on the main thread. It tells
 * MainService when the app comes to the front and when it leaves it.
 */
public final class ActivityStack implements Application.ActivityLifecycleCallbacks {
	// ===== field ======================================================
	private static ActivityStack instance;

	private final Application application;
	/**
	 * Assigned outside this class. While it is null, sendCommand, Controller.init and the start
	 * and stop callbacks skip their work.
	 */
	public MainService service;
	public final Controller controller = new Controller();

	/**
	 * Guarded by this. Oldest first and newest last, which getActivity and the WindowModeEvent
	 * branch rely on.
	 */
	private final List<Activity> activities = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Changed only in lifecycle callbacks on the main thread, so it is read without the lock.
	 */
	private int startedCount;
	/**
	 * The last camera position seen in a StatusEvent, or -1 for none. Resetting it on disconnect
	 * keeps the first status after reconnecting from counting as a channel change.
	 */
	private int lastPosition = -1;

	/**
	 * The e-dog states the "others" tab of the settings shows: init asks AMap for them again, its
	 * answer updates MainService's flags.
	 */
	public final class Controller {
		public void init() {
			if (service != null) {
				service.requestAmapStatus();
			}
		}
	}

	// ===== api ========================================================
	/**
	 * One per application (a new application, e.g. a restarted process, starts an empty stack).
	 */
	public static synchronized ActivityStack getInstance() {
		Application app = AppHolder.getApplication();
		// Compared by identity; a different Application gets a fresh stack with an empty list and
		// zeroed counters.
		if (instance == null || instance.application != app) {
			instance = new ActivityStack(app);
		}
		return instance;
	}

	private ActivityStack(Application application) {
		this.application = application;
	}

	/**
	 * The newest live activity of that class, or null.
	 */
	public synchronized Activity getActivity(Class<?> cls) {
		// Walks from the end so the newest match wins. Finishing activities are skipped, though
		// they stay in the list until onActivityDestroyed.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (cls.isInstance(activity) && !activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	public boolean contains(Class<?> cls) {
		return getActivity(cls) != null;
	}

	public synchronized boolean isEmpty() {
		return activities.isEmpty();
	}

	/**
	 * True while one of the app's activities is started.
	 */
	public boolean isForeground() {
		// Counts started activities, not resumed ones, so an activity that is paused but not
		// stopped still counts.
		return startedCount > 0;
	}

	/**
	 * Sends a message to the main service's handler (see MainService.handler for the codes).
	 */
	public void sendCommand(int what, long delay) {
		MainService s = service;
		if (s != null) {
			// Only a what code is sent, delayed by delay milliseconds. With no service set, the
			// message is lost, not kept for later.
			s.handler.sendEmptyMessageDelayed(what, delay);
		}
	}

	/**
	 * An app event to the main service: RESUME (the main screen is in front) takes the floating
	 * window off the screen (msg 10).
	 */
	public void post(AppEvent event) {
		// Every other AppEvent is ignored here.
		if (event == AppEvent.RESUME) {
			sendCommand(10, 0L);
		}
	}

	/**
	 * Hands an event to every live activity, on the main thread.
	 */
	public void dispatch(final Object event) {
		// On the main thread, the event is delivered before dispatch returns. From any other
		// thread it is queued, so the caller cannot count on it having arrived.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(event);
				}
			});
		}
	}

	// ===== dispatch ===================================================
	private void deliver(Object event) {
		List<Activity> targets;
		synchronized (this) {
			// The copy lets hooks finish or start activities during delivery without changing the
			// list being iterated.
			targets = new ArrayList<>(activities);
		}
		if (event instanceof StatusEvent) {
			StatusEvent e = (StatusEvent) event;
			// A null status counts as position -1. moved needs both positions known and different:
			// 0 then 1 sets it, -1 then 1 does not. lastPosition is updated even for a null
			// status.
			int position = e.status != null ? e.status.position : -1;
			boolean moved = lastPosition != -1 && position != -1 && position != lastPosition;
			lastPosition = position;
			for (Activity activity : targets) {
				// Unlike the generic path, finishing activities are not skipped here. A screen
				// that is both a BaseActivity and a main screen gets onDvrStatus once, through the
				// BaseActivity branch.
				if (activity instanceof BaseActivity && e.status != null) {
					((BaseActivity) activity).onDvrStatus(e.device, e.status);
					if (moved) {
						((BaseActivity) activity).onChannelChanged(e.device, position);
					}
				} else if (activity instanceof MainEventListener && e.status != null) {
					((MainEventListener) activity).onDvrStatus(e.device, e.status);
				}
			}
			// Returning here keeps a StatusEvent out of toMain's onDeviceEvent fallback.
			return;
		}
		for (Activity activity : targets) {
			if (activity.isFinishing()) {
				continue;
			}
			// The exit and window-mode singletons are compared by identity and stop here, so no
			// hook sees them.
			if (event == ExitEvent.INSTANCE) {
				activity.finish();
				continue;
			}
			if (event == WindowModeEvent.INSTANCE) {
				// Only the newest activity moves the task back, and only while one is started. If
				// the newest is finishing, it was skipped above and nothing moves.
				if (isForeground() && activity == targets.get(targets.size() - 1)) {
					activity.moveTaskToBack(true);
				}
				continue;
			}
			// An activity implementing both interfaces gets both calls, the main-screen hook
			// first.
			if (activity instanceof MainEventListener) {
				toMain((MainEventListener) activity, event);
			}
			if (activity instanceof BaseActivity) {
				toBase((BaseActivity) activity, event);
			}
		}
	}

	private void toMain(MainEventListener l, Object event) {
		if (event instanceof ConnectedEvent) {
			l.onDvrReady(((ConnectedEvent) event).device);
		} else if (event instanceof DisconnectedEvent) {
			// Only main screens reset it, so with none open the old position is kept.
			lastPosition = -1;
			l.onDvrDisconnected();
		} else if (event instanceof RebootedEvent) {
			l.onDvrRefresh(((RebootedEvent) event).device);
		} else if (event instanceof SettingsEvent) {
			l.onSettingsChanged(((SettingsEvent) event).device, ((SettingsEvent) event).settings);
		} else if (event instanceof FormatStartedEvent) {
			l.onFormatStart(((FormatStartedEvent) event).device);
		} else if (event instanceof FormatFinishedEvent) {
			l.onFormatFinished(((FormatFinishedEvent) event).device);
		} else if (event instanceof MessageEvent) {
			l.onMessage(((MessageEvent) event).msg);
		} else if (event instanceof StatusTextEvent) {
			l.onMessage(((StatusTextEvent) event).text);
		} else if (event instanceof AdasVerifiedEvent) {
			// The event's device is not passed on; the state is read from ProxyService at delivery
			// time.
			l.onAdasStateChanged(ProxyService.adasState);
		} else if (event instanceof LinkEvent) {
			LinkEvent e = (LinkEvent) event;
			// Kinds other than 0 to 2 end here for main screens and are left to toBase.
			if (e.kind == LinkEvent.CONNECTING) {
				l.onDvrConnecting();
			} else if (e.kind == LinkEvent.REFRESH) {
				l.onDvrRefresh(e.device);
			} else if (e.kind == LinkEvent.FRAME_RATE) {
				l.onFrameRate(e.device, e.arg1, e.arg2);
			}
		} else if (event != BackgroundEvent.INSTANCE) {
			DvrDevice device = deviceOf(event);
			if (device != null) {
				l.onDeviceEvent(device);
			}
		}
	}

	private void toBase(BaseActivity a, Object event) {
		if (event == BackgroundEvent.INSTANCE) {
			a.onLeave();
		} else if (event instanceof DisconnectedEvent) {
			a.onDisconnected(((DisconnectedEvent) event).device);
		} else if (event instanceof MediaListEvent) {
			MediaListEvent e = (MediaListEvent) event;
			a.onPlaybackList(e.device, e.index, e.mediaItems);
		} else if (event instanceof ProgressEvent) {
			ProgressEvent e = (ProgressEvent) event;
			a.onDownloadProgress(e.device, e.num, e.totalSize);
		} else if (event instanceof LinkEvent) {
			LinkEvent e = (LinkEvent) event;
			switch (e.kind) {
			case LinkEvent.LOADING:
				a.onStartLoading(e.device);
				break;
			case LinkEvent.PLAYBACK_PREPARED:
				a.onPlaybackPrepared(e.device, e.arg1);
				break;
			case LinkEvent.PLAYBACK_ERROR:
				a.onPlaybackError(e.device, e.arg1);
				break;
			case LinkEvent.DOWNLOAD_START:
				a.onDownloadStart(e.device, e.text);
				break;
			case LinkEvent.DOWNLOAD_COMPLETE:
				a.onDownloadComplete(e.device, e.text);
				break;
			case LinkEvent.DOWNLOAD_FAILED:
				a.onDownloadFailed(e.device, e.text);
				break;
			case LinkEvent.PLAY_STARTED:
				a.onPlayStarted(e.device);
				break;
			case LinkEvent.PLAY_PAUSED:
				a.onPlayPaused(e.device);
				break;
			case LinkEvent.PLAY_STOPPED:
				a.onPlayStopped(e.device);
				break;
			case LinkEvent.PLAY_PROGRESS:
				a.onPlayProgress(e.device, e.arg1, e.arg2);
				break;
			case LinkEvent.COMMAND_DONE:
				a.onNotify(e.device);
				break;
			case LinkEvent.SERVICE_STOP:
				a.onServiceStop(e.text);
				break;
			// Kinds 0 to 2 and unknown values do nothing for BaseActivity screens.
			default:
				break;
			}
		}
	}

	/**
	 * Every device event carries its device in a public field named device.
	 */
	private static DvrDevice deviceOf(Object event) {
		try {
			// getField sees only public fields, including inherited ones. A missing field throws
			// NoSuchFieldException, a ReflectiveOperationException, and a value that is not a
			// DvrDevice also gives null.
			Object device = event.getClass().getField("device").get(event);
			return device instanceof DvrDevice ? (DvrDevice) device : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	// ===== lifecycle ==================================================
	@Override
	public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
		// Added at creation, not at start, so a created but stopped activity still receives
		// events.
		synchronized (this) {
			activities.add(activity);
		}
		// a new main screen starts linking to the device once its onCreate is done
		if (activity instanceof MainEventListener) {
			// Posted so onDvrConnecting runs after onCreate returns; the isFinishing check drops
			// the call if the screen finished in the meantime.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						((MainEventListener) activity).onDvrConnecting();
					}
				}
			});
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment means only the 0 to 1 step notifies the service. For example, the first
		// of two starts notifies and the second does not. A start while service is null is never
		// reported later.
		if (startedCount++ == 0 && service != null) {
			service.updateWindowState(true);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The guard keeps the count from going negative on a stop without a matching start; only
		// the 1 to 0 step notifies the service.
		if (startedCount > 0 && --startedCount == 0 && service != null) {
			service.updateWindowState(false);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (this) {
			// An activity that was never added leaves the list unchanged.
			activities.remove(activity);
		}
	}
}
