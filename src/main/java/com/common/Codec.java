package com.common;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.garsanex.model.Callback;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Text, body and number helpers shared by the quote, sign-in and push links and the screens.
 *
 * Wire text is UTF-8, padded with zero bytes in fixed-size fields; names kept as "unicode"
 * (UTF-16 with a byte-order mark) are told apart by that mark. Bodies flagged as encrypted use
 * the symmetric cipher of {@link #decrypt(byte[], int)}; flagged as compressed they are zlib.
 */
public final class Codec {

	/** Charset of text on the wire. */
	public static final Charset CHARSET = StandardCharsets.UTF_8;

	/** Key of the body cipher; the stand-in servers encrypt with {@link #encrypt(byte[], int)}. */
	private static final byte[] KEY = { 0x51, 0x2d, 0x4c, 0x69, 0x6e, 0x6b, 0x7e, 0x35, 0x1b, 0x62, 0x09, 0x47 };

	private Codec() {
	}

	// ------------------------------------------------------------------ text

	/** Text to wire bytes. Null gives an empty array. */
	public static byte[] encode(String text) {
		return text == null ? new byte[0] : text.getBytes(CHARSET);
	}

	/** A code held as bytes, as text (the zero padding dropped); null gives "". */
	public static String encode(byte[] code) {
		return decode(code);
	}

	/** A product key's code as text; null gives "". */
	public static String encode(Callback code) {
		return code == null ? "" : code.codeText();
	}

	/** The JSON text sent to the push server. */
	public static String encode(JSONObject json) {
		return json == null ? "{}" : json.toString();
	}

	/** Wire bytes to text, up to the first zero byte; UTF-16 with a byte-order mark is read as such. */
	public static String decode(byte[] data) {
		if (data == null) {
			return "";
		}
		if (hasByteOrderMark(data)) {
			return fromUnicode(data);
		}
		return new String(data, 0, textLength(data), CHARSET);
	}

	/** Text held in a String field: the padding and surrounding blanks dropped. */
	public static String decode(String text) {
		if (text == null) {
			return "";
		}
		int zero = text.indexOf('\0');
		return (zero >= 0 ? text.substring(0, zero) : text).trim();
	}

	/** Text to UTF-8 bytes (push packets). */
	public static byte[] toBytes(String text) {
		return encode(text);
	}

	/** Bytes to text, up to the first zero byte. */
	public static String toText(byte[] data) {
		return decode(data);
	}

	/** Server message text. */
	public static String decodeString(byte[] data) {
		return decode(data);
	}

	/** A name field as text, trimmed. */
	public static String bytesToString(byte[] data) {
		return decode(data).trim();
	}

	/** A code field as text, trimmed. */
	public static String bytesToCode(byte[] data) {
		return decode(data).trim();
	}

	/** A name stored as UTF-16 ("unicode"); without a byte-order mark it is read big-endian. */
	public static String fromUnicode(byte[] data) {
		if (data == null) {
			return "";
		}
		String text = hasByteOrderMark(data) ? new String(data, StandardCharsets.UTF_16)
				: new String(data, 0, data.length & ~1, StandardCharsets.UTF_16BE);
		return decode(text);
	}

	/** A code's bytes as record text (favourites upload). */
	public static String encodeText(byte[] data) {
		return bytesToCode(data);
	}

	/** A name's bytes as record text (favourites upload). */
	public static String decodeText(byte[] data) {
		return bytesToString(data);
	}

	/** Binary data as Base64 text bytes, so it can travel in a text field. */
	public static byte[] encodeBytes(byte[] data) {
		if (data == null) {
			return new byte[0];
		}
		return Base64.getEncoder().encode(data);
	}

	/** The reverse of {@link #encodeBytes(byte[])}; bytes that are not Base64 come back unchanged. */
	public static byte[] decodeBytes(byte[] text) {
		if (text == null) {
			return new byte[0];
		}
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** Upper-case hex, e.g. {0x0a, 0xff} gives "0AFF". */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString().toUpperCase(Locale.US);
	}

	/** Full-width letters, digits and signs become half-width, the ideographic space a space; trimmed. */
	public static String normalize(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '\uff01' && c <= '\uff5e') {
				c = (char) (c - 0xfee0);
			} else if (c == '\u3000') {
				c = ' ';
			}
			sb.append(c);
		}
		return sb.toString().trim();
	}

	/** Drops the leading '#' that marks a filtered server name. */
	public static String stripMark(String text) {
		if (text == null) {
			return "";
		}
		return text.startsWith("#") ? text.substring(1) : text;
	}

	/** True for an optionally signed whole number, e.g. "12" or "-3"; "" and "1.5" are not. */
	public static boolean isNumber(String text) {
		if (text == null) {
			return false;
		}
		String s = text.trim();
		int start = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
		if (s.length() <= start) {
			return false;
		}
		for (int i = start; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when version is older than minimum, comparing dotted parts as numbers: "1.2.9" is
	 * older than "1.10". Non-numeric parts compare as text.
	 */
	public static boolean isOlder(String version, String minimum) {
		if (version == null || minimum == null) {
			return false;
		}
		String[] a = version.trim().split("[.\\-_ ]");
		String[] b = minimum.trim().split("[.\\-_ ]");
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			int c;
			if (isNumber(x) && isNumber(y)) {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c < 0;
			}
		}
		return false;
	}

	/** A code (bytes, String, chars or a number) as trimmed text. */
	public static String codeToString(Object code) {
		return asText(code).trim();
	}

	/** A code with its zero padding and blanks removed, in the form it was given. */
	public static Object stripCode(Object code) {
		if (code instanceof byte[]) {
			byte[] b = (byte[]) code;
			int n = textLength(b);
			while (n > 0 && b[n - 1] == ' ') {
				n--;
			}
			byte[] out = new byte[n];
			System.arraycopy(b, 0, out, 0, n);
			return out;
		}
		if (code instanceof String) {
			return decode((String) code);
		}
		return code;
	}

	/** A name field for display, trimmed. */
	public static String formatName(Object name) {
		return asText(name).trim();
	}

	/** A code field for display, trimmed. */
	public static String formatCode(Object code) {
		return asText(code).trim();
	}

	/**
	 * Exchange label of a market kind, numbered as QuoteManager.resolveMarketType numbers them
	 * (0 Shanghai, 1 Dalian, 2 Zhengzhou, 3 financial futures); other kinds give "".
	 */
	public static String marketLabel(int kind) {
		switch (kind) {
		case 0:
			return "上期所";
		case 1:
			return "大商所";
		case 2:
			return "郑商所";
		case 3:
			return "中金所";
		default:
			return "";
		}
	}

	/** The app's version code, or 0 when the package cannot be read. */
	public static int getVersionCode(Context context) {
		if (context == null) {
			return 0;
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * True when a function number is among the granted ones. The flags may be a list text such
	 * as "701,702", an int/short array, a collection, or a single number.
	 */
	public static boolean hasFunction(Object flags, int function) {
		if (flags == null) {
			return false;
		}
		if (flags instanceof String) {
			for (String part : ((String) flags).split("[^0-9]+")) {
				if (part.length() > 0 && isNumber(part) && Integer.parseInt(part) == function) {
					return true;
				}
			}
			return false;
		}
		if (flags instanceof int[]) {
			for (int v : (int[]) flags) {
				if (v == function) {
					return true;
				}
			}
			return false;
		}
		if (flags instanceof short[]) {
			for (short v : (short[]) flags) {
				if (v == function) {
					return true;
				}
			}
			return false;
		}
		if (flags instanceof Collection) {
			for (Object v : (Collection<?>) flags) {
				if (v != null && hasFunction(v, function)) {
					return true;
				}
			}
			return false;
		}
		if (flags instanceof Number) {
			return ((Number) flags).intValue() == function;
		}
		return hasFunction(flags.toString(), function);
	}

	// ------------------------------------------------------------------ bodies

	/**
	 * Decrypts the first length bytes of a body (all of it when length is out of range). The
	 * cipher is its own inverse: each byte is XORed with the key byte and its position.
	 */
	public static byte[] decrypt(byte[] data, int length) {
		if (data == null) {
			return new byte[0];
		}
		int n = length > 0 && length <= data.length ? length : data.length;
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) {
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ (i * 7));
		}
		return out;
	}

	/** Encrypts a body for a frame whose flags mark it encrypted; the inverse of decrypt. */
	public static byte[] encrypt(byte[] data, int length) {
		return decrypt(data, length);
	}

	/** Inflates a compressed body. */
	public static byte[] decompress(byte[] data) {
		return Compressor.decompress(data);
	}

	/** Inflates a compressed body whose original length is known. */
	public static byte[] decompress(byte[] data, int orgLen) {
		return Compressor.decompress(data, orgLen);
	}

	/** Compresses a body. */
	public static byte[] compress(byte[] data) {
		return Compressor.compress(data);
	}

	// ------------------------------------------------------------------ numbers

	/** Fixed decimals with the sign, e.g. (-1.5, 2) gives "-1.50"; NaN and infinity give "-". */
	public static String format(double value, int decimals) {
		return fixed(value, decimals);
	}

	/** Same as {@link #format(double, int)}. */
	public static String formatFloat(double value, int decimals) {
		return fixed(value, decimals);
	}

	/** A price with the product's decimals. */
	public static String formatPrice(double price, int decimals) {
		return fixed(price, decimals);
	}

	/**
	 * A price with the product's decimals; reference is the price it is compared with (previous
	 * close or settlement). A zero price (no trade yet) shows as "-".
	 */
	public static String formatPrice(double price, double reference, int decimals) {
		if (price == 0.0) {
			return "-";
		}
		return fixed(price, decimals);
	}

	/**
	 * The size of a number without its sign, which the caller adds, e.g. (-5.5, 1) gives "5.5".
	 */
	public static String formatNumber(double value, int decimals) {
		return fixed(Math.abs(value), decimals);
	}

	/**
	 * A volume or amount: divided by unit when unit is above 1, then shown in 万 from 100000 and
	 * in 亿 from 100000000 with two decimals. Below that, whole counts show as integers and
	 * amounts with the given decimals, e.g. (123456, 0, true, 1) gives "12.35万".
	 */
	public static String formatVolume(double value, int decimals, boolean whole, int unit) {
		double v = unit > 1 ? value / unit : value;
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			return "-";
		}
		double size = Math.abs(v);
		if (size >= 100000000.0) {
			return fixed(v / 100000000.0, 2) + "亿";
		}
		if (size >= 100000.0) {
			return fixed(v / 10000.0, 2) + "万";
		}
		if (whole) {
			return String.valueOf((long) v);
		}
		return fixed(v, decimals);
	}

	/** Two digits with a leading zero, e.g. 5 gives "05". */
	public static String twoDigits(int value) {
		return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * One price step up: step counts units of the text's last decimal place, e.g. ("3500.2", 2)
	 * gives "3500.4" and ("3500", 5) gives "3505". Text that is not a number comes back unchanged.
	 */
	public static String increasePrice(String text, int step) {
		return stepPrice(text, step);
	}

	/** One price step down, the reverse of {@link #increasePrice(String, int)}; never below 0. */
	public static String decreasePrice(String text, int step) {
		return stepPrice(text, -step);
	}

	// ------------------------------------------------------------------ dates

	/** Parses "yyyy-MM-dd HH:mm:ss" and shorter forms of it; null when nothing fits. */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMddHHmmss",
				"yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(s);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** A date as "yyyy-MM-dd HH:mm"; null gives "". */
	public static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	// ------------------------------------------------------------------ internals

	private static String fixed(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "-";
		}
		int d = Math.max(0, Math.min(decimals, 8));
		return BigDecimal.valueOf(value).setScale(d, RoundingMode.HALF_UP).toPlainString();
	}

	private static String stepPrice(String text, int steps) {
		if (text == null) {
			return "";
		}
		String s = text.trim();
		BigDecimal value;
		try {
			value = new BigDecimal(s);
		} catch (NumberFormatException e) {
			return text;
		}
		int scale = Math.max(0, value.scale());
		BigDecimal unit = BigDecimal.ONE.movePointLeft(scale);
		BigDecimal next = value.add(unit.multiply(BigDecimal.valueOf(steps)));
		if (next.signum() < 0) {
			next = BigDecimal.ZERO;
		}
		return next.setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	private static boolean hasByteOrderMark(byte[] data) {
		return data.length >= 2 && ((data[0] == (byte) 0xfe && data[1] == (byte) 0xff)
				|| (data[0] == (byte) 0xff && data[1] == (byte) 0xfe));
	}

	private static int textLength(byte[] data) {
		int n = 0;
		while (n < data.length && data[n] != 0) {
			n++;
		}
		return n;
	}

	private static String asText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof byte[]) {
			return decode((byte[]) value);
		}
		if (value instanceof char[]) {
			return decode(new String((char[]) value));
		}
		if (value instanceof String) {
			return decode((String) value);
		}
		return String.valueOf(value);
	}
}
