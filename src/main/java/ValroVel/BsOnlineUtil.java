/*
 * URL-encodes and decodes strings as UTF-8; if the charset call throws, each method returns its
 * input unchanged.
 */
package ValroVel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * オンライン通信用の URL エンコード／デコード（UTF-8）
 */
public class BsOnlineUtil {

	// 固定長の char バッファから作られた文字列も渡されるため、最初の '\0' までをエンコードする
	public static String urlEncode(String str) {
		// Cutting at the first NUL turns "ab\0\0" into "ab"; with no NUL, indexOf gives -1 and the
		// whole string is encoded.
		int end = str.indexOf('\0');
		if (end != -1) {
			str = str.substring(0, end);
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static String urlDecode(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
}
