package com.b.chart;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import com.client.data.PushMessageDao;
import com.common.AppConfig;
import com.common.Codec;
import com.common.Compressor;
import com.common.DateTimeValue;
import com.common.NameIndex;
import com.common.ServerItem;
import com.common.ServerItemComparator;
import com.garsanex.cache.CacheEntry;
import com.garsanex.cache.CacheManager;
import com.garsanex.cache.Catalog;
import com.garsanex.chart.ChartDefaults;
import com.garsanex.chart.config.CodeItem;
import com.garsanex.chart.config.QuoteResponse;
import com.garsanex.chart.data.PacketField;
import com.garsanex.chart.model.AlertList;
import com.garsanex.chart.model.BatchItem;
import com.garsanex.chart.model.BatchRequest;
import com.garsanex.chart.model.BoardRequest;
import com.garsanex.chart.model.ErrorReply;
import com.garsanex.chart.model.KLineRequest;
import com.garsanex.chart.model.KLineRequestBody;
import com.garsanex.chart.model.LogoutAck;
import com.garsanex.chart.model.LookupRequest;
import com.garsanex.chart.model.MinuteRequest;
import com.garsanex.chart.model.OrderBody;
import com.garsanex.chart.model.PollRequest;
import com.garsanex.chart.model.PriceLevel;
import com.garsanex.chart.model.PriceRequest;
import com.garsanex.chart.model.ProtocolVersion;
import com.garsanex.chart.model.QuoteRequest;
import com.garsanex.chart.model.QuoteRequestBody;
import com.garsanex.chart.model.RecordList;
import com.garsanex.chart.model.Request;
import com.garsanex.chart.model.ServerClock;
import com.garsanex.chart.model.SimpleRequest;
import com.garsanex.chart.model.SubscribeRequest;
import com.garsanex.chart.model.TextRequest;
import com.garsanex.chart.model.TradeRequest;
import com.garsanex.chart.model.TrendRequest;
import com.garsanex.chart.model.TrendRequestBody;
import com.garsanex.chart.xml.CodeNode;
import com.garsanex.data.CatalogEntry;
import com.garsanex.data.model.ListSaveRequest;
import com.garsanex.data.model.RecordWriter;
import com.garsanex.data.model.RemoveRequest;
import com.garsanex.data.model.SubscribeItem;
import com.garsanex.entity.QuoteInfo;
import com.garsanex.indicator.TimeRules;
import com.garsanex.model.AlertEntry;
import com.garsanex.model.AuthInfo;
import com.garsanex.model.AuthResult;
import com.garsanex.model.Block;
import com.garsanex.model.BlockItem;
import com.garsanex.model.Body;
import com.garsanex.model.CalcResult;
import com.garsanex.model.Callback;
import com.garsanex.model.Column;
import com.garsanex.model.ColumnList;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.ConditionHeader;
import com.garsanex.model.ConditionRecord;
import com.garsanex.model.MessageItem;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.ExtendedWarningRecord;
import com.garsanex.model.Frame;
import com.garsanex.model.GroupItem;
import com.garsanex.model.Header;
import com.garsanex.model.JsonWriter;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ListHeader;
import com.garsanex.model.ListItem;
import com.garsanex.model.MarketBinding;
import com.garsanex.model.ProductInfo;
import com.garsanex.model.OrderItem;
import com.garsanex.model.OrderRequest;
import com.garsanex.model.Packet;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.PacketEntry;
import com.garsanex.model.PacketRecord;
import com.garsanex.model.CodeTableReader;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.PushMessage;
import com.garsanex.model.WarningRecord;
import com.garsanex.model.QuotePacket;
import com.garsanex.model.QuoteRecord;
import com.garsanex.model.RequestHeader;
import com.garsanex.model.RequestItem;
import com.garsanex.model.ConditionCodesRequest;
import com.garsanex.model.LoginReply;
import com.garsanex.model.Settings;
import com.garsanex.model.StoredRecord;
import com.garsanex.model.Trade;
import com.garsanex.push.PushStore;
import com.lorsaren.AppLayout;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.IndicatorChartView;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JQuoteEWS;
import com.lorsaren.market.JViewQuote;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
	public TrendManager trendManager = null;
	public KLineController kLineController = null;
	public ChartDataLoader tickLoader = null;
	public PagingState heartbeatHandler = null;
	public QuoteSession optionTable = null;
	public QuoteHandler newsHandler = null;
	public Subscriber authLink = null;
	public ConnectionState quoteLink = null;
	public String deptName = "";
	public String lastError = "";
	public AuthInfo userInfo = null;
	 
	public String contractCode = null;
	public String accountCode = null;
	
	public QuoteRecord[] bufferedRecords = null;
	
	public ServerItem[] quoteArray = null;
	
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

	public MarketBinding[] bindings = null;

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
	
	public ArrayList newsMessages = new ArrayList<>();

	public ArrayList systemMessages = new ArrayList<>();
	public ArrayList alertList = new ArrayList<>();
	
	public HashMap cacheVersions = new HashMap<>();
	public ColumnSet[] groups = null;
	
	public boolean loaded = false;
	
	public HashMap cache = new HashMap<>();

	private int scanIndex = 0;
	Column[] cachedColumns = null;

	int lastValue;
	
	public String statusText = "";
	public String filterText = "";
	public int pageIndex = 0x0;
	public int lastIndex = 0;
	private int flags;
	/**
	 * Option columns kept apart from the main column list.
	 */
	Column buffer[];
	public String exchangeName;

    public int requestType = 0x00;

    public String contractName = null;

    public boolean busy = false;

    public short lastCode = 0;

    public byte byteField = 0;

    public int requestCode = 0;

    private KLineData[] subscribedQuotes;

    public String infoText;
    public String noticeText;

    public ArrayList dataList;
	int heartbeatValue;
	public String[] addresses = null;
	public int selectedIndex = 0;
	public boolean uploading;
	public QuoteController controller = null;
	public int currentIndex = 0;
	private QuoteRecord[] primaryResults;
    public String actionCode = null;
    public String detailCode = null;
    public String detailTitle = "";
    public int requestRows = 0;
    public GroupItem[] groupItems;
    private int pageCount;
    public KLineData lastQuote;
    public String auxText;
    public String auxValue;
  public int entityType = 0;
  public int defaultStockCode = 0;
  public String reportId;
	
	public QuoteManager() {
		// The static instance always points to the most recently built manager.
		instance = this;
		// Field initializers leave these null, so both handlers are always created here, before
		// loadNonZeroIds runs.
		if (authLink == null) {
			authLink = new Subscriber(this);
		}
		if (quoteLink == null) {
			quoteLink = new ConnectionState(this);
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
		if (trendManager != null) {
			trendManager.cleanup();
		}
		if (heartbeatHandler != null) {
			heartbeatHandler.reset();
		}
		// Only the high byte of the low 16 bits is tested, e.g. state 0x8f01 refreshes the tick
		// loader and 0x8e01 does not.
		if ((state & 0xff00) == 0x8f00 && tickLoader != null) {
			tickLoader.refresh();
		}
	} 

	/**
	 * Returns 10000 when the loaded count is negative or the total is not positive, and 1000 once
	 * loaded reaches the total. Otherwise it is the loaded fraction, e.g. 3 of 4 gives 0.75.
	 */
	private static float loadRatio(QuoteRecord qR) {
		Integer.valueOf(qR.businessDate).intValue();
		float v = Integer.valueOf(qR.usage).intValue(); 
		float v2 = Integer.valueOf(qR.capacity).intValue();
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
	
	public static WarningRecord createQuoteRecord(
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
		
		WarningRecord qR = new WarningRecord();
		
		// Empty strings default to 0, but sellBaseVolume and buyPageVolume do not, so an empty
		// value there throws NumberFormatException. buyPageVolume must also fit in -128..127.
		qR.code = Codec.encode(messageCode);
		qR.content = bodyData;
		qR.param = Float.parseFloat(marketId.equals("") ? "0" : marketId);
		qR.option = Float.parseFloat(securityId.equals("") ? "0" : securityId);
		qR.extra = Float.parseFloat(currencyId.equals("") ? "0" : currencyId);
		qR.remark = Float.parseFloat(highLimitPrice.equals("") ? "0" : highLimitPrice);
		qR.note = Float.parseFloat(lowLimitPrice.equals("") ? "0" : lowLimitPrice);
		qR.detail = Float.parseFloat(buyBaseVolume.equals("") ? "0" : buyBaseVolume);
		// Only the low 16 bits are kept, e.g. 0x12345 becomes 0x2345.
		qR.label = (short) statusWord;
		qR.tag = Integer.parseInt(sellBaseVolume);
		qR.count = Byte.parseByte(buyPageVolume);
		return qR;
	} 

	public static ExtendedWarningRecord createExtendedRecord(int representation,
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
		ExtendedWarningRecord qR = new ExtendedWarningRecord();
		qR.type = (short) representation;
		qR.code = Codec.encode(messageCode); 
		qR.content = bodyData;
		qR.param = Float.parseFloat(marketId.equals("") ? "0" : marketId);
		qR.option = Float.parseFloat(securityId.equals("") ? "0" : securityId);
		qR.extra = Float.parseFloat(currencyId.equals("") ? "0" : currencyId);
		qR.remark = Float.parseFloat(highLimitPrice.equals("") ? "0" : highLimitPrice);
		qR.note = Float.parseFloat(lowLimitPrice.equals("") ? "0" : lowLimitPrice);
		qR.detail = Float.parseFloat(buyBaseVolume.equals("") ? "0" : buyBaseVolume);
		qR.label = (short) statusWord;
		qR.tag = Integer.parseInt(sellBaseVolume);
		qR.count = Byte.parseByte(buyPageVolume);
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
								if (bindings[t] == null) {
									continue;
								}
								trade = bindings[t];
								// Every pair but the last is followed by a comma, and index 0
								// always is, e.g. two trades give "a,1,b,2" while one trade gives
								// "a,1,". A missing (null) pair is left out.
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
			saveSession(((CatalogEntry) catalog.rows.elementAt(i)).toQuote());
		}
	}

	private void requestOrder(ProductInfo order) {
		Callback[] callbacks = {new Callback()};
		callbacks[0].copyFrom(order.code);
		sendSubscribe(callbacks, 1);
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
		String code = Codec.decode(quote.info.key.code);
		String marketId = String.valueOf(resolveMarketType(quote.info.key.market));
		if (quote.bidLevels != 0) {
			bidVolume = String.valueOf(quote.bids[0].volume);
		}
		if (quote.askLevels != 0) {
			askVolume = String.valueOf(quote.asks[0].volume);
		}
		StringBuffer sb = new StringBuffer();
		float last = quote.lastPrice;
		float preClose = quote.preClosePrice;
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
		QuoteInfo detail = new QuoteInfo();
		detail.code = code;
		detail.marketName = Codec.marketLabel(quote.info.key.market);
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
		detail.tickVolume = volumeDelta;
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
		if(flush && kLineController.loadFromCache(currentQuote,i)){  
			kLineController.emptyFlag = false;
			return r;
		}
		int b = kLineController.tradeTime ;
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
	boolean sendDataRequest(com.net.Request request) {
		ByteArrayOutputStream writeArray = null;
		DataOutputStream writeStream = null;
		// When not connected nothing is sent and the method still returns true.
		if (AppConfig.connected) {
			// With no connection a reconnect is started and this request is dropped, so the caller
			// must send it again.
			if (quoteLink.connection == null) {
				Log.e("ironman", "<--requestData-->fffffffffffff");
				quoteLink.reconnect(); 
				return false;
			}
			if (!quoteLink.connection.active) {
				quoteLink.activate();
			} cancelPolling();
			if (request == null) {
				return false;
			}  
			try {
				writeArray = new ByteArrayOutputStream();
				writeStream = new DataOutputStream(writeArray);
				request.writeTo(writeStream);
				boolean p = quoteLink.send(writeArray.toByteArray()); //发行情请求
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

	/**
	 * Handles the login response: it parses the products, builds the column list and records the
	 * server, then takes either the first-login path or the reconnect path. It always returns
	 * true.
	 */
	private boolean loadQuotes(DataInputStream in) {
		if(!quoteLink.account.relogin)
			MessageBox.show("\u6b63\u5728\u521d\u59cb\u5316\u884c\u60c5...", 1365);
		int len = 0;
		Column l[] = null;
		LoginReply parser = new LoginReply();
		parser.read(in);
		lastValue = parser.value;
		sessionId = parser.sessionId;
		ProductRegistry.getInstance().setProducts(parser.products);
		ProductRegistry.getInstance().rebuild();
		
		// the polling timer is started only once
		synchronized(QuoteManager.class){
			if(pollTimer == null){
				pollTimer = new Timer();
				pollTask = new RepaintTask(this);
				pollTimer.schedule(pollTask, 10*1000, 10*1000);}	
		}
		
		// Walks backwards so that removeElementAt does not shift elements not yet visited. This
		// must run after the registry rebuild above, because it drops pending charts whose product
		// id is no longer registered.
		for (int i = pendingQueue.size() - 1; i >= 0; i--) {
			KLineData item = (KLineData) pendingQueue.elementAt(i);
			if (ProductRegistry.getInstance().find(item.request.product.market) == null) {
				pendingQueue.removeElementAt(i);
			}
		}
		
		ColumnList localColumnList = new ColumnList();
		QuoteResponse localQuoteResponse = new QuoteResponse();	
		AppConfig localAppConfig = AppConfig.getInstance();
		localAppConfig.configLoader.load();
		localQuoteResponse = localAppConfig.configLoader.response;
		
		Column[] cols = null;
		int x = 0;
		int count = 0;
		int stockcount = 0;
		if(localQuoteResponse.columns != null){
			int splitCount = localQuoteResponse.columns.length;
			localColumnList.setColumns(localQuoteResponse.columns);
			
			for(int i = 0;i<splitCount ;i++){
					if(isStockType(localColumnList.columns[i].code) )
						stockcount++;
				}
			if(stockcount  > 0){	
				// One slot stands for all option columns. For example, 10 columns with 3 option
				// columns give 10 - 3 + 1 = 8 slots.
				count = splitCount - stockcount + 1;
				buffer = new Column[stockcount];
			}else{
				count = splitCount ;
			}
			
			cols = new Column[count];
			if(stockcount  > 0){
				// option columns are shown as one entry at the front
				cols[x] = new Column();		
			cols[x].type = 0x01;
			cols[x].code = -1999;
			cols[x].order = 0x00;
			cols[x].group = 0x00;
			cols[x].name = "\u671f\u8d27\u671f\u6743";
			cols[x].count = 0x00;	
			x=1;	
			}
			int t=0;
			for (int i = 0; i < splitCount; i++) {
				
				if (!isStockType(localColumnList.columns[i].code)){	
					cols[x] = new Column();		
					cols[x].copyFrom(localColumnList.columns[i]);
					x++;
				}else{
					if(buffer != null){
					buffer[t] = new Column();
					buffer[t].copyFrom(localColumnList.columns[i]);
					t++;
					}
				}
			}
		}
		
		// bubble sort by group, then by order
		int isort = 0;
		// Swaps only when the left column has a higher group, or the same group and a higher
		// order. The result is ascending by group, then order, and equal columns keep their order.
		// The combined option entry has group 0 and order 0, so it stays first only while no
		// column has a lower group.
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				for (isort = 0; isort < count - i - 1; isort++) {
					Column left = cols[isort];
					Column right = cols[isort + 1];
					boolean exchange = false;
					if (left.group != right.group)
						exchange = left.group <= right.group;
					else
						exchange = left.order <= right.order;
					if (!exchange) {
						Column swap = cols[isort];
						cols[isort] = cols[isort + 1];
						cols[isort + 1] = swap;
						
					}
				}
			}
		}
		
		
		Packet packets[] = parser.packets;
		len = (packets != null) ? packets.length : 0;
		if (len != 0) {
			l = new Column[len];
			for (int i = 0; i < len; i++) {
				l[i] = new Column();
				l[i].copyFrom(parser.packets[i]);

				try {
					// Relies on groups[i] lining up with packets[i]. A missing group, a missing
					// field or a non-numeric value is caught, and the column keeps the count and
					// group copied from the packet.
					l[i].count = Short.parseShort(localQuoteResponse.groups[i].fields[0].value);
					l[i].group = Short.parseShort(localQuoteResponse.groups[i].groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Configured columns come first, and packet columns start at index count.
		blocks= new Column[len + count];
		
		if(count  != 0){
			System.arraycopy(cols, 0, blocks, 0, cols.length);
		}
		if(len !=0){
			System.arraycopy(l, 0, blocks, count, l.length);
		}
		// Decided once, from the protocol version seen on the first load, and kept for later
		// loads.
		if(flags == 0){
			flags = (Protocol.version <=  2)? 1 : 2;
		}
		if(flags == 2){
			blocks = filterColumns(blocks);
		}
	
		deptName = userInfo.userName;
		isOnline=true;
		QuoteRecord br[]= dealRecords;
		// First login. Relogin and reconnect fall through to the reconnect path below.
		if(!quoteLink.account.relogin&&!quoteLink.reconnecting){
			AppConfig.currentHost = quoteLink.account.getHost();
			AppConfig.currentPort = quoteLink.account.getPort();
			cacheVersions.put(AppConfig.currentHost+AppConfig.currentPort,Protocol.version);
			// br must not be null. When several servers match the host and port, the last match
			// sets the saved index.
			for(int i=0;i<br.length;i++){
				if(AppConfig.currentHost.equals(br[i].host)&&AppConfig.currentPort.equals(br[i].port)){
					AppConfig.getInstance().settings.serverIndex = Integer.parseInt(br[i].index);
					AppConfig.getInstance().settings.save();
				}
			}
			if(quoteLink.account!=null){
				if(!AppConfig.paused){
					MessageBox.send(36);
					AppConfig.loggedIn = true;
					updateView();
				}
			}
			updateView();
			return true;
		}
		// reconnect
		AppConfig.currentHost = quoteLink.account.getHost();
		AppConfig.currentPort = quoteLink.account.getPort();
		cacheVersions.put(AppConfig.currentHost+AppConfig.currentPort,Protocol.version);
		for(int i=0;i<br.length;i++){
			if(AppConfig.currentHost.equals(br[i].host)&&AppConfig.currentPort.equals(br[i].port)){
				AppConfig.getInstance().settings.serverIndex = Integer.parseInt(br[i].index);
				AppConfig.getInstance().settings.save();
				System.out.println("=====\u91cd\u8fde success===="+AppConfig.getInstance().settings.serverIndex);
			}
		}
		if  (AppConfig.getInstance().settings.accountCount > 0) {
        	Log.e("fool", "=======requestDealInfo=======");
        	requestAccountInfo();	
		}
        MessageBox.send(87);
		pageState = 1;
		quoteLink.reconnecting = false;
		AppConfig.loggedIn = true;
		
		if(!AppConfig.marketVisible){
			dispatchState(false);
			MessageBox.send(6);	
		}else if(AppConfig.chartVisible){
			// Restores the open chart or the quote list and returns before updateView.
			if(selectedQuote != null){
				sendRecordSet(selectedQuote.request.product);
			}else{
				requestQuotes((String[]) null, false);
			}
			return true;
		}
		updateView();
		MessageBox.send(905);
		return true;
	}
   
	private boolean updateRecords(DataInputStream in, Header packet) {
		// The payload is the packet length minus the 15-byte header. The do-while reads at least
		// one entry and stops once the remaining size reaches zero or less.
		int size = packet.packetLength - 15;
		if (size == 0) {
			return false;
		}
		
		Vector vector = new Vector();
		boolean flag = false;
		if(Protocol.version <= 2){
            flag = false;
            do
            {
            	ProductInfo serverInfo = new ProductInfo();
            	serverInfo.read(in);
            	vector.addElement(serverInfo);
                size -= ProductInfo.size();
                if(size <= 0)
                    flag = true;
            } while(!flag);
        } else {
            // newer protocols wrap each entry in a delta packet
            flag = false;
            do {
            	DeltaPacket delta = new DeltaPacket();
                delta.read(in);
                vector.addElement(delta.info);
                size -= delta.length;
                if(size <= 0)
                    flag = true;
            } while(!flag);
        }
        
		int len = vector.size();
		// Entries match rows by position, so the row arrays need at least as many rows as entries.
		// Every reformatted cell must parse as a float.
		for (int i = 0;i < len; i++) {
			ProductInfo info = new ProductInfo();
			info.copyFrom((ProductInfo)vector.elementAt(i));
			if(cursor == 2){
				alarmRows[i][2] = Codec.format(Float.valueOf(alarmRows[i][2]).floatValue(), info.decimals);
			}else  if(cursor == 1){
				conditionRows[i][2] = Codec.format(Float.valueOf(conditionRows[i][2]).floatValue(), info.decimals);
				conditionRows[i][3] = Codec.format(Float.valueOf(conditionRows[i][3]).floatValue(), info.decimals);
				conditionRows[i][9] = Codec.format(Float.valueOf(conditionRows[i][9]).floatValue(), info.decimals);
			}
		}
		
		if(JQuoteEWS.instance!=null){
			if(JQuoteEWS.instance.table!=null){
				if(cursor == 2){
					JQuoteEWS.instance.showAlarms(alarmRows);
				}else  if(cursor == 1){
					JQuoteEWS.instance.showConditions(conditionRows);
				}
			}
		}
		vector.clear();
		return true;
	}

	/**
	 * Replaces the contents of indexMap and builds a new alertList, so message queues held by the
	 * old entries are dropped.
	 */
	private boolean loadAlertTypes(byte[] b){
		PacketBuilder packet = new PacketBuilder(1);
		packet.parse(b);
		Iterator it = packet.entries.keySet().iterator();
		if(indexMap==null){
			indexMap = new HashMap();
		}else{
			indexMap.clear();
		}
		indexMap.putAll(packet.entries);
		alertList= new ArrayList();
		while(it.hasNext()){	
			String key = (String) it.next();
			String value = (String) packet.entries.get(key);
			// Entries with this title stay in indexMap but are left out of alertList.
			if(!value.equals("\u9884\u8b66\u901a\u77e5")){
					AlertEntry entry=new AlertEntry();
					entry.key=key;
					entry.title=value;
					alertList.add(entry);
			}
		}
		MessageBox.send(1157);
		return true;
	}
	
	/**
	 * Builds a type 51 request holding the code and market of each record.
	 */
	private boolean sendSubscribe(ConditionRecord rlist[]) {
		boolean success = true;
		int size = rlist.length;
		RequestItem reqs[] = new RequestItem[size];
		for (int i = 0; i < size; i++) {
			reqs[i] = new RequestItem();
			reqs[i].code = rlist[i].code;
			reqs[i].market = rlist[i].market;
		}
		int len = reqs.length;
		ConditionCodesRequest packet = new ConditionCodesRequest(len);
		packet.header = new Header();
		packet.items = reqs;
		// 15-byte header plus a code and two bytes per item
		int ilen = 0;
		int capacity = 0;
		int itemSize = 2 + Protocol.codeLength;
		while (ilen < len) {
			capacity = capacity + itemSize;
			ilen++;
		}
		packet.header.length = capacity + 15;
		packet.header.command.type = 51;
		packet.header.command.session = sessionId;
		// When primaryMode is off, nothing is sent and the method still returns true.
		if(AppConfig.primaryMode)
			return sendDataRequest(packet);
		return success;
	}

	
	
	/**
	 * Drops only columns with code 3009 and type 1.
	 */
	private static Column[] filterColumns(Column[] columns) {
		
		ArrayList<Column> arrayList = new ArrayList<Column>();
		for(Column col: columns) {
			if(col.code == 3009) {
				if(col.type == 1) {
				} else {
					arrayList.add(col);
				}
			} else {
				arrayList.add(col);
			}
		}
		return arrayList.toArray(new Column[arrayList.size()]);
	}
	
	
	/**
	 * Bubble sort in place, ascending, smallest moved to the front on each pass. Returns null for
	 * null or empty input. With tag -1 it compares value / base parsed from integer strings. A
	 * base of "0" gives infinity or NaN, and NaN never causes a swap.
	 */
	private static QuoteRecord[] sortQuotes(QuoteRecord[] dataList, int tag) {
		int i, j, count;
		if (dataList == null || dataList.length == 0) {
			return null;
		}
		QuoteRecord swap;
		count = dataList.length;
		if (tag != -1) {
			for (i =0; i < count; i++)
				for (j = count - 1; j > i; j--) {
					if (loadRatio(dataList[j]) < loadRatio(dataList[j - 1]) ) {
						swap = dataList[j];
						dataList[j] = dataList[j - 1];
						dataList[j - 1] = swap;
					}
				}
		}
		else {
			for (i =0; i < count; i++)
				for (j = count - 1; j > i; j--) {
					float base = Integer.parseInt(dataList[j].base)
						,ratio = Integer.parseInt(dataList[j].value) / base;
					float prevBase = Integer.parseInt(dataList[j-1].base), prevRatio = 
						Integer.parseInt(dataList[j-1].value) / prevBase;
					if (ratio < prevRatio) {
						swap = dataList[j];
						dataList[j] = dataList[j - 1];
						dataList[j - 1] = swap;
					}
				}
		}
		return dataList;
	}

	/**
	 * Rebuilds the item list from the buffered records; items whose name
	 * contains the filter text are put in front, marked with '#'.
	 */
	static void refreshServerList(QuoteManager manager) {
		System.currentTimeMillis();
		if (manager.bufferedRecords != null) {
			int length = manager.bufferedRecords.length;
			for (int i = 0; i < length; i++) {
				if (manager.bufferedRecords[i] != null) {
					String name = manager.bufferedRecords[i].name;
					// quoteArray must be at least as long as bufferedRecords. A null record leaves
					// its slot unchanged. A port of "0" is replaced by the alternate port.
					manager.quoteArray[i] = new ServerItem(name, manager.bufferedRecords[i].host, manager.bufferedRecords[i].port,
							NameIndex.initials(Codec.normalize(name)), NameIndex.spelling(name), NameIndex.firstLetter(name));
					if (manager.bufferedRecords[i] != null && manager.bufferedRecords[i].port != null
							&& "0".equals(manager.bufferedRecords[i].port)) {
						manager.quoteArray[i].setPort(manager.bufferedRecords[i].altPort);
					}
				}
			}
			// The sorted list is built anew from the records on every call, so the marked copies of
			// an earlier call are not marked and added again.
			if (manager.quoteArray != null) {
				Arrays.sort(manager.quoteArray, new ServerItemComparator());
				manager.items = Arrays.asList(manager.quoteArray);
			}
			ArrayList list = new ArrayList<>();
			list.addAll(manager.items);
			ArrayList matches = new ArrayList<>();
			String filter = manager.filterText;
			for (ServerItem item : (ArrayList<ServerItem>) list) {
				// An empty filter marks nothing.
				if (item != null && item.name.contains(filter) && !filter.equals("")) {
					ServerItem marked = new ServerItem();
					marked.copyFrom(item);
					marked.name = "#" + item.name;
					matches.add(marked);
				}
			}
			AppConfig.getInstance().lastServer.open(AppConfig.getInstance().profile.name);
			AppConfig.getInstance().lastServer.load();
			// The first match becomes the last server only if no last server name has been saved
			// yet.
			if (matches.size() > 0) {
				String name = Codec.stripMark(((ServerItem) matches.get(0)).name);
				String host = ((ServerItem) matches.get(0)).getHost();
				String port = ((ServerItem) matches.get(0)).getPort();
				if (AppConfig.getInstance().lastServer.name.equals("")) {
					AppConfig.getInstance().lastServer.name = name;
					AppConfig.getInstance().lastServer.host = host;
					AppConfig.getInstance().lastServer.port = port;
					AppConfig.getInstance().lastServer.save();
				}
			}
			// Marked matches come first, so each matched item appears twice: once marked and once
			// in its sorted place.
			manager.items = new ArrayList<>();
			manager.items.addAll(matches);
			manager.items.addAll(list);
			MessageBox.send(883);
		}
	}
	
	private static void setCurrentQuote(QuoteRecord record) {
		AppConfig.selectedHost = record.host;
		// primaryMode selects the main port, otherwise the alternate port.
		if(AppConfig.primaryMode)
			AppConfig.selectedPort = record.port;
		else
			AppConfig.selectedPort = record.altPort;
		AppConfig.currentHost = AppConfig.selectedHost;
		AppConfig.currentPort = AppConfig.selectedPort;
	}

	/**
	 * Compares the cached version of the product's data with the current
	 * schedule and clears the caches when it changed.
	 */
	private void saveSession(KLineData k) {
		KeyRecord item = new KeyRecord();
		if (k == null || k.request == null || k.request.product == null) return;
		item.copyFrom(ProductRegistry.getInstance().find(k.request.product.market));
		short cycle = k.type;
		int days = k.ruleId;
		CalcResult cr = TimeRules.findSchedule(Settings.current, item, cycle);
		// With a day count, the schedule mask is narrowed by that day's column set and the
		// schedule is recomputed. The version is then tracked per product. Without a day count, it
		// is tracked per market date.
		if (days > 0) {
			
			int bitmask = cr.weekday;
			ColumnSet s = instance.findRule(days);
			if (s != null) {
				int filtered = s.apply(bitmask);
				item.setMask(filtered);
				cr =TimeRules.findSchedule(Settings.current, item, cycle);
			}
			long currentCachedVersion = ProductRegistry.getInstance().getVersion(k.request.product);
			long newVersion = cr.closeTime;
			// A cached value of 0 means nothing is stored yet. The new value is then stored
			// without flushing. Only a later change flushes the handlers and requests the data
			// again.
			if (currentCachedVersion == 0) {
				ProductRegistry.getInstance().setVersion(k.request.product, newVersion);
				currentCachedVersion = newVersion;
			}
			else if (newVersion != currentCachedVersion) {
				flushHandlers();
				ProductRegistry.getInstance().setVersion(k.request.product, newVersion);
				sendProductRequest(k.request.product.market);
			}
		} else {
			long currentCachedDate = ProductRegistry.getInstance().getDate(item.marketId);
			long newDate = cr.closeTime;
			if (currentCachedDate == 0) {
				ProductRegistry.getInstance().setDate(item.marketId, newDate);
				currentCachedDate = newDate;
			}else if (newDate != currentCachedDate) {
				Log.e("Upgrade", "=======\u6e05\u7406\u5e02\u573a\u7f13\u5b58\u6570\u636e=======" + (int) item.marketId);
				flushHandlers();
				ProductRegistry.getInstance().setDate(item.marketId, newDate);
				// Skips the request for markets whose record has already arrived as a push.
				if (cache.get(item.marketId) == null) {
					sendProductRequest(item.marketId);
				}
			}
		}
	}
	
	
	private boolean handleDealPush(DataInputStream in) {
		KeyRecord item = new KeyRecord();
		try {
			item.read(in);
			DateTimeValue today = new DateTimeValue();
			today.setNow();
			today.clearTime();
			long marketDate = TimeRules.toEpochSeconds(today);
			CalcResult cr = TimeRules.buildDaySchedule(marketDate, item, 0, 0);
			long dayVersion = cr.closeTime;
			ProductRegistry.getInstance().add(item);
			// Marks the market as received, which saveSession checks before asking for it again.
			cache.put(item.marketId, item.marketId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		short marketKey = item.marketId;
	    // Only the high byte of state is compared, so 33792 (0x8400) and 35072 (0x8900) match
	    // whatever the low byte holds. The views are refreshed even when reading the record
	    // failed.
	    switch (state & 0xff00) { 	
		case 33792:
			if (trendManager != null)
				trendManager.initFrom(trendManager.kLine,marketKey);
			break;
		case 35072:
			if (kLineController != null)
				kLineController.setDataSource(kLineController.cacheData,marketKey);
			break;
		default:
			break;
		}	
		return true;
	}

	private static boolean handleDeviceInfo(DataInputStream in, Header tlp) {
		int length = tlp.length;
		int size = 0;
		try {
			size = in.readInt();
		} catch (Exception e) {
		}
		return true;
	}
	
	/**
	 * Merges the received messages into the queue of their alert type,
	 * newest first or appended, at most 200 entries.
	 */
	private boolean applyMessages(byte[] b){
		boolean noMsg=true;
		PacketBuilder packet = new PacketBuilder(1);
		packet.parse(b);
		String positiontype=packet.positionType;
		int posno=packet.items.length;
		int id=0;
		int treepos=-1;
		int i = 0;
		boolean found = false;
		int length=alertList.size();
		// There is no break, so the last alert entry with a matching key wins. treepos stays -1
		// when none matches, and the messages then go to a queue of their own.
		messageQueue = new LinkedList();
		for(i=0;i<length;i++){
			if(packet.treeKey.equals(((AlertEntry)alertList.get(i)).key)){
				messageQueue=((AlertEntry)alertList.get(i)).messages;
				treepos=i;	
			}
		}
	
		for (i = 0; i < posno; i++) {
			found = false;
			if (null == packet.items[i]) {
				noMsg = (noMsg && true);
				continue;
			}
			if(null == packet.items[i].id){
				noMsg=(noMsg&&true);
				continue;
			}
			// Ids are compared as integers, so a non-numeric id throws here.
			id = Integer.parseInt(packet.items[i].id);
			if (messageQueue != null) {
				int offset = messageQueue.size();
				int j = 0;
				for (j = 0; j < offset; j++) {
					if (id == Integer.parseInt(((MessageItem) messageQueue.get(j)).id)) {
						found = true;
						break;
					}
				}
			}
			
			if (found == false) {
				// "0" puts new items in front and trims the oldest beyond 200. "1" appends only
				// while fewer than 200 are held. Any other position type drops the item, and ids
				// already queued are skipped.
				if (positiontype.equals("0")) {
					messageQueue.addFirst(packet.items[i]);
					if(messageQueue.size()>200){
						messageQueue.removeLast();
					}
				} else if (positiontype.equals("1") && messageQueue.size() <200) {
					messageQueue.addLast(packet.items[i]);
				}
			}
			
			// noMsg stays true only if every item was null or had no id. The notice then shows,
			// but only when the packet held items.
			noMsg = (noMsg&&false);
		}

		entryId = packet.total;
		if(treepos!=-1){
			((AlertEntry)alertList.get(treepos)).count=entryId;
			((AlertEntry)alertList.get(treepos)).messages=messageQueue;
		}
		if(posno >0){
			if(noMsg){
				MessageBox.show("\u6ca1\u6709\u65b0\u6d88\u606f\uff01");
			}
		}

		MessageBox.send(872);
		return true;
	}

	private boolean handleQuoteUpdate(DataInputStream dis, Header resHeader) {
		boolean success = false;
		int size = resHeader.dataLength - 15;
		int nodesize;
		if (size < 5) { // 错误
			MessageBox.show(87);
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
			com.lorsaren.market.CodeQueryListener.showResults(qte);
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
					this.showQuoteDetail(selectedQuote);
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
					this.showQuoteDetail(selectedQuote);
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
			MessageBox.show(87);
			MessageBox.show("输入的代码不存在,或当前用户无此权限,请重新输入！");
			return success;
		}

		PacketRecord item = new PacketRecord();
		item.read(dis);

		int i = 0;

		QuoteInfo d = new QuoteInfo();
		for (; i <= 0; i++) {
			if (Codec.toText(item.product.symbol).equals(currentCode)) {
				selectedQuote.setRecord(item);

				KLineData qte = new KLineData();

				qte.copyFrom(selectedQuote);

				String open = "";
				String high = "";
				byte byte0 = qte.product.decimals;

				String lastPrice = "";

				lastPrice = Codec.formatPrice(qte.lastPrice, byte0);
				if (qte.bidLevels != 0) {
					open = Codec.formatPrice(qte.bids[0].price, byte0);
				}

				if (qte.askLevels != 0) {
					high = Codec.formatPrice(qte.asks[0].price, byte0);
				}

				String stockName = "";
				stockName = new String(qte.product.symbol);
				String sessionCode = "";
				sessionCode = Codec.fromUnicode(qte.product.name);

				String stockType = "";
				stockType = String.valueOf(resolveMarketType(qte.product.key.market));

				String buyPrice = "";
				String buyAmount = "";
				String result = "";
				if (qte.bidLevels != 0) {
					buyPrice = String.valueOf(qte.bids[0].volume);
				}
				if (qte.askLevels != 0) {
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
				d.exchange = Codec.toText(qte.product.exchange);
				d.code = stockName;
				d.marketId = stockType;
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

			this.requestOrder(this.selectedQuote.product);
		}
		success = true;
		return success;
	}

	private boolean handleVersionText(String code2) {

		boolean success = false;
		CodeTableReader parser = null;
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
				parser = new CodeTableReader();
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
				parser = new CodeTableReader();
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

					data[i].product.exchange = m1.getExchange().getBytes(
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					data[i].product.key.market = Short.parseShort(m1.getId());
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
					data[i].contractUnit = Integer.parseInt(m1.getContractSize());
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
				selectedQuote.applyItem(result2[i]);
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
		if (qte.bidLevels != 0) {
			open = Codec.formatPrice(qte.bids[0].price, byte0);
		}

		if (qte.askLevels != 0) {
			high = Codec.formatPrice(qte.asks[0].price, byte0);
		}

		String stockName = "";
		stockName = new String(qte.product.symbol);
		String sessionCode = "";
		sessionCode = Codec.fromUnicode(qte.product.name);

		String stockType = "";
		stockType = String.valueOf(resolveMarketType(qte.product.key.market));

		String buyPrice = "";
		String buyAmount = "";
		String result = "";
		if (qte.bidLevels != 0) {
			buyPrice = String.valueOf(qte.bids[0].volume);
		}
		if (qte.askLevels != 0) {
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
		d.exchange = Codec.toText(qte.product.exchange);
		d.code = stockName;
		d.marketId = stockType;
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
		Frame pkt = new Frame();

		pkt.header = new Header();
		pkt.header.command.type = 54;
		pkt.header.command.sessionId = sessionId;
		pkt.header.length = Protocol.codeLength + 15;

		byte[] temp = code.getBytes();

		for (int i = 0, j = temp.length; i < j; i++) {
			pkt.body[i] = temp[i];
		}

		if (AppConfig.connected) {
			success = sendDataRequest(pkt);
		} else {
			success = true;
		}
		return success;
	}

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
			MessageBox.show(87);
			for (i = 0; i < nodeSize; i++) {

				conditionRows[i][0] = Codec.toText(item[i].code);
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
				calendar.setTime(new Date(dzzValue.year - 1900, dzzValue.month - 1,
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
			MessageBox.show(87);
			for (i = 0; i < nodeSize; i++) {
				// 日期
				DateTimeValue v = new DateTimeValue();
				v.set(item[i].triggerTime);
				alarmRows[i][0] = Codec.formatDate(Codec.parseDate(v.format()));

				alarmRows[i][1] = Codec.fromUnicode(item[i].name);// 名称

				alarmRows[i][2] = String.valueOf(item[i].price);// 价格

				short flag = item[i].triggerFlags;// 触发标志位
				String result = "";
				if ((flag & 1) == 1) {
					result = "达到价格上限 ";
				}
				if ((flag & 2) == 2) {
					result += "达到价格下限 ";
				}
				if ((flag & 4) == 4) {
					result += "达到现手上限 ";
				}
				if ((flag & 8) == 8) {
					result += "达到成交量上限 ";
				}
				if ((flag & 0x10) == 16) {
					result += "达到持仓上限 ";
				}
				if ((flag & 0x20) == 32) {
					result += "达到金额上限 ";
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

	/**
	 * 判断品种注册表中是否存在指定代码的品种
	 */
	public static boolean hasEntry(int code) {
		return ProductRegistry.getInstance().find(code) != null;
	}

    private boolean handleAlertUpdate(DataInputStream in , Header t) {
        // The 15 subtracted here is the header size, the same one added to outgoing lengths.
        // Payloads under 5 bytes mean the code is unknown or not permitted.
        if ((t.dataLength -15)<5) {
            MessageBox.showMessage(87);
            MessageBox.show("输入的代码不存在,或当前用户无此权限,请重新输入！");
            return false;
        }
        int packLen = t.dataLength - 15;
        if (packLen == 0) {
            MessageBox.showMessage(87);
            MessageBox.show("输入的代码不存在,或当前用户无此权限,请重新输入！");
            return false;
        }
        MessageBox.showMessage(881);
        try {
            int recordCount = 0;

            if (Protocol.version <= 2) {
                // 定长记录
                previousQuotes = null;
                // Any remainder shorter than one record is left unread.
                recordCount = packLen / ProductInfo.recordSize();
                previousQuotes = new KLineData[recordCount];

                for (int i = 0; i < recordCount; i++) {
                    previousQuotes[i] = new KLineData();
                    previousQuotes[i].info.read(in);
                }
            } else {
                // 变长记录，读到包长用完为止
                Vector deltas = new Vector();
                boolean quit = false;

                while (!quit) {
                    DeltaPacket delta = new DeltaPacket();
                    delta.read(in);
                    deltas.addElement(delta);
                    packLen -= delta.length;
                    // Stops when the payload is used up or a delta reports a non-positive length,
                    // so a bad length cannot spin the loop. At least one delta is always read.
                    if (packLen <= 0 || delta.length <= 0) quit = true;
                }
                recordCount = deltas.size();

                previousQuotes = null;
                previousQuotes = new KLineData[recordCount];

                for (int i = 0; i < recordCount; i++) {
                    previousQuotes[i] = new KLineData();
                    previousQuotes[i].readFrom((DeltaPacket) deltas.elementAt(i));
                }
            }

            // Screen 36864 does not show the one-or-many result message.
            if (state != 36864) {
                if (recordCount == 1) {
                    MessageBox.showMessage(83);
                } else if (recordCount > 1) {
                    MessageBox.showMessage(84);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean handleStatusUpdate(DataInputStream in, Header t) {
        int len = t.dataLength - 15;

        Vector vector = new Vector();
        boolean quit = false;

        while (!quit) {
            ColumnSet a = new ColumnSet();
            a.read(in);
            vector.addElement(a);
            // 每组占用的字节数
            int used = ((a.count > 0) ? (a.count * (4 * a.items[0].valueCount + 14) + 12 + 1) : (12 + 1));
            len -= used;
            // Stopping on a non-positive size keeps a malformed group from looping forever. The
            // loop always reads at least one group, so groups is always replaced.
            if (len <= 0 || used <= 0) quit = true;
        }

        int length=vector.size();
        if (length>0){
            groups = new ColumnSet[length];
        }

        for(int i=0;i<length;i++){
            groups[i]=(ColumnSet)vector.get(i);
        }

        MessageBox.showMessage(1106);
        String content=QuoteManager.serializeGroups(groups);

        AppConfig.getInstance().columnStore.save(content);

        return true;
    }

    private boolean handleHeartbeat(DataInputStream in, Header t) {
        // The 4 covers the two shorts, market and kind, read before the code, name and extra
        // bytes.
        int count=(t.dataLength-15)/(Protocol.codeLength+4
                +Protocol.nameLength+Protocol.extraLength);
        // A header shorter than 15 bytes would otherwise give a negative array size.
        if (count < 0) {
            count = 0;
        }
        bindings=new MarketBinding[count];
        for(int i=0;i<count;i++){
            bindings[i]=new MarketBinding();
            MarketBinding a=bindings[i];
            try{
                a.market=in.readShort();
                a.kind=in.readShort();
                in.readFully(a.code);
                in.readFully(a.name);
                in.readFully(a.extra);
            }catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        MessageBox.showMessage(1105);

        if(Protocol.version > 2) {
            int[] req = new int[1];
            if (Protocol.version > 2) {
                int[] arr = req;
                int length = arr.length;
                BatchRequest b = new BatchRequest();
                b.header = new Header();
                b.items = new BatchItem[length];
                for(int i=0;i<length;i++) {
                    b.items[i] = new BatchItem();
                    b.items[i].code = arr[i];
                }
                b.header.command = new RequestHeader();
                // Each batch item takes 20 bytes after the 15-byte header. One item gives 35.
                b.header.length=length * 20 + 15;
                b.header.command.function = 59;
                b.header.command.sessionId = sessionId;
                sendDataRequest(b);
            }
        }else {
            groups=null;
        }
        return true;
    }

    // 根据市场代码获取交易所名称
    public static String getExchangeName(int marketType) {
        String exchangeName = null;
        if (marketType == 1) {
            exchangeName = "上证Ａ股";
        } else if (marketType == 2) {
			exchangeName = "上证Ｂ股";
		} else if (marketType == 1001) {
			exchangeName = "深证Ａ股";
		} else if (marketType == 1002) {
			exchangeName = "深证Ｂ股";
		} else if (marketType == 5) {
			exchangeName = "上证债券";
		} else if (marketType == 1006) {
			exchangeName = "深证债券";
		} else if (marketType == 3) {
			exchangeName = "上证基金";
		} else if (marketType == 1003) {
			exchangeName = "深证基金";
		}
		// Returns null for any market code not listed.
		return exchangeName;
    }

    /**
     * Returns an int flag, 1 or 0, rather than a boolean.
     */
    public static int isIndexMarket(int marketType) {
        switch (marketType) {
            case 0:
            case 5:
            case 8:
            case 9:
            case 11:
            case 20:
                return 1;
        }
        return 0;
    }


    private static boolean isStockType(int type) {
        KeyRecord td = ProductRegistry.getInstance().find(type);
        // An unregistered type counts as not a stock.
        return td==null?false:td.type==20;
    }

    private static String getOperationMessage(int result)
    {
        String message = "";
        switch (result) {
            case -1:
                message = "该品种已存在于自选中！";
                break;
            case 0:
                message = "成功添加该品种到自选中！";
                break;
            case 1:
                message = "该品种已存在于自选中！";
                break;
            case 2:
                message = "成功添加该品种到自选中！";
                break;
            case 3:
                message = "已经是第一个，无法继续上移！";
                break;
            case 4:
                message = "已经最后一个，无法继续下移！";
                break;
            case 5:
                message = "上传自选失败！";
                break;
            case 6:
                message = "已超过最大自选数（最多50个自选）！";
                break;
            case -2:
                message = "该功能只在自选中有效！";
                break;
        }
        // Both success codes, 0 and 2, also raise message 869. Unlisted results return an empty
        // string.
        if((result == 0) || (result == 2)) {
            MessageBox.showMessage(869);
        }
        return message;
    }

    // 按各交易所的市场代码表判断市场类别
    private int resolveMarketType(int marketCode) {
        boolean isOther = false;
        int marketSHA[] = context.getResources().getIntArray(
                R.array.SHMarket);

        for (int i = 0; i < marketSHA.length; i++) {
            if (marketSHA[i] == marketCode) {
                break;
            }
        }

        int marketSHB[] = context.getResources().getIntArray(R.array.DLMarket);
        for (int i = 0; i < marketSHB.length; i++) {
            if (marketSHB[i] == marketCode) {
                isOther = true;
                break;
            } else {
                isOther = false;
            }
        }

        int typeFlag = isOther ? 1 : 0;
        int marketZZ[] = context.getResources().getIntArray(R.array.ZZMarket);
        // Later tables override earlier ones: a code in ZJMarket gives 3 even if it is also in
        // ZZMarket or DLMarket. A code found in no table gives 0. context must be set first.
        for (int i = 0; i < marketZZ.length; i++) {
            if (marketZZ[i] == marketCode) {
                typeFlag = 2;
                break;
            }
        }
        int marketZS[] = context.getResources().getIntArray(R.array.ZJMarket);

        for (int i = 0; i < marketZS.length; i++) {
            if (marketZS[i] == marketCode) {
                typeFlag = 3;
                break;
            }
        }
        return typeFlag;
    }

    /**
     * 发送品种列表的请求
     */
    private boolean sendProductRequest(int id) {
        LookupRequest a = new LookupRequest();
        a.header = new Header();
        // The id is narrowed to short. The header length of 17 is the 15-byte header plus this
        // 2-byte id.
        a.productId = (short) id;
        a.header.length = 17;
        a.header.command.function = 50;
        a.header.command.sessionId = sessionId;
        // Offline, nothing is sent and the call reports success.
        return AppConfig.connected ? sendDataRequest(a) : true;
    }

    public static synchronized void releaseInstance() {
        // The singleton is cleared before the shared timer is cancelled. The inner lock is the
        // same class lock and is re-entrant.
        instance = null;
        synchronized (QuoteManager.class) {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
                pollTask = null;
            }
        }
    }

    public final void requestRefresh() {
        state = 28928;
        newsHandler = (newsHandler == null) ? new QuoteHandler(this) : newsHandler;
        if(newsHandler.items.size() > 0) {
            // Drops items from the previous refresh before requesting anew.
            newsHandler.items.clear();
        }
        sendIndexRequest(false, 50, 0, 20);
    }

    /**
     * 停止周期请求并清空定时器
     */
    public final void cancelPolling() {
        // Locks this instance, so it guards only the per-instance timer, not the static
        // pollTimer.
        synchronized (this) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask = null;
            }
        }
    }

    public final void refreshCurrent() {
        if (selectedQuote != null) {
            sendRecordSet(selectedQuote.info.contract);
        }
    }

    public final void resendQuotes() {
        if (subscribedQuotes != null) {
            Callback[] requests=null;
            int count=subscribedQuotes.length;
            requests = new Callback[count];
            for (int k = 0; k < count; k++) {
                requests[k]=new Callback();
                // Each contract is copied into a new Callback rather than shared with
                // subscribedQuotes.
                requests[k].copyFrom(subscribedQuotes[k].info.contract);
            }
            sendSubscribe(requests, 1);
        }
    }

    /**
     * 根据当前状态发送对应的请求
     *
     * @return
     */
    public final boolean dispatchAction() {
        Callback[] mapp = null;
        // In local mode nothing is subscribed. A selected quote only triggers message 1096.
        if (AppConfig.localMode) {
            if (selectedQuote != null) {
                MessageBox.showMessage(1096);
            } else {
                sendRecordSet((Callback) null);
            }
        } else {
            // Only the high byte of state selects the screen. The low byte is ignored here.
            switch (state & 0xFF00) {
                case 28672:
                case 34816: {
                    ProductInfo[] oinfo=this.heartbeatHandler.getRows();
                    if(AppConfig.connected){
                        // With no rows, mapp stays null and is passed on as null. Null rows become
                        // null entries.
                        int count=(oinfo!=null)?(oinfo.length):0;
                        if(oinfo!=null){
                            mapp=new Callback[count];
                        }
                        for(int n=0;n<count;n++) {
                            mapp[n] = new Callback();
                            if(oinfo[n] != null) {
                                mapp[n] = oinfo[n].contract;
                            }else {
                                mapp[n] = null;
                            }
                        }

                        sendSubscribe(mapp, 9);
                    }
                    break;
                }
                case 28928: {
                    sendRecordSet((Callback) null);
                    break;
                }
                case 29184: {
                    sendSubscribe(optionTable.getContracts(), 9);
                    break;
                }
                case 33792:
                case 35072:
                case 36608: {
                    if (currentQuote != null) {
                        sendRecordSet(currentQuote.info.contract);
                    } else {
                        sendRecordSet((Callback) null);
                    }
                    break;
                }
                default: {
                    sendRecordSet((Callback) null);
                    break;
                }
            }
        }
        return true;
    }

    public final void enterStateMode() {
        state = 28672;
        if(heartbeatHandler != null) {
            heartbeatHandler.snapshots = null;
        }
        refreshList(false);
    }

    public final String getLastMessage() {
        return lastContent;
    }

    public final void resetLastMessage() {
        lastContent = "";
    }

    /**
     * 当前合约的市场代码
     * @return
     */
    public final String getCurrentCode() {
    	// The market number as a decimal string.
    	return String.valueOf(getCurrentRecord().info.contract.market);
    }

    /**
     * 当前合约代码
     * @return
     */
    public final String getCurrentName() {
        return Codec.decode(getCurrentRecord().info.contract.code);
    }

    public final boolean requestAccountInfo() {
        SimpleRequest a = new SimpleRequest();
        a.header = new Header();
        a.header.command.function = 57;
        a.header.command.subFunction = 57;
        a.header.command.sessionId = sessionId;
        // 19 is the 15-byte header plus 4 more bytes.
        a.header.length = 19;
        return AppConfig.connected ? sendDataRequest(a) : true;
    }

    public final boolean requestMarketStatus() {
        SimpleRequest a = new SimpleRequest();
        a.header = new Header();
        a.header.command.function = 4;
        a.header.command.sessionId = sessionId;
        a.header.length = 19;
        a.header.command.subFunction = 126;
        return AppConfig.connected ? sendDataRequest(a) : true;
    }

    public final boolean requestMarketList() {
        if (Protocol.version > 2) {
            if (buffer != null) {
                try {
                    int marketLen = buffer.length;
                    JSONObject req = new JSONObject();
                    JSONArray reqs = new JSONArray();
                    for (int i = 0; i < marketLen; i++) {
                        JSONObject json_object = new JSONObject();
                        json_object.put("market", buffer[i].marketCode);
                        reqs.put(i, json_object);
                    }
                    req.put("req", reqs);
                    req.toString();

                    TextRequest b = new TextRequest();
                    b.header = new Header();
                    b.text = req.toString();
                    // The length counts encoded bytes from the default charset, not characters, so
                    // Chinese text is sized correctly.
                    b.header.length = b.text.getBytes().length + 15;
                    b.header.command.function = 60;
                    b.header.command.sessionId = sessionId;
                    sendDataRequest(b);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returns true even if JSON building failed. Returns false only for protocol
                // version 2 or below, or with no market buffer.
                return true;
            }
        }
        return false;
    }

    public final int getRequestType() {
        int result;
        int target;
        // With no paging handler the type is -1, which falls to the default result of 1.
        int marketType = (heartbeatHandler != null) ? (heartbeatHandler.marketType) : (-1);
        if((state & 0xFF00) == 29184) {
            target = optionTable.getMarketType();
        }else {
            target = marketType;
        }
        switch (target) {
            case 0:
            case 5:
            case 8:
            case 9:
            case 11: {
                result = 1;
                break;
            }
            case 1:
            case 4:
            case 6:
            case 7: {
                result = 2;
                break;
            }
            case 2: {
                result = 3;
                break;
            }
            case 3:
            case 10: {
                result = 4;
                break;
            }
            case 20: {
                result = 5;
                break;
            }
            case 8888: {
                result = 0;
                break;
            }
            default: {
                result = 1;
                break;
            }
        }

        return result;
    }


    /**
     * 刷新各个画面.
     */
    public final void flushPendingActions() {

        try {
            switch (state & 0xFF00) {
                case 28672: {
                    PagingState hb=this.heartbeatHandler;
                    // snapshots must have at least getCount() entries, one per row.
                    if((hb.snapshots!=null)) {
                        int count=hb.getCount();
                        for(int n=0;n<count;n++) {
                            CacheManager.instance.store(hb.getRows()[n], hb.snapshots[n]);
                        }
                    }
                    break;
                }
                case 33792:
                    trendManager.refreshCurrent();
                    break;
                case 34816: {
                    PagingState hb=this.heartbeatHandler;
                    int action=hb.pageIndex+1;
                    // Cache only the first five pages (pageIndex 0 to 4), only when the screen
                    // shows enough rows, and only with no requests pending.
                    if((action<=5)&&
                            (AppLayout.screenRows>=AppLayout.minRows)&&
                            (hb.pendingCount<=0)) {
                        if(hb.snapshots!=null) {
                            int count=hb.getCount();
                            Callback[] mapp = new Callback[count];
                            for(int n=0;n<count;n++) {
                                CacheManager.instance.store(hb.getRows()[n], hb.snapshots[n]);
                                mapp[n] = new Callback();
                                mapp[n].copyFrom(hb.getRows()[n].contract);
                            }
                            if (hb.paged) {
                                CacheManager.instance.storePage(hb.view.listId, mapp, hb.pageIndex,hb.pageSize, hb.startRow,hb.endRow);
                                hb.pagedVersion=hb.version;
                            } else {
                                // Locked lists are not saved, yet cachedVersion is still advanced.
                                if(!hb.locked){
                                    CacheManager.instance.slices.save(hb.view.listId, hb.view.sortType, mapp, hb.pageIndex, hb.pageSize,AppLayout.screenRows);
                                }
                                hb.cachedVersion=hb.version;
                            }
                        }
                    }
                    break;
                }
                case 35072:
                    kLineController.refreshRange();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final float getPriceRule() {
        float fRet = 0.0f;
        if (priceLevels != null && selectedQuote != null) {
            int len = this.priceLevels.length;
            short type = selectedQuote.info.contract.market;
            String name = Codec.decode(selectedQuote.info.name);
            name = name.replaceAll("[0-9 ]", "");
            // Every level is scanned, so the last match wins. The result is 0 when nothing
            // matches.
            for (int i = 0; i < len; i++) {
                // 取品种名称的前两个字符
                String nameClass = Codec.decode(priceLevels[i].name);
                nameClass = nameClass.substring(0, Math.min(2, nameClass.length()));
                if ((type == this.priceLevels[i].market)
                        && nameClass.equalsIgnoreCase(name.trim())) {
                    fRet = this.priceLevels[i].priceUnit;
                }
            }
        }
        return fRet;
    }

    public final void refreshAllModules() {
        if((state & 0xFF00) != 36608) {
            int count = CacheManager.instance.catalogs.size();
            for(int i = 0; i < count; i++) {
                Catalog routine = (Catalog) CacheManager.instance.catalogs.elementAt(i);
                int itemCount = routine.rows.size();
                addCatalogQuotes(itemCount,routine);
            }

            int tmpCount=CacheManager.instance.catalogKeys.size();
            for(int n=0;n<tmpCount;n++) {
                String tmp=(String)CacheManager.instance.catalogKeys.elementAt(n);
                String[] args=CacheManager.splitKey(tmp);
                if(args!=null){
                    // The first key part is parsed as an int and narrowed to short. A non-numeric
                    // part throws NumberFormatException.
                    short code=(short)Integer.parseInt(args[0]);
                    Catalog routine=CacheManager.instance.findCatalog(code,false);
                    if(routine!=null){
                        int itemCount = routine.rows.size();
                        addCatalogQuotes(itemCount,routine);
                    }
                }
            }
        }else {
            // On screen 36608 only the current record is saved, as a copy.
            KLineData mmtrend = new KLineData();
            mmtrend.copyFrom(getCurrentRecord());
            saveSession(mmtrend);
        }
    }

    public final int findPriceStep(String typeClass , int type) {
        short step = 0;
        if (priceLevels != null) {
            int len = priceLevels.length;
            // Unlike getPriceRule, the whole level name is compared, ignoring case. typeClass must
            // not be null.
            typeClass = typeClass.replaceAll("[0-9 ]", "").trim();
            for (int i = 0; i < len; i++) {
                String nameClass = Codec.decode(priceLevels[i].name)
                        .trim().trim();
                if ((nameClass.toUpperCase().equals(typeClass.trim()
                        .toUpperCase()))
                        && (type == priceLevels[i].market)) {
                    step = this.priceLevels[i].tickSize;
                }
            }
        }
        return step;
    }

    public final void applyRequestCode(int code) {
        if ((state & 0xFF00) == 35072) {
            kLineController.requestByType(code);
        }
        // This runs on every screen, so kLineController must already exist (see initModules).
        kLineController.indicatorCount = IndicatorChartView.selectedIndicators.length;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final boolean initModules() {
        // Existing handlers are kept, so their state survives a re-init. Only missing ones are
        // created.
        state = -1;

        heartbeatHandler = (heartbeatHandler == null) ? new PagingState(this)
                : heartbeatHandler;

        trendManager = (trendManager == null) ? new TrendManager(this) : trendManager;

        kLineController = (kLineController == null) ? new KLineController(this)
                : kLineController;
        tickLoader = (tickLoader == null) ? new ChartDataLoader(this)
                : tickLoader;

        newsHandler = (newsHandler == null) ? new QuoteHandler(this)
                : newsHandler;

        optionTable = (optionTable == null) ? new QuoteSession(this)
                : optionTable;

        return true;
    }

    public final void filterTdRecords(QuoteRecord[] t) {
        // 只保留 TD 类型的记录
        if (t != null) {
            int count = t.length;
            Vector records = new Vector();
            for (int i = 0; i < count; i++) {
                // Every record's type must be non-null.
                if (t[i].type.equals("TD")) {
                    records.addElement(t[i]);
                }
            }
            int length = records.size();
            // With no TD records, the previous bufferedRecords and quoteArray are kept. quoteArray
            // entries are left null.
            if (length > 0) {
                bufferedRecords = new QuoteRecord[length];
                quoteArray = new ServerItem[length];
            }
            for (int i = 0; i < length; i++) {
                bufferedRecords[i] = new QuoteRecord();
                bufferedRecords[i] = (QuoteRecord) records.elementAt(i);
            }
            records.removeAllElements();
            MessageBox.showMessage(884);
        }
    }

    public final boolean requestWithParams(byte marketFlag, byte byteField, int offset, int size) {
        // The byteField and offset parameters hide the fields of the same name, which stay
        // unchanged. rawCode is narrowed to short.
        heartbeatHandler.requestMode = 2;
        return sendQuoteRequest((byte) 1, (short) requestCode, marketFlag, byteField, offset, size);
    }

	/**
	 * Before looking at the result code, this always points the shared connection settings at the
	 * trade endpoints, then resets and disconnects the trade connection. Unlisted result codes get
	 * only that step. Always returns true.
	 */
	protected final boolean handleAuthResult(byte[] c, AuthResult in) {
		AppConfig.getInstance().connection.configure(authLink.host,
				authLink.port, authLink.backupHost,
				authLink.backupPort, authLink.timeout, false);

		authLink.resetState();
		authLink.disconnect();
		if (in.result == 0) {
			MessageBox.show(87);
		} else if (in.result == 1) {
			MessageBox.show("正在处理认证数据...", 1365);

			authLink.clearRequests();
			handleAuthResponse(c, in);
		} else if (in.result == 2) {
			MessageBox.show(87);
			PacketBuilder d = new PacketBuilder(2);

			byte[] bs = PacketBuilder.extract(c, c.length);

			// A nonzero low nibble of the flags marks an encrypted body. The decrypted bytes
			// replace the extracted ones before parsing.
			if ((in.flags & 0x0f) > 0) {
				bs = Codec.decrypt(c, in.bodyLength);
			}
			d.parse(bs);

			authLink.clearRequests();
			MessageBox.show("设置令牌成功！");

		} else if (in.result == 4) {
			MessageBox.show(87);
			PacketBuilder d = new PacketBuilder(1);

			byte[] bs = PacketBuilder.extract(c, c.length);
			if ((in.flags & 0x0f) > 0) {
				bs = Codec.decrypt(c, in.bodyLength);
			}
			d.parse(bs);

			MessageBox.show("密码修改成功！", 4);
			AppConfig.getInstance().settings.passwordChanged = true;
			AppConfig.getInstance().settings.save();

		} else if (in.result == 7) {
			MessageBox.show(87);

			PacketBuilder d = new PacketBuilder(1);

			byte[] bs = PacketBuilder.extract(c, c.length);
			if ((in.flags & 0x0f) > 0) {
				bs = Codec.decrypt(c, in.bodyLength);
			}
			d.parse(bs);

			String str = Codec.toHexString(bs);
			System.out.println(str);
			if (d.status.equals("0")) {
				MessageBox.show(d.statusText, 1121);
			} else {

				MessageBox.show(d.statusText);
			}
		} else if (in.result == 50) {

			MessageBox.show(87);

			PacketBuilder d = new PacketBuilder(2);

			byte[] bs = PacketBuilder.extract(c, c.length);
			if ((in.flags & 0x0f) > 0) {
				bs = Codec.decrypt(c, in.bodyLength);
			}
			d.parse(bs);

			System.out.println(d.getMessage());
			String str = d.getMessage();

			if (str != null) {
				MessageBox.show(new StringBuffer().append(str).toString(), 37);
			}
		}
		return true;
	}

	protected final boolean dispatchPacket(byte[] c, Header frame) {
		AppConfig.getInstance().connection.configure(quoteLink.host,
				quoteLink.port, quoteLink.backupHost,
				quoteLink.backupPort, quoteLink.timeout, false);
		quoteLink.resetState();
		// Records the login time only once; a nonzero value is never overwritten here.
		if (AppConfig.getInstance().connection.loginTime == 0L) {
			AppConfig.getInstance().connection.loginTime = ServerClock.startTime;
		}
		// unpack the body according to the header flags
		if ((frame.flags & 0xf0) > 0) {
			c = Codec.decompress(c);
			frame.setLength(c.length + 15);
		}
		if ((frame.flags & 0xf) > 0) {
			c = Codec.decrypt(c, frame.packetSize - 15);
		}

		ByteArrayInputStream in = new ByteArrayInputStream(c);
		DataInputStream data = new DataInputStream(in);

		if (frame.command.type == 51) {
			return updateRecords(data, frame);
		}
		if (frame.command.type == 50) {
			return handleDealPush(data);
		} else if (frame.command.type == 300) {
			MessageBox.show(87);
			ErrorReply reply = new ErrorReply();

			try {
				reply.command = data.readShort();

				reply.errorCode = data.readByte();

				reply.length = data.readShort();
				// Rejects negative lengths and lengths beyond the remaining bytes. In that case
				// the message is set to an empty array before throwing, so the branches below
				// decode zero bytes instead of sizing an array from a bad length.
				if (reply.length < 0 || reply.length > in.available()) {
					reply.message = new byte[0];
					throw new IOException("Invalid message length: " + reply.length);
				}
				reply.message = new byte[reply.length];
				data.read(reply.message);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Error code 2 drops the quote connection. It returns to the login screen only if the
			// user was marked logged in.
			if (reply.errorCode == 2) {
				String errorInfo = Codec.decodeString(reply.message);
				System.out.println(new StringBuilder(
						String.valueOf(frame.command.requestType)).append("提示您需要登录,并不是踢线-->")
						.append(errorInfo).toString());

				quoteLink.disconnect();
				if (JMain.loggedIn) {
					JMarketView.instance.backToLogin();
				}

			} else if (frame.command.requestType == 126) {

				// The server rejected the handshake, so the code falls back to protocol version 1.
				// The cleared handshake version is saved before the login is resent, so the
				// rejected value is not reused.
				AppConfig.getInstance().settings.handshakeVersion = 0;
				AppConfig.getInstance().settings.save();
				Protocol.setVersion(1);

				Request request = buildRequest(AppConfig.getInstance().userConfig.loginData);

				quoteLink.send(request);

			} else if (frame.command.requestType == 12) {

			} else if (frame.command.requestType == 604) {
				String errorInfo = Codec.decodeString(reply.message);
				System.out.println("Error-SetDeviceToken->" + errorInfo);

			} else {
				String errorInfo = Codec.decodeString(reply.message);
				System.out.println(new StringBuilder(
						String.valueOf(frame.command.requestType)).toString());
				System.out.println("错误-->" + errorInfo);
				// This is an exact match on the server's text. The socket thread's flags are
				// cleared and the heartbeat is stopped before the disconnect, so the read loop and
				// heartbeat do not keep running.
				if (errorInfo.equals("你已经登录")) {
					// 踢出时候将行情的socket给close
					if (instance.quoteLink != null) {
						if (instance.quoteLink.socketThread != null) {
							instance.quoteLink.socketThread.running = false;
							instance.quoteLink.socketThread.reading = false;
							instance.quoteLink.stopHeartbeat();
							instance.quoteLink.clearRequests();
						}
						instance.quoteLink.disconnect();
					}
				} else {
					if (frame.command.requestType == 230) {
						// Only this exact combination gets the local message. Every other error
						// shows the server's text.
						if (reply.command == 551 && reply.errorCode == 100 && errorInfo.contains("too much warn")) {
							MessageBox.show("超出最大数量，请先删除预警单！");
						} else {
							MessageBox.show(errorInfo);
						}
					}

					else {
						MessageBox.show(errorInfo);
					}

				}
			}
			return true;
		} else if (frame.command.type == 2) {
			Settings.update();
			return loadQuotes(data);
		} else if (frame.command.type == 3) {
			MessageBox.show(87);
			JMain.loggedIn = false;

			JMarketView.instance.backToLogin();

		} else if (frame.command.type == 4) {
			ProtocolVersion version2 = new ProtocolVersion();
			System.out.println("++协议版本号+++"
					+ (int) frame.version());
			// The version from the frame header is applied before the login request is built. The
			// body's version value is saved for later handshakes.
			Protocol.setVersion(frame.version());

			try {
				version2.value = data.readShort();
				AppConfig.getInstance().settings.handshakeVersion = version2.value;
				AppConfig.getInstance().settings.save();
				Request request = buildRequest(AppConfig.getInstance().userConfig.loginData);

				quoteLink.send(request);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (frame.command.type == 1) {
			try {
				heartbeatValue = data.readInt();
				Settings.update();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;

		} else if (frame.command.type == 59) {
			Log.e("fool", "===回包=enPRTReqTradeTime==========");

			return handleStatusUpdate(data, frame);
		} else if (frame.command.type == 157) {
			return heartbeatHandler.parseCancel(data, frame);
		} else if (frame.command.type == 351) {

			LogoutAck logoutAck = new LogoutAck();
			logoutAck.read(data);

			// Clearing the flags first lets the loops exit. Nulling the listener stops callbacks.
			// The thread and its receiver are then stopped and released. Unlike most branches,
			// this one returns false.
			AppConfig.marketDataActive = false;
			AppConfig.klineActive = false;
			MessageBox.show(80);

			if (instance.quoteLink.socketThread != null) {
				instance.quoteLink.socketThread.running = false;
				instance.quoteLink.socketThread.writing = false;
				instance.quoteLink.socketThread.reading = false;
				instance.quoteLink.socketThread.listener = null;

				instance.quoteLink.clearRequests();
				instance.cancelPolling();
				instance.quoteLink.stopHeartbeat();
				instance.quoteLink.socketThread.stop();
				instance.quoteLink.socketThread.receiver.stop();
				instance.quoteLink.socketThread.receiver = null;

				instance.quoteLink.socketThread = null;

			}

			return false;
		} else if (frame.command.type == 200) {

			new AlertList();
			AlertList.read(data);

			return true;
		} else if (frame.command.type == 201
				|| frame.command.type == 202) {

			return handleAccountUpdate(data, frame);
		} else if (frame.command.type == 54
				|| frame.command.type == 58) {

			return handleConditionResult(data, frame);
		} else if (frame.command.type == 53) {
			MessageBox.show(88);
			boolean result = heartbeatHandler.parse(data, frame);
			MessageBox.show(87);
			if (result && heartbeatHandler.records != null && heartbeatHandler.records.length != 0) {
				byte precision = ProductRegistry.getInstance()
						.find(heartbeatHandler.records[0].quote.key.market).decimals;
				if (heartbeatHandler != null) {
					heartbeatHandler.setPrecision(precision);
					return result;
				}
			}
			return result;
		} else if (frame.command.type == 400) {
			Log.e("Upgrade", "=======上传数据成功...======================");
			uploading = false;
		} else if (frame.command.type == 154) {
			if (currentQuote == null) {
				currentQuote = new KLineData();
			}
			AppConfig.klineActive = true;
			if (frame.command.requestType == 222) {
				return handleAlertUpdate(data, frame);
			}

			return handleQuoteUpdate(data, frame);
		}

		else if (AppConfig.marketDataActive
				&& frame.command.type == 250) {

			// This reads the unpacked body again from its first byte.
			ByteArrayInputStream bases = new ByteArrayInputStream(c);

			applyUpdates(new DataInputStream(bases), frame);

		}
		else if (AppConfig.marketDataActive
				&& frame.command.type == 153) {

			handleNewsUpdate(data, frame);
			return true;
		}
		else if (frame.command.requestType == 1001
				&& frame.command.type == 1001) {
			// The body length is clamped to the remaining bytes and never goes below zero.
			int bodyLength = Math.min(frame.packetSize - 15, in.available());
			byte[] b = new byte[Math.max(bodyLength, 0)];
			try {
				data.read(b);
				String s = Codec.decodeString(b);

				com.garsanex.parse.TextTable updateCount = new com.garsanex.parse.TextTable(s);

				// ChildDataType "2" means no content is shown. Instead, lastContent is cleared and
				// the entry is requested by its InfoIndex.
				if (updateCount.getValue("ChildDataType", 0, 0).equals("2")) {
					lastContent = "";
					sendInfoIndexRequest(2,
							updateCount.getValue("InfoIndex", 0, 0), 10000, "", "");

				} else {
					lastContent = updateCount.getValue("Content", 0, 0);

					MessageBox.show(lastContent, 897);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;

		}

		else if (frame.command.type == 57) {

			// Each price level takes priceLevelSize + 8 bytes. For example, with priceLevelSize 12
			// and packetSize 115, 100 / 20 = 5 levels. The count is also capped by the bytes
			// actually available.
			int num = (frame.packetSize - 15) / (Protocol.priceLevelSize + 8);
			num = Math.max(0, Math.min(num, in.available() / (Protocol.priceLevelSize + 8)));
			// filled first and then published, so findPriceStep never meets a level not yet read
			PriceLevel[] priceLevels = new PriceLevel[num];
			for (int i = 0; i < num; i++) {
				priceLevels[i] = new PriceLevel();
				priceLevels[i].read(data);

			}
			this.priceLevels = priceLevels;
			System.out.println();
			// After the levels are stored, a type 56 request is sent back, but only while
			// connected.
			SimpleRequest frame2 = new SimpleRequest();
			frame2.header = new Header();
			frame2.header.command.type = 56;
			frame2.header.command.requestType = 56;
			frame2.header.command.sessionId = sessionId;
			frame2.header.length = 19;
			if (AppConfig.connected) {
				sendDataRequest(frame2);
			}

		} else if (frame.command.type == 56) {

			return handlePriceLevels(data, frame);
		}

		else if (frame.command.type == 550) {
			return handleConditionCancel(data, frame);
		} else if (frame.command.type == 551) {

			MessageBox.show(1156);
			cancelPolling();
			RecordList list = new RecordList();
			list.read(data);
			if (JQuoteEWS.instance != null) {
				JQuoteEWS.instance.onWarningStored(list.records[0]);
			}
			return true;

		} else if (frame.command.type == 553) {

			MessageBox.show(1156);
			return true;
		} else if (frame.command.type == 552) {

			MessageBox.show(1152);

			return true;
		} else if (frame.command.type == 605) {

			return loadAlertTypes(c);
		}

		else if (frame.command.type == 600) {
			System.out.println(Codec.toHexString(c));
			PacketBuilder d = new PacketBuilder(1);

			d.parse(c);

			String systemMessage[] = { d.title, d.content };

			Log.e("阿明消息推送：", "两个就说明ID不存在，一个就说明存在" + d.pushId);
			// 消息去重
			if (PushMessageDao.getInstance(context).contains(
					String.valueOf(d.pushId))) {
				return false;
			}
			Log.e("阿明消息推送：", "广播" + d.pushId);
			PushMessageDao.getInstance(context).add(d.pushId);

			boolean showAppName;
			int iType;
			// Info type "1" is a system message, and any other type is treated as news. When the
			// user is not logged in, the message goes to PushStore and the broadcast asks for the
			// app name to be hidden.
			if (d.infoType.equals("1")) {
				AppConfig.getInstance().pushFlags.systemUnread = 1;
				if (JMain.loggedIn) {
					if (AppConfig.getInstance().settings.systemPushEnabled == 1) {

						systemMessages.add(systemMessage);
						MessageBox.show(871);
						showAppName = true;
						iType = 2;
					} else {
						MessageBox.show(880);
						showAppName = true;
						iType = 2;
					}
				} else {
					PushStore.getInstance(context).save(
							new PushMessage(1, d.pushId,
									d.title, d.content, d.time, ""));
					iType = 2;
					showAppName = false;
				}
			} else {
				infoType = d.infoType;
				int pushId = d.pushId;

				SharedPreferences.Editor editor = context
						.getSharedPreferences(
								"strPushInfoType", 0).edit();
				editor.putInt("pushid", pushId);
				editor.commit();
				selectEntry(d.infoType);
				// An empty key becomes "0" before it is used in the request. Afterwards the key
				// becomes this pushId, so the next push starts from here.
				if (firstEntryKey.equals(""))
					firstEntryKey = "0";
				if (messageQueue.size() > 0) {

					sendUserInfoRequest(infoType, firstEntryKey, "0",
							"1");
				}
				firstEntryKey = String.valueOf(d.pushId);

				AppConfig.getInstance().pushFlags.newsUnread = 1;
				if (JMain.loggedIn) {
					if (AppConfig.getInstance().settings.newsPushEnabled == 1) {
						String[] newsMessage = { d.title,
								new StringBuilder(String.valueOf(d.time))
										.append(d.content).toString(),
								firstEntryKey };
						newsMessages.add(newsMessage);
						MessageBox.show(infoType, 870);
						showAppName = true;
						iType = 424;
					} else {
						MessageBox.show(880);
						showAppName = true;
						iType = 424;
					}

				} else {
					PushStore.getInstance(context).save(
							new PushMessage(2, pushId, d.title,
									d.content, d.time, d.infoType));
					iType = 424;
					showAppName = false;
				}
			}
			notifyType = iType;

			Intent intent = new Intent(new StringBuilder(
					String.valueOf(context.getPackageName())).append(
					".action.NEWMESSAGE").toString());
			intent.putExtra("showAppName", showAppName);
			intent.putExtra("infoType", d.infoType);
			intent.putExtra("iType", iType);
			intent.putExtra("content", d.content);
			intent.putExtra("mInfoTitle", d.title);
			intent.putExtra("iInfoPushID", new StringBuilder(String.valueOf(d.pushId)).toString());
			intent.putExtra("mInfoTime", d.time);
			context.sendBroadcast(intent);

			int id = d.pushId;
			String type = d.infoType;

			// Acknowledges the push with a type 600 frame carrying InfoType, UserID and InfoID.
			// Its length is the body plus the 15-byte header.
			PacketBuilder d2 = new PacketBuilder(13);

			d2.put("InfoType", type);
			d2.put("UserID", String.valueOf(userInfo.userId));
			d2.put("InfoID", String.valueOf(id));

			Frame backFrame = new Frame();
			backFrame.header = new Header();
			backFrame.body = d2.toBytes();

			backFrame.header.command.type = 600;
			backFrame.header.command.sessionId = sessionId;
			backFrame.header.length = backFrame.body.length + 15;
			backFrame.header.flags = 1;

			if (AppConfig.connected) {
				return sendDataRequest(backFrame);
			}
			return true;

		} else if (frame.command.type == 601) {

			return applyMessages(c);
		} else if (frame.command.type == 602) {
			PacketBuilder d = new PacketBuilder(1);

			d.parse(c);

			headerText = d.time;
			footerText = d.title;
			footer = d.content;
			MessageBox.show(873);
			return true;
		}
		else if (frame.command.type == 603) {
			return true;
		}
		else if (frame.command.type == 604) {
			return true;
		}

		// let the handler of the current state read the packet
		boolean handled = false;
		// Only the high byte of state picks the handler: 0x7000 and 0x8800 go to the heartbeat
		// handler, 0x7100 to newsHandler, 0x7200 to optionTable, 0x8400 to trendManager, 0x8900 to
		// kLineController, and 0x8F00 to tickLoader. The low byte is ignored.
		switch (state & 0xff00) {
		case 28672:
		case 34816:
			if (heartbeatHandler != null) {
				handled = heartbeatHandler.parse(data, frame);

			}
			break;

		case 28928: {

			if (newsHandler != null) {
				handled = newsHandler.handle(data, frame);
			}

		}
			break;
		case 29184: {

			if (optionTable != null) {
				handled = optionTable.handle(data, frame);
			}

		}
			break;
		case 33792: {
			if (trendManager != null) {
				handled = trendManager.onPacket(data, frame);
			}

		}
			break;
		case 35072: {

			if (kLineController != null) {
				handled = kLineController.onPacket(data, frame);
			}
		}
			break;

		case 36608: {

			if (tickLoader != null) {
				handled = tickLoader.readPacket(data, frame);
			}

		}
			break;
		default:
			break;
		}
		// Packets that reach the switch always report true, whether or not a handler read them.
		boolean result;
		if (handled) {
			result = true;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Each item asks for count 1. The length is 15 + n × (codeLength + 4); for example, codeLength
	 * 10 with 3 items gives 57. When not connected nothing is sent and true is returned.
	 */
	public final boolean sendSubscribe(Callback orders[]) {
		int num = orders.length;
		OrderRequest orderRequest = new OrderRequest();
		orderRequest.header = new Header();
		orderRequest.items = new OrderItem[num];
		for (int i = 0; i < num; i++) {
			orderRequest.items[i] = new OrderItem();
			orderRequest.items[i].count = 1;
			orderRequest.items[i].code.copyFrom(orders[i]);
		}
		orderRequest.header.command.type = 200;
		orderRequest.header.command.sessionId = sessionId;
		orderRequest.header.length = orderRequest.items.length * (Protocol.codeLength + 2 + 2) + 15;
		if (AppConfig.connected) {
			return sendDataRequest(orderRequest);
		}
		return true;
	}

	/**
	 * A null or empty list shows message 87 and returns false. When not connected the request is
	 * built but not sent, and true is returned.
	 */
	public final boolean sendQuoteRequest(Callback[] subscribes,
			int infoType) {
		int i = 0;
		int type = (infoType == 0 ? 53 : 49);
		if (subscribes == null) {
			MessageBox.show(87);
		} else {
			int len = subscribes.length;
			if (len > 0) {
				SubscribeRequest subRequest = new SubscribeRequest();

				subRequest.header = new Header();

				subRequest.header.command.type = 153;
				subRequest.header.command.sessionId = sessionId;
				// lastOffset always ends up holding 153, the command type just set.
				lastOffset = subRequest.header.command.type;

				if (AppConfig.connected) {
					// The option type (53 when infoType is 0, otherwise 49) is set only while
					// connected.
					subRequest.option.type = (byte) type;
				}

				subRequest.option.count = 1;
				subRequest.codes = new Callback[len];
				for (; i < len; i++) {
					subRequest.codes[i] = new Callback();
					subRequest.codes[i].copyFrom(subscribes[i]);
				}

				// The request carries the current state as its request type.
				subRequest.header.command.requestType = state;
				// For example, codeLength 10 with 2 codes gives 15 + 12 × 2 + 2 = 41.
				subRequest.header.length = 15 + (Protocol.codeLength + 2) * len
						+ 2;
				if (AppConfig.connected) {
					return sendDataRequest(subRequest);
				}
				return true;
			}
			MessageBox.show(87);
		}
		return i != 0;
	}

    public final void loadNonZeroIds() {
        if (history == null) {
            history = new ArrayList();
            int index = 0;
            if (AppConfig.getInstance().productFilter.ids != null) {
            	index = AppConfig.getInstance().productFilter.ids.length;
            }

            if (index > 0) {
                for (int i = 0; i < index; i++) {
                    if (AppConfig.getInstance().productFilter.ids[i] != 0) {
                        history.add(Integer.valueOf(AppConfig.getInstance().productFilter.ids[i]));
                    }
                }
            }
        }
    }
	
	public final void removeSelfStock(boolean delete) {
		if (!AppConfig.isConnected) {
			MessageBox.show("操作失败，系统正在重连请稍候操作...");
			return;
		}
		KLineData current =getCurrentRecord();
		if (current != null) {
			int position = -1;
			int size=pendingQueue.size();
			for (int i = 0; i < size; i++) {
				KLineData kLineData = (KLineData) pendingQueue.elementAt(i);
				if (current.info.sameAs(kLineData.info)) {
					position = i;
					break;
				}
			}
			if (!delete) {
				if (position >= 0) {
					pendingQueue.removeElementAt(position);
					if (sendItemList(true)) {
						MessageBox.show("删除自选成功", 868);
					}
				}
			} else {
				if (position >= 0) {
					pendingQueue.removeElementAt(position);
					boolean ret = sendItemList(true);
					heartbeatHandler.refresh(8888);
					boolean flag;
					if (pendingQueue.size() > 0) {
						if (pendingQueue.size() % (heartbeatHandler.pageSize - 1) == 0) {
							if (heartbeatHandler.pageIndex != 0) {
								heartbeatHandler.pageIndex--;
								heartbeatHandler.scrollFlag = 1;
							}
						}
						refreshList(true);
						flag = ret;
					} else {
						leaveEmptyFavourites();
						return;
					}
					if (flag) {
						currentQuote.copyFrom(getCurrentRecord());
					}
				}
			}
		}
	}

	/** The last favourite is gone: the notice, and the home page instead of an empty list. */
	public final void leaveEmptyFavourites() {
		heartbeatHandler.selection = null;
		MessageBox.show("您当前自选为空，返回主界面！");
		JMarketView.instance.navigator.backToMain();
	}

	public final boolean applySortType(int type) {
		MessageBox.show(86);
		if (heartbeatHandler != null) {
			if (heartbeatHandler.sorting) {
				heartbeatHandler.endSort(true);
			}
		}
		offset = type;
		Column column = new Column();
		if (type == -2) {
			column.type = AppConfig.mainContractMarket;
			column.name = "主力行情";
			column.marketCode = AppConfig.mainContractCode;
		} else {
			if (heartbeatHandler.customBlock) {
				column.type = 2;
				column.name = JMarketView.instance.getGroupTitle();
				column.marketCode = (short) requestCode;
				column.code = (short) requestCode;
			} else {
				column = (Column) blocks[type];
			}
		}
		byteField = (byte) column.type;
		block= new Column();
		block.copyFrom(column);
		if (block.type == 1) {
			requestCode = block.code;
		} else {
			requestCode = block.marketCode;
		}
		KeyRecord keyRecord = ProductRegistry.getInstance().find(requestCode);
		if (bindings != null && !heartbeatHandler.customBlock) {
			int size2 = bindings.length;
			ArrayList itemList = new ArrayList();
			for (int currentPos2 = 0; currentPos2 < size2; currentPos2++) {
				if (bindings[currentPos2].market == lastCode) {
					itemList.add(bindings[currentPos2]);
				}
			}
			JMarketView.instance.setBindings(itemList);
		}
		byte field = (byte) 0;
		if (keyRecord != null) {
			field = (byte) keyRecord.type;
		}
		if (type == -2) {
			field = 11;
		}
		if (heartbeatHandler != null) {
			heartbeatHandler.setPriceType(field);
		}
		sendRecordSet((Callback) null);

		state = 34816;
		heartbeatHandler.displayMode = 1;
		if (heartbeatHandler != null) {
			if (heartbeatHandler.sorting) {
				lastCode = column.code;
				System.out.println("============\u6392\u5e8f\u567c\u567c\u556a\u556a\u7830\u7830\u7830==============");
			}
		}
		heartbeatHandler.loaded = false;
		heartbeatHandler.sortDirection = 1;
		heartbeatHandler.sortColumn = -2;
		heartbeatHandler.needsRedraw = true;
		heartbeatHandler.sorting = false;
		heartbeatHandler.resetSort();
		heartbeatHandler.layoutRows();
		if (type == -2) {
			return sendOrderRequest(AppConfig.mainContractCode,
					(byte) AppConfig.mainContractMarket, 0,
					AppLayout.rowCount);
		} else {
			return sendOrderRequest(column.code,
					byteField,
					(heartbeatHandler.pageIndex * AppLayout.pageSize) +
                            heartbeatHandler.rowOffset, 
                            AppLayout.rowCount);
		}
	}
	// 批量请求
	public final boolean requestQuotes(String[] codes, boolean toggle) {
		isSubscribed = true;
		int size = 0;
		if (codes == null) {
			size = columnTitles.length;
			codes = new String[size];
			for (int i = 0; i < size; i++) {
				codes[i] = new String(columnTitles[i]);
			}
		} else {
			size = codes.length;
			columnTitles  = new String[size];
			for (int i = 0; i < size; i++) {
				columnTitles[i] = new String(codes[i]);
			}
		}
		cancelPolling();
		try {
			QuotePacket reqFrame = new QuotePacket(size);
			reqFrame.header = new Header();
			reqFrame.header.request.command = 154;
			reqFrame.header.request.session = sessionId;
			reqFrame.header.length = reqFrame.bodyLength() + 15;
			int batchtype = (int) '5';
			if (toggle) {
			batchtype = (int) '%';
			}
			for (int i = 0; i < size; i++) {
			reqFrame.items[i].type = (byte) batchtype;
			byte[] code1 = codes[i].getBytes();
			int size2 = code1.length;
			for (int j = 0; j < size2; j++) {
			reqFrame.items[i].code[j] = code1[j];
			}
			}
			if (AppConfig.networkOn) {
			boolean ret = sendDataRequest(reqFrame);
			return ret;
			} else {
			return true;
			}
			} catch (Exception e) {
			e.printStackTrace();
			}
			return false;
		
	}
    public final boolean requestInfo(String infoId) {
        boolean bRet = true;
        if (infoId == null) {
            bRet = false;
        } else {
            this.infoId = infoId;
            PacketBuilder builder = new PacketBuilder(11);
            builder.put("InfoID", this.infoId);
            builder.put("Count", "1000");
            builder.put("Begin", "0");
            Frame pack = new Frame();
            pack.header = new Header();
            pack.body = builder.toBytes();
            pack.header.request.command = 602;
            pack.header.request.session = sessionId;
            pack.header.length = pack.body.length + 15;
            pack.header.flag = 1;
            if (AppConfig.networkOn) {
                bRet = sendDataRequest(pack);
            }
        }
        return bRet;
    }
    public final boolean requestStockSearch(String market, String code, String name, String tradeCode) {
        boolean bRet = true;
        StringBuffer b = new StringBuffer();
        QuoteHandler.lastRequestTime = System.currentTimeMillis();
        state = 0x7100;
        b.append("4").append('\u0001');
        b.append("0").append('\u0001');
        b.append("0").append('\u0001').append("Market").append('\u0001');
        b.append("Code").append('\u0001').append("Name").append('\u0001');
        b.append("TradeCode").append('\u0001').append(market.trim()).append('\u0001');
        b.append(code.trim()).append('\u0001').append(name.trim()).append('\u0001');
        b.append(tradeCode.trim()).append('\u0001').append('\u0001');
        byte[] body = Codec.encode(b.toString());
        Frame pack = new Frame();
        pack.header = new Header();
        pack.header.length = body.length + 15;
        pack.header.request = new RequestHeader();
        pack.header.request.command = 1002;
        pack.header.request.session = sessionId;
        pack.header.request.subType = 12;
        pack.body = body;
        if (AppConfig.networkOn) {
            bRet = sendDataRequest(pack);
        }
        return bRet;
    }
    public final boolean handleAuthResponse(byte[] authData, AuthResult authResult) {
        int Compress;
        int OrgLen;
        if (authResult == null) {
            AppConfig.getInstance().authStore.load();
            Compress = AppConfig.getInstance().authStore.compress;
            OrgLen = AppConfig.getInstance().authStore.orgLen;
            authData = AppConfig.getInstance().authStore.authData;
        } else {
            Compress = authResult.compress;
            OrgLen = authResult.orgLen;
            AuthStore store = AppConfig.getInstance().authStore;
            byte savedCompress = authResult.compress;
            int savedOrgLen = authResult.orgLen;
            ContextHelper owner = store.owner;
            String encoded = ContextHelper.encode(authData);
            SharedPreferences.Editor editor = store.owner.context.getSharedPreferences(store.prefsName, 0).edit();
            editor.putString("aryAuthInfo", encoded);
            editor.putInt("iCompress", savedCompress);
            editor.putInt("iOrgLen", savedOrgLen);
            editor.putInt("iClientNetType", store.netType);
            store.compress = savedCompress;
            store.orgLen = savedOrgLen;
            editor.commit();
        }
        AppConfig.getInstance().authStore.authData = null;
        PacketBuilder builder = new PacketBuilder(1);
        byte[] decoded = PacketBuilder.decode(authData, authData.length);
        if ((Compress & 15) > 0) {
            decoded = Codec.decompress(decoded, OrgLen);
        }
        builder.parse(decoded);
        this.userInfo = new AuthInfo();

        {
            AuthInfo _userInfo = this.userInfo;
            PacketField[] items = builder.fields;
            for (int len = items.length, i = 0; i < len; ++i) {
                if (items[i].key.equals("AuthID")) {
                    _userInfo.authId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Se")) {
                    _userInfo.session = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("ID")) {
                    _userInfo.userId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Gp")) {
                    _userInfo.groupId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("GpN")) {
                    _userInfo.groupName = items[i].value;
                } else if (items[i].key.equals("Ol")) {
                    _userInfo.onlineLevel = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Mx")) {
                    _userInfo.maxCount = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("De")) {
                    _userInfo.description = items[i].value;
                } else if (items[i].key.equals("Org")) {
                    _userInfo.orgId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("OrgN")) {
                    _userInfo.orgName = items[i].value;
                } else if (items[i].key.equals("Pro")) {
                    _userInfo.productId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("SubPro")) {
                    _userInfo.subProductId = Integer.parseInt(items[i].value);
                } else if (items[i].key.equals("Pron")) {
                    _userInfo.productName = items[i].value;
                } else if (items[i].key.equals("Ver")) {
                    _userInfo.version = items[i].value;
                } else if (items[i].key.equals("TT")) {
                    _userInfo.tradeTime = items[i].value;
                } else if (items[i].key.equals("upAd")) {
                    _userInfo.upgradeAddress = items[i].value;
                } else if (items[i].key.equals("MinVer")) {
                    _userInfo.minVersion = items[i].value;
                } else if (items[i].key.equals("Tp")) {
                    _userInfo.tip = items[i].value;
                } else if (items[i].key.equals("Tk")) {
                    _userInfo.token = items[i].value;
                } else if (items[i].key.equals("VT")) {
                    _userInfo.validTime = items[i].value;
                } else if (items[i].key.equals("PH")) {
                    _userInfo.phone = items[i].value;
                } else if (items[i].key.equals("Sver")) {
                    _userInfo.serverVersion = items[i].value;
                } else if (items[i].key.equals("CN")) {
                    _userInfo.netType = items[i].value;
                } else if (items[i].key.equals("CNN")) {
                    _userInfo.netTypeName = items[i].value;
                }
            }
        }

        if (this.userInfo.serverVersion.equals("1")) {
            AppConfig.getInstance().authStore.netType = Integer.valueOf(this.userInfo.netType);
            AppConfig.serverVersionFlag = 1;
        }

        this.contractCode = this.userInfo.upgradeAddress;
        this.accountCode = this.userInfo.version;
        this.deptName = this.userInfo.description;
        this.lastError = this.userInfo.orgName;
        AppConfig.version = this.userInfo.version;
        AppConfig.upgradeUrl = this.userInfo.upgradeAddress;
        QuoteRecord currentRecord = null;

        this.quoteRecords = builder.records;

        QuoteRecord[] quoteRecords = this.quoteRecords;
        String currentQuotes = this.userInfo.netType;
        int len = quoteRecords.length;
        int i = 0;
        Vector candidates = new Vector();
        tradeServer = null;
        while (i < len) {
            if (quoteRecords[i].kind.equals("QT")) {
                candidates.addElement(quoteRecords[i]);
            } else if (tradeServer == null) {
                tradeServer = quoteRecords[i];
            }

            ++i;
        }

        len = candidates.size();
        if (len > 0) {
            this.dealRecords = new QuoteRecord[len];
            i = 0;
            while (i < len) {
                this.dealRecords[i] = (QuoteRecord) candidates.elementAt(i);
                ++i;
            }

            int lineType = -1;
            if (currentQuotes != null && !"".equals(currentQuotes) && Codec.isNumber(currentQuotes)) {
                lineType = Integer.valueOf(currentQuotes).intValue();
            }

            if (lineType != 1 && lineType != 2 && lineType != 3 && lineType != -1) {
                lineType = 1;
            }

            AppConfig.getInstance().serverSettings.load();
            AppConfig.serverLine = AppConfig.getInstance().serverSettings.serverLine;
            ArrayList group1 = new ArrayList();
            ArrayList group2 = new ArrayList();
            ArrayList group3 = new ArrayList();
            ArrayList merged = new ArrayList();
            for (int i2 = 0; i2 < len; ++i2) {
                QuoteRecord dealRecord2 = (QuoteRecord) candidates.elementAt(i2);
                float load = ((float) Integer.valueOf(dealRecord2.usage).intValue()) / Integer.valueOf(dealRecord2.capacity).intValue();
                // servers that are not full, grouped by line
                boolean defaultGroup = load >= 1.0F ? false : true;
                int currentDate = Integer.parseInt(dealRecord2.line);
                if (defaultGroup) {
                    if (currentDate == 1) {
                        group1.add(dealRecord2);
                    } else if (currentDate == 2) {
                        group2.add(dealRecord2);
                    } else if (currentDate == 3) {
                        group3.add(dealRecord2);
                    } else {
                        group1.add(dealRecord2);
                    }
                }
            }

            int size1 = group1.size();
            int size2 = group2.size();
            int size3 = group3.size();
            this.primaryResults = (QuoteRecord[]) group1.toArray(new QuoteRecord[size1]);
            this.secondaryGroup = (QuoteRecord[]) group2.toArray(new QuoteRecord[size2]);
            this.failedRecords = (QuoteRecord[]) group3.toArray(new QuoteRecord[size3]);
            this.primaryResults = sortQuotes(this.primaryResults, lineType);
            this.secondaryGroup = sortQuotes(this.secondaryGroup, lineType);
            this.failedRecords = sortQuotes(this.failedRecords, lineType);
            // the preferred line goes first, the other two lines are interleaved after it
            if (lineType == 1 || lineType == -1) {
                for (int j = 0; j < size1; ++j) {
                    merged.add(this.primaryResults[j]);
                }

                int pairs;
                if (size2 > size3) {
                    pairs = size3;
                } else {
                    pairs = size2;
                }

                if (AppConfig.serverLine == 3) {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.failedRecords[k]);
                        merged.add(this.secondaryGroup[k]);
                    }
                } else {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.secondaryGroup[k]);
                        merged.add(this.failedRecords[k]);
                    }
                }

                for (int k = 0; k < Math.abs(size2 - size3); ++k) {
                    if (pairs == size2) {
                        merged.add(this.failedRecords[pairs + k]);
                    } else {
                        merged.add(this.secondaryGroup[pairs + k]);
                    }
                }
            } else if (lineType == 2) {
                for (int j = 0; j < size2; ++j) {
                    merged.add(this.secondaryGroup[j]);
                }

                int pairs;
                if (size1 > size3) {
                    pairs = size3;
                } else {
                    pairs = size1;
                }

                if (AppConfig.serverLine == 3) {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.failedRecords[k]);
                        merged.add(this.primaryResults[k]);
                    }
                } else {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.primaryResults[k]);
                        merged.add(this.failedRecords[k]);
                    }
                }

                for (int k = 0; k < Math.abs(size1 - size3); ++k) {
                    if (pairs == size3) {
                        merged.add(this.primaryResults[pairs + k]);
                    } else {
                        merged.add(this.failedRecords[pairs + k]);
                    }
                }
            } else if (lineType == 3) {
                for (int j = 0; j < size3; ++j) {
                    merged.add(this.failedRecords[j]);
                }

                int pairs;
                if (size2 > size1) {
                    pairs = size1;
                } else {
                    pairs = size2;
                }

                if (AppConfig.serverLine == 2) {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.secondaryGroup[k]);
                        merged.add(this.primaryResults[k]);
                    }
                } else {
                    for (int k = 0; k < pairs; ++k) {
                        merged.add(this.primaryResults[k]);
                        merged.add(this.secondaryGroup[k]);
                    }
                }

                for (int k = 0; k < Math.abs(size2 - size1); ++k) {
                    if (pairs == size2) {
                        merged.add(this.primaryResults[pairs + k]);
                    } else {
                        merged.add(this.secondaryGroup[pairs + k]);
                    }
                }
            }

            this.dealRecords = (QuoteRecord[]) merged.toArray(new QuoteRecord[merged.size()]);

            candidates.removeAllElements();
            currentRecord = this.dealRecords.length > 0 ? this.dealRecords[0] : null;
        }

        boolean bsuccess = false;
        if (currentRecord == null) {
            MessageBox.show("\u5f53\u524d\u7ebf\u4e0a\u670d\u52a1\u5668\u5747\u4e0d\u80fd\u63d0\u4f9b\u60a8\u7684\u6570\u636e\u670d\u52a1\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002", 85);
            bsuccess = false;
        } else {
        	PacketBuilder builder2;
            if (builder.extra != null) {
                builder2 = new PacketBuilder(3);
                builder2.parse(builder.extra);
                this.extraStrings = builder2.readStrings();
            }

            if (authResult != null) {
                MessageBox.show("\u6b63\u5728\u5904\u7406\u81ea\u9009\u6570\u636e...", 1365);
            }

            try {
                if (builder.versionText != null) {
                    handleVersionText(builder.versionText);
                }
            } catch (Exception e) {
            }

            if (builder.account != null) {
                this.detailText = builder.account.detail;
                this.accountId = builder.account.accountId;
            }

            AppConfig.token = this.userInfo.token;
            QuoteManager.setCurrentQuote(currentRecord);
            AppConfig.getInstance().quoteSettings.response = builder.response;
            AppConfig.getInstance().quoteSettings.apply();
            this.handleStatusCodes(builder.response.settings);
            String currentDate = this.userInfo.minVersion;
            boolean mustUpgrade;
            if (JMain.version.equals(currentDate) || (this.userInfo.minVersion.equals(""))) {
            	mustUpgrade = false;
            } else {
            	mustUpgrade = Codec.isOlder(JMain.version, this.userInfo.minVersion);
            }
            if (mustUpgrade) {
            	MessageBox.show("\u60a8\u7684\u7248\u672c\u8fc7\u4f4e\uff0c\u5fc5\u987b\u8fdb\u884c\u5347\u7ea7\uff0c\u7ed9\u60a8\u5e26\u6765\u4e0d\u4fbf\u656c\u8bf7\u8c05\u89e3\uff01\n\u5347\u7ea7\u5730\u5740:\n" + this.contractCode, 2);
            	bsuccess = true;
            } else {
                if (AppConfig.networkOn) {
                    AppConfig.getInstance().serverSettings.offlineFlag = 0;
                } else {
                    AppConfig.getInstance().serverSettings.offlineFlag = 1;
                }

                AppConfig.getInstance().serverSettings.save();
                AppConfig.getInstance().quoteSettings.response = builder.response;
                AppConfig.getInstance().quoteSettings.apply();
                if (!AppConfig.manualServerSelect || this.dealRecords.length <= 1) {
                    MessageBox.show(currentRecord.name, 49);
                    QuoteResponse response = builder.response;
                    if (this.dealRecords != null) {
                        QuoteRecord[] records = this.dealRecords;
                        QuoteRecord[] recordsCopy = this.dealRecords;
                        QuoteManager.setCurrentQuote(this.dealRecords[0]);
                        MessageBox.show("正在登录行情...", 1365);
                        quoteLink.connect(this.dealRecords, this.buildRequest(response));
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    MessageBox.show(3);
                    return true;
                }
            }
        }

        return bsuccess;

    }


    public final boolean sendSubscribe(Callback[] callbacks, int type) {
        int idx = 0;
        com.garsanex.data.model.SubscribeRequest request = new com.garsanex.data.model.SubscribeRequest();
        request.header = new Header();
        int count = callbacks != null ? callbacks.length : 0;
        request.items = new SubscribeItem[count];
        for (; idx < count; idx++) {
            request.items[idx] = new SubscribeItem();
            request.items[idx].target.copyFrom(callbacks[idx]);
            request.items[idx].flag = (byte) type;
        }
        // Each item adds Protocol.CODE_LENGTH plus 4 bytes on top of the 15-byte base used by
        // every request here. A null or empty array gives length 15 and no items.
        request.header.length = count * (Protocol.CODE_LENGTH + 2 + 2) + 15;
        request.header.head.cmd = 202;
        request.header.head.sessionId = sessionId;
        // When sending is disabled this reports success without sending anything.
        return AppConfig.connected ? sendDataRequest(request) : true;
    }

    public final void scheduleRefresh() {
        // RefreshTask runs once after 500 ms. Each call starts a new Timer with its own thread.
        new Timer().schedule(new RefreshTask(this), 500);
    }

    public final boolean switchMarket(int marketIndex) {
        if (heartbeatHandler != null && heartbeatHandler.sorting) {
            heartbeatHandler.stop(true);
        }
        // offset and requestCode hold the index relative to marketBase; selectByCode adds
        // marketBase back later.
        offset = marketIndex - AppConfig.marketBase;
        requestCode = marketIndex - AppConfig.marketBase;
        KeyRecord keyRecord = ProductRegistry.get().find(requestCode);
        byte marketType = keyRecord != null ? keyRecord.type : 0;
        // Index -2 forces market type 11 whatever the table lookup returned.
        if (marketIndex == -2) {
            marketType = 11;
        }
        if (heartbeatHandler != null) {
            heartbeatHandler.setCode(marketType);
        }
        sendRecordSet((Callback) null);
        state = 0x8800;
        // From here on heartbeatHandler must already exist, since only the lines above check it
        // for null.
        heartbeatHandler.mode = 1;
        if (heartbeatHandler != null && heartbeatHandler.sorting) {
            System.out.println("============排序噼噼啪啪砰砰砰==============");
        }
        // The sort fields are set before resetSort and refresh, so both see column 1 and order -2.
        heartbeatHandler.requestPending = false;
        heartbeatHandler.sortColumn = 1;
        heartbeatHandler.sortOrder = -2;
        heartbeatHandler.refreshNeeded = true;
        heartbeatHandler.sorting = false;
        heartbeatHandler.resetSort();
        heartbeatHandler.refresh();
        // map the board id back to its two-digit shortcut code
        int code = requestCode;
        String codeText = null;
        if (code == 1) {
            codeText = "61";
        } else if (code == 2) {
            codeText = "62";
        } else if (code == 1001) {
            codeText = "63";
        } else if (code == 1002) {
            codeText = "64";
        } else if (code == 5) {
            codeText = "65";
        } else if (code == 1006) {
            codeText = "66";
        } else if (code == 3) {
            codeText = "67";
        } else if (code == 1003) {
            codeText = "68";
        }
        // The ids here are the inverse of the shortcut table in selectByCode, so both must change
        // together. A board without a shortcut (codeText null) stays with the refresh above. The
        // call goes to the static instance, not to this.
        if (codeText != null) {
            instance.selectByCode(codeText);
        }
        return true;
    }

    public final boolean sendDeviceToken(String token) {
        boolean ok = true;
        PacketBuilder builder = new PacketBuilder(0x0F);
        builder.put("UserID", String.valueOf(userInfo.userId));
        builder.put("ChannelType", "2");
        builder.put("SubProduct", "1");
        builder.put("DeviceTK", token);
        Frame frame = new Frame();
        frame.header = new Header();
        frame.payload = builder.build();
        frame.header.head.cmd = 0x25C;
        // cmd and subCmd both carry 0x25C. userInfo must be set before this is called.
        frame.header.head.subCmd = 0x25C;
        frame.header.head.sessionId = sessionId;
        // The length is the built payload plus the 15-byte base.
        frame.header.length = frame.payload.length + 15;
        frame.header.flags = 1;
        return AppConfig.connected ? sendDataRequest(frame) : ok;
    }

    public final boolean refreshList(boolean reload) {
        state = 0x7000;
        sendRecordSet((Callback) null);
        // An existing pager leaves board mode (mode 0) and drops any pending request.
        if (heartbeatHandler != null) {
            heartbeatHandler.requestPending = false;
            heartbeatHandler.mode = 0;
        }
        if (heartbeatHandler == null) {
            heartbeatHandler = new PagingState(this);
            heartbeatHandler.pageIndex = 0;
        }
        busy = false;
        if (reload) {
            heartbeatHandler.reload();
        }
        PagingState paging = heartbeatHandler;
        if (reload) {
            // A reload always clears hasMore.
            paging.hasMore = false;
        } else {
            int size = paging.owner.pendingQueue.size();
            // This steps back one page once the page start reaches the end of the queue. With
            // pageSize 10, 20 items and pageIndex 2, 20 - 20 = 0, so pageIndex becomes 1. With an
            // empty queue the index clamps at 0 and items is cleared.
            if (size - AppLayout.pageSize * paging.pageIndex <= 0) {
                paging.pageIndex--;
                if (paging.pageIndex < 0) {
                    paging.pageIndex = 0;
                    if (size == 0) {
                        paging.quotes = null;
                    }
                } else if (paging.hasMore) {
                    paging.hasMore = false;
                }
            }
        }
        heartbeatHandler.show(pendingQueue);
        return true;
    }

    public final void setQueryType(int queryType) {
        defaultPeriod = queryType;
    }

    public final void selectByCode(String code) {
        // Under the platform default charset (UTF-8 on Android), the byte count equals the char
        // count only when every character is ASCII. Any other input is dropped with no message.
        if (code.getBytes().length == code.length()) {
            // This code reloads with flag 1 instead of looking up a symbol.
            if (code.equals("ZSCFER")) {
                MessageBox.show(0x371);
                AppConfig.getInstance().quoteManager.flag = 1;
                AppConfig.getInstance().quoteManager.reload();
            } else if (code.length() <= 0 || code.length() >= 9) {
                MessageBox.show("您输入的代码长度过短！", 0);
            } else {
                // two-digit shortcuts open a whole market board
                boolean matched;
                // In every shortcut branch fieldCount equals requestCode (0x03E9 is 1001, 0x03EE
                // is 1006). A branch whose hasEntry check fails resets requestCode to 0 and counts
                // as unmatched.
                if (code.length() == 2 && code.equals("61")) {
                    fieldCount = 0x0001;
                    requestCode = 1;
                    marketName = "上证Ａ股";
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else if (code.length() == 2 && code.equals("62")) {
                    fieldCount = 0x0002;
                    requestCode = 2;
                    marketName = "上证Ｂ股";
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else if (code.length() == 2 && code.equals("63")) {
                    marketName = "深证Ａ股";
                    fieldCount = 0x03E9;
                    requestCode = 1001;
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else if (code.length() == 2 && code.equals("64")) {
                    fieldCount = 0x03EA;
                    requestCode = 1002;
                    marketName = "深证Ｂ股";
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else if (code.length() == 2 && code.equals("65")) {
                    fieldCount = 0x0005;
                    requestCode = 5;
                    marketName = "上证债券";
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else if (code.length() == 2 && code.equals("66")) {
                    fieldCount = 0x03EE;
                    requestCode = 1006;
                    marketName = "深证债券";
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else if (code.length() == 2 && code.equals("67")) {
                    fieldCount = 0x0003;
                    requestCode = 3;
                    marketName = "上证基金";
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else if (code.length() == 2 && code.equals("68")) {
                    fieldCount = 0x03EB;
                    requestCode = 1003;
                    marketName = "深证基金";
                    if (hasEntry(fieldCount)) {
                        heartbeatHandler.sorting = true;
                        heartbeatHandler.requestPending = true;
                        MessageBox.show(0x371);
                        matched = true;
                    } else {
                        matched = false;
                        requestCode = 0;
                    }
                } else {
                    matched = false;
                }
                boolean handled;
                if (matched) {
                    byteField = (byte) 1;
                    lastCode = (short) requestCode;
                    String[] names = AppConfig.getInstance().markets.names;
                    JMarketView.instance.blockIndex = -1;
                    int selectedIndex = -1;
                    // Names are compared after trimming. The last match wins, and selectedIndex
                    // stays -1 when nothing matches.
                    for (int i = 0; i < names.length; i++) {
                        if (marketName.trim().equals(names[i].trim())) {
                            JMarketView.instance.blockIndex = i;
                            selectedIndex = i;
                        }
                    }
                    JMarketView.instance.setBindings((ArrayList) null);
                    heartbeatHandler.filtered = false;
                    JMarketView.instance.pageOffset = 0;
                    JMarketView.instance.selectBlock(selectedIndex);
                    if (heartbeatHandler == null) {
                        heartbeatHandler = new PagingState(this);
                    } else {
                        heartbeatHandler.stop(true);
                    }
                    heartbeatHandler.pageIndex = 0;
                    heartbeatHandler.select(1);
                    heartbeatHandler.mode = 0x0002;
                    heartbeatHandler.pageMode = 1;
                    heartbeatHandler.autoRefresh = true;
                    heartbeatHandler.refreshNeeded = true;
                    // If this request is not handled, the market type is taken from the pager's
                    // first item, so items must hold at least one entry.
                    handled = requestWithParams((byte) 1, (byte) 1, 0, AppLayout.rowCount);
                    if (!handled) {
                        byte marketType = ProductRegistry.get().find(heartbeatHandler.quotes[0].info.code.market).type;
                        if (heartbeatHandler != null) {
                            heartbeatHandler.setCode(marketType);
                        }
                        MessageBox.show(0x0058);
                    }
                    // This adds back the marketBase that switchMarket subtracts, so currentCode
                    // uses the same numbering as switchMarket's marketIndex.
                    AppConfig.currentCode = requestCode + AppConfig.marketBase;
                } else {
                    handled = handleSymbolText(code);
                }
                if (handled) {
                    MessageBox.show(0x0056);
                }
            }
        }
    }

    public final boolean handlePage() {
        boolean ok;
        // Only board mode (0x88xx) resets the page and loads; the low byte of state is ignored.
        switch (state & 0xFF00) {
            case 0x8800:
                heartbeatHandler.resetPage();
                requestCurrentPage();
                ok = true;
                break;
            default:
                ok = false;
                break;
        }
        return ok;
    }

    public final boolean sendItemList(boolean send) {
        if (send) {
            ListSaveRequest saveRequest = new ListSaveRequest();
            saveRequest.header = new Header();
            int size = pendingQueue.size();
            RecordWriter builder = new RecordWriter();
            for (int i = 0; i < size; i++) {
                KLineData quote = (KLineData) pendingQueue.elementAt(i);
                builder.begin();
                Log.e("add", "<><><>");
                Log.e("add", String.valueOf(quote.info.code.market));

                // Each queued item becomes one record with keys mk, cd, nm, tc, dc, ti and tt. The
                // name goes through decodeText, while the code and type code go through
                // encodeText.
                builder.add("mk", String.valueOf(quote.info.code.market));
                Log.e("add", Codec.encodeText(quote.info.key.code));

                builder.add("cd", Codec.encodeText(quote.info.key.code));
                Log.e("add", Codec.decodeText(quote.info.name));

                builder.add("nm", Codec.decodeText(quote.info.name));
                Log.e("add", Codec.encodeText(quote.info.typeCode));

                builder.add("tc", Codec.encodeText(quote.info.typeCode));
                Log.e("add", String.valueOf(quote.info.decimals));

                builder.add("dc", String.valueOf(quote.info.decimals));
                builder.add("ti", String.valueOf(quote.timeIndex));
                builder.add("tt", String.valueOf(quote.timeType));

                builder.end();
            }
            // Mode 1 hands the raw record bytes and the item count to the sender, with no
            // compression and no save request.
            if (AppConfig.getInstance().quoteManager.mode == 1) {
                AppConfig.getInstance().sender.send(builder.toBytes(), size);
                return true;
            } else {
                // The records are compressed and then text-encoded. saveRequest.length is one more
                // than the data, and the header adds 6 and the 15-byte base: 100 encoded bytes
                // give length 101 and header.length 122.
                byte[] bytes = Codec.encodeBytes(Compressor.compress(builder.toBytes()));
                int length = bytes.length;
                saveRequest.data = new byte[length];
                System.arraycopy(bytes, 0, saveRequest.data, 0, length);
                saveRequest.length = length + 1;
                saveRequest.header.length = saveRequest.length + 6 + 15;
                saveRequest.header.head.cmd = 0x0190;
                saveRequest.header.head.sessionId = sessionId;
                return AppConfig.connected ? sendDataRequest(saveRequest) : true;
            }
        }
        return false;
    }

    public final boolean dispatchState() {
        boolean ok = false;
        // Only the high byte of state selects the action. An unknown state returns false with no
        // notice. A known one returns true even when its action fails, after showing notice 0x57.
        switch (state & 0xFF00) {
            case 0x7000:
                ok = heartbeatHandler.show(pendingQueue);
                break;
            case 0x8400:
                ok = requestTrend();
                break;
            case 0x8800:
                // Board mode loads only when no request is pending and the pager is idle.
                // Otherwise ok stays false and notice 0x57 is shown.
                if (!heartbeatHandler.requestPending && !heartbeatHandler.busy) {
                    heartbeatHandler.requestPending = false;
                    heartbeatHandler.sorting = false;
                    ok = requestCurrentPage();
                }
                break;
            case 0x8900:
                ok = requestByType(ChartDefaults.type, kLineController.pageSize, true);
                break;
            case 0x8F00:
                ok = CanceOrDrawback();
                break;
            default:
                return ok;
        }
        if (!ok) {
            MessageBox.show(0x57);
        }
        return true;
    }

    public final boolean queryByType(int queryType) {
        boolean ok = false;
        // ChartDefaults.type is static and is set even when the query is refused; dispatchState reads
        // it in state 0x8900.
        ChartDefaults.type = queryType;
        // currentQuote must be non-null here, because its info is read before the getCurrentRecord
        // fallback.
        if (currentQuote.info != null || getCurrentRecord() != null) {
            state = 0x8900;
            if (kLineController == null) {
                kLineController = new KLineController(this);
            }
            kLineController.reset();
            int code = KLineController.toKlineType(queryType);
            // Only a 0x89xx state returned by stateForType is dispatched. Otherwise the method
            // returns false with no notice.
            if ((code & 0xFF00) == 0x8900) {
                state = code;
                ok = dispatchState();
            }
        } else {
            MessageBox.show(0x57);
        }
        return ok;
    }

    public final void addItem() {
        try {
            boolean ok = true;
            if (!AppConfig.linkReady) {
                MessageBox.showMessage("操作失败，系统正在重连请稍候操作...");
            } else {
                int messageIndex = -1;
                // In list mode (0x7000) nothing is added. ok is false and messageIndex stays -1,
                // so only a message is shown.
                if ((state & 0xFF00) != 0x7000) {
                    KLineData item = new KLineData();
                    item.copyFrom(getCurrentRecord());
                    int size = pendingQueue.size();
                    // size <= 49 admits at most 50 entries. messageIndex becomes 0 when the item
                    // is added and 1 for a duplicate by info.sameAs; message 6 is shown when the
                    // list is full.
                    if (size <= 49) {
                        int idx = 0;
                        while (true) {
                            if (idx >= size) {
                                messageIndex = 0;
                            } else {
                                KLineData existing = (KLineData) pendingQueue.elementAt(idx);
                                if (item.info.sameAs(existing.info)) {
                                    messageIndex = 1;
                                } else {
                                    idx++;
                                    continue;
                                }
                            }
                            if (messageIndex == 0) {
                                pendingQueue.addElement(item);
                            } else {
                                ok = false;
                            }
                            break;
                        }
                    } else {
                        MessageBox.showMessage(getOperationMessage(6));
                        return;
                    }
                } else {
                    ok = false;
                }
                // The whole list is sent only when an item was actually added.
                sendItemList(ok);
                MessageBox.showMessage(getOperationMessage(messageIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean sendRemove(int code) {
        // Polling is cancelled before the remove request is built.
        cancelPolling();
        RemoveRequest request = new RemoveRequest();
        request.header = new Header();
        request.header.head.cmd = 0x0226;
        request.header.head.sessionId = sessionId;
        // This is the 15-byte base header plus 6 bytes of body.
        request.header.length = 15 + 6;
        // The id is truncated to 16 bits.
        request.id = (short) code;
        return AppConfig.connected ? sendDataRequest(request) : true;
    }

    public final void addPendingItem() {
        try {
            if (selectedQuote != null) {
                KLineData item = new KLineData();
                item.copyFrom(selectedQuote);
                int size = pendingQueue.size();
                boolean ok;
                // This uses the same 50-entry cap and duplicate rule as addItem, but with no link
                // check and no message. When nothing is added, sendItemList(false) sends nothing.
                if (size <= 49) {
                    int idx = 0;
                    boolean exists = false;
                    while (true) {
                        if (idx >= size) {
                            break;
                        }
                        KLineData existing = (KLineData) pendingQueue.elementAt(idx);
                        if (item.info.sameAs(existing.info)) {
                            exists = true;
                            break;
                        }
                        idx++;
                    }
                    if (!exists) {
                        pendingQueue.addElement(item);
                        ok = true;
                    } else {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
                sendItemList(ok);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean requestInfo(int index) {
        boolean ok;
        if (messageQueue == null) {
            ok = false;
        } else {
            // index must lie within messageQueue. The chosen id is kept in infoId.
            infoId = ((MessageItem) messageQueue.get(index)).id;
            PacketBuilder builder = new PacketBuilder(11);
            builder.put("InfoID", infoId);
            builder.put("Count", "1000");
            builder.put("Begin", "0");
            Frame frame = new Frame();
            frame.header = new Header();
            frame.payload = builder.build();
            frame.header.head.cmd = 0x25A;
            frame.header.head.sessionId = sessionId;
            frame.header.length = frame.payload.length + 15;
            frame.header.flags = 1;
            ok = AppConfig.connected ? sendDataRequest(frame) : true;
        }
        return ok;
    }

    public final void moveItemUp() {
        int errorCode = -2;
        if ((state & 0xFF00) == 0x7000) {
            KLineData current = getCurrentRecord();
            if (current != null) {
                int size = pendingQueue.size();
                // With fewer than two items the method returns without any message.
                if (size < 2) {
                    return;
                }
                int idx = 0;
                int position = -1;
                while (true) {
                    if (idx < size) {
                        KLineData existing = (KLineData) pendingQueue.elementAt(idx);
                        if (current.info.sameAs(existing.info)) {
                            position = idx;
                            break;
                        }
                        idx++;
                    } else {
                        break;
                    }
                }
                // Position 0 (already first) or -1 (not found) falls through to message 3.
                if (position > 0) {
                    // swap the current entry with the one above it
                    Vector vector = new Vector();
                    KLineData first = (KLineData) pendingQueue.elementAt(position);
                    KLineData second = (KLineData) pendingQueue.elementAt(position - 1);
                    for (int i = 0; i < size; i++) {
                        if (i == position - 1) {
                            vector.addElement(first);
                        } else if (i == position) {
                            vector.addElement(second);
                        } else {
                            vector.addElement((KLineData) pendingQueue.elementAt(i));
                        }
                    }
                    pendingQueue.removeAllElements();
                    int size1 = vector.size();
                    for (int i = 0; i < size1; i++) {
                        pendingQueue.addElement((KLineData) vector.elementAt(i));
                    }
                    vector.removeAllElements();
                    // The reordered list is sent in full after every move.
                    sendItemList(true);
                    int count = heartbeatHandler.selectedRow;
                    // selectedRow is a 1-based row within the page. From row 1 of page 2 with pageSize
                    // 10, it becomes row 10 of page 1 and the list is redrawn. On page 0 the row
                    // is shifted by cursorOffset, which is then cleared.
                    heartbeatHandler.selectedRow = count - 1;
                    if (heartbeatHandler.selectedRow == 0) {
                        heartbeatHandler.selectedRow = AppLayout.pageSize;
                        heartbeatHandler.pageIndex--;
                        if (heartbeatHandler.pageIndex < 0) {
                            heartbeatHandler.pageIndex = 0;
                            heartbeatHandler.selectedRow = heartbeatHandler.selectedRow - heartbeatHandler.cursorOffset;
                            heartbeatHandler.cursorOffset = 0;
                        }
                        refreshList(false);
                        return;
                    }
                    heartbeatHandler.update(pendingQueue);
                    return;
                }
                errorCode = 3;
            }
        }
        MessageBox.showMessage(getOperationMessage(errorCode));
    }

    public final void moveItemDown() {
        int errorCode = -2;
        if ((state & 0xFF00) == 0x7000) {
            KLineData current = getCurrentRecord();
            if (current != null) {
                int size = pendingQueue.size();
                if (size < 2) {
                    return;
                }
                int idx = 0;
                int position = -1;
                while (true) {
                    if (idx < size) {
                        KLineData existing = (KLineData) pendingQueue.elementAt(idx);
                        if (current.info.sameAs(existing.info)) {
                            position = idx;
                            break;
                        }
                        idx++;
                    } else {
                        break;
                    }
                }
                // Position size - 1 (already last) or -1 (not found) falls through to message 4.
                if (position >= 0 && position != size - 1) {
                    // swap the current entry with the one below it
                    Vector vector = new Vector();
                    KLineData first = (KLineData) pendingQueue.elementAt(position);
                    KLineData second = (KLineData) pendingQueue.elementAt(position + 1);
                    for (int i = 0; i < size; i++) {
                        if (i == position) {
                            vector.addElement(second);
                        } else if (i == position + 1) {
                            vector.addElement(first);
                        } else {
                            vector.addElement((KLineData) pendingQueue.elementAt(i));
                        }
                    }
                    pendingQueue.removeAllElements();
                    int size1 = vector.size();
                    for (int i = 0; i < size1; i++) {
                        pendingQueue.addElement((KLineData) vector.elementAt(i));
                    }
                    vector.removeAllElements();
                    sendItemList(true);
                    int count = heartbeatHandler.selectedRow;
                    heartbeatHandler.selectedRow = count + 1;
                    // Moving past the last row opens the next page at row 1, for example selectedRow 10
                    // to 11 with pageSize 10. This happens only when the list is longer than one
                    // page.
                    if (heartbeatHandler.selectedRow == AppLayout.pageSize + 1 && size1 > AppLayout.pageSize) {
                        heartbeatHandler.pageIndex++;
                        heartbeatHandler.selectedRow = 1;
                        refreshList(false);
                        return;
                    }
                    heartbeatHandler.update(pendingQueue);
                    return;
                }
                errorCode = 4;
            }
        }
        MessageBox.showMessage(getOperationMessage(errorCode));
    }

    public final void selectProduct(int index) {
        try {
            if (products == null) {
                Log.e("JQuoteDataProcess", "切换合约用的商品数组是空，请求商品下标[" + index + "]");
                JMarketView.instance.quoteView.cacheProducts();
            }
            MessageBox.show(0x56);
            currentQuote = null;
            currentQuote = new KLineData();
            currentQuote.copyFrom(products[index]);
            Log.e("JQuoteDataProcess", "搜索商品列表点击 " + Codec.decodeText(currentQuote.info.name) + "--" + index + "--" + currentQuote.timeIndex + (int) currentQuote.timeType);
            // The previous high byte of state picks the view to open. Any state not listed opens
            // the trend view as state 0x8400.
            switch (state & 0xFF00) {
                case 0x7100:
                    instance.state = 0x7100;
                    JViewQuote view = JMarketView.instance.quoteView;
                    switch (JViewQuote.getNavState().getNewsType()) {
                        case 3842:
                            view.openRelatedNews();
                            break;
                        default:
                            view.openProductNews();
                            break;
                    }
                    break;
                case 0x8900:
                    state = 0x8900;
                    if (kLineController == null) {
                        kLineController = new KLineController(this);
                    }
                    kLineController.reset();
                    JMarketView.instance.refreshTitleBar();
                    break;
                case 0x8F00:
                    state = 0x8F00;
                    // A new OrderHandler is created on every selection, replacing the previous
                    // one.
                    tickLoader = new ChartDataLoader(this);
                    tickLoader.addDataset(currentQuote);
                    break;
                default:
                    state = 0x8400;
                    if (trendManager == null) {
                        trendManager = new TrendManager(this);
                    }
                    JMarketView.instance.selectTab(com.lorsaren.jinriqihuo.R.id.quotebutton2);
                    // bound to the chosen product's sessions, as prepareTimeShare does
                    trendManager.reset();
                    trendManager.handleRecord(currentQuote);
                    JMarketView.instance.refreshTitleBar();
                    break;
            }
            // This runs the action for the state just set. Exceptions anywhere in the method are
            // logged, not rethrown.
            dispatchState();
        } catch (Exception e) {
            Log.e("JQuoteDataProcess", "查询商品或切换合约出现异常。", e);
        }
    }

    public final void showList() {
        if (getCurrentRecord() != null) {
            // This sets the trend state and starts loading, but does not call dispatchState.
            state = 0x8400;
            if (trendManager == null) {
                trendManager = new TrendManager(this);
            }
            trendManager.handleRecord(currentQuote);
        }
    }

    /**
     * True only for the listed periods and only while history mode is off.
     */
    public final boolean isActionAllowed(int period) {
        return (period == 1 || period == 2 || period == 1001 || period == 1002 || period == 1003 || period == 1006
                || period == 3 || period == 5)
                && !heartbeatHandler.historyMode;
    }

    public final KLineData getCurrentRecord() {
        KLineData result = null;
        if (currentQuote == null) {
            currentQuote = new KLineData();
        }
        // Only the high byte of state picks the branch; the low byte is ignored here.
        switch (this.state & 0xff00) {
            case 28672:
                {
                    // Absolute position of the selected row across pages, with 1-based pageNo and
                    // selectedRow. For example, pageRows 20, pageNo 2, selectedRow 3 and rowOffset
                    // 0 give 20*1 + 3 - 1 + 0 = 22.
                    int index = heartbeatHandler.pageRows * (heartbeatHandler.pageNo - 1)
                            + heartbeatHandler.selectedRow - 1 + heartbeatHandler.rowOffset;
                    if (pendingQueue.size() > index) {
                        KLineData queued = (KLineData) pendingQueue.elementAt(index);
                        currentQuote.copyFrom(queued);
                    } else {
                        currentQuote.copyFrom(heartbeatHandler.quotes[heartbeatHandler.selectedRow - 1]);
                    }
                    break;
                }
            // In these states currentQuote keeps whatever was last copied into it.
            case 28928:
            case 33792:
            case 35072:
            case 36608:
            case 36864:
                break;
            case 29184:
                currentQuote.copyFrom(optionTable.getQuote());
                break;
            default:
                {
                    KLineData[] quotes = heartbeatHandler.quotes;
                    // Without a quote list, currentQuote is reset to null and null is returned, so
                    // callers must re-check it.
                    if (quotes == null) {
                        currentQuote = null;
                        return result;
                    }
                    int index = heartbeatHandler.selectedRow - 1;
                    // the selected row may be past the end of the list while quotes are being switched
                    if (index >= heartbeatHandler.quotes.length) {
                        MessageBox.show("\u5207\u6362\u884c\u60c5\u8fc7\u5feb\uff01");
                        break;
                    }
                    if (index >= quotes.length) {
                        MessageBox.show("\u5207\u6362\u884c\u60c5\u8fc7\u5feb\uff01");
                        break;
                    }
                    currentQuote.copyFrom(heartbeatHandler.quotes[index]);
                    break;
                }
        }
        // When the row is out of range, the previous contents of currentQuote are returned
        // unchanged.
        result = currentQuote;
        return result;
    }

    public final ProductInfo getProductById(int id) {
        ProductInfo found = null;
        if (products != null) {
            int length = products.length;
            for (int i = 0; i < length; i++) {
                // This is a linear scan, so with duplicate ids the last match wins; it returns
                // null if there is no match or no products.
                if (id == products[i].info.key.market) {
                    found = products[i].info;
                }
            }
        }
        return found;
    }

    public final QuoteInfo buildQuoteInfo() {
        QuoteInfo result = null;
        String askText = null;
        synchronized (this) {
            getCurrentRecord();
            QuoteInfo info = new QuoteInfo();
            KLineData quote = new KLineData();
            // With no quote list, the option table's quote is used; null is returned if
            // cachedColumns or that quote is missing.
            if (heartbeatHandler.quotes == null) {
                if (cachedColumns == null) {
                    return result;
                }
                if (optionTable.getQuote() == null) {
                    return result;
                }
                quote.copyFrom(optionTable.getQuote());
            } else {
                quote.copyFrom(heartbeatHandler.quotes[heartbeatHandler.selectedRow - 1]);
            }
            // If the list row and the current record hold different products, states 33792 and
            // 35072 take the whole current record. State 36608 keeps the row's prices but switches
            // to the current product and asks for fresh quotes for it. Without a current record
            // (no quote list) the quote stands as it is.
            if (currentQuote != null && !currentQuote.product.key.matches(quote.product.key)) {
                switch (state & 0xff00) {
                    case 33792:
                    case 35072:
                        quote.copyFrom(currentQuote);
                        break;
                    case 36608:
                        {
                            quote.product.copyFrom(currentQuote.product);
                            requestQuotes(new String[]{Codec.bytesToCode(currentQuote.product.key.code)}, false);
                            break;
                        }
                    default:
                        break;
                }
            }
            // In these two states the current record wins whether or not the products matched.
            switch (state & 0xff00) {
                case 33792:
                case 35072:
                    quote.copyFrom(currentQuote);
                    break;
                default:
                    break;
            }
            if (lastQuote == null) {
                lastQuote = new KLineData();
            }
            // lastQuote keeps a copy of exactly the record used to build the result.
            lastQuote.copyFrom(quote);
            byte decimals = quote.product.decimals;
            info.name = Codec.bytesToString(quote.product.name);
            // "".endsWith(x) is true only for an empty x, so fields are filled only for a product
            // with a name; otherwise null is returned.
            if (!"".endsWith(info.name)) {
                info.symbol = new String(quote.product.symbol);
                info.code = new String(quote.product.key.code);
                if (info.code != null) {
                    info.code = info.code.trim();
                }
                info.lastPrice = Codec.formatFloat(quote.lastPrice, decimals);
                String bidText;
                if (quote.bidLevels > 0) {
                    bidText = Codec.formatFloat(quote.bids[0].price, decimals);
                    info.bidVolume = String.valueOf(quote.bids[0].volume);
                } else {
                    bidText = null;
                }
                if (quote.askLevels > 0) {
                    askText = Codec.formatFloat(quote.asks[0].price, decimals);
                    info.askVolume = String.valueOf(quote.asks[0].volume);
                }
                String bid = bidText == null ? "-" : bidText;
                String ask = askText == null ? "-" : askText;
                StringBuffer buffer = new StringBuffer();
                float lastPrice = quote.lastPrice;
                float basePrice;
                // The product is looked up by the current record's id (the quote's without one).
                // Price mode 0 measures change against the previous close; any other mode
                // measures it against the previous settlement.
                if (priceMode(ProductRegistry.getInstance().getProduct((currentQuote != null ? currentQuote : quote).product.key.market).type) == 0) {
                    basePrice = quote.preClosePrice;
                } else {
                    basePrice = quote.preSettle;
                }
                float change = lastPrice - basePrice;
                // Change is shown only when both prices are nonzero, otherwise "0". For example,
                // last 105.5 against base 100.0 with 1 decimal gives "5.5".
                String changeText = basePrice != 0.0F && lastPrice != 0.0F ? Codec.formatFloat(change, decimals) : "0";
                buffer.delete(0, buffer.length());
                // The percentage is formatted even for a zero base and then replaced by " -"
                // below. For example, 5.5 * 100 / 100 gives "5.50".
                buffer.append(Codec.formatFloat(change * 100.0F / basePrice, 2));
                if (basePrice == 0.0F || lastPrice == 0.0F) {
                    buffer.delete(0, buffer.length());
                    buffer.insert(0, " -");
                }
                String percentText = buffer.toString();
                String interestText = String.valueOf(quote.openInterest);
                String baseText = Codec.formatFloat(basePrice, decimals);
                // For example, open interest 1200 against a previous 1000 gives "200".
                String interestChangeText = String.valueOf(quote.openInterest - quote.preOpenInterest);
                String volumeText = String.valueOf(quote.volume);
                info.bidPrice = bid;
                info.askPrice = ask;
                int marketId = resolveMarketType(quote.product.key.market);
                info.productId = String.valueOf(quote.product.key.market);
                info.marketId = String.valueOf(marketId);
                info.change = changeText;
                info.changePercent = percentText;
                info.openInterest = interestText;
                info.basePrice = baseText;
                info.interestChange = interestChangeText;
                info.volume = volumeText;
                result = info;
            }
        }
        return result;
    }

    public final ArrayList getGroupItems(int groupId) {
        ArrayList list = new ArrayList<>();
        if (groupItems != null) {
            int length = groupItems.length;
            for (int i = 0; i < length; i++) {
                if (groupItems[i].groupId == groupId) {
                    list.add(groupItems[i]);
                }
            }
            return list;
        }
        return list;
    }

    public final boolean requestCurrentPage() {
        requestRows = heartbeatHandler.pageRows;
        // Start offset = rows * pageStride + rowOffset. For example, 20 rows, stride 1 and offset
        // 5 start at 25.
        return sendOrderRequest(lastCode, byteField, requestRows * AppLayout.pageStride + heartbeatHandler.rowOffset,
                AppLayout.pageSize);
    }

    public final boolean requestTrend() {
        boolean sent = false;
        // When busy, the cache is stopped and cleared, and a request is sent even if the cache
        // could have loaded.
        if (busyFlag) {
            trendManager.stopRefresh();
            trendManager.reset();
        }
        Log.e("\u8bf7\u6c42\u5f53\u524d\u8d70\u52bf", Codec.bytesToString(currentQuote.product.name));
        if (busyFlag || !trendManager.handleRecord(currentQuote)) {
            KeyRecord sessions = trendManager.getRoute();
            // Without trading sessions, nothing is sent: only the state changes with viewMode, and
            // false is returned.
            if (sessions == null) {
                if (heartbeatHandler.viewMode == 0) {
                    state = 34816;
                } else if (heartbeatHandler.viewMode == 1) {
                    state = 28672;
                }
            } else {
                byte rangeCount = sessions.sessionCount;
                // The requested window runs from the first range's begin to the last range's end,
                // so at least one range is required.
                short end = sessions.sessions[rangeCount - 1].end;
                short begin = sessions.sessions[0].start;
                sent = sendTradeRequest(currentQuote, begin, end, 0);
            }
        }
        return sent;
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final boolean CanceOrDrawback() {
        boolean sent = false;
        // The current record is re-read when none is held or a list-type state is active.
        if (this.currentQuote == null || (state & 0xff00) == 34816 || (state & 0xff00) == 28672) {
            getCurrentRecord();
        }
        if (this.currentQuote != null) {
            if (this.currentQuote.product.key.isEmpty()) {
                MessageBox.showMessage(87);
            } else {
                KLineData quote = this.currentQuote;
                selectedQuote = quote;
                // One record more than a page is requested.
                int count = AppLayout.pageSize * (state == 36608 && tickLoader != null ? tickLoader.pages : 1) + 1;
                if (tickLoader == null) {
                    tickLoader = new ChartDataLoader(this);
                }
                tickLoader.reset();
                tickLoader.clearRecords();
                tickLoader.loaded = false;
                tickLoader.pages = count / AppLayout.pageSize; // the pages asked for, which the reply may not fill
                if (quote == null) {
                    quote = new KLineData();
                    quote.copyFrom(getCurrentRecord());
                }
                // State is set before loading; getCurrentRecord leaves currentQuote untouched in
                // this state.
                state = 36608;
                tickLoader.refreshSchedule(quote, quote.product.key.market);
                DateTimeValue tradeDate = new DateTimeValue();
                TimeRules.fromEpochSeconds(tickLoader.range.closeTime, tradeDate);
                // A request is built only when the first time is not after the last time.
                if (tickLoader.range.dayStart <= tickLoader.range.closeTime) {
                    TrendRequest request = new TrendRequest();
                    request.header = new Header();
                    request.body = new TrendRequestBody();
                    request.header.info.messageId = 151;
                    Header header = request.header;
                    TrendRequestBody body = request.body;
                    // The 15 bytes match the header overhead added in sendUserId.
                    header.length = Protocol.KEY_LENGTH + 2 + 10 + 15;
                    request.header.info.sessionId = sessionId;
                    request.body.product = new Callback();
                    request.body.product.copyFrom(quote.product.key);
                    // Without sessions, the end time is 0.
                    short endTime = tickLoader.keyRecord != null
                            ? tickLoader.keyRecord.sessions[tickLoader.keyRecord.sessions.length - 1].end
                            : (short) 0;
                    request.body.mode = 2;
                    request.body.endTime = (short) endTime;
                    request.body.count = (short) count;
                    request.body.date = tradeDate.toDate();
                    request.body.requestType = 3;
                    // Offline mode reports success without sending anything.
                    sent = AppConfig.connected ? sendDataRequest(request) : true;
                }
            }
        }
        return sent;
    }

    public final boolean subscribeCurrentProduct() {
        Callback key = new Callback();
        key.copyFrom(currentQuote.product.key);
        if (AppConfig.connected) {
            Callback[] keys = {new Callback()};
            keys[0].copyFrom(key);
            sendSubscribe(keys, 1);
        }
        return true;
    }

    public final boolean isCurrentProductHisRecord() {
        if (getCurrentRecord() != null) {
            KLineData current = new KLineData();
            current.copyFrom(getCurrentRecord());
            int size = pendingQueue.size();
            for (int i = 0; i < size; i++) {
                KLineData queued = (KLineData) pendingQueue.elementAt(i);
                if (current.product.sameAs(queued.product)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void exitQuote() {
        AppConfig.inQuoteView = false;
        sendRecordSet((Callback) null);
        // State 35072 flags the navigation state for refresh and then falls through to
        // refreshView(true).
        switch (state & 0xff00) {
            case 35072:
                {
                    JViewQuote quoteView = JMarketView.instance.quoteView;
                    JViewQuote.getNavState().needsRefresh = true;
                }
            case 28672:
            case 33792:
            case 34816:
                {
                    dispatchState(true);
                    break;
                }
            default:
                {
                    dispatchState(false);
                    break;
                }
        }
        // Cleared so the next buildQuoteInfo starts a new snapshot.
        lastQuote = null;
    }

    /**
     * Checks whether the app's ":zscf" process is running in the foreground (importance 100).
     */
    public final boolean isServiceForeground() {
        // "activity" is the ActivityManager service name.
        ActivityManager systemService = (ActivityManager) context.getSystemService("activity");
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = systemService.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
            ActivityManager.RunningAppProcessInfo info;
            // The loop stops at the first process named package + ":zscf" whose importance is 100,
            // the foreground level. It returns false when the list is null or nothing matches.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                info = iterator.next();
                info.processName.equals(packageName);
            } while (!info.processName.equals(new StringBuilder(String.valueOf(packageName)).append(":zscf").toString())
                    || info.importance != 100);
            return true;
        }
        return false;
    }

    public final boolean sendUserId() {
        PacketBuilder builder = new PacketBuilder(14);
        builder.put("UserID", String.valueOf(userInfo.userId));
        Frame frame = new Frame();
        frame.header = new Header();
        frame.body = builder.toBytes();
        frame.header.info.messageId = 605;
        frame.header.info.sessionId = sessionId;
        // Declared length is the body plus 15 header bytes.
        frame.header.length = frame.body.length + 15;
        frame.header.flag = 1;
        return AppConfig.connected ? sendDataRequest(frame) : true;
    }

    public final ArrayList getReHistoryData() {
        return newsMessages;
    }

    public final ArrayList getReCancelledOrderData() {
        return systemMessages;
    }

    public final void clearReData() {
        newsMessages.clear();
        systemMessages.clear();
    }

    /**
     * Builds "name(code)" labels for the quote records.
     */
    public final String[] getQuoteNames() {
        int length = quoteRecords.length;
        String[] names = new String[length];
        for (int i = 0; i < length; i++) {
            // Labels are trimmed and kept in the same order as quoteRecords.
            names[i] = new StringBuilder(String.valueOf(quoteRecords[i].name.trim()))
                    .append("(")
                    .append(quoteRecords[i].index.trim()).append(")").toString();
        }
        return names;
    }

  /**
   * Sends a quote request for one stock code. Returns false without sending
   * when the data could be taken from the local cache or is already loaded.
   */
  public final boolean sendQuoteRequest(byte marketCode, short nameCode, byte formatId,
                                  byte periodId, int offset, int count) {
    if (offset == 0) {
      this.heartbeatHandler.pendingCount = 0;
    }
    this.state = 34817;
    if (this.heartbeatHandler.mode == 2) {
      this.heartbeatHandler.secondMode = true;
    } else {
      this.heartbeatHandler.secondMode = false;
    }
    PagingState stateObj = this.heartbeatHandler;
    int typeValue = 0;
    switch (formatId) {
      case 1: typeValue = 15; break;
      case 2: typeValue = 2; break;
      case 3: typeValue = 1; break;
      case 4: typeValue = 9; break;
      case 5: typeValue = 14; break;
      case 6: typeValue = 3; break;
      case 7: typeValue = 4; break;
      case 8: typeValue = 7; break;
      case 9: typeValue = 10; break;
      case 10: typeValue = 31; break;
      case 11: typeValue = 11; break;
      case 12: typeValue = 12; break;
      case 13: typeValue = 19; break;
      case 14: typeValue = 18; break;
      case 15: typeValue = 26; break;
      case 16: typeValue = 29; break;
      case 17: typeValue = 30; break;
      case 18: typeValue = 27; break;
      case 19: typeValue = 28; break;
      case 21: typeValue = 13; break;
      case 22: typeValue = 8; break;
      case 23: typeValue = 25; break;
      default: break;
    }
    if (typeValue != this.heartbeatHandler.chartType && offset == 0) {
      this.heartbeatHandler.chartType = typeValue;
      this.heartbeatHandler.refresh(true);
    }
    if (this.heartbeatHandler.useCache) {
      if (!this.heartbeatHandler.skipCache) {
        PagingState paging = this.heartbeatHandler;
        int ctx = this.heartbeatHandler.periodIndex;
        int days = this.heartbeatHandler.days;
        byte barOffset = this.heartbeatHandler.barOffset;
        CacheManager dc = CacheManager.instance;
        // true once the data has been served from the cache
        boolean skip = false;
        int attempt = ctx + 1;
        if (attempt > 5) {
          skip = false;
        } else if (AppLayout.screenRows < AppLayout.minRows) {
          skip = false;
        } else if (paging.pendingCount > 0) {
          skip = false;
        } else {
          boolean invalid = false;
          CacheEntry cached = dc.find(nameCode, ctx, days, barOffset);
          if (cached == null) {
            skip = false;
          } else {
            Callback[] ids = cached.getCodes();
            if (ids != null) {
              int n = ids.length;
              KLineData[] cachedData = new KLineData[n];
              ProductInfo[] cachedOrders = new ProductInfo[n];
              for (int i = 0; i < n; ++i) {
                cachedData[i] = CacheManager.instance.getQuote(ids[i]);
                cachedOrders[i] = CacheManager.instance.getOrderInfo(ids[i]);
                if (cachedData[i] == null || cachedOrders[i] == null) {
                  invalid = true;
                  break;
                }
              }
              long cacheTime = cached.getTime();
              long now = System.currentTimeMillis();
              if (!invalid && (now - cacheTime <= 180000L)) {
                paging.quotes = null;
                paging.quotes = cachedData;
                paging.cachedInfo = cached.getInfo();
                paging.update();
                paging.view.loadCodes(ids, 1);
                paging.loadedFromCache = true;
                skip = true;
              } else {
                skip = false;
              }
            } else {
              paging.quotes = null;
              skip = false;
            }
          }
        }
        if (skip) {
          return false;
        }
      }
    } else {
      boolean blocked = false;
      if (this.heartbeatHandler.forceRequest) {
        blocked = false;
      } else {
        blocked = this.heartbeatHandler.hasData(nameCode, marketCode, this.heartbeatHandler.periodIndex);
      }
      if (blocked) {
        return false;
      }
    }
    // ==== Build request ====
    QuoteRequest request = new QuoteRequest();
    request.header = new Header();
    request.body = new QuoteRequestBody();
    this.counter = this.heartbeatHandler.periodIndex;
    this.heartbeatHandler.stockCode = this.lastCode;
    request.body.format = formatId;
    request.body.period = periodId;
    request.body.offset = (short) offset;
    request.body.count = (short) count;
    request.body.flag = 1;
    request.body.version = 53;
    request.body.itemCount = 1;
    request.body.items = new com.garsanex.chart.model.CodeItem[1];
    request.body.items[0] = new com.garsanex.chart.model.CodeItem();
    request.body.items[0].market = marketCode;
    request.body.items[0].code = nameCode;
    request.header.length = request.body.itemCount * 3 + 13 + 15;
    request.header.info.type = 53;
    request.header.info.sessionId = sessionId;
    this.entityType = request.header.info.type;
    return sendDataRequest(request);
  }

  /** Sends a board request for the given page and market. */
  public final boolean sendBoardRequest(int page, int market, byte pushFlag) {
    BoardRequest request = new BoardRequest();
    request.header = new Header();
    request.header.length = 51;
    request.header.info.type = 61;
    request.header.info.sessionId = sessionId;
    request.header.info.param = pushFlag;
    request.page = page;
    request.market = market;
    request.pushFlag = pushFlag;
    request.start = 0;
    request.limit = 1000;
    request.direction = 1;
    request.option = 0;
    sendDataRequest(request);
    return true;
  }

  /**
   * Sends a K-line request starting at the given date.
   * Only dates with a year between 1981 and 2036 are requested.
   */
  public final boolean sendDateQuery(int marketCode, int formatType, int dateValue,
      int periodType, int priceStep) {
    boolean result = false;
    DateTimeValue dv = new DateTimeValue();
    dv.set(dateValue);
    if (dv.year >= 2037 || dv.year <= 1980) {
      return result;
    }
    if (marketCode <= 0) {
      marketCode = 10;
    }
    if (this.currentQuote == null) {
      if (this.kLineController.cacheData == null) {
        return result;
      }
      this.currentQuote = new KLineData();
      this.currentQuote.copyFrom(this.kLineController.cacheData);
    }
    KLineRequest request = new KLineRequest();
    request.header = new Header();
    request.body = new KLineRequestBody();
    request.header.info.type = 150;
    request.header.length = Protocol.codeLength + 2 + 12 + 15;
    request.header.info.sessionId = sessionId;
    request.header.info.param = priceStep;
    request.body.code = new Callback();
    request.body.code.copyFrom(this.currentQuote.info.key);
    request.body.count = (byte) marketCode;
    request.body.offset = 0;
    request.body.version = 53;
    request.body.period = (byte) formatType;
    request.body.date = dateValue;
    request.body.calcType = periodType;
    if (AppConfig.connected) {
      result = this.sendDataRequest((com.net.Request) request);
    } else {
      result = true;
    }
    return result;
  }

  /** Sends a minute chart request for the current stock. */
  public final boolean sendMinuteQuery(int marketCode, int typeCode, int periodType,
                                  int nameCode, int formatType, int priceStep) {
    MinuteRequest rb = new MinuteRequest();
    rb.header = new Header();
    rb.header.info.type = 156;
    rb.header.length = Protocol.codeLength + 2 + 14 + 15;
    rb.header.info.sessionId = sessionId;
    rb.header.info.param = priceStep;
    rb.code = new Callback();
    rb.code.copyFrom(this.currentQuote.info.key);
    rb.version = 53;
    rb.market = (byte) marketCode;
    rb.typeCode = (short) typeCode;
    rb.reserved = 0;
    rb.period = (byte) periodType;
    rb.nameCode = nameCode;
    rb.format = formatType;
    return AppConfig.connected ? this.sendDataRequest(rb) : true;
  }

  /**
   * Sends a price request for a list of codes.
   * @param status  request status; with 2 the codes come from [alarmRows]
   * @param count   number of entries
   * @param arr     codes to send; if null, the entries stay zero
   */
  public final boolean sendPriceRequest(int status, int count, int[] arr) {
    cancelPolling();
    PriceRequest rb = new PriceRequest();
    rb.header = new Header();
    rb.header.info.type = 552;
    rb.header.info.sessionId = sessionId;
    rb.status = (short) status;
    if (status == 2 && this.alarmRows != null) {
      count = this.alarmRows.length;  // row count replaces the given count
      rb.count = (short) count;
      rb.codes = new short[count];
      if (arr != null) {
        for (int i = 0; i < count; ++i) {
          rb.codes[i] = (short) Short.parseShort(this.alarmRows[i][5]);
        }
      }
    } else {
      rb.count = (short) count;
      rb.codes = new short[count];
      if (arr != null) {
        for (int i = 0; i < count; ++i) {
          rb.codes[i] = (short) arr[i];
        }
      }
    }
    rb.header.length = rb.count * 2 + 20 + 15;
    return AppConfig.connected ? sendDataRequest(rb) : true;
  }

  /** Sends an information index request; type 1 also carries market and code. */
  public final boolean sendInfoIndexRequest(int requestType, String infoIndex, int count, String market, String code) {
    boolean result = true;
    StringBuffer tradeid = new StringBuffer();
    if (requestType == 1) {
      tradeid.append("5");
    } else {
      tradeid.append("3");
    }
    tradeid.append('\u0001');
    tradeid.append("0");
    tradeid.append('\u0001');
    tradeid.append("0");
    tradeid.append('\u0001');
    tradeid.append("InfoIndex");
    tradeid.append('\u0001');
    if (requestType == 1) {
      tradeid.append("Market");
      tradeid.append('\u0001');
      tradeid.append("Code");
      tradeid.append('\u0001');
    }
    tradeid.append("BeginPos");
    tradeid.append('\u0001');
    tradeid.append("Count");
    tradeid.append('\u0001');
    tradeid.append(infoIndex);
    tradeid.append('\u0001');
    if (requestType == 1) {
      tradeid.append(market);
      tradeid.append('\u0001');
      tradeid.append(code);
      tradeid.append('\u0001');
    }
    tradeid.append(String.valueOf(0));
    tradeid.append('\u0001');
    tradeid.append(String.valueOf(count));
    tradeid.append('\u0001');
    byte[] body = Codec.encode(tradeid.toString());
    Frame rb = new Frame();
    rb.header = new Header();
    rb.header.length = body.length + 15;
    rb.header.info = new RequestHeader();
    rb.header.info.type = 1001;
    rb.header.info.sessionId = sessionId;
    rb.header.info.param = 1001;
    rb.data = body;
    return AppConfig.connected ? sendDataRequest(rb) : result;
  }

  /** Sends a text request of the given type. */
  public final boolean sendTextRequest(int requestType, byte[] data) {
    cancelPolling();
    this.lastError = Codec.decode(data);
    TextRequest rb = new TextRequest();
    rb.header = new Header();
    rb.header.info.type = 58;
    rb.header.info.sessionId = sessionId;
    rb.header.length = Protocol.codeLength + 2 + Protocol.textLength + Protocol.extraLength + 15;
    rb.type = (short) requestType;
    rb.text = new String(data);
    return AppConfig.connected ? this.sendDataRequest(rb) : true;
  }

  /** Sends a copy of the given record. */
  public final boolean sendRecordRequest(WarningRecord qData) {
    this.cancelPolling();
    WarningRecord rbh = new WarningRecord();
    rbh.header = new Header();
    rbh.header.info.type = 551;
    rbh.header.info.sessionId = sessionId;
    rbh.header.length = Protocol.codeLength + 33 + Protocol.nameLength + 15;
    rbh.header.info.param = 230;
    rbh.code = qData.code;
    System.arraycopy(qData.content, 0, rbh.content, 0, qData.content.length);
    rbh.param = qData.param;
    rbh.option = qData.option;
    rbh.extra = qData.extra;
    rbh.remark = qData.remark;
    rbh.note = qData.note;
    rbh.detail = qData.detail;
    rbh.label = qData.label;
    rbh.tag = qData.tag;
    rbh.count = qData.count;
    System.arraycopy(qData.reserve, 0, rbh.reserve, 0, qData.reserve.length);
    return AppConfig.connected ? this.sendDataRequest((com.net.Request) rbh) : true;
  }

  /** Sends a copy of the given extended record. */
  public final boolean sendQuoteRecord(ExtendedWarningRecord qData) {
    this.cancelPolling();
    ExtendedWarningRecord rbh = new ExtendedWarningRecord();
    rbh.header = new Header();
    rbh.header.info.type = 553;
    rbh.header.info.sessionId = sessionId;
    rbh.header.length = Protocol.codeLength + 1
        + Protocol.nameLength + 6
        + 28 + 15;
    rbh.type = qData.type;
    rbh.code = qData.code;
    System.arraycopy(qData.content, 0, rbh.content, 0, qData.content.length);
    rbh.param = qData.param;
    rbh.option = qData.option;
    rbh.extra = qData.extra;
    rbh.remark = qData.remark;
    rbh.note = qData.note;
    rbh.detail = qData.detail;
    rbh.label = qData.label;
    rbh.tag = qData.tag;
    rbh.count = qData.count;
    System.arraycopy(qData.reserve, 0, rbh.reserve, 0, qData.reserve.length);
    return AppConfig.connected ? this.sendDataRequest((com.net.Request) rbh) : true;
  }

  /** Requests data for the given code, together with the compared code where one is set. */
  public final boolean sendRecordSet(Callback recordNo) {
    if (!AppConfig.connected) {
      return false;
    }
    Callback[] tradeId = null;
    if (recordNo != null) {
      tradeId = new Callback[1];
      tradeId[0] = new Callback();
      tradeId[0].copyFrom(recordNo);
    }
    int direction = 1;
    if (this.optionTable.hasCompare()
        && ((this.state & 0xff00) == 33792 || (this.state & 0xff00) == 35072)) {
      tradeId = new Callback[2];
      tradeId[0] = new Callback();
      tradeId[0].copyFrom(recordNo);
      Callback optionCode = this.optionTable.getCallback();
      if (optionCode != null) {
        tradeId[1] = new Callback();
        tradeId[1].copyFrom(optionCode);
      }
    }
    int tab = this.state & 0xff00;
    if (tab == 36608) {
      if (AppConfig.simpleMode) {
        direction = 1;
      } else {
        direction = 2;
      }
    }
    return sendQuoteRequest(tradeId, direction);
  }

  /** Sends a trade detail request for the given quote and stores the request settings. */
  public final boolean sendTradeRequest(KLineData tradeName, int dataLengthVal,
      int ipages, int sendDirect) {
    trendManager.loaded = false;
    TradeRequest rb = new TradeRequest();
    rb.header.length = Protocol.codeLength + 2 + 10 + 15;
    rb.header.info.type = 152;
    rb.header.info.sessionId = sessionId;
    rb.header.info.param = sendDirect;
    rb.body.code.copyFrom(tradeName.info.key);
    rb.body.version = 53;
    CalcResult pst = trendManager.getPeriod();
    DateTimeValue dv = new DateTimeValue();
    TimeRules.fromEpochSeconds(pst.closeTime, dv);
    rb.body.date = dv.toDate();
    rb.body.kind = 0;
    rb.body.start = (short) dataLengthVal;
    rb.body.end = (short) ipages;
    trendManager.loaded = false;
    trendManager.setSettings(rb.body);
    trendManager.setPeriod(pst);
    return AppConfig.connected ? sendDataRequest(rb) : true;
  }

  /**
   * Selects the alert entry with the given name and remembers the key of its first item. A name
   * that matches no entry selects an empty queue and is not treated as success.
   */
  public final boolean selectEntry(String tradeId) {
    boolean ok = false;
    if (this.alertList == null || tradeId == null) {
      return ok;
    }
    this.messageQueue = new LinkedList();
    for (int i = 0; i < this.alertList.size(); ++i) {
      if (tradeId.equals(((AlertEntry) this.alertList.get(i)).key)) {
        this.messageQueue = ((AlertEntry) this.alertList.get(i)).messages;
        this.entryId = ((AlertEntry) this.alertList.get(i)).count;
        // An entry without items is not treated as success
        if (this.messageQueue.size() == 0) {
          return ok;
        }
      }
    }
    if (this.messageQueue.size() > 0) {
      this.firstEntryKey = ((MessageItem) this.messageQueue.get(0)).id;
      ok = true;
    }
    return ok;
  }

  /** Sends an information query for the current user. */
  public final boolean sendUserInfoRequest(String infoType, String infoId, String back, String count) {
    boolean result = true;
    PacketBuilder pb = new PacketBuilder(10);
    pb.put("InfoType", infoType);
    pb.put("UserID", String.valueOf(this.userInfo.userId));
    pb.put("InfoID", infoId);
    pb.put("Count", count);
    pb.put("Back", back);
    Frame request = new Frame();
    request.header = new Header();
    request.data = pb.toBytes();
    request.header.info.type = 601;
    request.header.info.sessionId = sessionId;
    request.header.length = request.data.length + 15;
    request.header.flag = 1;
    return AppConfig.connected ? this.sendDataRequest(request) : result;
  }

  /** Sends a text query; a null text reuses the last one. */
  public final boolean sendTextCommand(String text, boolean canTrade) {
    boolean result = true;
    if (text != null) {
      this.currentCode = text;
    }
    this.isSubscribed = canTrade;
    cancelPolling();
    QuotePacket rb = new QuotePacket(1);
    rb.header = new Header();
    rb.header.info.type = 154;
    rb.header.info.sessionId = sessionId;
    rb.header.length = rb.size() + 15;
    rb.header.info.param = 222;
    for (int i = 0; i <= 0; ++i) {
      rb.entries[0].flag = 1;
      byte[] temp = this.currentCode.getBytes();
      int len = temp.length;
      for (int j = 0; j < len; ++j) {
        rb.entries[0].bytes[j] = temp[j];
      }
    }
    return AppConfig.connected ? sendDataRequest(rb) : result;
  }

  /**
   * Sends an order request for a code. For market 0 or 2 the already-loaded check
   * uses [defaultStockCode] instead of the given code.
   */
  public final boolean sendOrderRequest(short code, byte nameType, int offset, int count) {
    short checkCode = nameType != 0 && nameType != 2 ? code : (short) this.defaultStockCode;
    if (offset == 0) {
      this.heartbeatHandler.pendingCount = 0;
    }
    this.state = 34817;
    if (this.heartbeatHandler.mode == 2) {
      this.heartbeatHandler.secondMode = true;
    } else {
      this.heartbeatHandler.secondMode = false;
    }
    if (this.busyFlag) {
      this.heartbeatHandler.clearData();
      this.heartbeatHandler.clearSelection();
    }
    if (this.busyFlag || !this.heartbeatHandler.hasData(checkCode, nameType, this.heartbeatHandler.periodIndex)) {
      this.heartbeatHandler.useCache = false;
      this.heartbeatHandler.mode = 1;
      this.heartbeatHandler.prepare();
      com.garsanex.chart.model.OrderRequest rb = new com.garsanex.chart.model.OrderRequest();
      rb.header = new Header();
      rb.body = new OrderBody();
      rb.header.length = 24;
      rb.header.info.type = 52;
      rb.header.info.sessionId = sessionId;
      this.entityType = rb.header.info.type;
      rb.body.target.code = code;
      rb.body.target.market = nameType;
      this.lastCode = code;
      this.byteField = nameType;
      this.heartbeatHandler.stockCode = this.lastCode;
      this.counter = this.heartbeatHandler.periodIndex;
      rb.body.offset = (short) offset;
      rb.body.count = (short) count;
      rb.body.flag = 1;
      rb.body.version = 53;
      return AppConfig.connected ? sendDataRequest(rb) : true;
    } else {
      MessageBox.show(87);
      return false;
    }
  }

  /** Repeats the work that belongs to the current state. */
  public final boolean dispatchState(boolean busy) {
    if (AppConfig.simpleMode) {
      if (this.selectedQuote != null) {
        this.sendRecordSet(this.selectedQuote.info.key);
      } else {
        this.requestQuotes((String[]) null, false);
      }
    } else {
      this.busyFlag = busy;
      boolean ok = false;
      switch (this.state & 0xff00) {
        case 28672:
          this.heartbeatHandler.show(this.pendingQueue);
          ok = true;
          break;
        case 28928:
          ok = !busy;
          break;
        case 29184:
          this.optionTable.reload();
          ok = true;
          break;
        case 33792:
          this.trendManager.count = 0;
          ok = this.requestTrend();
          break;
        case 34816:
          this.heartbeatHandler.restore();
          this.heartbeatHandler.chartType = -2;
          this.requestCurrentPage();
          ok = true;
          break;
        case 35072:
          this.kLineController.frozen = false;
          int klineType = ChartDefaults.type;
          this.kLineController.barCount = 0;
          int totalBars = this.kLineController.totalBars;
          int startIndex = this.kLineController.startIndex;
          int endIndex = this.kLineController.endIndex;
          if (startIndex >= totalBars || endIndex >= totalBars) {
            this.kLineController.startIndex = 0;
            this.kLineController.endIndex = totalBars - 1;
          }
          this.requestByType(klineType, endIndex + 1 < totalBars ? endIndex + 1 : totalBars, false);
          ok = true;
          break;
        case 36608:
          ok = this.CanceOrDrawback();
          break;
        default:
          MessageBox.show(87);
          return false;
      }
      this.busyFlag = false;
      if (!ok) {
        MessageBox.show(87);
      }
    }
    return true;
  }

  /** Sends an information index request unless the news handler already holds the data. */
  public final boolean sendIndexRequest(boolean cancel, int dataLength, int ipages, int count) {
    boolean result = true;
    if (cancel && this.newsHandler.isCached(dataLength, count)) {
      result = false;
    } else {
      QuoteHandler.lastRequestTime = System.currentTimeMillis();
      this.state = 28928;
      StringBuffer tradeid = new StringBuffer();
      tradeid.append("3");
      tradeid.append('\u0001');
      tradeid.append("0");
      tradeid.append('\u0001');
      tradeid.append("0");
      tradeid.append('\u0001');
      tradeid.append("InfoIndex");
      tradeid.append('\u0001');
      tradeid.append("BeginPos");
      tradeid.append('\u0001');
      tradeid.append("Count");
      tradeid.append('\u0001');
      tradeid.append(String.valueOf(dataLength));
      tradeid.append('\u0001');
      tradeid.append(String.valueOf(ipages));
      tradeid.append('\u0001');
      tradeid.append(String.valueOf(count));
      tradeid.append('\u0001');
      tradeid.append('\u0001');
      byte[] body = Codec.encode(tradeid.toString());
      Frame rb = new Frame();
      rb.header = new Header();
      rb.header.length = body.length + 15;
      rb.header.info = new RequestHeader();
      rb.header.info.type = 1001;
      rb.header.info.sessionId = sessionId;
      rb.data = body;
      if (AppConfig.connected) {
        result = this.sendDataRequest(rb);
      }

    }
    return result;
  }

	// ---------------------------------------------------------------- session members of the views

	/** The trade server entry; null when none is configured, and trading is then refused. */
	public QuoteRecord tradeServer = null;
	/** The codes handed to the trade pages: the product chosen for a trade. */
	public String[] tradeCodes = null;
	/** Index of the custom block shown; its start page is this plus AppConfig.customBlockBase. */
	public int customBlockIndex = 0;
	/** The zone code handed to JQuoteMC. */
	public String zoneCode = "";
	/** The product notice; "" when there is none. */
	public String announcement = "";
	/** The request sent again when a chart is left; null when there is none. */
	public PendingRequest pendingRequest = null;
	/** The product the F10 page is opened for, set by prepareF10. */
	public final StockInfo stockInfo = new StockInfo();
	/** Cleared by TrendManager when the time-share of the current product has expired. */
	public boolean trendValid = false;

	/** A request kept to be sent again. */
	public final class PendingRequest {
		public com.net.Request request;

		public boolean resend() {
			return request != null && sendDataRequest(request);
		}
	}

	/** The product of the F10 page: an entry while an option of the options table stands in for the product. */
	public static class StockInfo {
		public static class Stock {
			public String name = "";
		}

		public static class Entry {
			public final Stock stock = new Stock();
		}

		private Entry entry = null;

		public boolean hasEntry() {
			return entry != null;
		}

		public Entry getEntry() {
			return entry;
		}

		public void setName(String name) {
			entry = new Entry();
			entry.stock.name = name == null ? "" : name;
		}

		public void clear() {
			entry = null;
		}
	}

	/** Repaints the screen after login or reconnect. */
	private void updateView() {
		MessageBox.send(6);
	}

	/** The trading-time rule set with this id from groups, or null. */
	public final ColumnSet findRule(int id) {
		if (groups != null) {
			for (int i = 0; i < groups.length; i++) {
				if (groups[i] != null && groups[i].id == id) {
					return groups[i];
				}
			}
		}
		return null;
	}

	public final int getStatus() {
		return defaultPeriod;
	}

	/** 0: change is measured against the previous close (index markets); 1: against the previous settlement. */
	public static int priceMode(int marketType) {
		return isIndexMarket(marketType) == 1 ? 0 : 1;
	}

	/** Type 56, the reply to the 56 sent after the type-57 table: more price levels, added to priceLevels. */
	private boolean handlePriceLevels(DataInputStream in, Header frame) {
		int size = Protocol.priceLevelSize + 8;
		int num = (frame.packetSize - 15) / size;
		try {
			num = Math.max(0, Math.min(num, in.available() / size));
		} catch (IOException e) {
			num = 0;
		}
		int old = priceLevels == null ? 0 : priceLevels.length;
		PriceLevel[] levels = new PriceLevel[old + num];
		if (old > 0) {
			System.arraycopy(priceLevels, 0, levels, 0, old);
		}
		for (int i = 0; i < num; i++) {
			levels[old + i] = new PriceLevel();
			levels[old + i].read(in);
		}
		priceLevels = levels;
		return true;
	}

	/** Type 550: the condition order was deleted; the condition page reads its list again on the notice. */
	private boolean handleConditionCancel(DataInputStream in, Header frame) {
		MessageBox.show(1156);
		return true;
	}

	/** Takes the selected product from the list and switches to the time-share before requestTrend. */
	public final void prepareTimeShare() {
		if (currentQuote == null || (state & 0xff00) == 34816 || (state & 0xff00) == 28672 || (state & 0xff00) == 29184) {
			getCurrentRecord();
		}
		if (trendManager == null) {
			trendManager = new TrendManager(this);
		}
		state = 33792;
		// The series is bound to the chosen product's sessions before requestTrend reads them.
		trendManager.stopRefresh();
		trendManager.reset();
	}

	/** Subscribes the live quote of the product chosen for a trade. */
	public final void prepareTrade() {
		if (currentQuote != null) {
			subscribeCurrentProduct();
		}
	}

	/**
	 * In the options table the selected option stands in for the product of the F10 page. The
	 * last F10 text is dropped, so the page waits for the new one.
	 */
	public final void prepareF10() {
		lastContent = "";
		stockInfo.clear();
		if (optionTable != null && (optionTable.isActive() || (state & 0xFF00) == 29184)) {
			KLineData option = optionTable.getQuote();
			if (option != null) {
				stockInfo.setName(Codec.bytesToString(option.info.name));
			}
		}
	}

	/** Opens a custom block by its start page (AppConfig.customBlockBase + index) or its index. */
	public final boolean openCustomBlock(int page) {
		customBlockIndex = page >= AppConfig.customBlockBase ? page - AppConfig.customBlockBase : page;
		requestCode = customBlockIndex;
		heartbeatHandler.customBlock = true;
		return applySortType(customBlockIndex);
	}

	/** Asks for the page before the one shown; on the first page only the waiting notice is closed. */
	public final boolean loadPreviousPage() {
		if (heartbeatHandler.pageIndex <= 0) {
			MessageBox.send(87);
			return false;
		}
		heartbeatHandler.pageIndex--;
		heartbeatHandler.scrollFlag = 1;
		heartbeatHandler.clearSelection();
		heartbeatHandler.refreshNeeded = true;
		int start = heartbeatHandler.pageIndex * AppLayout.pageSize;
		if (heartbeatHandler.hasRange) {
			return sendQuoteRequest(byteField, (short) requestCode, (byte) heartbeatHandler.sortField,
					(byte) heartbeatHandler.sortOrder, start, AppLayout.rowCount);
		}
		return sendOrderRequest(lastCode, byteField, start, AppLayout.rowCount);
	}

	/** The column set of the screen shown (the options table's or the lists'), for the column setup page. */
	public final AppConfig.QuoteColumns getColumnConfig() {
		return (state & 0xff00) == 29184 ? AppConfig.getInstance().quoteColumns : AppConfig.getInstance().listColumns;
	}

	/** True while a custom block is shown and index is one of the custom blocks. */
	public final boolean isCustomBlock(int index) {
		return heartbeatHandler != null && heartbeatHandler.customBlock && getCustomBlockName(index) != null;
	}

	/** Name of a custom block of the quote settings, or null. */
	public static String getCustomBlockName(int index) {
		QuoteResponse settings = AppConfig.getInstance().quoteSettings.response;
		if (settings == null || settings.customBlocks == null || index < 0 || index >= settings.customBlocks.length) {
			return null;
		}
		return settings.customBlocks[index].name;
	}
}
