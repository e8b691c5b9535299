package com.b.chart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.chart.model.AlertList;
import com.garsanex.model.AuthResult;
import com.garsanex.model.Callback;
import com.garsanex.chart.model.ErrorReply;
import com.garsanex.model.Frame;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.chart.model.LogoutAck;
import com.garsanex.chart.model.Message;
import com.garsanex.model.OrderItem;
import com.garsanex.model.OrderRequest;
import com.garsanex.model.PacketBuilder;
import com.garsanex.chart.model.PriceLevel;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.chart.model.ProtocolVersion;
import com.garsanex.model.PushMessage;
import com.garsanex.chart.model.RecordList;
import com.garsanex.model.Request;
import com.garsanex.chart.model.ServerClock;
import com.garsanex.chart.model.SubscribeRequest;
import com.garsanex.chart.model.UserInfo;
import com.garsanex.parse.ResponseParser;
import com.garsanex.push.PushHistory;
import com.garsanex.push.PushStore;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JQuoteEWS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Dispatches packets from the quote connection (chartModule) and the trade connection
 * (alertHandler2). The static instance is what some branches use to reach the live quote
 * connection.
 */
public class QuoteManager {
	public static QuoteManager instance;
	private Context context;
	public int notifyType;
	int heartbeatValue;
	int sessionId;
	public KLineData currentQuote = null;
	public int state = 0;
	public AlertHandler alertHandler = null;
	public QuoteHandler quoteHandler = null;
	public AccountHandler accountHandler = null;
	public HeartbeatHandler heartbeatHandler = null;
	public TrendManager cache2 = null;
	public HistoryBuffer historyBuffer = null;
	public TradeConnection alertHandler2 = null;
	public QuoteConnection chartModule = null;
	public UserInfo userInfo = null;
	public String[] addresses = null;
	public int selectedIndex = 0;
	public int lastOffset = 0;
	private PriceLevel[] priceLevels;
	private String lastContent;
	public LinkedList messageQueue;
	private String firstEntryKey;
	public String infoType;
	public String infoText;
	public String headerText;
	public String footerText;
	public String footer;
	public ArrayList history2;
	public ArrayList cancelledOrders;
	public boolean uploading;

