/*
 * Choices a ConfirmDialog carries as tag for PlaybackActivity; DOWNLOAD has no counterpart in
 * OperationType.
 */
package app.dvr.ui.media;

/**
 * What PlaybackActivity does to the selected items once the ConfirmDialog is confirmed.
 */
public enum ActionType {
	LOCK,
	UNLOCK,
	DELETE,
	DOWNLOAD
}
