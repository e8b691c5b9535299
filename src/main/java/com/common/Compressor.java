package com.common;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression of message bodies, the code table and the favourites upload.
 * Text-carried data (the code table the auth server sends) is the Base64 text of the
 * compressed bytes, the same form Codec.encodeBytes gives.
 */
public final class Compressor {

	private Compressor() {
	}

	/** Compresses with zlib; null gives an empty array. */
	public static byte[] compress(byte[] data) {
		if (data == null) {
			return new byte[0];
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			out.write(buffer, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Inflates zlib data. Data that is not zlib is returned unchanged, so an uncompressed body
	 * still reaches its parser.
	 */
	public static byte[] decompress(byte[] data) {
		return decompress(data, 0);
	}

	/**
	 * Inflates zlib data whose original length is known; orgLen only sizes the first buffer.
	 */
	public static byte[] decompress(byte[] data, int orgLen) {
		if (data == null || data.length == 0) {
			return data;
		}
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(orgLen > 0 ? orgLen : data.length * 4);
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			inflater.end();
			return data;
		}
		inflater.end();
		return out.toByteArray();
	}

	/**
	 * Inflates the Base64 text of zlib data. Null or empty text gives an empty array, and text
	 * that is not Base64 is taken as the raw bytes.
	 */
	public static byte[] decompress(String text) {
		if (text == null || text.length() == 0) {
			return new byte[0];
		}
		byte[] raw;
		try {
			raw = Base64.getMimeDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			raw = Codec.encode(text);
		}
		return decompress(raw);
	}
}
