package com.b.chart;

import android.content.Context;

import com.common.AppConfig;
import com.common.Codec;
import com.common.QuoteItem;
import com.garsanex.cache.CacheManager;
import com.garsanex.cache.Catalog;
import com.garsanex.model.AuthInfo;
import com.garsanex.chart.model.BatchItem;
import com.garsanex.chart.model.BatchRequest;
import com.garsanex.model.Callback;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.chart.model.LookupRequest;
import com.garsanex.chart.model.MarketInfo;
import com.garsanex.model.OrderBook;
import com.garsanex.model.OrderInfo;
import com.garsanex.chart.model.PriceLevel;
import com.garsanex.chart.model.ProductDefinition;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.QuoteRecord;
import com.garsanex.model.RequestHeader;
import com.garsanex.chart.model.SimpleRequest;
import com.garsanex.chart.model.TextRequest;
import com.lorsaren.AppLayout;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.IndicatorChartView;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteManager {

    public static QuoteManager instance = null;

    private static Timer refreshTimer = null;
    private static RepaintTask refreshTask = null;

    public static int sequence = 0;

    private Context context;

    public int requestType = 0x00;
    private Timer refreshTimer2 = null;
    private TickTask refreshTask2 = null;

    int sessionId;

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

    public AuthInfo userInfo = null;

    public String contractCode = null;

    public String contractName = null;

    public String accountCode = null;

    public String exchangeName = null;

    public String statusText;

    public QuoteRecord[] bufferedRecords = null;
    public QuoteItem[] quoteArray = null;
    public String[] extraStrings = null;
    public String accountId = "";

    public Vector pendingQueue = new Vector();

    public boolean autoRefresh = true;

    public boolean busyFlag = false;

    public KLineData[] products = null;

    public KLineData[] previousQuotes;

    public int pageIndex = 0;

    public boolean busy = false;

    public short lastCode = 0;

    public byte byteField = 0;
    public int offset = 0;
    public int lastOffset = 0;

    public int rawCode = 0;

    public OrderBook[] bindings;

    private PriceLevel[] priceLevels;

    private String lastContent;

    public KLineData selectedQuote;

    private KLineData[] subscribedQuotes;

    public String infoText;
    public String noticeText;

    public ArrayList dataList;

    public ColumnSet[] groups;

    MarketInfo[] buffer;

    private boolean handleAlertUpdate(DataInputStream in , Header t) {
        // The 15 subtracted here is the header size, the same one added to outgoing lengths.
        // Payloads under 5 bytes mean the code is unknown or not permitted.
        if ((t.dataLength -15)<5) {
            MessageBox.showMessage(87);
            MessageBox.showText("输入的代码不存在,或当前用户无此权限,请重新输入！");
            return false;
        }
        int packLen = t.dataLength - 15;
        if (packLen == 0) {
            MessageBox.showMessage(87);
            MessageBox.showText("输入的代码不存在,或当前用户无此权限,请重新输入！");
            return false;
        }
        MessageBox.showMessage(881);
        try {
            int recordCount = 0;

            if (Protocol.version <= 2) {
                // 定长记录
                previousQuotes = null;
                // Any remainder shorter than one record is left unread.
                recordCount = packLen / OrderInfo.recordSize();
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
            int used = ((a.count > 0) ? (a.count * (4 * a.columns[0].valueCount + 14) + 12 + 1) : (12 + 1));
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
        bindings=new OrderBook[count];
        for(int i=0;i<count;i++){
            bindings[i]=new OrderBook();
            OrderBook a=bindings[i];
            try{
                a.market=in.readShort();
                a.kind=in.readShort();
                in.read(a.code);
                in.read(a.name);
                in.read(a.extra);
            }catch (IOException e) {
                e.printStackTrace();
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
                sendBatch(b);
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
        ProductDefinition td = ProductRegistry.getInstance().find(type);
        // An unregistered type counts as not a stock.
        return td==null?false:td.category==20;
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
        return AppConfig.online ? sendLookup(a) : true;
    }

    public static synchronized void releaseInstance() {
        // The singleton is cleared before the shared timer is cancelled. The inner lock is the
        // same class lock and is re-entrant.
        instance = null;
        synchronized (QuoteManager.class) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask = null;
            }
        }
    }

    public final void requestRefresh() {
        state = 28928;
        alertHandler = (alertHandler == null) ? new QuoteHandler(this) : alertHandler;
        if(alertHandler.items.size() > 0) {
            // Drops items from the previous refresh before requesting anew.
            alertHandler.items.clear();
        }
        sendIndexRequest(false, 50, 0, 20);
    }

    /**
     * 停止周期请求并清空定时器
     */
    public final void cancelPolling() {
        // Locks this instance, so it guards only the per-instance timer, not the static
        // refreshTimer.
        synchronized (this) {
            if (refreshTimer2 != null) {
                refreshTimer2.cancel();
                refreshTimer2 = null;
                refreshTask2 = null;
            }
        }
    }

    public final void refreshCurrent() {
        if (selectedQuote != null) {
            publishQuote(selectedQuote.info.contract);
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
                publishQuote((Callback) null);
            }
        } else {
            // Only the high byte of state selects the screen. The low byte is ignored here.
            switch (state & 0xFF00) {
                case 28672:
                case 34816: {
                    OrderInfo[] oinfo=this.heartbeatHandler.getRows();
                    if(AppConfig.online){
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
                    publishQuote((Callback) null);
                    break;
                }
                case 29184: {
                    sendSubscribe(historyBuffer.getContracts(), 9);
                    break;
                }
                case 33792:
                case 35072:
                case 36608: {
                    if (currentQuote != null) {
                        publishQuote(currentQuote.info.contract);
                    } else {
                        publishQuote((Callback) null);
                    }
                    break;
                }
                default: {
                    publishQuote((Callback) null);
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
        return AppConfig.online ? sendSimple(a) : true;
    }

    public final boolean requestMarketStatus() {
        SimpleRequest a = new SimpleRequest();
        a.header = new Header();
        a.header.command.function = 4;
        a.header.command.sessionId = sessionId;
        a.header.length = 19;
        a.header.command.subFunction = 126;
        return AppConfig.online ? sendSimple(a) : true;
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
                        json_object.put("market", buffer[i].market);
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
                    sendText(b);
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
            target = historyBuffer.getMarketType();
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
                    cache2.refresh();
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
                    quoteHandler.refresh();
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
                nameClass = nameClass.substring(0, 2);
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
                attachRows(itemCount,routine);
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
                        attachRows(itemCount,routine);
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
            quoteHandler.applyCode(code);
        }
        // This runs on every screen, so quoteHandler must already exist (see initModules).
        quoteHandler.indicatorCount = IndicatorChartView.indicators.length;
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

        cache2 = (cache2 == null) ? new TrendManager(this) : cache2;

        quoteHandler = (quoteHandler == null) ? new KLineController(this)
                : quoteHandler;
        accountHandler = (accountHandler == null) ? new ChartDataLoader(this)
                : accountHandler;

        alertHandler = (alertHandler == null) ? new QuoteHandler(this)
                : alertHandler;

        historyBuffer = (historyBuffer == null) ? new QuoteSession(this)
                : historyBuffer;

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
                quoteArray = new QuoteItem[length];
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
        return sendQuoteRequest((byte) 1, (short) rawCode, marketFlag, byteField, offset, size);
    }
}
