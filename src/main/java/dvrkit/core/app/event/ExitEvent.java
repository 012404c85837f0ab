/*
 * A singleton compared by identity; dispatch finishes every activity that is not already
 * finishing.
 */
package dvrkit.core.app.event;

public final class ExitEvent {
	public static final ExitEvent INSTANCE = new ExitEvent();

	private ExitEvent() {
	}
}
