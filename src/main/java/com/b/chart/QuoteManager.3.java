package com.b.chart;

import com.common.AppConfig;
import com.common.Codec;
import com.common.Compressor;
import com.common.DateTimeValue;
import com.garsanex.model.ConditionHeader;
import com.garsanex.model.ConditionRecord;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.ListHeader;
import com.garsanex.model.ListItem;
import com.garsanex.model.PacketEntry;
import com.garsanex.model.PacketRecord;
import com.garsanex.model.ParamBuilder;
import com.garsanex.chart.model.ProductInfo;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.RequestPacket;
import com.garsanex.model.StoredRecord;
import com.garsanex.chart.xml.CodeNode;
import com.garsanex.entity.QuoteInfo;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JQuoteEWS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

// 行情包的管理器
// 管理行情代码 如成交明细等的请求
public class QuoteManager {
	public static QuoteManager instance;

	public KLineController quoteHandler = null;

	public TrendManager cache2 = null;

	public boolean isSubscribed; // 订阅标志
	int sessionId; // 当前行情代码的id
	public String currentCode; // 当前行情明细的代码
	public KLineData selectedQuote; // 当前行情明细的数据
	private KLineData[] cachedEntries; // 保存小节点下行情初始列表的全部行情

	private boolean handleQuoteUpdate(DataInputStream dis, Header resHeader) {
		boolean success = false;
		int size = resHeader.dataLength - 15;
		int nodesize;
		if (size < 5) { // 错误
			MessageBox.close(87);
			MessageBox.show("输入的代码不存在,或当前用户无此权限,请重新输入！");
			return success;
		} else {
			nodesize = (resHeader.dataLength - 15) / (ProductInfo.recordSize() + 16 + 4);

			PacketRecord[] item = new PacketRecord[nodesize];
			KLineData[] qte = new KLineData[nodesize];

			for (int i = 0; i < nodesize; i++) {
				item[i] = new PacketRecord();
				item[i].read(dis);

				qte[i] = new KLineData();
				qte[i].setRecord(item[i]);
			}

			int k = 0;

			k = qte.length;
			cachedEntries = new KLineData[k];
			int i = 0;
			while (i < k) {
				cachedEntries[i] = new KLineData();
				cachedEntries[i].copyFrom(qte[i]);
				i++;
			}
			JMarketView.instance.quotePanel.updateQuotes(qte);
			success = true;
		}
		return success;
	}

	private boolean applyUpdates(DataInputStream dis, Header resHeader) {
		boolean success;
		int i;
		int nodesize;
		int k;
		i = 0;
		Vector vectorEntry;

		success = false;
		nodesize = resHeader.dataLength - 15;
		if (nodesize == 0) {
			return success;
		}
		vectorEntry = new Vector();
		if (Protocol.version <= 2) {

			i = 0;
			while (i == 0) {
				PacketEntry r = new PacketEntry();
				r.read(dis);
				vectorEntry.addElement(r);

				nodesize -= r.size;
				if (nodesize <= 0 || r.size <= 0) {
					i = 1;
				}
			}

			for (int j = 0; j < vectorEntry.size(); j++) {
				PacketEntry r = (PacketEntry) vectorEntry.get(j);
				if(cachedEntries!=null){
					k = cachedEntries.length;
					for (i = 0; i < k; i++) {
						
						if (r.key.matches(cachedEntries[i].product.key)) {
							cachedEntries[i].applyEntry(r);
						}
	
					}
				}
			
				if (r.key.matches(selectedQuote.product.key)) {
					selectedQuote.applyEntry(r);
					this.publishQuote(selectedQuote);
				}
			}
		} else {

			i = 0;
			while (i == 0) {
				DeltaPacket r = new DeltaPacket();
				r.read(dis);
				vectorEntry.addElement(r);

				nodesize -= r.size;
				if (nodesize <= 0 || r.size <= 0) {
					i = 1;
				}
			}

			for (int j = 0; j < vectorEntry.size(); j++) {
				DeltaPacket r = (DeltaPacket) vectorEntry.get(j);
				if(cachedEntries!=null){
					for (i = 0; i < cachedEntries.length; i++) {
						if (r.product.key.matches(cachedEntries[i].product.key)) {
							
							cachedEntries[i].applyDelta(r);
						}
					}
				}
				

				if (r.product.key.matches(selectedQuote.product.key)) {
					selectedQuote.applyDelta(r);
					this.publishQuote(selectedQuote);
				}
			}
		}

		vectorEntry.removeAllElements();

		JMarketView.instance.quotePanel.updateQuotes(cachedEntries);
		success = true;

		return success;
	}

