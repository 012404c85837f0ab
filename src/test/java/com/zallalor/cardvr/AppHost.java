/*
 * Runs the app's Android side inside a Robolectric test. The constructor points the upgrade server
 * properties at a port on this machine, grants the app's permissions and wires DvrService's binder
 * to its bind intent. launch then builds the launcher screen. await and settle advance the main
 * looper in 100 ms steps, and each step calls follow, which turns every service or activity the
 * app started into a created, running controller. Between steps follow keeps its state in
 * services, with one controller per service class, and in top, the activity in front. Let time
 * pass only through settle or await, or started components are never created.
 */
package com.zallalor.cardvr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zallalor.binddvr.IDvrService;
import com.zallalor.cardvr.ui.GuideActivity;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.dvr.service.DvrService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Android's part while the app runs under Robolectric, and nothing more: the services the app
 * starts are created and started, a bind with DvrService's action reaches DvrService's binder,
 * and the activities the app starts are created and brought to the front.
 */
public final class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, so a second start of the same class reaches the instance
	 * already created; follow drops the entry of a service that stopped itself.
	 */
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The activity in front; follow replaces it each time the app starts one of its own
	 * activities.
	 */
	public ActivityController<? extends Activity> top;
	/** What the app asked of other apps' screens (the installer, AMap). */
	public final List<Intent> otherActivities = new ArrayList<>();

	public AppHost() {
		// the servers the code names are reached on this machine only (a closed port unless a test
		// starts one)
		for (String key : new String[] {"sdkota.ota.url", "upgrade.server.1", "upgrade.server.2"}) {
			// Only unset properties are filled in, so a test that sets one before building the
			// host keeps its value.
			if (System.getProperty(key) == null) {
				System.setProperty(key, "http://127.0.0.1:9/");
			}
		}
		// the user allows what the app asks for
		shadowOf(app).grantPermissions(MainActivity.REQUIRED_PERMISSIONS);
		Intent bind = new Intent(IDvrService.class.getName()).setPackage(app.getPackageName());
		// The binder comes from a DvrService created through service(), so the bound binder and
		// the controller in services are one instance, which a later start of DvrService reuses.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DvrService.class), service(DvrService.class, bind).get().onBind(bind));
	}

	/** The launcher's intent, as the home screen sends it. */
	public AppHost launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, GuideActivity.class);
		// setup takes the activity through create, start and resume, so the screen is in front
		// before settle lets time pass.
		top = Robolectric.buildActivity(GuideActivity.class, intent).setup();
		return settle(Duration.ofSeconds(2));
	}

	/** Lets time pass, creating what the app starts meanwhile. */
	public AppHost settle(Duration duration) {
		await(() -> false, duration);
		return this;
	}

	/** Lets time pass until the condition holds or the time is up; tells whether it holds. */
	public boolean await(BooleanSupplier condition, Duration duration) {
		// One step per 100 ms of the duration, both ends included: 2 s gives 21 checks inside the
		// loop, plus the final one after it.
		for (long ms = 0; ms <= duration.toMillis(); ms += 100) {
			follow();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Moves the main looper's clock on by 100 ms and runs what falls due in that span, so
			// delayed messages fire.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// the device and the engine work on threads of their own, in real time
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		follow();
		// One more follow first, so work posted during the last step still counts.
		return condition.getAsBoolean();
	}

	/**
	 * Picks up services first, then activities, then drops self-stopped services: the && runs
	 * destroy only for a service that stopped itself, and destroy returns its controller, never
	 * null, so the entry also leaves the map.
	 */
	@SuppressWarnings("unchecked")
	private void follow() {
		// Idling first runs posted work that may itself start services or activities, so they are
		// picked up in this same pass.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) resolve(intent, true);
			if (cls != null) {
				// A first start of a class gets id 1; a repeat gets one more than the number of
				// controllers held, so with DvrService and MainService held, a second MainService
				// start gets id 3.
				int id = services.containsKey(cls) ? services.size() + 1 : 1;
				service(cls, intent).withIntent(intent).startCommand(0, id);
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Class<? extends Activity> cls = (Class<? extends Activity>) resolve(intent, false);
			if (cls != null) {
				// A destroyed top is left alone; a live one is paused and stopped, and destroyed
				// only when it is finishing, so a screen left behind stays alive.
				if (top != null && !top.get().isDestroyed()) {
					top.pause().stop();
					if (top.get().isFinishing()) {
						top.destroy();
					}
				}
				top = Robolectric.buildActivity(cls, intent).setup();
			} else {
				// Intents that resolve to no class of this app are kept for tests to inspect.
				otherActivities.add(intent);
			}
		}
		// a service that stopped itself is destroyed
		services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
	}

	/**
	 * Creates the controller on first use with this intent; later calls return the stored one and
	 * ignore the intent.
	 */
	private ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		return controller;
	}

	private Class<?> resolve(Intent intent, boolean service) {
		ComponentName component = intent.getComponent();
		// An implicit intent is matched through the package manager; an explicit one already names
		// its class.
		if (component == null) {
			ResolveInfo info = service ? app.getPackageManager().resolveService(intent, 0)
					: app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				return null;
			}
			component = service ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
					: new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			// A component whose class is not on the test's class path counts as unresolved, the
			// same as no match.
			return null;
		}
	}
}
