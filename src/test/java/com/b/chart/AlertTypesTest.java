package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsanex.model.AlertEntry;
import com.garsanex.model.Header;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.PacketRecord;
import com.lorsaren.Signed;
import com.lorsaren.market.JMarketView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After the sign-in the app asks for the alert types (605) and sends the device token (604). */
@RunWith(RobolectricTestRunner.class)
public class AlertTypesTest {

	@Test
	public void alertTypesAreLoadedAfterTheSignIn() throws Exception {
		JMarketView main = Signed.start();
		QuoteManager session = main.session;
		assertTrue(Signed.await(() -> session.alertList.size() == 4));
		// the news categories under their list index, then the system messages
		String[] keys = { "60", "61", "62", "1" };
		String[] titles = { "财经要闻", "期货市场", "交易所公告", "系统消息" };
		for (int i = 0; i < keys.length; i++) {
			AlertEntry entry = (AlertEntry) session.alertList.get(i);
			assertEquals(keys[i], entry.key);
			assertEquals(titles[i], entry.title);
		}
		// the price-alert type is kept by its key but is not a category of the list
		assertEquals("预警通知", session.indexMap.get("9"));
		assertEquals(5, session.indexMap.size());

		// a message list of a type without an entry (9) keeps out of the queue of the list before it
		AlertEntry news = (AlertEntry) session.alertList.get(0);
		int held = news.messages.size();
		messages(session, "60", "90001");
		messages(session, "9", "90002");
		assertEquals(held + 1, news.messages.size());
		assertTrue(session.selectEntry("60"));
		assertFalse(session.selectEntry("9"));
		assertEquals(0, session.messageQueue.size());
	}

	private static void messages(QuoteManager session, String type, String id) {
		PacketBuilder item = new PacketBuilder(0);
		item.put("InfoID", id);
		PacketBuilder list = new PacketBuilder(1);
		list.put("PositionType", "0");
		list.put("InfoType", type);
		list.putGroup(PacketBuilder.ITEM, item);
		byte[] body = list.toBytes();
		session.dispatchPacket(body, header(601, body.length));
	}

	private static Header header(int type, int bodyLength) {
		Header h = new Header();
		h.command.set(type, 0, 0);
		h.setLength(Header.SIZE + bodyLength);
		return h;
	}

	/** A quote detail (201) of the code asked for shows that code. */
	@Test
	public void theDetailOfTheCodeAskedForIsShown() throws Exception {
		JMarketView main = Signed.start();
		QuoteManager session = main.session;
		session.currentCode = "m2505";
		session.selectedQuote = new com.garsanex.model.KLineData();
		PacketRecord record = new PacketRecord();
		record.product.key.setCodeText("m2505");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.writeTo(new DataOutputStream(bytes));
		byte[] body = bytes.toByteArray();
		session.dispatchPacket(body, header(201, body.length));
		assertEquals("m2505", main.quotePanel.quote.code);
	}
}
