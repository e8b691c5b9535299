/*
 * Drives ChartDataLoader with framed tick packets read from byte streams, then checks what
 * getRecords and getGrid hold. push packs live ticks under command 251 for any product key. The
 * session test writes a header and full-load records under command 151. Both go through readPacket
 * with a Header whose length covers header plus body. setUp binds one dataset to a fresh
 * QuoteManager, marks the loader loaded and caps AppLayout.maxTicks at 3. The AppLayout statics
 * are saved when the instance is built and restored in tearDown.
 */
package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsanex.CellGrid;
import com.garsanex.chart.model.TickHeader;
import com.garsanex.chart.model.TickPacket;
import com.garsanex.chart.model.TickRecord;
import com.garsanex.model.Callback;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Settings;
import com.lorsaren.AppLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tick detail's records: the full load (151) kept to the session, live ticks (251) in a sliding window. */
@RunWith(RobolectricTestRunner.class)
public class TickWindowTest {
	/**
	 * Seconds in a day. Trade dates and tick times are epoch seconds.
	 */
	private static final int DAY = 86400;
	/**
	 * These fields are read when the instance is built, before setUp changes them. The statics are
	 * shared, so tearDown has to put the old values back.
	 */
	private final int savedMaxTicks = AppLayout.maxTicks;
	private final int savedRows = AppLayout.visibleRows;
	private QuoteManager host;
	private ChartDataLoader loader;
	private KLineData quote;

	@Before
	public void setUp() {
		quote = new KLineData();
		quote.info.key.market = 1;
		quote.info.key.setCodeText("cu2405");
		host = new QuoteManager();
		loader = new ChartDataLoader(host);
		loader.addDataset(quote);
		loader.loaded = true;
		// A cap of 3 is low enough that a few pushes overflow the window.
		AppLayout.maxTicks = 3;
	}

	@After
	public void tearDown() {
		AppLayout.maxTicks = savedMaxTicks;
		AppLayout.visibleRows = savedRows;
	}

