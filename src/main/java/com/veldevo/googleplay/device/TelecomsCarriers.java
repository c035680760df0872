package com.veldevo.googleplay.device;

/**
 * <p>通信事業者の定数クラス。</p>
 * @see DeviceInfoManager#getTelecomsCarrier(android.content.Context)
 */
public enum TelecomsCarriers {
	/**
	 * These display names differ from the constant names; for example, KDDI shows as "au".
	 */
	UNKNOWN("Unknown"),
	DOCOMO("docomo"),
	KDDI("au"),
	SOFTBANK("SoftBank");

	/** 表示用の文字列 */
	private final String displayName;

	/**
	 * コンストラクタ。
	 * @param name 文字列名
	 */
	TelecomsCarriers(String name) { displayName = name; }

	/**
	 * <p>通信事業者の表示名を取得する。</p>
	 * @return 表示名
	 */
	public String getName() { return displayName; }
}
