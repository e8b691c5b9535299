package com.b.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsanex.chart.model.TickPacket;
import com.garsanex.chart.model.TickRecord;
import com.garsanex.model.Callback;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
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

/** Live ticks (251) in the tick detail's sliding window. */
@RunWith(RobolectricTestRunner.class)
public class TickWindowTest {
	private final int savedMaxTicks = AppLayout.maxTicks;
	private ChartDataLoader loader;
	private KLineData quote;

	@Before
	public void setUp() {
		quote = new KLineData();
		quote.info.key.market = 1;
		quote.info.key.setCodeText("cu2405");
		loader = new ChartDataLoader(new QuoteManager());
		loader.addDataset(quote);
		loader.loaded = true;
		AppLayout.maxTicks = 3;
	}

	@After
	public void tearDown() {
		AppLayout.maxTicks = savedMaxTicks;
	}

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
		frame.setLength(Header.SIZE + bytes.size());
		loader.readPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), frame);
	}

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
		push(other, 5);
		assertNull(loader.getRecords());

		push(quote.info.key, 10);
		assertTimes(10);
	}

	@Test
	public void windowKeepsTheLatestMaxTicksPlusOne() throws IOException {
		push(quote.info.key, 10, 20, 30);
		assertTimes(10, 20, 30);
		push(quote.info.key, 40, 50);
		assertTimes(20, 30, 40, 50);
	}
}
