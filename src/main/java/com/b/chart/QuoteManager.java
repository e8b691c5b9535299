package com.b.chart;
import android.content.Context;
import android.util.Log;

import com.core.AppConfig;
import com.core.Codec;
import com.core.QuoteItem;
import com.net.OutgoingMessage;
import com.garsanex.chart.config.CodeItem;
import com.garsanex.chart.config.QuoteResponse;
import com.garsanex.model.Block;
import com.garsanex.model.BlockItem;
import com.garsanex.model.Body;
import com.garsanex.model.QuoteData;
import com.garsanex.chart.model.PriceLevel;
import com.garsanex.model.ExtendedQuoteData;
import com.garsanex.model.Header;
import com.garsanex.model.JsonWriter;
import com.garsanex.model.KLineData;
import com.garsanex.model.OrderBook;
import com.garsanex.model.OrderInfo;
import com.garsanex.model.GroupItem;
import com.garsanex.model.ColumnSet;
import com.garsanex.chart.model.PollRequest;
import com.garsanex.chart.model.Request;
import com.garsanex.model.Column;
import com.garsanex.model.QuoteRecord;
import com.garsanex.model.Callback;
import com.garsanex.model.AuthInfo;
import com.garsanex.model.Protocol;
import com.garsanex.model.Trade;
import com.garsanex.data.Catalog;
import com.garsanex.data.CatalogEntry;
import com.garsanex.view.QuoteDetail;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class QuoteManager {

	public static int defaultSequence = 0;
	
	public static QuoteManager instance;

	public int notifyType;

	private Context context;

	private static Timer pollTimer;
	private static RepaintTask pollTask;
	
	int sessionId;
	int pollSerial;

	private Timer refreshTimer;
	private RefreshTask refreshTask;
	
	public QuoteRecord[] quoteRecords;
	private QuoteRecord[] failedRecords;
	private QuoteRecord[] pendingRecords;
	private QuoteRecord[] secondaryGroup;
	
	public String clientId;
	public String clientToken;
	public String remarkText;
	
	public KLineData currentQuote = null;
	public int state = 0;
	public TrendManager cache2 = null;
	public KLineController quoteHandler = null;
	public ChartDataLoader accountHandler = null;
	public PagingState heartbeatHandler = null;
	public QuoteSession historyBuffer = null;
	public QuoteHandler alertHandler = null;
	public Subscriber alertHandler2 = null;
	public ConnectionState chartModule = null;
	public String deptName = "";
	public String lastError = "";
	public AuthInfo userInfo = null;
	 
	public String contractCode = null;
	public String accountCode = null;
	
	public QuoteRecord[] bufferedRecords = null;
	
	public QuoteItem[] quoteArray = null;
	
	public List items = null;  
	
	public String[] extraStrings = null;
	public String[] codeNames = null;
	
	public Column[] blocks = null;   
	public Column block = null;   
	public QuoteRecord[] dealRecords = null;
	
	public String codeText = "";
	public String detailText = "";
	public String accountId = "";
	public int counter = 0;
	public Vector pendingQueue = new Vector<>();
	public boolean autoRefresh = true;
	public boolean busyFlag = false;
	public KLineData[] products = null;
	public KLineData[] previousQuotes = null;

	public int pollCount = 0;
	public boolean paused = false;
	public short messageSerial = 0;
	public byte messageType = 0;
	public int offset = 0;
	public int lastOffset = 0;
	public int totalCount = 0;
	private Timer timeoutTimer = null;
	private IdleTask timeoutTask = null;
	private final int defaultTimeout = 60;
	
	public short fieldCount = 0;

	public String marketName = "";

	public boolean isOnline = false;
	
	public boolean isSubscribed = false;

	public OrderBook[] bindings = null;

	private PriceLevel[] priceLevels = null;

	private String lastContent = "";

	private int defaultPeriod = 1;

	public String currentCode = null;
	public KLineData selectedQuote = null;
	public String[] columnTitles = null;
	private KLineData[] cachedEntries = null;

	public String[][] conditionRows = null;
	public String[][] alarmRows = null;

	private int cursor = 0;
	public LinkedList messageQueue = new LinkedList<>();

	public int entryId = 0;

	public ArrayList history = null;
	private String firstEntryKey = "";
	
	public String infoType = "";
	public String infoId = "";
	public String headerText = "";
	public String footerText = "";
	public String footer = "";
	public int pageState = 1;
	public HashMap indexMap = null;
	
	public ArrayList history2 = new ArrayList<>();

	public ArrayList cancelledOrders = new ArrayList<>();
	public ArrayList alertList = new ArrayList<>();
	
	public HashMap cacheVersions = new HashMap<>();
	public ColumnSet[] groups = null;
	
	public boolean loaded = false;
	
	public HashMap cache = new HashMap<>();

	private int scanIndex = 0;
	Column[] columnCache = null;
	
	public QuoteManager() {
		// The static instance always points to the most recently built manager.
		instance = this;
		// Field initializers leave these null, so both handlers are always created here, before
		// loadNonZeroIds runs.
		if (alertHandler2 == null) {
			alertHandler2 = new Subscriber(this);
		}
		if (chartModule == null) {
			chartModule = new ConnectionState(this);
		}
		loadNonZeroIds();
	} 
	
	/** 启动定时轮询，已有的定时器先取消 */
	private void startRefreshTimer() {
		// Locked on this so two threads restarting polling at once cannot both create timers.
		synchronized (this) {
			int interval = AppConfig.refreshInterval;
			// Offline with a non-zero configured interval, that interval in seconds sets the first
			// delay; otherwise it is 30 s. Later runs always repeat every 2000 ms, e.g. interval 5
			// offline starts after 5000 ms, then every 2 s.
			int seconds = !AppConfig.connected && AppConfig.refreshInterval != 0 ? interval : 30;
			// The old timer is cancelled before a new one is made, so repeated sends never leave
			// two RefreshTasks running.
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
				refreshTask = null;
			}
			refreshTimer = new Timer();
			refreshTask = new RefreshTask(this);
			refreshTimer.schedule(refreshTask, seconds * 1000, 2000L);
		}
	}
	
	/**   刷新 */
	private void flushHandlers() {
		if (cache2 != null) {
			cache2.cleanup();
		}
		if (heartbeatHandler != null) {
			heartbeatHandler.reset();
		}
		// Only the high byte of the low 16 bits is tested, e.g. state 0x8f01 refreshes the account
		// handler and 0x8e01 does not.
		if ((state & 0xff00) == 0x8f00 && accountHandler != null) {
			accountHandler.refresh();
		}
	} 

	/**
	 * Returns 10000 when the loaded count is negative or the total is not positive, and 1000 once
	 * loaded reaches the total. Otherwise it is the loaded fraction, e.g. 3 of 4 gives 0.75.
	 */
	private static float categoryId(QuoteRecord qR) {
		Integer.valueOf(qR.businessDate).intValue();
		float v = Integer.valueOf(qR.loadedCount).intValue(); 
		float v2 = Integer.valueOf(qR.totalCount).intValue();
			if (v < 0f ) {
				return 10000f;
			} else if(v2 <= 0){
				return 10000f;
			}
		else {
			if (v / v2 >= 1) {
				return 1000;
			} else {
				return 0 + v / v2;
			}
		}
	} 
	
	public static QuoteData createQuoteRecord(
			String messageCode,
			byte[] bodyData,
			String marketId,
			String securityId,
			String currencyId,
			String highLimitPrice,
			String lowLimitPrice,
			String buyBaseVolume,
			String sellBaseVolume,
			String buyPageVolume,
			int statusWord
									 ) {
		
		QuoteData qR = new QuoteData();
		
		// Empty strings default to 0, but sellBaseVolume and buyPageVolume do not, so an empty
		// value there throws NumberFormatException. buyPageVolume must also fit in -128..127.
		qR.messageCode = Short.parseShort(messageCode.equals("") ? "0" : messageCode);
		qR.bodyData = bodyData;
		qR.marketId = Float.parseFloat(marketId.equals("") ? "0" : marketId);
		qR.securityId = Float.parseFloat(securityId.equals("") ? "0" : securityId);
		qR.currencyId = Float.parseFloat(currencyId.equals("") ? "0" : currencyId);
		qR.highLimitPrice = Float.parseFloat(highLimitPrice.equals("") ? "0" : highLimitPrice);
		qR.lowLimitPrice = Float.parseFloat(lowLimitPrice.equals("") ? "0" : lowLimitPrice);
		qR.buyBaseVolume = Float.parseFloat(buyBaseVolume.equals("") ? "0" : buyBaseVolume);
		// Only the low 16 bits are kept, e.g. 0x12345 becomes 0x2345.
		qR.statusWord = (short) statusWord;
		qR.sellBaseVolume = Integer.parseInt(sellBaseVolume);
		qR.buyPageVolume = Byte.parseByte(buyPageVolume);
		return qR;
	} 

	public static ExtendedQuoteData createExtendedRecord(int representation,
			                                                 String messageCode,
			                                                 byte[] bodyData,
			                                                 String marketId,
			                                                 String securityId,
			                                                 String currencyId,
			                                                 String highLimitPrice,
			                                                 String lowLimitPrice,
			                                                 String buyBaseVolume,
			                                                 String sellBaseVolume,
			                                                 String buyPageVolume,
			                                                 int statusWord) {
		ExtendedQuoteData qR = new ExtendedQuoteData();
		qR.representation = (short) representation;
		qR.messageCode = Short.parseShort(messageCode.equals("") ? "0" : messageCode); 
		qR.bodyData = bodyData;
		qR.marketId = Float.parseFloat(marketId.equals("") ? "0" : marketId);
		qR.securityId = Float.parseFloat(securityId.equals("") ? "0" : securityId);
		qR.currencyId = Float.parseFloat(currencyId.equals("") ? "0" : currencyId);
		qR.highLimitPrice = Float.parseFloat(highLimitPrice.equals("") ? "0" : highLimitPrice);
		qR.lowLimitPrice = Float.parseFloat(lowLimitPrice.equals("") ? "0" : lowLimitPrice);
		qR.buyBaseVolume = Float.parseFloat(buyBaseVolume.equals("") ? "0" : buyBaseVolume);
		qR.statusWord = (short) statusWord;
		qR.sellBaseVolume = Integer.parseInt(sellBaseVolume);
		qR.buyPageVolume = Byte.parseByte(buyPageVolume);
		return qR;
	}
	
	/* 构建请求：账号信息、版块标识和自选版块 */
	private Request buildRequest(QuoteResponse qR) {
	    Request request = null;
		// A null response falls back to the stored quote settings.
		if (qR == null) {
			AppConfig.getInstance().quoteSettings.load();
			qR = AppConfig.getInstance().quoteSettings.response;	
		} if (clientId == null) {
			AppConfig.getInstance().credentialStore.load();
			clientId = AppConfig.getInstance().credentials.id;
			clientToken = AppConfig.getInstance().credentials.token;
		} request = new Request();
		request.header = new Header();
		request.body = new Body();
		byte[] sender = clientId.getBytes();
		// Copies into fixed-size buffers; a value longer than the buffer makes arraycopy throw.
		// Bytes use the platform default charset.
		System.arraycopy(sender, 0, request.body.clientId, 0, sender.length);
		byte[] assessor = clientToken.getBytes();
		System.arraycopy(assessor, 0, request.body.clientToken, 0, assessor.length);
		int length = 0;
		if (qR.blocks != null) {
			length = qR.blocks.length;
		} request.body.blockCount = (byte)(length);  
		if (length != 0) { 
			request.body.blockIds = new short[length];
		}
		for (int i = 0; i < length; i++) {
			request.body.blockIds[i] = Short.parseShort(qR.blocks[i].id);
		}
		length = 0;
		if (qR.customBlocks != null) {
			length = qR.customBlocks.length;
		} request.body.groupCount = (byte)(length);
		request.body.groups = new Block[request.body.groupCount];
		for (int j = 0; j < length; j++) {
			request.body.groups[j] = new Block();
			byte[] idBytes = Codec.encode(qR.customBlocks[j].name);
			System.arraycopy(idBytes, 0, request.body.groups[j].name, 0, idBytes.length);
			request.body.groups[j].itemCount = (byte) qR.customBlocks[j].entries.length;
			request.body.groups[j].itemTotal = qR.customBlocks[j].entries.length;
			int l = qR.customBlocks[j].entries.length; //组的个数
			request.body.groups[j].items = new BlockItem[l];
			for (int k = 0; k < l; k++) {
				request.body.groups[j].items[k] = new BlockItem();
				request.body.groups[j].items[k].marketId = Short.parseShort(qR.customBlocks[j].entries[k].marketId);
				byte[] symbolBytes = qR.customBlocks[j].entries[k].symbol.getBytes();
				System.arraycopy(symbolBytes, 0, request.body.groups[j].items[k].symbol, 0, symbolBytes.length);
			}
		}
		request.body.sessionId = userInfo.sessionId;
		request.body.sessionKey = userInfo.sessionKey;
		request.body.appVersion = userInfo.appVersion;
		request.body.osVersion = userInfo.osVersion;
		request.body.terminalType = userInfo.terminalType;
		Header header = request.header;
		Body body = request.body;
		// 计算报文体长度
		int i1 = 0;
		for (int i2 = 0; i2 < body.groupCount; i2++) {
			Block block = body.groups[i2];
			int i5 = Protocol.idLength + 1;
			i1 += block.itemTotal * (Protocol.codeLength + 2) + i5;
		}
		// The fixed part is idLength * 2 + 45 bytes plus 2 per block id, e.g. 3 block ids add 6.
		// This must change with any field added to Body.
		int i3 = Protocol.idLength * 2 + 20 + 10 + body.blockCount * 2
		+ i1
		+ 15;
		header.length = i3;
		request.header.meta.type = 2;
		request.header.meta.code = 0;
		return request;
	}

	public static String serializeGroups(ColumnSet[] groups) {
		if (groups != null) {
			JsonWriter writer = new JsonWriter();
			for (int i = 0; i < groups.length; i++) {
				if (groups[i] != null) {
					ColumnSet g = groups[i];
					writer.beginGroup();
					writer.put("ID", String.valueOf(g.id));
					writer.beginItems();
					for (int j = 0; j < g.items.length; j++) {
						writer.beginItem();
						GroupItem item = g.items[j];
						writer.put("Type", String.valueOf(item.type));
						writer.put("Open", String.valueOf(item.open));
						writer.put("Close", String.valueOf(item.close));
						String temp = null;
						Trade trade = null;
						Trade[] bindings = item.trades;
						if (bindings != null) {
							StringBuffer sb = new StringBuffer();
							for (int t = 0; t < bindings.length; t++) {
								if (bindings[t] != null) {
									trade = bindings[t];
								}
								// Every pair but the last is followed by a comma, and index 0
								// always is, e.g. two trades give "a,1,b,2" while one trade gives
								// "a,1,".
								if ((t != (bindings.length-1)) || (t == 0)) {
									sb.append(trade.key);
									sb.append(",");
									sb.append(trade.value);
									sb.append(",");
								} else {
									sb.append(trade.key);
									sb.append(",");
									sb.append(trade.value);
								}
							} 
							temp = sb.toString();
						} 
						// Trade is written as null when the item has no trades array.
						writer.put("Trade",temp);
						writer.endItem();
					}
					writer.endGroup();
				}
			}
			writer.finish();
			return writer.getResult();
		}
		// A null array yields null, not an empty document.
		return null;
	} 

	private void addCatalogQuotes(int count, Catalog catalog) {
		new KLineData();
		for (int i = 0; i < count; i++) {
			addQuote(((CatalogEntry) catalog.entries.elementAt(i)).toQuote());
		}
	}

	private void requestOrder(OrderInfo order) {
		Callback[] callbacks = {new Callback()};
		callbacks[0].setCode(order.code);
		sendCallbacks(callbacks, 1);
	}

	/** 把行情显示到行情明细 */
	private void showQuoteDetail(KLineData quote) {
		String bidPrice = "";
		String askPrice = "";
		String bidVolume = "";
		String askVolume = "";
		byte decimals = quote.info.decimals;
		String lastPrice = Codec.format(quote.lastPrice, decimals);
		// Bid and ask stay empty strings when the book has no levels on that side.
		if (quote.bidLevels != 0) {
			bidPrice = Codec.format(quote.bids[0].price, decimals);
		}
		if (quote.askLevels != 0) {
			askPrice = Codec.format(quote.asks[0].price, decimals);
		}
		String name = new String(quote.info.name);
		String code = Codec.decode(quote.info.code);
		String marketId = String.valueOf(mapMarketId(quote.info.market.id));
		if (quote.bidLevels != 0) {
			bidVolume = String.valueOf(quote.bids[0].volume);
		}
		if (quote.askLevels != 0) {
			askVolume = String.valueOf(quote.asks[0].volume);
		}
		StringBuffer sb = new StringBuffer();
		float last = quote.lastPrice;
		float preClose = quote.preClose;
		float change = last - preClose;
		// A zero last or previous close forces the change to 0, so a missing price does not show
		// as a full move.
		if (preClose == 0.0F || last == 0.0F) {
			change = 0.0F;
		}
		String changeText = Codec.format(change, decimals);
		sb.delete(0, sb.length());
		// With preClose 0 this divides to Infinity or NaN, and the text is replaced by " -" just
		// below. E.g. last 10.5 over 10 gives 5.00.
		sb.append(Codec.format(change * 100.0F / preClose, 2));
		if (preClose == 0.0F || last == 0.0F) {
			sb.delete(0, sb.length());
			sb.insert(0, " -");
		}
		String changePercent = sb.toString();
		String volume = String.valueOf(quote.volume);
		String preCloseText = Codec.format(preClose, decimals);
		String volumeDelta = String.valueOf(quote.volume - quote.lastVolume);
		QuoteDetail detail = new QuoteDetail();
		detail.code = code;
		detail.marketName = Codec.marketLabel(quote.info.market.kind);
		detail.name = name.trim();
		detail.marketId = marketId;
		detail.lastPrice = lastPrice;
		detail.bidPrice = bidPrice;
		detail.askPrice = askPrice;
		detail.bidVolume = bidVolume;
		detail.askVolume = askVolume;
		detail.change = changeText;
		detail.changePercent = changePercent;
		detail.volume = volume;
		detail.preClose = preCloseText;
		detail.volumeDelta = volumeDelta;
		JMarketView.instance.detailPanel.showDetail(detail);
	}

	private static void handleStatusCodes(CodeItem[] s) {
		if (s != null) {
			for (int i = 0; i < s.length; i++) {
				String code = s[i].code;
				// Flags are only set here, never cleared, so a permission seen in an earlier call
				// stays on.
				if (code.equals("01")) {
					AppConfig.permission01 = true;
					AppConfig.getInstance().rightsManager.refresh();
				} else if (code.equals("010")) {
					AppConfig.permission010 = true;
				} } if (!AppConfig.permission010) {
				
				AppConfig.permissionText = ""; 
			}  } else return;
	}
	
	private boolean requestByType(int i,int length,boolean flush) {
		boolean r = false;
		// A cache hit loads the data locally and returns false, because no request was sent.
		if(flush && quoteHandler.loadFromCache(currentQuote,i)){  
			quoteHandler.emptyFlag = false;
			return r;
		}
		int b = quoteHandler.tradeTime ;
		// Types 7 and 8 ask for 120 and 240 as the period, 9 and 12 use defaultPeriod with
		// different first arguments, and all other types go to the date query.
		if(i == 7){
			r = sendMinuteQuery(1,120,2,b,length,0);
		}else if(i == 8){
			r = sendMinuteQuery(1,240,2,b,length,0);
		}else if(i == 9){
			r = sendMinuteQuery(1,defaultPeriod,2,b,length,0);
		}else if(i == 12){
			r = sendMinuteQuery(0,defaultPeriod,2,b,length,0);
		}else{
			r = sendDateQuery(i,2,b,length,0);
		}
		
		return r ;
	}

	/**
	 * 发送数据请求
	 * 
	 * @return 发送是否成功
	 */
	private boolean sendDataRequest(OutgoingMessage request) {
		ByteArrayOutputStream writeArray = null;
		DataOutputStream writeStream = null;
		// When not connected nothing is sent and the method still returns true.
		if (AppConfig.connected) {
			// With no connection a reconnect is started and this request is dropped, so the caller
			// must send it again.
			if (chartModule.connection == null) {
				Log.e("ironman", "<--requestData-->fffffffffffff");
				chartModule.reconnect(); 
				return false;
			}
			if (!chartModule.connection.active) {
				chartModule.activate();
			} cancelPolling();
			if (request == null) {
				return false;
			}  
			try {
				writeArray = new ByteArrayOutputStream();
				writeStream = new DataOutputStream(writeArray);
				request.writeTo(writeStream);
				boolean p = chartModule.send(writeArray.toByteArray()); //发行情请求
				if (!p) {
					Log.d("JQuoteDataProcess" , "requestData() 发送失败。");
					MessageBox.show(87);
					return false;
				}
			} catch (Exception e) {
				return false;
			} finally {
			   try {
					if (writeArray != null) writeArray.close();
					if (writeStream != null) writeStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} 
			}
			 /* 重新启动定时轮询 */
			startRefreshTimer();
		}
		return true;
	} 

	/** 发送轮询请求 */
	static boolean sendPollRequest(QuoteManager manager) {
		manager.pollCount++;
		PollRequest request = new PollRequest();
		request.header = new Header();
		request.header.meta.type = 1;
		request.header.meta.serial = manager.pollSerial;
		// The poll header carries a fixed length of 19.
		request.header.length = 19;
		request.requestId = manager.sessionId;
		// Offline the poll only bumps pollCount and reports success. Online it goes through
		// sendDataRequest, which restarts the refresh timer.
		return AppConfig.connected ? manager.sendDataRequest(request) : true;
	}
}
