package com.b.chart;

import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.chart.model.OrderBody;
import com.garsanex.chart.model.OrderRequest;
import com.garsanex.model.Callback;
import com.garsanex.model.Column;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.PacketEntry;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Data of the option T table (state 0x7200): the options of the futures-option board with their
 * underlying. The board is requested as a type-52 page; the reply has the page layout of
 * PagingState (PageHeader, then one DeltaPacket per record). Records with optionType 2 are calls,
 * 1 puts, anything else the underlying.
 *
 * The table shows the calls or the puts (the header's 购/沽 column switches), or both when
 * expanded. While active, the selected option stands in for the current product in the other
 * screens (time-share, K-line, news, F10).
 */
public class QuoteSession {

	/**
	 * The option fields that follow each record of the options board reply: optionType (2 call,
	 * 1 put, 0 the underlying), exerciseStyle (1 American, 2 European), strike, contract unit,
	 * expiry (yyyymmdd), days left and the underlying's code (short length + UTF-8).
	 */
	public static class OptionTail {
		public byte optionType;
		public byte exerciseStyle;
		public float strike;
		public float contractUnit;
		public int expiryDate;
		public int remainingDays;
		public String underlying = "";

		public void read(DataInputStream in) throws IOException {
			optionType = in.readByte();
			exerciseStyle = in.readByte();
			strike = in.readFloat();
			contractUnit = in.readFloat();
			expiryDate = in.readInt();
			remainingDays = in.readInt();
			byte[] text = new byte[in.readUnsignedShort()];
			in.readFully(text);
			underlying = new String(text, "UTF-8");
		}

		public void writeTo(DataOutputStream out) throws IOException {
			out.writeByte(optionType);
			out.writeByte(exerciseStyle);
			out.writeFloat(strike);
			out.writeFloat(contractUnit);
			out.writeInt(expiryDate);
			out.writeInt(remainingDays);
			byte[] text = underlying.getBytes("UTF-8");
			out.writeShort(text.length);
			out.write(text);
		}

		public void applyTo(KLineData q) {
			q.optionType = optionType;
			q.exerciseStyle = exerciseStyle;
			q.strikePrice = strike;
			q.contractUnit = contractUnit;
			q.expiryDate = expiryDate;
			q.remainingDays = remainingDays;
			q.underlying = underlying;
		}
	}

	/** Name and id of the futures-option board. */
	private static final String OPTION_BOARD_NAME = "期货期权";
	private static final short OPTION_BOARD_ID = -1999;

	private final QuoteManager owner;

	/** Index of the selected record in the rows shown. */
	public int selectedIndex;

	private boolean active;
	private boolean expanded;
	/** 2 calls, 1 puts. */
	private int side = 2;
	private int marketType;
	private KLineData underlying;
	private KLineData[] records = new KLineData[0];
	private KLineData[] rows = new KLineData[0];

	public QuoteSession(QuoteManager owner) {
		this.owner = owner;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** True while the selected option is to be shown next to the current product. */
	public boolean hasCompare() {
		return active && getCallback() != null;
	}

	/** Code of the selected option. */
	public Callback getCallback() {
		KLineData quote = getQuote();
		return quote == null ? null : quote.info.code;
	}

	/** The selected option. */
	public KLineData getQuote() {
		if (selectedIndex < 0 || selectedIndex >= rows.length) {
			return null;
		}
		return rows[selectedIndex];
	}

	/** The rows shown. */
	public KLineData[] getProducts() {
		return rows;
	}

	/** Code text of the selected option, "" when none. */
	public String getCode() {
		KLineData quote = getQuote();
		return quote == null ? "" : quote.info.code.codeText().trim();
	}

	/** Name of the selected option, "" when none. */
	public String getName() {
		KLineData quote = getQuote();
		return quote == null ? "" : Codec.bytesToString(quote.info.name);
	}

	public int getMarketType() {
		return marketType;
	}

	/** Codes of every record, for the live-quote subscription. */
	public Callback[] getContracts() {
		Callback[] codes = new Callback[records.length];
		for (int i = 0; i < records.length; i++) {
			codes[i] = records[i].info.code;
		}
		return codes;
	}

	/** The side shown in the header bar: 2 calls, 1 puts. */
	public int getHeaderState() {
		return side;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** Switches between one side and both sides. */
	public void toggleExpanded() {
		expanded = !expanded;
		buildRows();
		refreshTable(true);
		MessageBox.show(6);
	}

	/** Switches between calls and puts and asks for fresh data. */
	public void requestRefresh() {
		side = side == 2 ? 1 : 2;
		buildRows();
		MessageBox.show(6);
		reload();
	}

	public int getCount() {
		return rows.length;
	}

	/** The underlying future, or null before the first reply. */
	public KLineData getCurrent() {
		return underlying;
	}

	public KLineData getRecord(int index) {
		return index >= 0 && index < rows.length ? rows[index] : null;
	}

	/** Opening the selected option's chart makes it stand in for the current product. */
	public void setOpenDetail(boolean open) {
		active = open;
	}

	/** Asks for the option board. */
	public boolean reload() {
		short code = OPTION_BOARD_ID;
		byte market = 0;
		if (owner.blocks != null) {
			for (Column block : owner.blocks) {
				if (block != null && OPTION_BOARD_NAME.equals(block.name)) {
					code = block.code;
					market = (byte) block.type;
					break;
				}
			}
		}
		marketType = market;
		OrderRequest request = new OrderRequest();
		request.header = new Header();
		request.body = new OrderBody();
		request.header.length = 24;
		request.header.info.type = 52;
		request.header.info.sessionId = owner.sessionId;
		request.body.target.code = code;
		request.body.target.market = market;
		request.body.offset = 0;
		request.body.count = 500;
		request.body.flag = 1;
		request.body.version = 53;
		if (AppConfig.connected) {
			MessageBox.show(86);
		}
		return owner.sendDataRequest(request);
	}

	/** Reads the option board reply (52) and refreshes the table; other frames are left alone. */
	public boolean handle(DataInputStream in, Header hdr) {
		if (hdr != null && (hdr.command.type == 250 || hdr.command.type == 153)) {
			return applyLive(in);
		}
		if (hdr != null && hdr.command.type != 52) {
			return false;
		}
		try {
			PagingState.PageHeader head = new PagingState.PageHeader();
			head.read(in);
			int count = Math.max(head.count, 0);
			KLineData[] read = new KLineData[count];
			for (int i = 0; i < count; i++) {
				DeltaPacket packet = new DeltaPacket();
				packet.read(in);
				read[i] = new KLineData();
				read[i].readFrom(packet);
				OptionTail tail = new OptionTail();
				tail.read(in);
				tail.applyTo(read[i]);
			}
			records = read;
			underlying = null;
			for (KLineData record : read) {
				if (record.optionType != 1 && record.optionType != 2) {
					underlying = record;
					break;
				}
			}
			buildRows();
		} catch (IOException e) {
			e.printStackTrace();
			MessageBox.show(87);
			return false;
		}
		MessageBox.show(87);
		refreshTable(true);
		return true;
	}

	/** A live push: each record updates the record of its product; the table refreshes. */
	private boolean applyLive(DataInputStream in) {
		boolean changed = false;
		try {
			while (in.available() > 0) {
				DeltaPacket delta = new DeltaPacket();
				delta.read(in);
				if (delta.size <= 0) {
					break;
				}
				for (KLineData record : records) {
					if (record.info.sameAs(delta.info)) {
						record.applyDelta(delta);
						changed = true;
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// a short push: what was read stands
		}
		if (changed) {
			refreshTable(false);
		}
		return true;
	}

	/** Fills the table from the rows; a new set of rows (clear) first empties it and selects the top. */
	private void refreshTable(final boolean clear) {
		final JViewQuote view = JMarketView.instance == null ? null : JMarketView.instance.quoteView;
		if (view != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					if (view.updateView != null) {
						if (clear) {
							view.updateView.reset();
						}
						view.updateView.refreshData();
					}
				}
			});
		}
	}

	/** A live update (protocol 2 and older) of the selected option. */
	public void applyPacket(PacketEntry entry) {
		KLineData quote = getQuote();
		if (quote != null) {
			quote.applyEntry(entry);
		}
	}

	/** A live update of the selected option. */
	public void applyDelta(DeltaPacket delta) {
		KLineData quote = getQuote();
		if (quote != null) {
			quote.applyDelta(delta);
		}
	}

	/** Options of the underlying on the side shown (both when expanded), by strike. */
	private void buildRows() {
		List<KLineData> shown = new ArrayList<>();
		String of = underlying == null ? null : underlying.info.code.codeText().trim();
		for (KLineData record : records) {
			if (of != null && !of.equals(record.underlying.trim())) {
				continue;
			}
			if (record.optionType == side || expanded && (record.optionType == 1 || record.optionType == 2)) {
				shown.add(record);
			}
		}
		KLineData[] sorted = shown.toArray(new KLineData[0]);
		Arrays.sort(sorted, new Comparator<KLineData>() {
			@Override
			public int compare(KLineData a, KLineData b) {
				int byStrike = Float.compare(a.strikePrice, b.strikePrice);
				return byStrike != 0 ? byStrike : Integer.compare(b.optionType, a.optionType);
			}
		});
		rows = sorted;
		if (selectedIndex >= rows.length) {
			selectedIndex = Math.max(rows.length - 1, 0);
		}
	}
}
