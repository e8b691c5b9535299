package com.b.chart;

import android.util.Log;

import com.common.AppConfig;
import com.common.Codec;
import com.common.DateTimeValue;
import com.common.NameIndex;
import com.common.QuoteItem;
import com.common.QuoteItemComparator;
import com.garsanex.chart.config.QuoteResponse;
import com.garsanex.model.AlertEntry;
import com.garsanex.model.AuthInfo;
import com.garsanex.model.CalcResult;
import com.garsanex.model.Column;
import com.garsanex.model.ColumnList;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.ConditionRecord;
import com.garsanex.model.DealItem;
import com.garsanex.model.DeltaPacket;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.OrderBook;
import com.garsanex.model.OrderInfo;
import com.garsanex.model.Packet;
import com.garsanex.model.PacketBuilder;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.QuoteRecord;
import com.garsanex.model.RequestItem;
import com.garsanex.model.RequestPacket2;
import com.garsanex.model.ResponseParser;
import com.b.chart.SessionInfo;
import com.garsanex.indicator.TimeRules;
import com.lorsaren.MessageCenter;
import com.lorsaren.market.JQuoteEWS;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * Holds the quote session state and handles the market responses.
 */
public class QuoteManager {

	private static Timer m_Timer = null;
	private static RepaintTask m_Polling = null;
	public static QuoteManager instance = null;

	int lastValue;
	int sessionId;
	public int state = 0;

	public TrendManager  cache2 = null;
	public KLineController  quoteHandler =null;
	public QuoteHandler alertHandler  = null;
	public ConnectionState alertHandler2 = null;
	public ChartModule chartModule = null;
	
	public String statusText = "";
	public String filterText = "";
	public AuthInfo  userInfo = null;
	public String contractCode = null;
	public QuoteRecord bufferedRecords[] = null;
	public QuoteItem []quoteArray = null;
	public List items = null;
	public String  codeNames [] = null;
	public Column blocks[] = null;
	public QuoteRecord[] dealRecords = null;
	public String deptName ="";
	public String detailText ="";
	public String accountId = "";
	public Vector pendingQueue = new Vector();
	public boolean busyFlag = false;
	public int pageIndex = 0x0;
	public int lastOffset = 0;
	public int lastIndex = 0;
	public short fieldCount;
	public boolean isOnline;
	public OrderBook[] bindings;
	public KLineData selectedQuote;
	public String [] columnTitles;
	public String [][]conditionRows;
	public String [][]alarmRows;
	private int cursor;
	public LinkedList messageQueue;
	public int entryId;
	public String infoType;
	public String infoId;
	public String headerText;
	public String footerText;
	public int pageState;
	public HashMap indexMap;
	public ArrayList alertList;
	/**
	 * Protocol version per host and port.
	 */
	public HashMap cacheVersions;
	public HashMap cache;
	private int flags;
	/**
	 * Option columns kept apart from the main column list.
	 */
	Column buffer[];

