package com.garsanex.chart;

import com.common.AppConfig;
import com.common.Codec;
import com.common.DateTimeValue;
import com.net.Request;
import com.garsanex.cache.CacheEntry;
import com.garsanex.cache.QuoteCache;
import com.garsanex.model.AlertEntry;
import com.garsanex.model.AuthInfo;
import com.garsanex.chart.model.BoardRequest;
import com.garsanex.model.CalcResult;
import com.garsanex.model.Callback;
import com.garsanex.chart.model.CodeItem;
import com.garsanex.model.DealItem;
import com.garsanex.model.ExtendedQuoteData;
import com.garsanex.model.Frame;
import com.garsanex.model.Header;
import com.garsanex.model.InfoRequest;
import com.garsanex.model.KLineData;
import com.garsanex.chart.model.KLineRequest;
import com.garsanex.chart.model.KLineRequestBody;
import com.garsanex.chart.model.MinuteRequest;
import com.garsanex.chart.model.OrderBody;
import com.garsanex.model.OrderInfo;
import com.garsanex.chart.model.OrderRequest;
import com.garsanex.model.PacketBuilder;
import com.garsanex.chart.model.PriceRequest;
import com.garsanex.model.Protocol;
import com.garsanex.model.QuoteData;
import com.garsanex.model.QuotePacket;
import com.garsanex.chart.model.QuoteRequest;
import com.garsanex.chart.model.QuoteRequestBody;
import com.garsanex.model.RequestHeader;
import com.garsanex.chart.model.TextRequest;
import com.garsanex.chart.model.TradeRequest;
import com.garsanex.chart.util.TimeUtil;
import com.lorsaren.AppLayout;
import com.lorsaren.MessageBox;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

public class QuoteService {

  public TrendManager cache2 = null;
  public KLineData currentQuote = null;
  public int state = 0;
  public KLineController quoteHandler = null;
  public PagingState heartbeatHandler = null;
  public QuoteSession historyBuffer = null;
  public QuoteHandler alertHandler = null;
  public String exchangeName = "";
  public String lastError;
  public AuthInfo userInfo = null;
  public String accountCode = null;
  public int counter = 0;
  public Vector pendingQueue = new Vector<>();
  public boolean busyFlag = false;
  public short lastCode = 0;
  public byte byteField = 0;
  public int entityType = 0;
  int sessionId;
  public int defaultStockCode = 0;

