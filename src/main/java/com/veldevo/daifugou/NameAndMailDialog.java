/*
 * Builds and shows a dialog that asks for a player name, an e-mail address or both, depending on
 * showType, checks the input locally, and reports cancel or a valid save through a
 * NameAndMailEditListener. All state is static, so initialize must run first to set the handler
 * and context. The widgets and accepted values stay in static fields, where the getters and the
 * server-result handlers can reach them later. After a save, the caller reads getInputName or
 * getInputMailAddress, sends the data, and passes the server's return code to
 * checkNameRegistResult. That method closes the dialog on success or writes the error into the
 * name warning. While a dialog is open, a further create call builds no second one.
 */
package com.veldevo.daifugou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.veldevo.BsSDK.BsLog;

class NameAndMailDialog {
	/**
	 * Every dialog build and server-result update is posted here, so it must be set by initialize
	 * before any show or result call.
	 */
	private static Handler m_handler = null;

	// コンテキスト
	private static Context m_context = null;

	// ＵＩ Widgets
	private static AlertDialog m_RegistNameAndMailDialog = null;
	/**
	 * Null while the mail row is hidden; the save button and the show listener read null as "no
	 * mail input".
	 */
	private static EditText m_MailEditText = null;

	/**
	 * Null while the name row is hidden, which makes the save button skip the name check.
	 */
	private static EditText m_NameEditText = null;

	/**
	 * Points at whichever of the two mail warning views is visible: the normal hint or the
	 * "change" hint.
	 */
	private static TextView m_MailWarningText = null;
	private static TextView m_NameWarningText = null;
	private static Button m_NameAndMailSaveButton = null;

	/**
	 * Set only after a name passes checkNameInput, so it can still hold an earlier value if the
	 * latest save failed.
	 */
	private static String m_name = null;
	/**
	 * Reloaded from PrizeManager on every create call, then replaced by a mail address that passes
	 * checkMailAddress.
	 */
	private static String m_mailAddress = null;

	/**
	 * With this type, the mail row appears only when no address is stored, and the name row only
	 * while no name is registered.
	 */
	public static final int EDIT_DIALOG_TYPE_TOURNAMENT_NAME_EMAIL	= 0;
	// トーナメントでのメールアドレス入力の場合は、インデックス１を使う。
	public static final int EDIT_DIALOG_TYPE_TOURNAMENT_EMAIL		= 1;
	// インターネット対戦の場合は、インデックス２を使う。
	public static final int EDIT_DIALOG_TYPE_ONLINEBATTLE_NAME		= 2;

	/**
	 * Clears the input values and widget references but not the dialog itself, so an open dialog
	 * can still be closed through closeDialog.
	 */
	public static void initialize(Handler handler, Context context) {

		m_handler = handler;
		m_context = context;

		m_name = null;
		m_mailAddress = null;

		m_MailEditText = null;
		m_NameEditText = null;
		m_MailWarningText = null;
		m_NameWarningText = null;

		m_NameAndMailSaveButton = null;
	}

	public static String getInputName() {
		return m_name;
	}

	public static String getInputMailAddress() {
		return m_mailAddress;
	}

	public static AlertDialog getDialog() {
		return m_RegistNameAndMailDialog;
	}

	/**
	 * Clearing the reference lets the next create call build a fresh dialog; with no dialog open
	 * it does nothing.
	 */
	public static void closeDialog() {

		if (m_RegistNameAndMailDialog != null) {

			m_RegistNameAndMailDialog.dismiss();
			m_RegistNameAndMailDialog = null;
		}
	}

