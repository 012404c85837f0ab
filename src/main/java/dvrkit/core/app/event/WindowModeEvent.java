/*
 * A singleton compared by identity; dispatch moves the task to the back only while the app is in
 * front.
 */
package dvrkit.core.app.event;

public final class WindowModeEvent {
	public static final WindowModeEvent INSTANCE = new WindowModeEvent();

	private WindowModeEvent() {
	}
}
