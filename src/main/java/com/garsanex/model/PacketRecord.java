package com.garsanex.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One quote record of the replies 154 (code batch) and 201/202 (single product). Fixed size,
 * ProductInfo.recordSize() + 20 bytes:
 *
 * <pre>
 * ProductInfo product
 * float lastPrice, preClose, preSettle, open
 * int   volume
 * </pre>
 */
public class PacketRecord {
	public static final int VALUES_SIZE = 20;

	public ProductInfo product = new ProductInfo();
	public float lastPrice;
	public float preClose;
	public float preSettle;
	public float open;
	public int volume;

	public static int size() {
		return ProductInfo.recordSize() + VALUES_SIZE;
	}

	/** Reads one record; a stream that ends inside it throws UncheckedIOException. */
	public void read(DataInputStream in) {
		try {
			product.read(in);
			lastPrice = in.readFloat();
			preClose = in.readFloat();
			preSettle = in.readFloat();
			open = in.readFloat();
			volume = in.readInt();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		product.writeTo(out);
		out.writeFloat(lastPrice);
		out.writeFloat(preClose);
		out.writeFloat(preSettle);
		out.writeFloat(open);
		out.writeInt(volume);
	}
}
