/*
 * Untitled message dialog whose message and single positive button label come from
 * AuthTextManager; through the base class's three-argument showDialog, tapping that button and
 * cancelling run the same action.
 */
package com.veldevo.googleplay.auth.dialog;

import com.veldevo.googleplay.auth.text.AuthTextManager;

/*
 * アバターが無効の時に表示するダイアログ
 */
public class AvatarInvalidDialog extends MessageDialogBase
{
	public static final String TAG = "AvatarInvalidDialog";

	@Override
	protected String getDialogTitle() {
		return null;
	}

	@Override
	protected String getDialogMessage() {
		return AuthTextManager.get().getAvatarInvalidDialogMessage();
	}

	@Override
	protected String getPositiveButtonLabel() {
		return AuthTextManager.get().getAvatarInvalidDialogButton();
	}

	@Override
	protected String getNegativeButtonLabel() {
		return null;
	}
}
