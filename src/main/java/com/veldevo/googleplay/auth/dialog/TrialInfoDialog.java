/*
 * Untitled message dialog explaining the trial feature, with its message and one positive button
 * label read from AuthTextManager each time it is shown; no negative button is offered.
 */
package com.veldevo.googleplay.auth.dialog;

import com.veldevo.googleplay.auth.text.AuthTextManager;

/*
 * トライアル機能の説明を表示するダイアログ
 */
public class TrialInfoDialog extends MessageDialogBase
{
	public static final String TAG = "TrialInfoDialog";
	
	@Override
	protected String getDialogTitle() {
		return null;
	}
	
	@Override
	protected String getDialogMessage() {
		return AuthTextManager.get().getTrialInfoDialogMessage();
	}

	@Override
	protected String getPositiveButtonLabel() {
		return AuthTextManager.get().getTrialInfoDialogButton();
	}

	@Override
	protected String getNegativeButtonLabel() {
		return null;
	}
}
