/*
 * Choices carried in ConfirmDialog.tag, which ConfirmListener hands to PlayingActivity's
 * OperationTask.
 */
package app.dvr.ui.common;

/**
 * What PlayingActivity does to the item it plays once the ConfirmDialog is confirmed.
 */
public enum OperationType {
	LOCK,
	UNLOCK,
	DELETE
}
