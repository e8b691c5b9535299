package com.b.chart;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.common.AppConfig;
import com.common.Codec;
import com.common.DateTimeValue;
import com.common.QuoteItem;
import com.garsanex.model.AuthInfo;
import com.garsanex.model.Callback;
import com.garsanex.model.Column;
import com.garsanex.model.Frame;
import com.garsanex.chart.model.GroupItem;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.PacketBuilder;
import com.garsanex.chart.model.ProductInfo;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.chart.model.TradingSessions;
import com.garsanex.chart.model.TrendRequest;
import com.garsanex.chart.model.TrendRequestBody;
import com.garsanex.chart.util.TimeConverter;
import com.garsanex.entity.QuoteInfo;
import com.lorsaren.AppLayout;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class QuoteManager {
    private Context context;
    int sessionId;
    public KLineData currentQuote = null;
    public int state = 0;
    public TrendManager trendCache = null;
    public ChartDataLoader accountHandler = null;
    public PagingState heartbeatHandler = null;
    public QuoteSession historyBuffer = null;
    public Subscriber subscriber = null;
    public ConnectionState connectionState = null;
    public String deptName = "";
    public String lastError = "";
    public AuthInfo userInfo = null;
    public String actionCode = null;
    public String detailCode = null;
    public QuoteItem[] quoteSet = null;
    public List items = null;
    public String[] codeList = null;
    public Column[] blocks = null;
    public Column block = null;
    public String detailText = "";
    public String detailTitle = "";
    public int requestRows = 0;
    public Vector pendingQueue = new Vector<>();
    public boolean busyFlag = false;
    public KLineData[] quoteRecords = null;
    public short marketCode = 0;
    public byte marketKind = 0;
    public GroupItem[] groupItems;
    private int pageCount;
    public KLineData lastQuote;
    public String auxText;
    public String auxValue;
    public ArrayList reHistoryData2;
    public ArrayList cancelledOrderData;
    public ProductInfo[] products;
    Column[] cachedColumns;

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
                    }
                    currentQuote.copyFrom(heartbeatHandler.quotes[heartbeatHandler.selectedRow - 1]);
                    break;
                }
            // In these states currentQuote keeps whatever was last copied into it.
            case 28928:
            case 33792:
            case 35072:
            case 36608:
                break;
            case 29184:
                currentQuote.copyFrom(historyBuffer.getQuote());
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
                if (id == products[i].id) {
                    found = products[i];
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
            // With no quote list, the history buffer's quote is used; null is returned if
            // cachedColumns or that quote is missing.
            if (heartbeatHandler.quotes == null) {
                if (cachedColumns == null) {
                    return result;
                }
                if (historyBuffer.getQuote() == null) {
                    return result;
                }
                quote.copyFrom(historyBuffer.getQuote());
            } else {
                quote.copyFrom(heartbeatHandler.quotes[heartbeatHandler.selectedRow - 1]);
            }
            // If the list row and the current record hold different products, states 33792 and
            // 35072 take the whole current record. State 36608 keeps the row's prices but switches
            // to the current product and asks for fresh quotes for it.
            if (!currentQuote.product.key.sameAs(quote.product.key)) {
                switch (state & 0xff00) {
                    case 33792:
                    case 35072:
                        quote.copyFrom(currentQuote);
                        break;
                    case 36608:
                        {
                            quote.product.copyFrom(currentQuote.product);
                            requestQuotes(new String[]{Codec.bytesToCode(currentQuote.product.code)}, false);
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
                info.symbol = new String(quote.product.key.symbol);
                info.code = new String(quote.product.code);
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
                // The product is looked up by the current record's id. Price mode 0 measures
                // change against the previous close; any other mode measures it against the
                // previous settlement.
                if (ProductRegistry.getInstance().getProduct(currentQuote.product.key.id).priceMode == 0) {
                    basePrice = quote.prevClose;
                } else {
                    basePrice = quote.prevSettle;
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
                String interestChangeText = String.valueOf(quote.openInterest - quote.prevOpenInterest);
                String volumeText = String.valueOf(quote.volume);
                info.bid = bid;
                info.ask = ask;
                int marketId = getMarketId(quote.product.key.id);
                info.productId = String.valueOf(quote.product.key.id);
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
        return requestQuotePage(marketCode, marketKind, requestRows * AppLayout.pageStride + heartbeatHandler.rowOffset,
                AppLayout.pageSize);
    }

    public final boolean requestTrend() {
        boolean sent = false;
        // When busy, the cache is stopped and cleared, and a request is sent even if the cache
        // could have loaded.
        if (busyFlag) {
            trendCache.stop();
            trendCache.clear();
        }
        Log.e("\u8bf7\u6c42\u5f53\u524d\u8d70\u52bf", Codec.bytesToString(currentQuote.product.name));
        if (busyFlag || !trendCache.load(currentQuote)) {
            TradingSessions sessions = trendCache.getSessions();
            // Without trading sessions, nothing is sent: only the state changes with viewMode, and
            // false is returned.
            if (sessions == null) {
                if (heartbeatHandler.viewMode == 0) {
                    state = 34816;
                } else if (heartbeatHandler.viewMode == 1) {
                    state = 28672;
                }
            } else {
                byte rangeCount = sessions.rangeCount;
                // The requested window runs from the first range's begin to the last range's end,
                // so at least one range is required.
                short end = sessions.ranges[rangeCount - 1].end;
                short begin = sessions.ranges[0].begin;
                sent = requestTrendData(currentQuote, begin, end, 0);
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
            if (this.currentQuote.product == null) {
                MessageBox.showMessage(87);
            } else {
                KLineData quote = this.currentQuote;
                // One record more than a page is requested.
                int count = AppLayout.pageSize + 1;
                if (accountHandler == null) {
                    accountHandler = new ChartDataLoader(this);
                }
                accountHandler.reset();
                accountHandler.clear();
                accountHandler.loaded = false;
                if (quote == null) {
                    quote = new KLineData();
                    quote.copyFrom(getCurrentRecord());
                }
                // State is set before loading; getCurrentRecord leaves currentQuote untouched in
                // this state.
                state = 36608;
                accountHandler.load(quote, quote.product.key.id);
                DateTimeValue tradeDate = new DateTimeValue();
                TimeConverter.convert(accountHandler.tradeInfo.lastTime, tradeDate);
                // A request is built only when the first time is not after the last time.
                if (accountHandler.tradeInfo.firstTime <= accountHandler.tradeInfo.lastTime) {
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
                    short endTime = accountHandler.sessions != null
                            ? accountHandler.sessions.ranges[accountHandler.sessions.ranges.length - 1].end
                            : (short) 0;
                    request.body.mode = 2;
                    request.body.endTime = (short) endTime;
                    request.body.count = (short) count;
                    request.body.date = tradeDate.getValue();
                    request.body.requestType = 3;
                    // Offline mode reports success without sending anything.
                    sent = AppConfig.onlineMode ? sendPacket(request) : true;
                }
            }
        }
        return sent;
    }

    public final boolean subscribeCurrentProduct() {
        Callback key = new Callback();
        key.copyFrom(currentQuote.product.key);
        if (AppConfig.onlineMode) {
            Callback[] keys = {new Callback()};
            keys[0].copyFrom(key);
            registerPush(keys, 1);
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
        subscribePush((Callback) null);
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
                    refreshView(true);
                    break;
                }
            default:
                {
                    refreshView(false);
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
        return AppConfig.onlineMode ? sendPacket(frame) : true;
    }

    public final ArrayList getReHistoryData() {
        return reHistoryData2;
    }

    public final ArrayList getReCancelledOrderData() {
        return cancelledOrderData;
    }

    public final void clearReData() {
        reHistoryData2.clear();
        cancelledOrderData.clear();
    }

    /**
     * Builds "name(code)" labels for the quote records.
     */
    public final String[] getQuoteNames() {
        int length = quoteRecords.length;
        String[] names = new String[length];
        for (int i = 0; i < length; i++) {
            // Labels are trimmed and kept in the same order as quoteRecords.
            names[i] = new StringBuilder(String.valueOf(Codec.bytesToString(quoteRecords[i].product.name).trim()))
                    .append("(")
                    .append(Codec.bytesToCode(quoteRecords[i].product.code).trim()).append(")").toString();
        }
        return names;
    }
}