  public boolean isSubscribed;
  public String currentCode;
  public KLineData selectedQuote;
  public String[][] alarmRows;
  public LinkedList messageQueue;
  public int entryId;
  private String firstEntryKey;
  public String reportId;
  public ArrayList alertList;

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
        PagingState cache2 = this.heartbeatHandler;
        int ctx = this.heartbeatHandler.periodIndex;
        int days = this.heartbeatHandler.days;
        byte barOffset = this.heartbeatHandler.barOffset;
        QuoteCache dc = QuoteCache.CacheManager;
        // true once the data has been served from the cache
        boolean skip = false;
        int attempt = ctx + 1;
        if (attempt > 5) {
          skip = false;
        } else if (AppLayout.currentLevel < AppLayout.requiredLevel) {
          skip = false;
        } else if (cache2.pendingCount > 0) {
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
              OrderInfo[] cachedOrders = new OrderInfo[n];
              for (int i = 0; i < n; ++i) {
                cachedData[i] = QuoteCache.CacheManager.getQuote(ids[i]);
                cachedOrders[i] = QuoteCache.CacheManager.getOrderInfo(ids[i]);
                if (cachedData[i] == null || cachedOrders[i] == null) {
                  invalid = true;
                  break;
                }
              }
              long cacheTime = cached.getTime();
              long now = System.currentTimeMillis();
              if (!invalid && (now - cacheTime <= 180000L)) {
                cache2.quotes = null;
                cache2.quotes = cachedData;
                cache2.cachedInfo = cached.getInfo();
                cache2.update();
                cache2.view.loadCodes(ids, 1);
                cache2.loadedFromCache = true;
                skip = true;
              } else {
                skip = false;
              }
            } else {
              cache2.quotes = null;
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
    request.body.items = new CodeItem[1];
    request.body.items[0] = new CodeItem();
    request.body.items[0].market = marketCode;
    request.body.items[0].code = nameCode;
    request.header.length = request.body.itemCount * 3 + 13 + 15;
    request.header.info.type = 53;
    request.header.info.sessionId = sessionId;
    this.entityType = request.header.info.type;
    return sendDirect(request);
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
    sendDirect(request);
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
    dv.setDate(dateValue);
    if (dv.year >= 2037 || dv.year <= 1980) {
      return result;
    }
    if (marketCode <= 0) {
      marketCode = 10;
    }
    if (this.currentQuote == null) {
      if (this.quoteHandler.cacheData == null) {
        return result;
      }
      this.currentQuote = new KLineData();
      this.currentQuote.copyFrom(this.quoteHandler.cacheData);
    }
    KLineRequest request = new KLineRequest();
    request.header = new Header();
    request.body = new KLineRequestBody();
    request.header.info.type = 150;
    request.header.length = Protocol.codeLength + 2 + 12 + 15;
    request.header.info.sessionId = sessionId;
    request.header.info.param = priceStep;
    request.body.code = new Callback();
    request.body.code.copyFrom(this.currentQuote.stock.code);
    request.body.count = (byte) marketCode;
    request.body.offset = 0;
    request.body.version = 53;
    request.body.period = (byte) formatType;
    request.body.date = dateValue;
    request.body.calcType = periodType;
    if (AppConfig.connected) {
      result = this.sendDirect((Request) request);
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
    rb.code.copyFrom(this.currentQuote.stock.code);
    rb.version = 53;
    rb.market = (byte) marketCode;
    rb.typeCode = (short) typeCode;
    rb.reserved = 0;
    rb.period = (byte) periodType;
    rb.nameCode = nameCode;
    rb.format = formatType;
    return AppConfig.connected ? this.sendDirect(rb) : true;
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
    return AppConfig.connected ? sendDirect(rb) : true;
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
    InfoRequest rb = new InfoRequest();
    rb.header = new Header();
    rb.header.length = body.length + 15;
    rb.header.info = new RequestHeader();
    rb.header.info.type = 1001;
    rb.header.info.sessionId = sessionId;
    rb.header.info.param = 1001;
    rb.data = body;
    return AppConfig.connected ? sendDirect(rb) : result;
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
    rb.text = data;
    return AppConfig.connected ? this.sendDirect(rb) : true;
  }

  /** Sends a copy of the given record. */
  public final boolean sendRecordRequest(QuoteData qData) {
    this.cancelPolling();
    QuoteData rbh = new QuoteData();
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
    return AppConfig.connected ? this.sendDirect((Request) rbh) : true;
  }

  /** Sends a copy of the given extended record. */
  public final boolean sendQuoteRecord(ExtendedQuoteData qData) {
    this.cancelPolling();
    ExtendedQuoteData rbh = new ExtendedQuoteData();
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
    return AppConfig.connected ? this.sendDirect((Request) rbh) : true;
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
    if (this.historyBuffer.hasCompare()
        && ((this.state & 0xff00) == 33792 || (this.state & 0xff00) == 35072)) {
      tradeId = new Callback[2];
      tradeId[0] = new Callback();
      tradeId[0].copyFrom(recordNo);
      Callback ht1 = this.historyBuffer.getCompareCode();
      if (ht1 != null) {
        tradeId[1] = new Callback();
        tradeId[1].copyFrom(ht1);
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
    return requestCodes(tradeId, direction);
  }

  /** Sends a trade detail request for the given quote and stores the request settings. */
  public final boolean sendTradeRequest(KLineData tradeName, int dataLengthVal,
      int ipages, int sendDirect) {
    cache2.loaded = false;
    TradeRequest rb = new TradeRequest();
    rb.header.length = Protocol.codeLength + 2 + 10 + 15;
    rb.header.info.type = 152;
    rb.header.info.sessionId = sessionId;
    rb.header.info.param = sendDirect;
    rb.body.code.copyFrom(tradeName.stock.code);
    rb.body.version = 53;
    CalcResult pst = cache2.getPeriod();
    DateTimeValue dv = new DateTimeValue();
    TimeUtil.fromEpochSeconds(pst.time, dv);
    rb.body.date = dv.toDate();
    rb.body.offset = 0;
    rb.body.dataLength = (short) dataLengthVal;
    rb.body.pages = (short) ipages;
    cache2.loaded = false;
    cache2.setSettings(rb.body);
    cache2.setPeriod(pst);
    return AppConfig.connected ? sendDirect(rb) : true;
  }

  /** Selects the alert entry with the given name and remembers the key of its first item. */
  public final boolean selectEntry(String tradeId) {
    boolean ok = false;
    if (this.alertList == null || tradeId == null) {
      return ok;
    }
    for (int i = 0; i < this.alertList.size(); ++i) {
      if (tradeId.equals(((AlertEntry) this.alertList.get(i)).name)) {
        this.messageQueue = ((AlertEntry) this.alertList.get(i)).items;
        this.entryId = ((AlertEntry) this.alertList.get(i)).id;
        // An entry without items is not treated as success
        if (this.messageQueue.size() == 0) {
          return ok;
        }
      }
    }
    if (this.messageQueue.size() > 0) {
      this.firstEntryKey = ((DealItem) this.messageQueue.get(0)).key;
    }
    ok = true;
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
    return AppConfig.connected ? this.sendDirect(request) : result;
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
    return AppConfig.connected ? sendDirect(rb) : result;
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
      OrderRequest rb = new OrderRequest();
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
      return AppConfig.connected ? sendDirect(rb) : true;
    } else {
      MessageBox.show(87);
      return false;
    }
  }

  /** Repeats the work that belongs to the current state. */
  public final boolean dispatchState(boolean busy) {
    if (AppConfig.simpleMode) {
      if (this.selectedQuote != null) {
        this.sendRecordSet(this.selectedQuote.stock.code);
      } else {
        this.sendCodeList((String[]) null, false);
      }
    } else {
      this.busyFlag = busy;
      boolean ok = false;
      switch (this.state & 0xff00) {
        case 28672:
          this.heartbeatHandler.applyPending(this.pendingQueue);
          ok = true;
          break;
        case 28928:
          ok = !busy;
          break;
        case 29184:
          this.historyBuffer.reload();
          ok = true;
          break;
        case 33792:
          this.cache2.count = 0;
          ok = this.requestTrend();
          break;
        case 34816:
          this.heartbeatHandler.restore();
          this.heartbeatHandler.chartType = -2;
          this.requestLoad();
          ok = true;
          break;
        case 35072:
          this.quoteHandler.frozen = false;
          int histV2 = ChartSettings.requestType;
          this.quoteHandler.barCount = 0;
          int histV = this.quoteHandler.totalBars;
          int histV1 = this.quoteHandler.startIndex;
          int histEnd = this.quoteHandler.endIndex;
          if (histV1 >= histV || histEnd >= histV) {
            this.quoteHandler.startIndex = 0;
            this.quoteHandler.endIndex = histV - 1;
          }
          this.requestByType(histV2, histEnd + 1 < histV ? histEnd + 1 : histV, false);
          ok = true;
          break;
        case 36608:
          ok = this.submitOrder();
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

  /** Sends an information index request unless the alert handler already holds the data. */
  public final boolean sendIndexRequest(boolean cancel, int dataLength, int ipages, int count) {
    boolean result = true;
    if (cancel && this.alertHandler.isCached(dataLength, count)) {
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
      InfoRequest rb = new InfoRequest();
      rb.header = new Header();
      rb.header.length = body.length + 15;
      rb.header.info = new RequestHeader();
      rb.header.info.type = 1001;
      rb.header.info.sessionId = sessionId;
      rb.data = body;
      if (AppConfig.connected) {
        result = this.sendDirect(rb);
      }

    }
    return result;
  }

}
