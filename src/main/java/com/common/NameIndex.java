package com.common;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Search keys of server names: pinyin initials, a spelling key and the first letter.
 *
 * ASCII letters and digits stand for themselves. A Chinese character gives the initial of its
 * pinyin, found from its GB2312 code: the first-level characters of GB2312 are ordered by
 * pinyin, so the code ranges below split them by initial letter. Characters outside those
 * ranges (second-level characters, signs) give no letter.
 */
public final class NameIndex {

	/** First GB2312 code of each initial letter in LETTERS; the last entry ends the range. */
	private static final int[] BOUNDS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE,
			0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA,
			0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA };

	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	private static Charset gb2312;

	private NameIndex() {
	}

	/** Upper-case initials, e.g. "上海1" gives "SH1"; null gives "". */
	public static String initials(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = letterOf(name.charAt(i));
			if (c != 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Lower-case spelling key: ASCII letters and digits kept, each Chinese character as its
	 * initial, e.g. "Server 上海" gives "serversh".
	 */
	public static String spelling(String name) {
		return initials(Codec.normalize(name)).toLowerCase(Locale.US);
	}

	/** The first letter of the name's initials, "#" when it has none. */
	public static String firstLetter(String name) {
		String keys = initials(Codec.normalize(name));
		return keys.length() > 0 ? keys.substring(0, 1) : "#";
	}

	private static char letterOf(char c) {
		if (c < 0x80) {
			if (Character.isLetterOrDigit(c)) {
				return Character.toUpperCase(c);
			}
			return 0;
		}
		int code = gbCode(c);
		if (code < BOUNDS[0] || code >= BOUNDS[BOUNDS.length - 1]) {
			return 0;
		}
		for (int i = LETTERS.length() - 1; i >= 0; i--) {
			if (code >= BOUNDS[i]) {
				return LETTERS.charAt(i);
			}
		}
		return 0;
	}

	private static int gbCode(char c) {
		Charset charset = gb2312();
		if (charset == null) {
			return 0;
		}
		byte[] b = String.valueOf(c).getBytes(charset);
		if (b.length != 2) {
			return 0;
		}
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}

	private static synchronized Charset gb2312() {
		if (gb2312 == null) {
			try {
				gb2312 = Charset.forName("GB2312");
			} catch (Exception e) {
				return null;
			}
		}
		return gb2312;
	}
}
