/*
 * A single callback, which DvrClient.open calls only when registration returned a non-zero session
 * id.
 */
package app.dvr.device.listener;

import app.dvr.client.DvrClient;

/**
 * Told when a DvrClient has its session with the service: its device can take commands.
 */
public interface DeviceEventListener {
    void onReady(DvrClient client);
}
