package com.b.chart;

import android.util.Log;

import com.common.AppContext;
import com.common.Compressor;
import com.common.TextUtil;
import com.garsanex.data.model.CodeEntry;
import com.garsanex.data.model.FieldBuilder;
import com.garsanex.data.model.InfoEntry;
import com.garsanex.data.model.ItemLayout;
import com.garsanex.data.model.ListSaveRequest;
import com.garsanex.data.model.MarketRecord;
import com.garsanex.data.model.MarketTable;
import com.garsanex.data.model.PacketHeader;
import com.garsanex.data.model.QuoteItem;
import com.garsanex.data.model.RecordWriter;
import com.garsanex.data.model.RemoveRequest;
import com.garsanex.data.model.RequestFrame;
import com.garsanex.data.model.SubscribeItem;
import com.garsanex.data.model.SubscribeRequest;
import com.garsanex.data.model.UserInfo;
import com.lorsaren.Notifier;
import com.lorsaren.ViewConfig;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.Vector;

/**
 * Holds the quote screen state and the user's item list. The high byte of state names the active
 * view: 0x7000 shows pendingQueue, 0x8400 trend, 0x8800 market board, 0x8900 query, 0x8F00 order.
 */
public class QuoteManager {
    public static QuoteManager instance;
    public QuoteItem currentQuote = null;
    public int state = 0;
    public TrendLoader cache2 = null;
    public QueryHandler quoteHandler = null;
    public OrderHandler accountHandler = null;
    public ListPager heartbeatHandler = null;
    public AlertHandler alertHandler = null;
    public NoticeHandler alertHandler2 = null;
    public ChartModule chartModule = null;
    public String deptName = "";
    public String lastError = "";
    public UserInfo userInfo = null;
    public String accountCode = null;
    public String[] extraStrings = null;
    public String[] codeNames = null;
    public int counter = 0;
    public Vector pendingQueue = new Vector<QuoteItem>();
    public QuoteItem[] products = null;
    int sessionId;
    public boolean busy = false;
    public short lastCode = 0;
    public byte byteField = 0;
    public int offset = 0;
    public int requestCode = 0;
    public short fieldCount;
    public String marketName;
    public boolean isOnline;
    private int defaultPeriod;
    public QuoteItem selectedQuote;
    public LinkedList messageQueue;
    public String infoType;
    public String infoId;
    public String headerText;
    public ArrayList history2;

    public final boolean sendSubscribe(CodeEntry[] callbacks, int type) {
        int idx = 0;
        SubscribeRequest request = new SubscribeRequest();
        request.header = new PacketHeader();
        int count = callbacks != null ? callbacks.length : 0;
        request.items = new SubscribeItem[count];
        for (; idx < count; idx++) {
            request.items[idx] = new SubscribeItem();
            request.items[idx].target.setCallback(callbacks[idx]);
            request.items[idx].flag = (byte) type;
        }
        // Each item adds ItemLayout.HEADER_SIZE plus 4 bytes on top of the 15-byte base used by
        // every request here. A null or empty array gives length 15 and no items.
        request.header.length = count * (ItemLayout.HEADER_SIZE + 2 + 2) + 15;
        request.header.head.cmd = 202;
        request.header.head.sessionId = sessionId;
        // When sending is disabled this reports success without sending anything.
        return AppContext.sendEnabled ? sendLevel3Request(request) : true;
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
        offset = marketIndex - AppContext.marketBase;
        requestCode = marketIndex - AppContext.marketBase;
        MarketRecord keyRecord = MarketTable.get().find(requestCode);
        byte marketType = keyRecord != null ? keyRecord.type : 0;
        // Index -2 forces market type 11 whatever the table lookup returned.
        if (marketIndex == -2) {
            marketType = 11;
        }
        if (heartbeatHandler != null) {
            heartbeatHandler.setCode(marketType);
        }
        sendRecordSet((CodeEntry) null);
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
        // together. For any other requestCode, codeText stays null and selectByCode dereferences
        // it. The call goes to the static instance, not to this.
        instance.selectByCode(codeText);
        return true;
    }

