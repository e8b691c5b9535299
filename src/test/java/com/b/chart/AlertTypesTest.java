package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsanex.model.AlertEntry;
import com.lorsaren.Signed;
import com.lorsaren.market.JMarketView;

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
	}
}
