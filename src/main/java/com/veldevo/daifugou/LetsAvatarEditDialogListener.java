/*
 * Callbacks for the avatar dialog: yes button, not-show button, cancel.
 */
package com.veldevo.daifugou;

public interface LetsAvatarEditDialogListener {
	void onTouch();
	void onCanceled();
	void onClosed();
}