	/**
	 * Every time given becomes one TickPacket with price 100, volume 1 and direction 2. All of
	 * them go into a single frame.
	 */
	private void push(Callback code, int... times) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int time : times) {
			TickPacket p = new TickPacket();
			p.key.copyFrom(code);
			p.tick.time = time;
			p.tick.price = 100;
			p.tick.volume = 1;
			p.tick.direction = 2;
			p.writeTo(out);
		}
		Header frame = new Header();
		frame.command.set(251, 0, 0);
		// The length counts the header too. readPacket can only learn that the body is
		// bytes.size() long from this field.
		frame.setLength(Header.SIZE + bytes.size());
		loader.readPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), frame);
	}

	private static TickRecord tick(int time, float price, long volume, long openInterest, int direction) {
		TickRecord t = new TickRecord();
		t.time = time;
		t.price = price;
		t.volume = volume;
		t.openInterest = openInterest;
		t.direction = (byte) direction;
		return t;
	}

	/**
	 * Joins a row's trimmed labels with "|". An empty five-column row comes out as "||||".
	 */
	private static String row(CellGrid grid, int row) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.cells[row].length; i++) {
			s.append(i == 0 ? "" : "|").append(grid.cells[row][i].label.getText().trim());
		}
		return s.toString();
	}

	@Test
	public void fullLoadKeepsTheSessionsTicksInFiveColumns() throws IOException {
		// market type 0: the 5-column form; a day session 09:00-11:30, 13:30-15:00 on day 20000
		int day = 20000 * DAY;
		KeyRecord r = new KeyRecord();
		KeyRecord.Session[] sessions = { new KeyRecord.Session(), new KeyRecord.Session() };
		sessions[0].start = 540;
		sessions[0].end = 690;
		sessions[1].start = 810;
		sessions[1].end = 900;
		r.marketId = 1;
		r.type = 0;
		r.sessions = r.segments = sessions;
		r.sessionCount = r.segmentCount = 2;
		// Yesterday, today and tomorrow are trading dates, so the schedule lookup can find the day
		// that holds "now".
		r.tradeDates = new int[] { day - DAY, day, day + DAY };
		ProductRegistry.getInstance().add(r);
		// 10:00 on the day, inside the first session.
		Settings.setNow(day + 10 * 3600);
		host.currentQuote = quote;
		// Builds the day's schedule before the load. The full load uses it to drop ticks outside
		// the trading day.
		loader.refreshSchedule(quote, (short) -1);
		AppLayout.visibleRows = 10;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		TickHeader head = new TickHeader();
		head.key.copyFrom(quote.info.key);
		head.prevSettle = 100;
		head.writeTo(out);
		TickRecord[] ticks = { tick(day - DAY + 14 * 3600, 90, 1, 10, 2), // the day before
				tick(day + 9 * 3600, 101, 2, 12, 2), tick(day + 9 * 3600 + 30, 102, 3, 12, 1),
				tick(day + 14 * 3600 + 59 * 60, 103, 4, 10, 1), tick(day + DAY + 9 * 3600, 104, 5, 14, 2) }; // the day after
		for (TickRecord t : ticks) {
			t.writeTo(out);
		}
		Header frame = new Header();
		frame.command.set(151, 0, 0);
		frame.setLength(Header.SIZE + bytes.size());
		loader.readPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), frame);

		// The ticks from the day before and the day after fall outside today's schedule. Only
		// ticks 1 to 3 are kept, oldest first.
		assertTimes(ticks[1].time, ticks[2].time, ticks[3].time);
		CellGrid grid = loader.getGrid();
		assertEquals("时间|价格|现手|仓差|性质", row(grid, 0));
		// newest first; China wall time as held
		assertEquals("14:59|103|-4|-2|-多平", row(grid, 1));
		// The sign follows direction: 1 shows the volume with a minus, 2 with a plus. 仓差 is the
		// change from the next older tick: 10 - 12 = -2 above, 12 - 12 = 0 here.
		assertEquals("09:00|102|-3|0|-空换", row(grid, 2));
		// the oldest row shows the open interest itself
		assertEquals("09:00|101|+2|12|+多换", row(grid, 3));

		// the session start clears the table (refresh at a schedule change); within the session it stays
		loader.refresh();
		// A refresh inside the same session keeps all three records.
		assertTimes(ticks[1].time, ticks[2].time, ticks[3].time);
		// 10:00 the next day falls in a new session, so the next refresh empties both the records
		// and the grid.
		Settings.setNow(day + DAY + 10 * 3600);
		loader.refresh();
		assertNull(loader.getRecords());
		assertEquals("||||", row(loader.getGrid(), 1));
		// a live tick of the new session stays at the next refresh
		push(quote.info.key, day + DAY + 10 * 3600);
		loader.refresh();
		assertTimes(day + DAY + 10 * 3600);
	}

	/**
	 * Checks the count and then each time, oldest first.
	 */
	private void assertTimes(int... times) {
		TickRecord[] records = loader.getRecords();
		assertEquals(times.length, records.length);
		for (int i = 0; i < times.length; i++) {
			assertEquals(times[i], records[i].time);
		}
	}

	@Test
	public void firstTickIsHeldOnceAndOtherProductsAreDropped() throws IOException {
		Callback other = new Callback();
		other.setCodeText("al2405");
		// al2405 is not the bound product, so its tick is ignored and no record array is made.
		push(other, 5);
		assertNull(loader.getRecords());

		push(quote.info.key, 10);
		// The first matching tick makes a one-element array.
		assertTimes(10);
	}

	@Test
	public void windowKeepsTheLatestMaxTicksPlusOne() throws IOException {
		// Three ticks are still within maxTicks + 1 = 4.
		push(quote.info.key, 10, 20, 30);
		assertTimes(10, 20, 30);
		push(quote.info.key, 40, 50);
		// Five ticks in all leave the latest four. The oldest, at time 10, falls out of the
		// window.
		assertTimes(20, 30, 40, 50);
	}
}
