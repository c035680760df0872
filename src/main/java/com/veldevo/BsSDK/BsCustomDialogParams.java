package com.veldevo.BsSDK;

/**
 * BsSingleDialogのカスタムレイアウトの要素に入れるパラメータ
 */
public class BsCustomDialogParams {
	/**
	 * There is one instance per view in the custom layout, matched by id.
	 */
	public int id;			// ビューのID
	public boolean flag;	// チェック状態（ラジオボタン）
	public String str;		// テキスト（nullなら変更しない）
	public int value;		// 表示状態（ボタン）
}