	/**
	 * Before looking at the result code, this always points the shared connection settings at the
	 * trade endpoints, then resets and disconnects the trade connection. Unlisted result codes get
	 * only that step. Always returns true.
	 */
	protected final boolean handleAuthResult(byte[] c, AuthResult in) {
		AppConfig.getInstance().connection.configure(alertHandler2.host,
				alertHandler2.port, alertHandler2.backupHost,
				alertHandler2.backupPort, alertHandler2.timeout, false);

		alertHandler2.resetState();
		alertHandler2.disconnect();
		if (in.result == 0) {
			MessageBox.show(87);
		} else if (in.result == 1) {
			MessageBox.show("正在处理认证数据...", 1365);

			alertHandler2.clearRequests();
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

			alertHandler2.clearRequests();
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
		AppConfig.getInstance().connection.configure(chartModule.host,
				chartModule.port, chartModule.backupHost,
				chartModule.backupPort, chartModule.timeout, false);
		chartModule.resetState();
		// Records the login time only once; a nonzero value is never overwritten here.
		if (AppConfig.getInstance().connection.loginTime == 0L) {
			AppConfig.getInstance().connection.loginTime = ServerClock.startTime;
		}
		// unpack the body according to the header flags
		if ((frame.flags & 0xf0) > 0) {
			c = Codec.decompress(c);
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

				chartModule.disconnect();
				if (JMain.loggedIn) {
					JMarketView.current.backToLogin();
				}

			} else if (frame.command.requestType == 126) {

				// The server rejected the handshake, so the code falls back to protocol version 1.
				// The cleared handshake version is saved before the login is resent, so the
				// rejected value is not reused.
				AppConfig.getInstance().settings.handshakeVersion = 0;
				AppConfig.getInstance().settings.save();
				Protocol.setVersion(1);

				Request request = buildRequest(AppConfig.getInstance().userConfig.loginData);

				chartModule.send(request);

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
					if (instance.chartModule != null) {
						if (instance.chartModule.socketThread != null) {
							instance.chartModule.socketThread.running = false;
							instance.chartModule.socketThread.reading = false;
							instance.chartModule.stopHeartbeat();
							instance.chartModule.clearRequests();
						}
						instance.chartModule.disconnect();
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

			return loadQuotes(data);
		} else if (frame.command.type == 3) {
			MessageBox.show(87);
			JMain.loggedIn = false;

			JMarketView.current.backToLogin();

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

				chartModule.send(request);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (frame.command.type == 1) {
			try {
				heartbeatValue = data.readInt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;

		} else if (frame.command.type == 59) {
			Log.e("fool", "===回包=enPRTReqTradeTime==========");

			return handleTradeTime(data, frame);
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

			if (instance.chartModule.socketThread != null) {
				instance.chartModule.socketThread.running = false;
				instance.chartModule.socketThread.writing = false;
				instance.chartModule.socketThread.reading = false;
				instance.chartModule.socketThread.listener = null;

				instance.chartModule.clearRequests();
				instance.cancelPolling();
				instance.chartModule.stopHeartbeat();
				instance.chartModule.socketThread.stop();
				instance.chartModule.socketThread.receiver.stop();
				instance.chartModule.socketThread.receiver = null;

				instance.chartModule.socketThread = null;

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
						.find(heartbeatHandler.records[0].quote.code.symbol).precision;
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
				return handleMarketPush(data, frame);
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

				ResponseParser updateCount = new ResponseParser(s);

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
			priceLevels = new PriceLevel[num];
			for (int i = 0; i < num; i++) {
				priceLevels[i] = new PriceLevel();
				priceLevels[i].read(data);

			}
			System.out.println();
			// After the levels are stored, a type 56 request is sent back, but only while
			// connected.
			Message frame2 = new Message();
			frame2.header = new Header();
			frame2.header.command.type = 56;
			frame2.header.command.requestType = 56;
			frame2.header.command.sessionId = sessionId;
			frame2.header.length = 19;
			if (AppConfig.connected) {
				send(frame2);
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
			if (JQuoteEWS.current != null) {
				JQuoteEWS.current.onOrderCancelled(list.records[0]);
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

			String identityID[] = { d.title, d.content };

			Log.e("阿明消息推送：", "两个就说明ID不存在，一个就说明存在" + d.pushId);
			// 消息去重
			if (PushHistory.getInstance(context).contains(
					String.valueOf(d.pushId))) {
				return false;
			}
			Log.e("阿明消息推送：", "广播" + d.pushId);
			PushHistory.getInstance(context).add(d.pushId);

			boolean showAppName;
			int iType;
			// Info type "1" is a system message, and any other type is treated as news. When the
			// user is not logged in, the message goes to PushStore and the broadcast asks for the
			// app name to be hidden.
			if (d.infoType.equals("1")) {
				AppConfig.getInstance().pushFlags.systemUnread = 1;
				if (isLoggedIn()) {
					if (AppConfig.getInstance().settings.systemPushEnabled == 1) {

						cancelledOrders.add(identityID);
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
							new PushMessage(1, 88,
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
				if (isLoggedIn()) {
					if (AppConfig.getInstance().settings.newsPushEnabled == 1) {
						String[] identityID1 = { d.title,
								new StringBuilder(String.valueOf(d.time))
										.append(d.content).toString(),
								firstEntryKey };
						history2.add(identityID1);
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
				return send(backFrame);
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
		boolean r1 = false;
		// Only the high byte of state picks the handler: 0x7000 and 0x8800 go to the heartbeat
		// handler, 0x7100 to historyBuffer, 0x7200 to cache2, 0x8400 to alertHandler, 0x8900 to
		// quoteHandler, and 0x8F00 to accountHandler. The low byte is ignored.
		switch (state & 0xff00) {
		case 28672:
		case 34816:
			if (heartbeatHandler != null) {
				r1 = heartbeatHandler.parse(data, frame);

			}
			break;

		case 28928: {

			if (historyBuffer != null) {
				r1 = historyBuffer.handle(data, frame);
			}

		}
			break;
		case 29184: {

			if (cache2 != null) {
				r1 = cache2.handle(data, frame);
			}

		}
			break;
		case 33792: {
			if (alertHandler != null) {
				r1 = alertHandler.handle(data, frame);
			}

		}
			break;
		case 35072: {

			if (quoteHandler != null) {
				r1 = quoteHandler.handle(data, frame);
			}
		}
			break;

		case 36608: {

			if (accountHandler != null) {
				r1 = accountHandler.handle(data, frame);
			}

		}
			break;
		default:
			break;
		}
		// Packets that reach the switch always report true, whether or not a handler read them.
		boolean result;
		if (r1) {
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
			return send(orderRequest);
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
					return send(subRequest);
				}
				return true;
			}
			MessageBox.show(87);
		}
		return i != 0;
	}

}
