package com.b.chart;

import static org.junit.Assert.assertEquals;

import com.common.AppConfig;
import com.common.Codec;
import com.common.Compressor;
import com.garsanex.chart.model.PriceLevel;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quote frames as dispatchPacket unpacks and routes them. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
	private QuoteManager manager;

	@Before
	public void setUp() {
		AppConfig.setContext(RuntimeEnvironment.getApplication());
		AppConfig.setConnected(false);
		Protocol.setVersion(3);
		manager = new QuoteManager();
		manager.setContext(RuntimeEnvironment.getApplication());
		manager.initModules();
	}

	@After
	public void tearDown() {
		Protocol.setVersion(1);
		QuoteManager.releaseInstance();
	}

	private static Header header(int type, int sub, int flags, int bodyLength) {
		Header h = new Header();
		h.command.set(type, sub, 0);
		h.flags = h.flag = flags;
		h.setLength(Header.SIZE + bodyLength);
		return h;
	}

	/** Price levels named "k" plus two letters, step i + 1, of market 3000. */
	private static byte[] levels(int from, int count) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = from; i < from + count; i++) {
			PriceLevel level = new PriceLevel();
			level.name = new byte[] { 'k', (byte) ('a' + i / 26), (byte) ('a' + i % 26) };
			level.market = 3000;
			level.tickSize = (short) (i + 1);
			level.writeTo(out);
		}
		return bytes.toByteArray();
	}

	@Test
	public void compressedAndEncryptedBodiesAreReadWhole() throws Exception {
		byte[] packed = Compressor.compress(levels(0, 40));
		manager.dispatchPacket(packed, header(57, 57, 0x10, packed.length));
		byte[] plain = levels(40, 10);
		byte[] both = Compressor.compress(Codec.encrypt(plain, plain.length));
		manager.dispatchPacket(both, header(56, 56, 0x11, both.length));

		assertEquals(1, manager.findPriceStep("kaa2505", 3000));
		assertEquals(40, manager.findPriceStep("kbn2505", 3000));
		assertEquals(50, manager.findPriceStep("kbx2505", 3000));
	}

	@Test
	public void framesWithoutTheirOwnBranchGoToTheHandlerOfTheScreen() throws Exception {
		byte[] news = Codec.encode("1\u00010\u00010\u0001Content\u0001正文\u0001");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(1);
		DeltaPacket option = new DeltaPacket();
		option.info.key.setCodeText("m2505-C-2900");
		option.writeTo(out);
		new QuoteSession.OptionTail().writeTo(out);
		byte[] board = bytes.toByteArray();

		manager.state = 0x7100;
		manager.dispatchPacket(news, header(1001, 0, 0, news.length));
		manager.dispatchPacket(board, header(52, 0, 0, board.length));
		assertEquals("正文", manager.alertHandler.getContent());
		assertEquals(0, manager.historyBuffer.getContracts().length);

		manager.state = 0x7200;
		manager.dispatchPacket(board, header(52, 0, 0, board.length));
		assertEquals(1, manager.historyBuffer.getContracts().length);

		// a reply that is no page (the favourites upload's ack, here shaped like an empty page)
		// is left alone by the table and by the list
		byte[] ack = new byte[6];
		manager.dispatchPacket(ack, header(400, 0, 0, ack.length));
		assertEquals(1, manager.historyBuffer.getContracts().length);
		manager.state = 0x7000;
		manager.dispatchPacket(board, header(52, 0, 0, board.length));
		manager.dispatchPacket(ack, header(400, 0, 0, ack.length));
		assertEquals(1, manager.heartbeatHandler.getCount());
	}
}
