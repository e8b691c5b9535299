/*
 * Writes a frame with the project's classes and reads it back three ways. Header.writeFrame is
 * read back through Header.read and PacketBuilder.parse. A repetitive body goes through
 * Compressor.compress and decompress. Packet.read reads from a stream that returns at most 8 bytes
 * per call, then from one that ends early. Each check compares the bytes or fields read back with
 * those written.
 */
package com.garsanex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.common.Compressor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** A frame written by the project's classes reads back whole: header, key/value body, compressed body. */
public class FrameTest {

	@Test
	public void headerAndKeyValueBodyReadBack() throws Exception {
		PacketBuilder builder = new PacketBuilder(0);
		builder.put("Status", "1");
		builder.put("Title", "今日行情");
		Header header = new Header();
		header.command.type = 601;
		header.command.requestType = 7;
		header.command.sessionId = 42;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeFrame writes the header and then the body. The length read back must equal every
		// byte written.
		header.writeFrame(new DataOutputStream(bytes), builder.toBytes());

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Header read = new Header();
		read.read(in);
		assertEquals(bytes.size(), read.length);
		assertEquals(601, read.command.type);
		assertEquals(7, read.command.requestType);
		assertEquals(42, read.command.sessionId);
		// The body is whatever the header length covers beyond Header.SIZE.
		byte[] body = new byte[read.length - Header.SIZE];
		in.readFully(body);
		PacketBuilder parsed = new PacketBuilder(0);
		parsed.parse(body);
		assertEquals("1", parsed.status);
		// A Chinese title comes back intact, so multi-byte text survives the body's encoding.
		assertEquals("今日行情", parsed.title);
	}

	@Test
	public void compressedBodyInflatesToTheOriginal() {
		// The repeated codes and prices give the compressor something to match. decompress is
		// given the original length.
		byte[] body = "IF2412,3500.2,IF2501,3510.8,IF2412,3500.2".getBytes(StandardCharsets.UTF_8);
		byte[] packed = Compressor.compress(body);
		assertArrayEquals(body, Compressor.decompress(packed, body.length));
	}

	@Test
	public void packetReadsItsPayloadAcrossChunksOrFails() throws Exception {
		// One leading byte, then a full payload. The values count up from 1, so a chunk placed at
		// the wrong offset would fail the comparison.
		byte[] frame = new byte[1 + Protocol.PAYLOAD_LENGTH];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i + 1);
		}
		Packet p = new Packet();
		p.read(new DataInputStream(new ByteArrayInputStream(frame) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Every read returns at most 8 bytes, so Packet.read has to keep reading until the
				// payload is full.
				return super.read(b, off, Math.min(len, 8));
			}
		}));
		// The payload is everything after the first byte.
		assertArrayEquals(java.util.Arrays.copyOfRange(frame, 1, frame.length), p.payload);
		// a payload cut short is a failure, not a packet
		assertThrows(IOException.class, () -> p.read(new DataInputStream(new ByteArrayInputStream(frame, 0, 9))));
	}
}
