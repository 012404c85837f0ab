package app.dvr.main.ui;

/**
 * App-wide events the screens post through ActivityStack.
 */
public enum AppEvent {
    /**
     * The main screen came back to the front.
     */
    RESUME
}
