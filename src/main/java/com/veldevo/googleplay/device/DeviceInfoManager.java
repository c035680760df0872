/*
 * Provides a per-device identifier and the mobile carrier through one shared singleton. getUUID
 * derives the identifier from the first Google account via getGoogleAccount, or else from a random
 * UUID kept in SharedPreferences, and caches it in the instance. getTelecomsCarrier maps the
 * network operator name to a TelecomsCarriers constant.
 */
package com.veldevo.googleplay.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.veldevo.googleplay.util.Logger;

import java.util.Locale;
import java.util.UUID;

public class DeviceInfoManager {

	public static final String TAG = "DeviceInfoManager";

	/** インスタンス */
	private static final DeviceInfoManager instance = new DeviceInfoManager();
	/** キャッシュ用 */
	private String uuid = null;

	/** コンストラクタ */
	private DeviceInfoManager() {}

	// ------------------------------------------------------------

	/** インスタンス取得 */
	public static DeviceInfoManager get() { return instance; }

	// ------------------------------------------------------------

	/**
	 * <p>UUIDを取得する。</p>
	 *
	 * <p>UUIDはGoogleアカウントから算出されるので、すべての端末でDeviceInfoManagerを使えば、デバイスの識別が行える。</p>
	 * <p>1度取得されているUUIDは変化しないように、キャッシュしている。</p>
	 *
	 * @param context
	 * @return UUID
	 */
	public String getUUID(Context context) {
		// A null context yields an empty string and nothing is cached, so a later call with a
		// context can still compute the real value.
		if (context == null) {
			if (Logger.isEnable()) Logger.error(TAG, "[ERROR] DeviceInfoManager.getUUID() context == null.");
			return "";
		}

		// キャッシュされている場合はそれを使う
		if (uuid != null) return uuid;

		// Googleアカウント名から算出
		String accountName = getGoogleAccount(context);
		if (accountName != null && accountName.length() > 0) {
			// nameUUIDFromBytes builds a name-based (MD5) UUID, so the same account name always
			// gives the same identifier; getBytes uses the platform default charset.
			uuid = UUID.nameUUIDFromBytes(accountName.getBytes()).toString();
			if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getUUID() create uuid from bytes(" + accountName + ") = " + uuid);
		} else {
			// EX) /data/data/<package>/shared_prefs/<Contextのクラス名>.xml
			String path = context.getClass().getSimpleName();
			// The file name is the runtime class name of the context passed in, so contexts of
			// different classes read and write separate preference files.
			SharedPreferences sp = context.getSharedPreferences(path, Context.MODE_PRIVATE);
			String uniqueId = "";

			if (sp != null) {
				uniqueId = sp.getString("AppAndroidUUID", "");
				if (uniqueId.length() > 0) {
					if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getUUID() read uuid from SharedPreferences = " + uniqueId);
				}
			}

			// A random UUID is generated and saved only when nothing is stored, so later runs
			// without an account reuse the same value.
			if (uniqueId.length() == 0) {
				uniqueId = UUID.randomUUID().toString();
				if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getUUID() create random uuid = " + uniqueId);

				if (sp != null) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("AppAndroidUUID", uniqueId);
					// apply writes asynchronously and exists from Gingerbread onward; older
					// releases use the synchronous commit.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						editor.apply();
					} else {
						editor.commit();
					}
				}
			}
			uuid = uniqueId;
		}
		return uuid;
	}

	// ------------------------------------------------------------

	/**
	 * <p>通信事業者を取得する。</p>
	 *
	 * @see TelecomsCarriers
	 * @param context
	 * @return 通信事業者
	 */
	public TelecomsCarriers getTelecomsCarrier(Context context) {
		if (context == null) {
			if (Logger.isEnable()) Logger.error(TAG, "[ERROR] DeviceInfoManager.getTelecomsCarrier() context == null.");
			return TelecomsCarriers.UNKNOWN;
		}

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Uppercasing with Locale.ENGLISH makes the match case-insensitive whatever the device
			// locale, e.g. "NTT DoCoMo" becomes "NTT DOCOMO" and matches DOCOMO; names are tested
			// for KDDI, then DOCOMO, then SOFTBANK.
			String operatorName = tm.getNetworkOperatorName().toUpperCase(Locale.ENGLISH);
			if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getTelecomsCarrier() operatorName = " + operatorName);

			if (operatorName.contains("KDDI")) {
				if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getTelecomsCarrier() KDDI");
				return TelecomsCarriers.KDDI;
			} else if (operatorName.contains("DOCOMO")) {
				if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getTelecomsCarrier() DOCOMO");
				return TelecomsCarriers.DOCOMO;
			} else if (operatorName.contains("SOFTBANK")) {
				if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getTelecomsCarrier() SOFTBANK");
				return TelecomsCarriers.SOFTBANK;
			}
		}

		if (Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getTelecomsCarrier() UNKNOWN");
		return TelecomsCarriers.UNKNOWN;
	}

    /**
     * Returns the name of the first account of type com.google, or null when there is none.
     */
    public String getGoogleAccount(Context context){
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

        if(Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getGmailAccount() accounts = " + accounts.length);

        String accountName = null;

        if(accounts.length > 0) {
            accountName = accounts[0].name;

            if(Logger.isEnable()) Logger.info(TAG, "DeviceInfoManager.getGmailAccount() accounts[0] = " + accountName);
        } else {
            if(Logger.isEnable()) Logger.error(TAG, "[ERROR] DeviceInfoManager.getGmailAccount() accounts is zero.");
        }
        return accountName;
    }
}