	private boolean handleAccountUpdate(DataInputStream dis, Header header) {
		boolean success = false;
		int size = header.length - 15;
		if (header.dataLength > size && size != 0) {
			size = header.dataLength;
		}

		if (size < 5) { // 错误
			MessageBox.close(87);
			MessageBox.show("输入的代码不存在,或当前用户无此权限,请重新输入！");
			return success;
		}

		PacketRecord item = new PacketRecord();
		item.read(dis);

		int i = 0;

		QuoteInfo d = new QuoteInfo();
		for (; i <= 0; i++) {
			if (!Codec.toText(item.product.symbol).equals(currentCode)) {
				selectedQuote.setRecord(item);

				KLineData qte = new KLineData();

				qte.copyFrom(selectedQuote);

				String open = "";
				String high = "";
				byte byte0 = qte.product.decimals;

				String lastPrice = "";

				lastPrice = Codec.formatPrice(qte.lastPrice, byte0);
				if (qte.bidDepth != 0) {
					open = Codec.formatPrice(qte.bids[0].price, byte0);
				}

				if (qte.askDepth != 0) {
					high = Codec.formatPrice(qte.asks[0].price, byte0);
				}

				String stockName = "";
				stockName = new String(qte.product.symbol);
				String sessionCode = "";
				sessionCode = Codec.fromUnicode(qte.product.name);

				String stockType = "";
				stockType = String.valueOf(resolveMarketType(qte.product.key.id));

				String buyPrice = "";
				String buyAmount = "";
				String result = "";
				if (qte.bidDepth != 0) {
					buyPrice = String.valueOf(qte.bids[0].volume);
				}
				if (qte.askDepth != 0) {
					buyAmount = String.valueOf(qte.asks[0].volume);
				}
				String descs = "";
				StringBuffer sb = new StringBuffer();
				float price_recent;
				price_recent = qte.lastPrice - qte.preSettle;
				if (qte.preSettle != 0 && qte.lastPrice != 0) {
					result = Codec.formatPrice(price_recent, byte0);
				} else {
					result = "0";
				}
				sb.delete(0, sb.length());
				descs = sb.append(
						Codec.formatPrice(100 * price_recent / qte.preSettle, 2))
						.toString();
				if ((qte.preSettle == 0) || (qte.lastPrice == 0)) {
					sb.delete(0, sb.length());
					descs = sb.insert(0, " -").toString();
				}
				String dealVolume = "";
				dealVolume = String.valueOf(qte.volume);
				String settlement = "";
				settlement = Codec.formatPrice(qte.preSettle, byte0);
				String openInterest = "";
				openInterest = String.valueOf(qte.volume - qte.lastVolume);

				d.name = sessionCode;
				d.exchange = Codec.toText(qte.product.key.exchange);
				d.code = stockName;
				d.marketType = stockType;
				d.lastPrice = lastPrice;
				d.bidPrice = open;
				d.askPrice = high;
				d.bidVolume = buyPrice;
				d.askVolume = buyAmount;
				d.change = result;
				d.changePercent = descs;
				d.volume = dealVolume;
				d.preSettle = settlement;
				d.tickVolume = openInterest;

			}
		}

		if (!isSubscribed) {
			JMarketView.instance.quotePanel.showQuote(d);
		} else {
			JMarketView.instance.quotePanel.updateQuote(d);

			this.applyConfig(this.selectedQuote.product);
		}
		success = true;
		return success;
	}