	public static void createAndShowRegistNameAndMailDialog(final int showType, final NameAndMailEditListener editListener) {

		// Read before posting, so isEditMailAddressNeeded and the prefill inside the runnable see
		// the stored address.
		m_mailAddress = PrizeManager.get().getMailAddress();

		// The views are created on the handler's thread, not the caller's.
		m_handler.post(new Runnable() {

			public synchronized void run() {

				// An already open dialog is left untouched, with its original showType and
				// listener.
				if (m_RegistNameAndMailDialog == null) {

					LayoutInflater factory = (LayoutInflater) m_context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					FrameLayout layoutInfo = (FrameLayout) factory.inflate(R.layout.prize_name_and_mail_entry,  null, false);

					// ダイアログ生成
					m_RegistNameAndMailDialog = new AlertDialog.Builder(m_context)
						.setView(layoutInfo)
						.create();

					TextView title1TextView = (TextView) layoutInfo.findViewById(R.id.dialogTitle1);
					TextView title2TextView = (TextView) layoutInfo.findViewById(R.id.dialogTitle2);

					// Online battle asks only for a name, so it uses the name title and hides the
					// second title line.
					if (showType == NameAndMailDialog.EDIT_DIALOG_TYPE_ONLINEBATTLE_NAME) {
						title1TextView.setText(m_context.getString(R.string.name_regist_title));
						title2TextView.setVisibility(View.GONE);
					}

					// Covers the back key; touching outside cannot cancel, because
					// setCanceledOnTouchOutside(false) is set below.
					m_RegistNameAndMailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (editListener != null) {

								editListener.onCancel(showType);
							}
						}
					});

					ImageButton closeButton = (ImageButton)layoutInfo.findViewById(R.id.closeButton);

					if (closeButton != null) {

						// Only reports to the listener and does not dismiss, so the listener must
						// call closeDialog itself, as NameConnector does.
						closeButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (editListener != null) {

									editListener.onCancel(showType);
								}
							}
						});
					}

					LinearLayout mailEditLayout = (LinearLayout) layoutInfo.findViewById(R.id.mailEditLayout);
					if (mailEditLayout != null) {
						if (isEditMailAddressNeeded(showType) == true) {
							mailEditLayout.setVisibility(View.VISIBLE);
							TextView mailWarningText = (TextView) layoutInfo.findViewById(R.id.mailWarning);
							TextView mailWarningChangeText = (TextView) layoutInfo.findViewById(R.id.mailWarningChange);
							m_MailEditText = (EditText) layoutInfo.findViewById(R.id.mailEdit);

							Log.i("NameAndMailDialog", "address = " + m_mailAddress);

							// A tournament mail edit with a stored address prefills that address
							// under the "change" hint. Every other case starts with an empty field
							// under the HTML hint.
							if ((showType == NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_EMAIL) && (TextUtils.isEmpty(m_mailAddress) == false)) {
								mailWarningText.setVisibility(View.GONE);
								m_MailWarningText = mailWarningChangeText;
								m_MailWarningText.setText(m_context.getString(R.string.mail_regist_change));

								m_MailEditText.setText(m_mailAddress);

								// Uses the String variant because this hint is plain text, not
								// HTML.
								setupDefaultTextOnEditDone(m_MailEditText, m_MailWarningText, m_context.getString(R.string.mail_regist_change));

							} else {
								mailWarningChangeText.setVisibility(View.GONE);
								m_MailWarningText = mailWarningText;
								m_MailWarningText.setText(Html.fromHtml(m_context.getString(R.string.mail_regist)));

								setupDefaultSpannedTextOnEditDone(m_MailEditText, m_MailWarningText, Html.fromHtml(m_context.getString(R.string.mail_regist)));

								m_MailEditText.setText("");
							}

						} else {
							mailEditLayout.setVisibility(View.GONE);
							// Null here makes the save button skip the mail check.
							m_MailEditText = null;
						}
					}

					LinearLayout nameEditLayout = (LinearLayout) layoutInfo.findViewById(R.id.nameEditLayout);
					if (nameEditLayout != null) {
						// The name row is shown only while PrizeManager reports no registered
						// name.
						if (isEditNameNeeded() == true) {
							nameEditLayout.setVisibility(View.VISIBLE);
							m_NameEditText = (EditText) layoutInfo.findViewById(R.id.nameEdit);
							m_NameEditText.setText("");

							m_NameWarningText = (TextView) layoutInfo.findViewById(R.id.nameWarning);
							m_NameWarningText.setText(Html.fromHtml(m_context.getString(R.string.name_regist)));

							setupDefaultSpannedTextOnEditDone(m_NameEditText, m_NameWarningText, Html.fromHtml(m_context.getString(R.string.name_regist)));

							TextView nameNeedTextView = (TextView) layoutInfo.findViewById(R.id.nameNeedInfo);
							if (nameNeedTextView != null) {
								// The extra explanation of why a name is needed is shown only for
								// online battle.
								if (showType != NameAndMailDialog.EDIT_DIALOG_TYPE_ONLINEBATTLE_NAME) {
									nameNeedTextView.setVisibility(View.GONE);
								}
							}

						} else {
							nameEditLayout.setVisibility(View.GONE);
							m_NameEditText = null;
						}
					}

					m_NameAndMailSaveButton = (Button)layoutInfo.findViewById(R.id.set_code_button);

					if (m_NameAndMailSaveButton != null) {

						// Both fields are checked even when the first fails, so both warnings can
						// turn red at once. For example, an empty name with "a@b" sets the
						// no-input name text and the mail warning, because "b" has no dot, and
						// onFinish is not called.
						m_NameAndMailSaveButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								boolean bInputOk = true;

								if (m_NameEditText != null) {
									String name = m_NameEditText.getText().toString();

									if (checkNameInput(name, m_NameWarningText) == true) {
										m_name = name;
									} else {
										m_NameWarningText.setTextColor(Color.RED);

										bInputOk = false;
									}
								}

								if (m_MailEditText != null) {
									String mail = m_MailEditText.getText().toString();

									if (checkMailAddress(mail, m_MailWarningText) == true) {
										m_mailAddress = mail;
									} else {
										m_MailWarningText.setTextColor(Color.RED);

										bInputOk = false;
									}
								}

								// onFinish only reports the result; the dialog stays open until
								// checkNameRegistResult or closeDialog closes it.
								if (bInputOk == true) {
									if (editListener != null) {

										editListener.onFinish(showType);
									}
								}
							}
						});
					}

					// Asks the soft keyboard to open for the mail field, or for the name field
					// when mail is hidden.
					m_RegistNameAndMailDialog.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface d) {

							EditText tmpEditText = m_MailEditText;

							if (tmpEditText == null) {
								tmpEditText = m_NameEditText;
							}

							if (tmpEditText != null) {
								InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Activity.INPUT_METHOD_SERVICE);

								if (imm != null) {
									imm.showSoftInput(tmpEditText, InputMethodManager.SHOW_IMPLICIT);
								}
							}
						}
					});

					// Only the back key and the close button can end the dialog without saving.
					m_RegistNameAndMailDialog.setCanceledOnTouchOutside(false);
					m_RegistNameAndMailDialog.show();
				}
			}
		});
	}

	/**
	 * The return value is computed at once, not after the posted runnable: true for every code
	 * except 0 and 2. Only code 1 closes the dialog. For example, 3 returns true but leaves the
	 * dialog open, because the error handler acts only on 0 and 2.
	 */
	public static boolean checkNameRegistResult(final int retCode) {

		m_handler.post(new Runnable() {

			public synchronized void run() {
				if (retCode == 1) {

					NameAndMailDialog.closeDialog();
				} else {

					onRegistNameAndMailConnectionResultError(retCode);
				}
			}
		});

		if ((retCode != 0) && (retCode != 2)) {
			return true;
		}

		return false;
	}

	/**
	 * Code 0 shows the connection error and code 2 the name-rejected text. Each goes into the red
	 * name warning while the dialog and name row exist, otherwise into a separate message dialog.
	 */
	private static void onRegistNameAndMailConnectionResultError(int retCode) {

		if (retCode == 0) {

			if ((m_RegistNameAndMailDialog != null) && (m_NameWarningText != null)) {
				m_NameWarningText.setTextColor(Color.RED);
				m_NameWarningText.setText(m_context.getText(R.string.con_error_message));

				if (m_NameAndMailSaveButton != null) {
					// Makes the save button clickable again so the user can retry after an error.
					m_NameAndMailSaveButton.setClickable(true);
				}
			} else {

				String errorText = m_context.getString(R.string.con_error_message);

				showMessageDialog(errorText);
			}
		} else if (retCode == 2) {

			if ((m_RegistNameAndMailDialog != null) && (m_NameWarningText != null)) {
				m_NameWarningText.setTextColor(Color.RED);
				m_NameWarningText.setText(m_context.getText(R.string.name_warning));

				if (m_NameAndMailSaveButton != null) {
					m_NameAndMailSaveButton.setClickable(true);
				}
			} else {

				String nameWaningText = m_context.getString(R.string.name_warning);

				showMessageDialog(nameWaningText);
			}
		}
	}

	/**
	 * Copies the resource text into a plain String, because showMessageDialog takes a String.
	 */
	public static void showMessageErrorDialog() {

		CharSequence messageCharSequence = m_context.getText(R.string.con_error_message);
		StringBuilder sb = new StringBuilder(messageCharSequence.length());
		sb.append(messageCharSequence);

		showMessageDialog(sb.toString());
	}

	/**
	 * Posts a separate AlertDialog, independent of the name dialog, whose OK button only dismisses
	 * it.
	 */
	public static void showMessageDialog(final String message) {

		m_handler.post(new Runnable() {

			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
				builder.setTitle(m_context.getString(R.string.dialog_title));
				builder.setMessage(message);

				builder.setCancelable(true);
				builder.setPositiveButton("OK",null);

				builder.show();
			}
		});

	}

	private static boolean isEditMailAddressNeeded(final int showType) {
		if (showType == NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_EMAIL) {
			return true;
		}

		if ((showType != NameAndMailDialog.EDIT_DIALOG_TYPE_ONLINEBATTLE_NAME) && TextUtils.isEmpty(m_mailAddress)) {
			return true;
		}

		return false;
	}

	/**
	 * Depends only on PrizeManager, so the name row disappears once a name is marked registered.
	 */
	private static boolean isEditNameNeeded() {
		if (PrizeManager.get().isNameRegistered() == false) {
			return true;
		}

		return false;
	}

	/**
	 * Puts the default hint back in black when Done is pressed or focus changes either way, which
	 * clears a red error once the user edits again.
	 */
	private static void setupDefaultTextOnEditDone(final EditText editText, final TextView warningText, final String defaultText) {

		editText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				BsLog.info("NameAndMailDialog", "setupDefaultSpannedTextOnEditDone onEditorAction actionId = " + actionId);

				// 「完了」
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					// Rewrites only when the warning shows something other than the default, so
					// the text is not reset on every event.
					if ((warningText != null) && (defaultText.equals(warningText.getText()) == false)) {
						warningText.setTextColor(Color.BLACK);
						warningText.setText(defaultText);
					}
				}

				// Returning true consumes every editor action, not only Done.
				return true;
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ((warningText != null) && (defaultText.equals(warningText.getText()) == false)) {
					warningText.setTextColor(Color.BLACK);
					warningText.setText(defaultText);
				}
			}
		});

	}

	/**
	 * Same reset behaviour for HTML hints, taking the Spanned that Html.fromHtml produced.
	 */
	private static void setupDefaultSpannedTextOnEditDone(final EditText editText, final TextView warningText, final Spanned defaultText) {

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ((warningText != null) && (defaultText.equals(warningText.getText()) == false)) {
					warningText.setTextColor(Color.BLACK);
					warningText.setText(defaultText);
				}
			}
		});

		editText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				BsLog.info("NameAndMailDialog", "setupDefaultSpannedTextOnEditDone onEditorAction actionId = " + actionId);

				// 「完了」
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					// Same check as the focus listener, so Done and a focus change restore the
					// hint identically.
					if ((warningText != null) && (defaultText.equals(warningText.getText()) == false)) {
						warningText.setTextColor(Color.BLACK);
						warningText.setText(defaultText);
					}
				}

				return true;
			}
		});

	}

	/**
	 * On failure the reason is written into warningTextView. The local part must be 1 to 64
	 * allowed characters, not start or end with a dot and with no "..". The domain needs at least
	 * one dot between labels of letters, digits and hyphens.
	 */
	private static boolean checkMailAddress(final String mail, final TextView warningTextView) {
		boolean bret = false;

		// Null or empty input gets the no-input message instead of the format warning.
		if ((mail != null) && (mail.isEmpty() == false)) {

			if (mail.contains("@") == false) {
				warningTextView.setText(m_context.getText(R.string.mail_warning));
			} else {

				boolean bLocalPart = false;
				String[] addresses = mail.split("@");
				if ((addresses != null) && (addresses.length >= 2)) {
					// The local part must be 1 to 64 characters before its content is checked.
					if ((addresses[0].length() > 0) && (addresses[0].length() <= 64)) {

						// ローカルパートは、大文字小文字のアルファベット、数字、一部の記号が使えるようなので、それらの確認を行う。
						if ((addresses[0].contains("..") == true) || (addresses[0].indexOf(".") == 0) || (addresses[0].lastIndexOf(".") == addresses[0].length() - 1)) {
							warningTextView.setText(m_context.getText(R.string.mail_warning));
						} else {
							if (addresses[0].matches("[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+") == false) {
								warningTextView.setText(m_context.getText(R.string.mail_warning));
							} else {

								bLocalPart = true;
							}
						}
					} else {
						warningTextView.setText(m_context.getText(R.string.mail_warning));
					}

					// ドメインパートは、大文字小文字のアルファベット、数字、一部の記号が使えるようなので、それらの確認を行う。
					if (bLocalPart == true) {
						// Each label is letters, digits or hyphens, with at least one dot between
						// labels, so "example.com" passes and "localhost" fails.
						if (addresses[1].matches("[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+") == false) {
							warningTextView.setText(m_context.getText(R.string.mail_warning));
						} else {
							bret = true;
						}
					}
				}
			}
		} else {

			warningTextView.setText(m_context.getText(R.string.mail_warning_no_input));
		}

		return bret;
	}

	/**
	 * Returns true only for a non-empty name within the width limit that is not a reserved
	 * guest-style name. Any other input writes its reason into warningTextView.
	 */
	private static boolean checkNameInput(final String name, final TextView warningTextView) {
		boolean bret = false;

		if ((name != null) && (name.isEmpty() == false)) {
			int nameTextLength = 0;

	        char[] nameTextStrings = name.toCharArray();
	        for (int i = 0; i < nameTextStrings.length ; i++) {
	        	String tmpStr = String.valueOf(nameTextStrings[i]);

	        	// Counts width by the encoded size of each char: one-byte chars count 1 and all
	        	// others 2. Under UTF-8, "ABC" counts 3 and seven kana count 14.
	        	if (tmpStr.getBytes().length < 2) {
	        		nameTextLength += 1;
	        	} else {
	        		nameTextLength += 2;
	        	}
	        }

	        // The limit of 14 allows 14 one-byte characters or 7 wider ones; 15 one-byte
	        // characters fail.
	        if (nameTextLength > 14) {
				warningTextView.setText(m_context.getText(R.string.name_warning_over_limit));
	        } else if (name.matches("^ゲスト[0-9]+") == true) {
				warningTextView.setText(m_context.getText(R.string.name_warning_not_guest));
			} else if (name.matches("^ｹﾞｽﾄ[0-9]+") == true) {
				warningTextView.setText(m_context.getText(R.string.name_warning_not_guest));
			} else {
	        	bret = true;
	        }
		} else {

			warningTextView.setText(m_context.getText(R.string.name_warning_no_input));
		}

		return bret;
	}
}
