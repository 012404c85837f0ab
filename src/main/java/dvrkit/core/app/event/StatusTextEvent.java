/*
 * A text line without a device; dispatch shows it through the main screens' onMessage.
 */
package dvrkit.core.app.event;

public final class StatusTextEvent {
	public final String text;

	public StatusTextEvent(String text) {
		this.text = text;
	}
}