	/**
	 * Handles the login response: it parses the products, builds the column list and records the
	 * server, then takes either the first-login path or the reconnect path. It always returns
	 * true.
	 */
	private boolean loadQuotes(DataInputStream in) {
		if(!chartModule.account.relogin)
			MessageCenter.show("\u6b63\u5728\u521d\u59cb\u5316\u884c\u60c5...", 1365);
		int len = 0;
		Column l[] = null;
		ResponseParser parser = new ResponseParser();
		parser.read(in);
		lastValue = parser.value;
		sessionId = parser.sessionId;
		ProductRegistry.getInstance().setProducts(parser.products);
		ProductRegistry.getInstance().rebuild();
		
		// the polling timer is started only once
		synchronized(QuoteManager.class){
			if(m_Timer == null){
				m_Timer = new Timer();
				m_Polling = new RepaintTask(this);
				m_Timer.schedule(m_Polling, 10*1000, 10*1000);}	
		}
		
		// Walks backwards so that removeElementAt does not shift elements not yet visited. This
		// must run after the registry rebuild above, because it drops pending charts whose product
		// id is no longer registered.
		for (int i = pendingQueue.size() - 1; i >= 0; i--) {
			KLineData item = (KLineData) pendingQueue.elementAt(i);
			if (ProductRegistry.getInstance().find(item.request.product.id) == null) {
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
		if(!chartModule.account.relogin&&!chartModule.reconnecting){
			AppConfig.currentHost = chartModule.account.getHost();
			AppConfig.currentPort = chartModule.account.getPort();
			cacheVersions.put(AppConfig.currentHost+AppConfig.currentPort,Protocol.version);
			// br must not be null. When several servers match the host and port, the last match
			// sets the saved index.
			for(int i=0;i<br.length;i++){
				if(AppConfig.currentHost.equals(br[i].host)&&AppConfig.currentPort.equals(br[i].port)){
					AppConfig.getInstance().settings.serverIndex = Integer.parseInt(br[i].index);
					AppConfig.getInstance().settings.save();
				}
			}
			if(chartModule.account!=null){
				if(!AppConfig.paused){
					MessageCenter.send(36);
					AppConfig.loggedIn = true;
					updateView();
				}
			}
			updateView();
			return true;
		}
		// reconnect
		AppConfig.currentHost = chartModule.account.getHost();
		AppConfig.currentPort = chartModule.account.getPort();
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
        MessageCenter.send(87);
		pageState = 1;
		chartModule.reconnecting = false;
		AppConfig.loggedIn = true;
		
		if(!AppConfig.marketVisible){
			dispatchState(false);
			MessageCenter.send(6);	
		}else if(AppConfig.chartVisible){
			// Restores the open chart or the quote list and returns before updateView.
			if(selectedQuote != null){
				selectEntry(selectedQuote.request.product);
			}else{
				requestQuotes((String[]) null, false);
			}
			return true;
		}
		updateView();
		MessageCenter.send(905);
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
            	OrderInfo serverInfo = new OrderInfo();
            	serverInfo.read(in);
            	vector.addElement(serverInfo);
                size -= OrderInfo.size();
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
			OrderInfo info = new OrderInfo();
			info.copyFrom((OrderInfo)vector.elementAt(i));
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
		MessageCenter.send(1157);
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
		RequestPacket2 packet = new RequestPacket2(len);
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
			return sendRequestPacket(packet);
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
					if (calculateRatio(dataList[j]) < calculateRatio(dataList[j - 1]) ) {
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
					manager.quoteArray[i] = new QuoteItem(name, manager.bufferedRecords[i].host, manager.bufferedRecords[i].port,
							NameIndex.initials(Codec.normalize(name)), NameIndex.spelling(name), NameIndex.firstLetter(name));
					if (manager.bufferedRecords[i] != null && manager.bufferedRecords[i].port != null
							&& "0".equals(manager.bufferedRecords[i].port)) {
						manager.quoteArray[i].setPort(manager.bufferedRecords[i].altPort);
					}
				}
			}
			// The sorted list is built only on the first call. Later calls start from the items
			// left by the previous call.
			if (manager.items == null && manager.quoteArray != null) {
				Arrays.sort(manager.quoteArray, new QuoteItemComparator());
				manager.items = Arrays.asList(manager.quoteArray);
			}
			ArrayList list = new ArrayList<>();
			list.addAll(manager.items);
			ArrayList matches = new ArrayList<>();
			String filter = manager.filterText;
			for (QuoteItem item : (ArrayList<QuoteItem>) list) {
				// An empty filter marks nothing.
				if (item != null && item.name.contains(filter) && !filter.equals("")) {
					QuoteItem marked = new QuoteItem();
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
				String name = Codec.stripMark(((QuoteItem) matches.get(0)).name);
				String host = ((QuoteItem) matches.get(0)).getHost();
				String port = ((QuoteItem) matches.get(0)).getPort();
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
			MessageCenter.send(883);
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
		item.copyFrom(ProductRegistry.getInstance().find(k.request.product.id));
		short cycle = k.cycle;
		int days = k.days;
		CalcResult cr = TimeRules.findSchedule(SessionInfo.current, item, cycle);
		// With a day count, the schedule mask is narrowed by that day's column set and the
		// schedule is recomputed. The version is then tracked per product. Without a day count, it
		// is tracked per market date.
		if (days > 0) {
			
			int bitmask = cr.mask;
			ColumnSet s = instance.getColumnSet(days);
			if (s != null) {
				int filtered = s.apply(bitmask);
				item.setMask(filtered);
				cr =TimeRules.findSchedule(SessionInfo.current, item, cycle);
			}
			long currentCachedVersion = ProductRegistry.getInstance().getVersion(k.request.product);
			long newVersion = cr.version;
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
				sendProductRequest(k.request.product.id);
			}
		} else {
			long currentCachedDate = ProductRegistry.getInstance().getDate(item.marketId);
			long newDate = cr.version;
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
			long dayVersion = cr.version;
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
			if (cache2 != null)
				cache2.refresh(cache2.current,marketKey);
			break;
		case 35072:
			if (quoteHandler != null)
				quoteHandler.refresh(quoteHandler.current,marketKey);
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
		// when none matches.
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
					if (id == Integer.parseInt(((DealItem) messageQueue.get(j)).id)) {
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
				MessageCenter.show("\u6ca1\u6709\u65b0\u6d88\u606f\uff01");
			}
		}

		MessageCenter.send(872);
		return true;
	}
}
