/*
 * Maps broadcast actions that start with PREFIX to app commands. The part after the prefix chooses
 * either an ActivityStack.sendCommand code or a ProxyService control; unknown suffixes are
 * ignored.
 */
package com.zallalor.cardvr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dvrkit.core.app.util.ActivityStack;

import com.zallalor.dvr.service.ProxyService;

/**
 * The commands other apps send as com.zallalor.ardvr.action.* broadcasts (MainService registers
 * it for senders holding com.zallalor.ardvr.permission.CONTROL): app commands go to MainService's
 * handler, device commands to ProxyService.
 */
public class MainBroadcastReceiver extends BroadcastReceiver {
	public static final String PREFIX = "com.zallalor.ardvr.action.";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent, a missing action or an action without PREFIX all return before any
		// command runs.
		String action = intent == null ? null : intent.getAction();
		if (action == null || !action.startsWith(PREFIX)) {
			return;
		}
		ActivityStack stack = ActivityStack.getInstance();
		// getInstance never returns null; before the service is created, these calls reach its
		// idle instance.
		ProxyService proxy = ProxyService.getInstance();
		// For example, PREFIX followed by START_RECORD leaves START_RECORD, which starts recording
		// through ProxyService.
		switch (action.substring(PREFIX.length())) {
		case "APP_TEST":
			stack.sendCommand(-1, 0L);
			break;
		case "APP_HOME":
			stack.sendCommand(0, 0L);
			break;
		case "APP_ENTER":
			stack.sendCommand(1, 0L);
			break;
		case "APP_EXIT":
			stack.sendCommand(2, 0L);
			break;
		case "APP_ADD_WINDOW":
			stack.sendCommand(4, 0L);
			break;
		case "APP_REMOVE_WINDOW":
			stack.sendCommand(5, 0L);
			break;
		case "APP_ADD_NOTIFICATION":
			stack.sendCommand(7, 0L);
			break;
		case "APP_REMOVE_NOTIFICATION":
			stack.sendCommand(8, 0L);
			break;
		case "START_RECORD":
			proxy.startRecord();
			break;
		case "STOP_RECORD":
			proxy.stopRecord();
			break;
		case "SOS_RECORD":
			proxy.sosRecord();
			break;
		case "SNAPSHOT":
			proxy.takeSnapshot();
			// SNAPSHOT also sends ActivityStack command 12, while CAPTURE_MJPEG only takes the
			// snapshot.
			stack.sendCommand(12, 0L);
			break;
		case "FORMAT_TF":
			proxy.formatTf();
			break;
		case "AUDIO_ON":
			proxy.enableAudio();
			break;
		case "AUDIO_OFF":
			proxy.disableAudio();
			break;
		case "GPS_ON":
			proxy.enableGps();
			break;
		case "GPS_OFF":
			proxy.disableGps();
			break;
		case "REVIEW_HISTORY":
			// Missing extras become position 0, and null for the times array and the three
			// strings.
			proxy.reviewHistory(intent.getIntExtra("position", 0), intent.getLongArrayExtra("times"),
					intent.getStringExtra("source"), intent.getStringExtra("seq"),
					intent.getStringExtra("path"));
			break;
		case "CAPTURE_MJPEG":
			proxy.takeSnapshot();
			break;
		case "CAPTURE_VIDEO":
			proxy.captureVideo();
			break;
		default:
			break;
		}
	}
}