	private boolean handleVersionText(String code2) {

		boolean success = false;
		ParamBuilder parser = null;
		int size = 0;
		DataInputStream dis = null;
		boolean isAecode = false;
		byte[] bytes;
		if (AppConfig.getInstance().options.codeSource == 1) {
			//本地
			ProductInfo.recordSize();
			bytes = AppConfig.getInstance().codeStore.load();
			if (bytes == null) {
				return success;
			}
			String valString = new String(bytes);
			if (valString.contains("<")) {
				isAecode = true;
			}
			if (isAecode) {
				parser = new ParamBuilder();
				parser.parse(bytes);
				size = parser.nodes.size();

			} else {
				ByteArrayInputStream input;
				input = new ByteArrayInputStream(bytes);
				dis = new DataInputStream(input);
				size = bytes.length / 35;
			}
		} else {
			bytes = Compressor.decompress(code2);
			try {
				code2 = new String(bytes, "UTF-8");
				System.out.println(code2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (code2.contains("<")) {
				isAecode = true;
			}

			if (isAecode) {
				parser = new ParamBuilder();
				parser.parse(bytes);
				size = parser.nodes.size();

			} else {

				ByteArrayInputStream input;

				input = new ByteArrayInputStream(bytes);
				dis = new DataInputStream(input);
				size = bytes.length / 35;
			}
		}
		this.pendingQueue.removeAllElements();
		int i = 0;
		if (isAecode) {
			KLineData[] data = new KLineData[size];
			CodeNode m1 = null;
			for (i = 0; i < size; i++) {
				m1 = (CodeNode) parser.nodes.get(i);
				data[i] = new KLineData();

				try {

					data[i].product.key.exchange = m1.getExchange().getBytes(
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					data[i].product.key.id = Short.parseShort(m1.getId());
				} catch (Exception e) {
				}

				try {
					data[i].product.name = m1.getName().trim()
							.getBytes("unicode");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				data[i].product.symbol = m1.getSymbol().getBytes();

				try {
					data[i].product.decimals = Byte.parseByte(m1.getDecimals());
					data[i].contractSize = Integer.parseInt(m1.getContractSize());
					data[i].minMove = Short.parseShort(m1.getMinMove());
				} catch (Exception e) {
				}
				this.pendingQueue.addElement(data[i]);
			}
		} else {
			StoredRecord[] r = new StoredRecord[size];
			if (dis == null) {
				return success;
			}
			for (i = 0; i < size; i++) {
				r[i] = new StoredRecord();
				StoredRecord r4 = r[i];
				r4.key.read(dis);

				try {
					dis.read(r4.name);
					StoredRecord.decodeName(r4.name);
					dis.read(r4.symbol);
					StoredRecord.decodeSymbol(r4.symbol);

					r4.decimals = dis.readByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
				KLineData item = new KLineData();
				item.product.copyFrom(r[i]);
				this.pendingQueue.addElement(item);
			}
			loaded = true;
		}
		success = true;
		return success;
	}

	private boolean handleNewsUpdate(DataInputStream dis, Header header) {
		boolean success = false;

		DeltaPacket qde;
		int i;
		int j;
		int size = 0;
		Vector vectorEntry = new Vector();
		if (Protocol.version <= 2) {
			ListHeader resHeader = new ListHeader();
			resHeader.read(dis);

			i = 0;
			size = header.dataLength - 15 - 2;
			while (i == 0) {
				ListItem qe = new ListItem();
				qe.read(dis, resHeader.format, selectedQuote.product);
                size -= qe.header.size;
				if(qe.header.size>=0){
					vectorEntry.addElement(qe);
				}
				if (size <= 0 || qe.header.size <= 0) {
					i = 1;
				}
			}
			j = vectorEntry.size();
			ListItem[] result2 = new ListItem[j];
			for (i = 0; i < j; i++) {
				result2[i] = new ListItem();
				result2[i] = (ListItem) vectorEntry.elementAt(i);
				selectedQuote.applyListItem(result2[i]);
			}

		} else {
			size = header.dataLength - 15;
			i = 0;
			while (i == 0) {
				DeltaPacket r = new DeltaPacket();
				r.read(dis);
				vectorEntry.addElement(r);

				size -= r.size;
				if (size <= 0 || r.size <= 0) {
					i = 1;
				}
			}
			j = vectorEntry.size();
			qde = new DeltaPacket();
			for (i = 0; i < j; i++) {
				qde = new DeltaPacket();
				qde = (DeltaPacket) vectorEntry.elementAt(i);
				selectedQuote.applyDelta(qde);
			}
		}
		KLineData qte = new KLineData();

		qte.copyFrom(this.selectedQuote);

		String open = "";
		String high = "";
		byte byte0 = qte.product.decimals;

		String lastPrice = "";

		lastPrice = Codec.formatPrice(qte.lastPrice, byte0);
		if (qte.bidDepth != 0) {
			open = Codec.formatPrice(qte.bids[0].price, byte0);
		}

		if (qte.askDepth != 0) {
			high = Codec.formatPrice(qte.asks[0].price, byte0);
		}

		String stockName = "";
		stockName = new String(qte.product.symbol);
		String sessionCode = "";
		sessionCode = Codec.fromUnicode(qte.product.name);

		String stockType = "";
		stockType = String.valueOf(resolveMarketType(qte.product.key.id));

		String buyPrice = "";
		String buyAmount = "";
		String result = "";
		if (qte.bidDepth != 0) {
			buyPrice = String.valueOf(qte.bids[0].volume);
		}
		if (qte.askDepth != 0) {
			buyAmount = String.valueOf(qte.asks[0].volume);
		}
		String descs = "";
		StringBuffer sb = new StringBuffer();
		float price_recent;
		price_recent = qte.lastPrice - qte.preSettle;
		if (qte.preSettle != 0 && qte.lastPrice != 0) {
			result = Codec.formatPrice(price_recent, byte0);
		} else {
			result = "0";
		}
		sb.delete(0, sb.length());
		descs = sb.append(
				Codec.formatPrice( 100
						* price_recent / qte.preSettle, 2)).toString();
		if ((qte.preSettle == 0) || (qte.lastPrice == 0)) {
			sb.delete(0, sb.length());
			descs = sb.insert(0, " -").toString();
		}
		String dealVolume = "";
		dealVolume = String.valueOf(qte.volume);
		String settlement = "";
		settlement = Codec.formatPrice(qte.preSettle, byte0);
		String openInterest = "";
		openInterest = String.valueOf(qte.volume - qte.lastVolume);

		QuoteInfo d = new QuoteInfo();
		d.name = sessionCode;
		d.exchange = Codec.toText(qte.product.key.exchange);
		d.code = stockName;
		d.marketType = stockType;
		d.lastPrice = lastPrice;
		d.bidPrice = open;
		d.askPrice = high;
		d.bidVolume = buyPrice;
		d.askVolume = buyAmount;
		d.change = result;
		d.changePercent = descs;
		d.volume = dealVolume;
		d.preSettle = settlement;
		d.tickVolume = openInterest;

		JMarketView.instance.quotePanel.updateQuote(d);
		success = true;
		return success;
	}

	private boolean handleSymbolText(String code) {
		cancelPolling();
		this.exchangeName = code;
		boolean success = false;
		RequestPacket pkt = new RequestPacket();

		pkt.header = new Header();
		pkt.header.command.type = 54;
		pkt.header.command.sessionId = sessionId;
		pkt.header.length = Protocol.codeLength + 15;

		byte[] temp = code.getBytes();

		for (int i = 0, j = temp.length; i < j; i++) {
			pkt.body[i] = temp[i];
		}

		if (AppConfig.connected) {
			success = sendPacket(pkt);
		} else {
			success = true;
		}
		return success;
	}
	public String exchangeName;

	private boolean handleConditionResult(DataInputStream dis, Header resHeader) {
		ConditionHeader reHeader = new ConditionHeader();
		reHeader.read(dis);

		int size = resHeader.dataLength - 15 - 18;
		if (size < 0) {
			size = 0;
		}
		int nodeSize = 0;
		nodeSize = Protocol.nameLength + 53
				+ Protocol.codeLength + Protocol.extraLength;

		nodeSize = size / nodeSize;
		ConditionRecord[] item = new ConditionRecord[nodeSize];
		int i;

		for (i = 0; i < nodeSize; i++) {
			item[i] = new ConditionRecord();
			item[i].read(dis);

		}
		if (reHeader.type == 1) {
			conditionRows = null;
			if (nodeSize != 0) {
				int[] dim = { nodeSize, 14 };
				conditionRows = (String[][]) Array
						.newInstance(String.class, dim);
			}
			MessageBox.close(87);
			for (i = 0; i < nodeSize; i++) {

				conditionRows[i][0] = Codec.toText(item[i].code).substring(0, 6);
				// 名称
				conditionRows[i][1] = Codec.fromUnicode(item[i].name);
				conditionRows[i][2] = String.valueOf(item[i].upperPrice);// 价格上限
				conditionRows[i][3] = String.valueOf(item[i].lowerPrice);// 价格下限
				conditionRows[i][4] = String.valueOf((int) item[i].flag);
				conditionRows[i][5] = String.valueOf((int) item[i].kind);
				// 显示时间用
				DateTimeValue dzzValue = new DateTimeValue();
				dzzValue.set(item[i].startTime);
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat simpleformat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				calendar.setTime(new Date(dzzValue.year, dzzValue.month - 1,
						dzzValue.day, dzzValue.hour, dzzValue.minute, dzzValue.second));
				calendar.add(Calendar.DAY_OF_YEAR, item[i].validDays);
				String dateTime = simpleformat.format(calendar.getTime());
				conditionRows[i][6] = Codec.formatDate(Codec.parseDate(dateTime));// 有效期

				// 数量
				conditionRows[i][7] = item[i].quantity + "";
				conditionRows[i][8] = item[i].serialNo + "";
				conditionRows[i][9] = item[i].price + "";
			}
			if (nodeSize > 0) {
				this.sendSubscribe(item);
				cursor = 1;
			} else {
				JQuoteEWS.instance.showConditions(conditionRows);

			}

			return true;
		} else if (reHeader.type == 2) {
			alarmRows = null;
			if (AppConfig.getInstance().conditionState.pending == 1) {
				AppConfig.getInstance().conditionState.pending = 0;
				AppConfig.getInstance().conditionState.reset();
			}
			if (nodeSize != 0) {
				int[] dim = { nodeSize, 6 };
				alarmRows = (String[][]) Array
						.newInstance(String.class, dim);
			}
			MessageBox.close(87);
			for (i = 0; i < nodeSize; i++) {
				// 日期
				DateTimeValue v = new DateTimeValue();
				v.set(item[i].triggerTime);
				alarmRows[i][0] = Codec.formatDate(Codec.parseDate(v.toText()));

				alarmRows[i][1] = Codec.fromUnicode(item[i].name);// 名称

				alarmRows[i][2] = String.valueOf(item[i].price);// 价格

				short flag = item[i].triggerFlags;// 触发标志位
				String result = "";
				if ((flag & 1) == 1) {
					result = "达到价格上限 ";
				}
				if ((flag & 2) == 2) {
					result = "达到价格下限 ";
				}
				if ((flag & 4) == 4) {
					result = "达到现手上限 ";
				}
				if ((flag & 8) == 8) {
					result = "达到成交量上限 ";
				}
				if ((flag & 0x10) == 16) {
					result = "达到持仓上限 ";
				}
				if ((flag & 0x20) == 32) {
					result = "达到金额上限 ";
				}
				alarmRows[i][3] = result;

				alarmRows[i][5] = String.valueOf(item[i].quantity);// 数量
				result = "";
				if (item[i].status == 0) {
					result = "未知";
				} else if (item[i].status == 1) {
					result = "未触发";
				} else if (item[i].status == 2) {
					result = "已触发";
				} else if (item[i].status == 3) {
					result = "已过期";
				}

				alarmRows[i][4] = result;
			}
			if (nodeSize > 0) {
				this.sendSubscribe(item);
				cursor = 2;
			} else {
				JQuoteEWS.instance.showAlarms(alarmRows);

			}
			return true;
		}
		return true;

	}
	private TickTask refreshTask2;
	public String[][] conditionRows;
	public String[][] alarmRows;

	private int cursor;
	public String infoId;

	/**
	 * 判断品种注册表中是否存在指定代码的品种
	 */
	public static boolean hasEntry(int code) {
		return ProductRegistry.getInstance().find(code) != null;
	}
	public List items = null;

	public int counter = 0;

	public Vector pendingQueue = new Vector();
	public boolean loaded;
}