    public final boolean sendDeviceToken(String token) {
        boolean ok = true;
        FieldBuilder builder = new FieldBuilder(0x0F);
        builder.put("UserID", String.valueOf(userInfo.userId));
        builder.put("ChannelType", "2");
        builder.put("SubProduct", "1");
        builder.put("DeviceTK", token);
        RequestFrame frame = new RequestFrame();
        frame.header = new PacketHeader();
        frame.payload = builder.build();
        frame.header.head.cmd = 0x25C;
        // cmd and subCmd both carry 0x25C. userInfo must be set before this is called.
        frame.header.head.subCmd = 0x25C;
        frame.header.head.sessionId = sessionId;
        // The length is the built payload plus the 15-byte base.
        frame.header.length = frame.payload.length + 15;
        frame.header.flags = 1;
        return AppContext.sendEnabled ? sendRequestFrame(frame) : ok;
    }

    public final boolean refreshList(boolean reload) {
        state = 0x7000;
        sendRecordSet((CodeEntry) null);
        // An existing pager leaves board mode (mode 0) and drops any pending request.
        if (heartbeatHandler != null) {
            heartbeatHandler.requestPending = false;
            heartbeatHandler.mode = 0;
        }
        if (heartbeatHandler == null) {
            heartbeatHandler = new ListPager(this);
            heartbeatHandler.pageIndex = 0;
        }
        busy = false;
        if (reload) {
            heartbeatHandler.reload();
        }
        ListPager paging = heartbeatHandler;
        if (reload) {
            // A reload always clears hasMore.
            paging.hasMore = false;
        } else {
            int size = paging.owner.pendingQueue.size();
            // This steps back one page once the page start reaches the end of the queue. With
            // pageSize 10, 20 items and pageIndex 2, 20 - 20 = 0, so pageIndex becomes 1. With an
            // empty queue the index clamps at 0 and items is cleared.
            if (size - ViewConfig.pageSize * paging.pageIndex <= 0) {
                paging.pageIndex--;
                if (paging.pageIndex < 0) {
                    paging.pageIndex = 0;
                    if (size == 0) {
                        paging.items = null;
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
                Notifier.show(0x371);
                AppContext.getInstance().quoteManager.flag = 1;
                AppContext.getInstance().quoteManager.reload();
            } else if (code.length() <= 0 || code.length() >= 9) {
                Notifier.showText("您输入的代码长度过短！", 0);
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
                        Notifier.show(0x371);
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
                        Notifier.show(0x371);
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
                        Notifier.show(0x371);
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
                        Notifier.show(0x371);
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
                        Notifier.show(0x371);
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
                        Notifier.show(0x371);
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
                        Notifier.show(0x371);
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
                        Notifier.show(0x371);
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
                    String[] names = AppContext.getInstance().markets.names;
                    JMarketView.instance.selectedIndex = -1;
                    int selectedIndex = -1;
                    // Names are compared after trimming. The last match wins, and selectedIndex
                    // stays -1 when nothing matches.
                    for (int i = 0; i < names.length; i++) {
                        if (marketName.trim().equals(names[i].trim())) {
                            JMarketView.instance.selectedIndex = i;
                            selectedIndex = i;
                        }
                    }
                    JMarketView.instance.setList((ArrayList) null);
                    heartbeatHandler.filtered = false;
                    JMarketView.instance.pageIndex = 0;
                    JMarketView.instance.selectIndex(selectedIndex);
                    if (heartbeatHandler == null) {
                        heartbeatHandler = new ListPager(this);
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
                    handled = requestWithParams((byte) 1, (byte) 1, 0, ViewConfig.defaultLimit);
                    if (!handled) {
                        byte marketType = MarketTable.get().find(heartbeatHandler.items[0].info.code.market).type;
                        if (heartbeatHandler != null) {
                            heartbeatHandler.setCode(marketType);
                        }
                        Notifier.show(0x0058);
                    }
                    // This adds back the marketBase that switchMarket subtracts, so currentCode
                    // uses the same numbering as switchMarket's marketIndex.
                    AppContext.currentCode = requestCode + AppContext.marketBase;
                } else {
                    handled = handleSymbolText(code);
                }
                if (handled) {
                    Notifier.show(0x0056);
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
                requestLoad();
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
            saveRequest.header = new PacketHeader();
            int size = pendingQueue.size();
            RecordWriter builder = new RecordWriter();
            for (int i = 0; i < size; i++) {
                QuoteItem quote = (QuoteItem) pendingQueue.elementAt(i);
                builder.begin();
                Log.e("add", "<><><>");
                Log.e("add", String.valueOf(quote.info.code.market));

                // Each queued item becomes one record with keys mk, cd, nm, tc, dc, ti and tt. The
                // name goes through decodeText, while the code and type code go through
                // encodeText.
                builder.add("mk", String.valueOf(quote.info.code.market));
                Log.e("add", TextUtil.encodeText(quote.info.code.symbol));

                builder.add("cd", TextUtil.encodeText(quote.info.code.symbol));
                Log.e("add", TextUtil.decodeText(quote.info.name));

                builder.add("nm", TextUtil.decodeText(quote.info.name));
                Log.e("add", TextUtil.encodeText(quote.info.typeCode));

                builder.add("tc", TextUtil.encodeText(quote.info.typeCode));
                Log.e("add", String.valueOf(quote.info.decimals));

                builder.add("dc", String.valueOf(quote.info.decimals));
                builder.add("ti", String.valueOf(quote.timeIndex));
                builder.add("tt", String.valueOf(quote.timeType));

                builder.end();
            }
            // Mode 1 hands the raw record bytes and the item count to the sender, with no
            // compression and no save request.
            if (AppContext.getInstance().quoteManager.mode == 1) {
                AppContext.getInstance().sender.send(builder.toBytes(), size);
                return true;
            } else {
                // The records are compressed and then text-encoded. saveRequest.length is one more
                // than the data, and the header adds 6 and the 15-byte base: 100 encoded bytes
                // give length 101 and header.length 122.
                byte[] bytes = TextUtil.encodeBytes(Compressor.compress(builder.toBytes()));
                int length = bytes.length;
                saveRequest.data = new byte[length];
                System.arraycopy(bytes, 0, saveRequest.data, 0, length);
                saveRequest.length = length + 1;
                saveRequest.header.length = saveRequest.length + 6 + 15;
                saveRequest.header.head.cmd = 0x0190;
                saveRequest.header.head.sessionId = sessionId;
                return AppContext.sendEnabled ? sendFreshList(saveRequest) : true;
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
                    ok = requestLoad();
                }
                break;
            case 0x8900:
                ok = requestByType(QueryState.type, quoteHandler.queryParam, true);
                break;
            case 0x8F00:
                ok = submitOrder();
                break;
            default:
                return ok;
        }
        if (!ok) {
            Notifier.show(0x57);
        }
        return true;
    }

    public final boolean queryByType(int queryType) {
        boolean ok = false;
        // QueryState.type is static and is set even when the query is refused; dispatchState reads
        // it in state 0x8900.
        QueryState.type = queryType;
        // currentQuote must be non-null here, because its info is read before the getCurrentRecord
        // fallback.
        if (currentQuote.info != null || getCurrentRecord() != null) {
            state = 0x8900;
            if (quoteHandler == null) {
                quoteHandler = new QueryHandler(this);
            }
            quoteHandler.prepare();
            QueryHandler quote = quoteHandler;
            int code = QueryHandler.stateForType(queryType);
            // Only a 0x89xx state returned by stateForType is dispatched. Otherwise the method
            // returns false with no notice.
            if ((code & 0xFF00) == 0x8900) {
                state = code;
                ok = dispatchState();
            }
        } else {
            Notifier.show(0x57);
        }
        return ok;
    }

    public final void addItem() {
        try {
            boolean ok = true;
            if (!AppContext.linkReady) {
                Notifier.showMessage("操作失败，系统正在重连请稍候操作...");
            } else {
                int messageIndex = -1;
                // In list mode (0x7000) nothing is added. ok is false and messageIndex stays -1,
                // so only a message is shown.
                if ((state & 0xFF00) != 0x7000) {
                    QuoteItem item = new QuoteItem();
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
                                QuoteItem existing = (QuoteItem) pendingQueue.elementAt(idx);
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
                        Notifier.showMessage(getOperationMessage(6));
                        return;
                    }
                } else {
                    ok = false;
                }
                // The whole list is sent only when an item was actually added.
                sendItemList(ok);
                Notifier.showMessage(getOperationMessage(messageIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean sendRemove(int code) {
        // Polling is cancelled before the remove request is built.
        cancelPolling();
        RemoveRequest request = new RemoveRequest();
        request.header = new PacketHeader();
        request.header.head.cmd = 0x0226;
        request.header.head.sessionId = sessionId;
        // This is the 15-byte base header plus 6 bytes of body.
        request.header.length = 15 + 6;
        // The id is truncated to 16 bits.
        request.id = (short) code;
        return AppContext.sendEnabled ? sendDropRequest(request) : true;
    }

    public final void addPendingItem() {
        try {
            if (selectedQuote != null) {
                QuoteItem item = new QuoteItem();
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
                        QuoteItem existing = (QuoteItem) pendingQueue.elementAt(idx);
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
            infoId = ((InfoEntry) messageQueue.get(index)).id;
            FieldBuilder builder = new FieldBuilder(11);
            builder.put("InfoID", infoId);
            builder.put("Count", "1000");
            builder.put("Begin", "0");
            RequestFrame frame = new RequestFrame();
            frame.header = new PacketHeader();
            frame.payload = builder.build();
            frame.header.head.cmd = 0x25A;
            frame.header.head.sessionId = sessionId;
            frame.header.length = frame.payload.length + 15;
            frame.header.flags = 1;
            ok = AppContext.sendEnabled ? sendRequestFrame(frame) : true;
        }
        return ok;
    }

    public final void moveItemUp() {
        int errorCode = -2;
        if ((state & 0xFF00) == 0x7000) {
            QuoteItem current = getCurrentRecord();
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
                        QuoteItem existing = (QuoteItem) pendingQueue.elementAt(idx);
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
                    QuoteItem first = (QuoteItem) pendingQueue.elementAt(position);
                    QuoteItem second = (QuoteItem) pendingQueue.elementAt(position - 1);
                    for (int i = 0; i < size; i++) {
                        if (i == position - 1) {
                            vector.addElement(first);
                        } else if (i == position) {
                            vector.addElement(second);
                        } else {
                            vector.addElement((QuoteItem) pendingQueue.elementAt(i));
                        }
                    }
                    pendingQueue.removeAllElements();
                    int size1 = vector.size();
                    for (int i = 0; i < size1; i++) {
                        pendingQueue.addElement((QuoteItem) vector.elementAt(i));
                    }
                    vector.removeAllElements();
                    // The reordered list is sent in full after every move.
                    sendItemList(true);
                    int count = heartbeatHandler.cursor;
                    // cursor is a 1-based row within the page. From row 1 of page 2 with pageSize
                    // 10, it becomes row 10 of page 1 and the list is redrawn. On page 0 the row
                    // is shifted by cursorOffset, which is then cleared.
                    heartbeatHandler.cursor = count - 1;
                    if (heartbeatHandler.cursor == 0) {
                        heartbeatHandler.cursor = ViewConfig.pageSize;
                        heartbeatHandler.pageIndex--;
                        if (heartbeatHandler.pageIndex < 0) {
                            heartbeatHandler.pageIndex = 0;
                            heartbeatHandler.cursor = heartbeatHandler.cursor - heartbeatHandler.cursorOffset;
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
        Notifier.showMessage(getOperationMessage(errorCode));
    }

    public final void moveItemDown() {
        int errorCode = -2;
        if ((state & 0xFF00) == 0x7000) {
            QuoteItem current = getCurrentRecord();
            if (current != null) {
                int size = pendingQueue.size();
                if (size < 2) {
                    return;
                }
                int idx = 0;
                int position = -1;
                while (true) {
                    if (idx < size) {
                        QuoteItem existing = (QuoteItem) pendingQueue.elementAt(idx);
                        if (current.info.sameAs(existing.info)) {
                            position = idx;
                            break;
                        }
                        idx++;
                    } else {
                        break;
                    }
                }
                // Position size - 1 (already last) falls through to message 4.
                if (size > 1 && position != size - 1) {
                    // swap the current entry with the one below it
                    Vector vector = new Vector();
                    QuoteItem first = (QuoteItem) pendingQueue.elementAt(position);
                    QuoteItem second = (QuoteItem) pendingQueue.elementAt(position + 1);
                    for (int i = 0; i < size; i++) {
                        if (i == position) {
                            vector.addElement(second);
                        } else if (i == position + 1) {
                            vector.addElement(first);
                        } else {
                            vector.addElement((QuoteItem) pendingQueue.elementAt(i));
                        }
                    }
                    pendingQueue.removeAllElements();
                    int size1 = vector.size();
                    for (int i = 0; i < size1; i++) {
                        pendingQueue.addElement((QuoteItem) vector.elementAt(i));
                    }
                    vector.removeAllElements();
                    sendItemList(true);
                    int count = heartbeatHandler.cursor;
                    heartbeatHandler.cursor = count + 1;
                    // Moving past the last row opens the next page at row 1, for example cursor 10
                    // to 11 with pageSize 10. This happens only when the list is longer than one
                    // page.
                    if (heartbeatHandler.cursor == ViewConfig.pageSize + 1 && size1 > ViewConfig.pageSize) {
                        heartbeatHandler.pageIndex++;
                        heartbeatHandler.cursor = 1;
                        refreshList(false);
                        return;
                    }
                    heartbeatHandler.update(pendingQueue);
                    return;
                }
                errorCode = 4;
            }
        }
        Notifier.showMessage(getOperationMessage(errorCode));
    }

    public final void selectProduct(int index) {
        try {
            if (products == null) {
                Log.e("JQuoteDataProcess", "切换合约用的商品数组是空，请求商品下标[" + index + "]");
                JMarketView.instance.quoteView.copyTradeRecords();
            }
            Notifier.show(0x56);
            currentQuote = null;
            currentQuote = new QuoteItem();
            currentQuote.copyFrom(products[index]);
            Log.e("JQuoteDataProcess", "搜索商品列表点击 " + TextUtil.decodeText(currentQuote.info.name) + "--" + index + "--" + currentQuote.timeIndex + (int) currentQuote.timeType);
            // The previous high byte of state picks the view to open. Any state not listed opens
            // the trend view as state 0x8400.
            switch (state & 0xFF00) {
                case 0x7100:
                    instance.state = 0x7100;
                    JViewQuote view = JMarketView.instance.quoteView;
                    switch (JViewQuote.getNavState().getMode()) {
                        case 3842:
                            view.openPendingOrders();
                            break;
                        default:
                            view.openThirdPage();
                            break;
                    }
                    break;
                case 0x8900:
                    state = 0x8900;
                    if (quoteHandler == null) {
                        quoteHandler = new QueryHandler(this);
                    }
                    quoteHandler.prepare();
                    break;
                case 0x8F00:
                    state = 0x8F00;
                    // A new OrderHandler is created on every selection, replacing the previous
                    // one.
                    accountHandler = new OrderHandler(this);
                    accountHandler.addDataset(currentQuote);
                    break;
                default:
                    state = 0x8400;
                    if (cache2 == null) {
                        cache2 = new TrendLoader(this);
                    }
                    JMarketView.instance.selectButton(com.lorsaren.jinriqihuo.R.id.quotebutton2);
                    cache2.load();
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
            if (cache2 == null) {
                cache2 = new TrendLoader(this);
            }
            cache2.load();
        }
    }
}
