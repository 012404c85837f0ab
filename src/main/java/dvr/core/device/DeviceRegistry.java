/*
 * Holds, in static state shared by the whole process, the configured session names, the USB switch
 * and the parsed USB device filter. loadConfig fills the names and the switch from JSON text, init
 * fills the filter from an XML resource, and readers then copy the names or test devices against
 * the filter. Every method locks the class, so a reload cannot interleave with a read. Until init
 * has run the filter is empty and no USB device matches.
 */
package dvr.core.device;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zallalor.ardvr.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The dash-cams the service knows: those named in assets/dvr.json and, when "usb" is true there,
 * the USB devices that res/xml/device_filter.xml matches.
 */
public final class DeviceRegistry {
    /**
     * Set by loadConfig and left as it was when the text fails to parse before reaching "usb";
     * DeviceManager reads it at start to decide whether to watch USB.
     */
    public static boolean usbEnabled;

    private static final List<String> sessionNames = new ArrayList<>();
    // class, vendor-id, product-id of each usb-device of the filter; -1 matches any
    private static final List<int[]> usbFilters = new ArrayList<>();

    private DeviceRegistry() {
    }

    /**
     * dvr.json: {"usb": false, "devices": ["name", ...]}
     */
    public static synchronized void loadConfig(String json) {
        // Cleared first, so a malformed document leaves only the names read before the error, none
        // at all when the text is not a JSON object.
        sessionNames.clear();
        try {
            JSONObject root = new JSONObject(json);
            usbEnabled = root.optBoolean("usb", false);
            JSONArray devices = root.optJSONArray("devices");
            // A missing or non-array "devices" gives null and so no names.
            for (int i = 0; devices != null && i < devices.length(); ++i) {
                sessionNames.add(devices.getString(i));
            }
        } catch (JSONException e) {
            Log.e("MyDvr", "dvr.json: " + e.getMessage());
        }
    }

    /**
     * Reads the USB device filter.
     */
    public static synchronized void init(Context context) {
        // Cleared so a second init replaces the filter instead of adding to it.
        usbFilters.clear();
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.device_filter)) {
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // A missing attribute reads as -1, the wildcard, so a usb-device element with
                    // only vendor-id 5 matches every device whose vendor id is 5.
                    usbFilters.add(new int[]{
                            parser.getAttributeIntValue(null, "class", -1),
                            parser.getAttributeIntValue(null, "vendor-id", -1),
                            parser.getAttributeIntValue(null, "product-id", -1)});
                }
            }
        } catch (Exception e) {
            // A failure part way keeps the filters parsed before it.
            Log.e("MyDvr", "device_filter: " + e.getMessage());
        }
    }

    public static synchronized List<String> getSessionNames(Context context) {
        // A copy, so callers may iterate while loadConfig clears and refills the list.
        return new ArrayList<>(sessionNames);
    }

    /**
     * The attached USB devices that the filter matches.
     */
    public static synchronized List<UsbDevice> getUsbDevices(Context context) {
        List<UsbDevice> result = new ArrayList<>();
        // A null service yields an empty list.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (matches(device)) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    public static synchronized boolean matches(UsbDevice device) {
        for (int[] f : usbFilters) {
            // A class of -1 passes; otherwise the device class or, failing that, any interface
            // class must equal it.
            boolean cls = f[0] < 0 || f[0] == device.getDeviceClass();
            for (int i = 0; !cls && i < device.getInterfaceCount(); ++i) {
                cls = f[0] == device.getInterface(i).getInterfaceClass();
            }
            // Worked: filter {-1, 1234, -1} passes the class and product checks and matches only
            // when the vendor id is 1234.
            if (cls && (f[1] < 0 || f[1] == device.getVendorId())
                    && (f[2] < 0 || f[2] == device.getProductId())) {
                return true;
            }
        }
        // Reached for every device before init or with an empty filter.
        return false;
    }
}
