/*
 * Turns the registry's view of dash-cams into listener calls for one owner. start reports each
 * matching USB device already plugged in as attached and each configured name as opened, and from
 * then on the broadcast receiver reports plugs and unplugs; stop ends the watching.
 * DeviceRegistry.loadConfig and init have to run before start, since the USB switch, the names and
 * the filter all come from them; without them start reports nothing.
 */
package dvr.core.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Tells the service which dash-cams are there: the configured ones when it starts, the USB ones
 * as they are plugged in and out.
 */
public class DeviceManager {
    public interface DeviceManagerListener {
        void onDeviceAttached(String name);

        void onDeviceDetached(String name);

        void onDeviceOpened(String name);
    }

    public final Context context;
    public final DeviceManagerListener listener;
    /**
     * Guards start, so a second call neither registers the receiver twice nor reports the devices
     * again; stop clears it.
     */
    public boolean started;
    /**
     * True only while usbReceiver is registered, so stop unregisters exactly when start
     * registered.
     */
    public boolean usbWatched;

    public DeviceManager(Context context, DeviceManagerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (DeviceRegistry.usbEnabled) {
            usbWatched = true;
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Registered before the list is read, so a device plugged in during the listing still
            // gets a broadcast.
            context.registerReceiver(usbReceiver, filter);
            for (UsbDevice device : DeviceRegistry.getUsbDevices(context)) {
                listener.onDeviceAttached(device.getDeviceName());
            }
        }
        for (String name : DeviceRegistry.getSessionNames(context)) {
            listener.onDeviceOpened(name);
        }
    }

    public void stop() {
        if (usbWatched) {
            context.unregisterReceiver(usbReceiver);
        }
        started = usbWatched = false;
    }

    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Detaches are filtered too, so unplugging a device the filter does not match calls
            // nothing.
            if (device == null || !DeviceRegistry.matches(device)) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onDeviceAttached(device.getDeviceName());
            } else {
                listener.onDeviceDetached(device.getDeviceName());
            }
        }
    };
}
