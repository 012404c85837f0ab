/*
 * handle takes the action, fetches the ProxyService instance and its connection state once, then
 * switches on the action. Queries always get an answer broadcast, reporting the disconnected case
 * as status 0 or index -1. Commands are skipped without a reply when not connected. receiver only
 * forwards to handle, so which actions arrive depends on how it is registered. PREFIX and
 * CAMERA_PREFIX form both the listened-for and the answer action names.
 */
package dvrkit.core.app.event.amap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallalor.coredvr.DvrStatus;
import com.zallalor.dvr.service.ProxyService;

/**
 * The head unit's remote-control broadcasts (steering-wheel keys, voice): connection state and
 * camera queries are answered with a broadcast, the commands go to the dash-cam.
 */
public class RemoteControl {
	// ===== field ======================================================
	public static final String PREFIX = "android.zallalor.action.remote.";
	public static final String CAMERA_PREFIX = "com.zallalor.action.remote.";

	public final Context context;

	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handle(intent);
		}
	};

	public RemoteControl(Context context) {
		this.context = context;
	}

	// ===== internal ===================================================
	public void handle(Intent intent) {
		String action = intent.getAction();
		// A broadcast without an action returns before ProxyService is touched.
		if (action == null) {
			return;
		}
		ProxyService service = ProxyService.getInstance();
		boolean connected = service.isConnected();
		switch (action) {
			// answered with CONNECTSTATUS, extra "status": 1 connected, 0 not
			case PREFIX + "GETCONNECTSTATUS":
				context.sendBroadcast(new Intent(PREFIX + "CONNECTSTATUS").putExtra("status", connected ? 1 : 0));
				break;
			case PREFIX + "STARTRECORD":
				if (connected) {
					ProxyService.getDevice().startRecord();
				}
				break;
			case PREFIX + "TAKEPHOTO":
				if (connected) {
					ProxyService.getDevice().takeSnapshot();
				}
				break;
			// a raw device command: extras "cmd" and "arg"
			case "com.zallalor.ACTION_SEND_KFL_DVR":
				// Without a cmd extra nothing is sent; a missing arg is sent as 0.
				if (connected && intent.hasExtra("cmd")) {
					ProxyService.getDevice().sendCommand(intent.getIntExtra("cmd", 0), intent.getIntExtra("arg", 0));
				}
				break;
			// answered with CAMERAINDEX, extra "index": the camera position shown (-1 not connected)
			case CAMERA_PREFIX + "GETCAMERAINDEX": {
				// The status is only fetched when connected, and a null status also answers -1.
				DvrStatus status = connected ? service.getStatus() : null;
				context.sendBroadcast(new Intent(CAMERA_PREFIX + "CAMERAINDEX").putExtra("index", status != null ? status.position : -1));
				break;
			}
			// the next camera position, as the main screen's position button; extra "index" picks one
			case CAMERA_PREFIX + "CAMERACHANGE": {
				DvrStatus status = connected ? service.getStatus() : null;
				if (status != null) {
					// Positions wrap modulo the count: 2 for a single camera, 3 for multi with
					// deviceType 2, otherwise 4. For example, position 3 of 4 gives 0. An index
					// extra overrides this and is passed as given.
					int count = status.isMultiExt ? (status.deviceType == 2 ? 3 : 4) : 2;
					service.setPosition(intent.getIntExtra("index", (status.position + 1) % count));
				}
				break;
			}
			default:
				break;
		}
	}
}
