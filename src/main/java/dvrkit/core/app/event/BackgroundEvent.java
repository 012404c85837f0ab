/*
 * A singleton compared by identity; dispatch calls onLeave on BaseActivity screens, and main
 * screens skip it.
 */
package dvrkit.core.app.event;

public final class BackgroundEvent {
	public static final BackgroundEvent INSTANCE = new BackgroundEvent();

	private BackgroundEvent() {
	}
}
