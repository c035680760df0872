/*
 * Untitled dialog shown when the trial is unavailable, offering positive and negative buttons
 * whose labels, like the message, come from AuthTextManager; an empty label drops that button in
 * the base class.
 */
package com.veldevo.googleplay.auth.dialog;

import com.veldevo.googleplay.auth.text.AuthTextManager;

/*
 * トライアル無効時のダイアログ
 */
public class TrialInvalidDialog extends MessageDialogBase
{
	public static final String TAG = "TrialInvalidDialog";
	
	@Override
	protected String getDialogTitle() {
		return null;
	}
	
	@Override
	protected String getDialogMessage() {
		return AuthTextManager.get().getTrialInvalidDialogMessage();
	}

	@Override
	protected String getPositiveButtonLabel() {
		return AuthTextManager.get().getTrialInvalidDialogPositiveButton();
	}

	@Override
	protected String getNegativeButtonLabel() {
		return AuthTextManager.get().getTrialInvalidDialogNegativeButton();
	}
}
