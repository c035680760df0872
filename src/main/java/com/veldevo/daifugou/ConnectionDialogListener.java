package com.veldevo.daifugou;

/**
 * Receives show and dismiss notices for the connection dialog.
 */
public interface ConnectionDialogListener {

	/** Called when the dialog shows */
	public void onShow();

	/** Called when the dialog dismisses */
	public void onDismiss();

}
