package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.AppConfig;
import com.common.Codec;
import com.common.Compressor;
import com.garsanex.chart.model.PriceLevel;
import com.garsanex.model.Column;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.GroupItem;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.MarketBinding;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.Trade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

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

	private static KLineData quote(String code) {
		KLineData q = new KLineData();
		q.info.key.market = 3000;
		q.info.key.setCodeText(code);
		return q;
	}

	@Test
	public void oneLetterProductsAndTradeRulesWithAGap() throws Exception {
		// a futures product code of one letter ("a") has its price unit
		PriceLevel level = new PriceLevel();
		level.name = new byte[] { 'a' };
		level.market = 3000;
		level.priceUnit = 10;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		level.writeTo(new DataOutputStream(bytes));
		byte[] body = bytes.toByteArray();
		manager.dispatchPacket(body, header(57, 57, 0, body.length));
		manager.selectedQuote = quote("a2505");
		manager.selectedQuote.info.name = Codec.encode("a2505");
		assertEquals(10f, manager.getPriceRule(), 0f);

		// a session whose first key/value pair is missing is written with the pairs it has
		GroupItem item = new GroupItem();
		Trade trade = new Trade();
		trade.key = 3;
		trade.value = 4;
		item.trades = new Trade[] { null, trade };
		ColumnSet set = new ColumnSet();
		set.items = new GroupItem[] { item };
		assertTrue(QuoteManager.serializeGroups(new ColumnSet[] { set }).contains("\"Trade\":\"3,4\""));
	}

	@Test
	public void bindingsAreReadWholeFromAStreamThatDeliversFewBytesAtATime() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int m = 1; m <= 2; m++) {
			MarketBinding b = new MarketBinding();
			b.market = (short) m;
			b.code = ("m250" + m).getBytes();
			b.writeTo(new DataOutputStream(bytes));
		}
		byte[] body = bytes.toByteArray();
		DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(body)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		});
		Method read = QuoteManager.class.getDeclaredMethod("handleHeartbeat", DataInputStream.class, Header.class);
		read.setAccessible(true);
		assertEquals(true, read.invoke(manager, in, header(59, 0, 0, body.length)));
		assertEquals(2, manager.bindings[1].market);
		assertEquals("m2502", Codec.decode(manager.bindings[1].code));
	}

	@Test
	public void favouritesTakeTheQueuedRecordAndMoveOnlyTheirOwn() {
		// the queue was reordered (b before a) and the rows are not redrawn yet
		manager.state = 0x7000;
		manager.pendingQueue.add(quote("b2505"));
		manager.pendingQueue.add(quote("a2505"));
		PagingState list = manager.heartbeatHandler;
		list.quotes = new KLineData[] { quote("a2505"), quote("b2505"), quote("c2505") };
		list.pageRows = 10;
		list.pageNo = 1;
		list.selectedRow = 1;
		assertEquals("b2505", manager.getCurrentRecord().info.key.codeText().trim());
		// a row that is not in the queue stays where it is
		list.selectedRow = 3;
		manager.moveItemDown();
		assertEquals("a2505", ((KLineData) manager.pendingQueue.get(1)).info.key.codeText().trim());
	}

	@Test
	public void boardWithoutShortcutAndQuoteInfoWithoutAList() throws Exception {
		// a board that has no two-digit shortcut is still shown
		assertTrue(manager.switchMarket(AppConfig.marketBase + 7777));
		assertEquals(0x8800, manager.state);

		// the options table's quote stands when there is no list (and so no current record)
		KeyRecord product = new KeyRecord();
		product.marketId = 7777;
		ProductRegistry.get().add(product);
		byte[] board = optionBoard((short) 7777, (byte) 2);
		manager.state = 0x7200;
		manager.dispatchPacket(board, header(52, 0, 0, board.length));
		manager.cachedColumns = new Column[0];
		manager.heartbeatHandler.quotes = null;
		manager.state = 0x8800;
		assertEquals("m2505-C-2900", manager.buildQuoteInfo().code);
	}

	/** A page of one option, m2505-C-2900 on the given market. */
	private static byte[] optionBoard(short market, byte optionType) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(1);
		DeltaPacket option = new DeltaPacket();
		option.info.key.market = market;
		option.info.key.setCodeText("m2505-C-2900");
		option.info.name = Codec.encode("豆粕购2900");
		option.writeTo(out);
		QuoteSession.OptionTail call = new QuoteSession.OptionTail();
		call.optionType = optionType;
		call.writeTo(out);
		return bytes.toByteArray();
	}

	@Test
	public void framesWithoutTheirOwnBranchGoToTheHandlerOfTheScreen() throws Exception {
		byte[] news = Codec.encode("1\u00010\u00010\u0001Content\u0001正文\u0001");
		byte[] board = optionBoard((short) 0, (byte) 0);

		manager.state = 0x7100;
		manager.dispatchPacket(news, header(1001, 0, 0, news.length));
		manager.dispatchPacket(board, header(52, 0, 0, board.length));
		assertEquals("正文", manager.newsHandler.getContent());
		assertEquals(0, manager.optionTable.getContracts().length);

		manager.state = 0x7200;
		manager.dispatchPacket(board, header(52, 0, 0, board.length));
		assertEquals(1, manager.optionTable.getContracts().length);

		// a reply that is no page (the favourites upload's ack, here shaped like an empty page)
		// is left alone by the table and by the list
		byte[] ack = new byte[6];
		manager.dispatchPacket(ack, header(400, 0, 0, ack.length));
		assertEquals(1, manager.optionTable.getContracts().length);
		manager.state = 0x7000;
		manager.dispatchPacket(board, header(52, 0, 0, board.length));
		manager.dispatchPacket(ack, header(400, 0, 0, ack.length));
		assertEquals(1, manager.heartbeatHandler.getCount());
	}
}
