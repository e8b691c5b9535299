/*
 * Keeps a push-notification connection alive and handles its packets. The constructor makes itself
 * the static instance and creates a PushGate and a PushServer. sendPacket serializes outgoing
 * requests and hands them to pushServer; each successful send restarts a 20-second repeating
 * heartbeat timer. handlePacket dispatches on the header type: login replies, message pushes that
 * are broadcast and acknowledged, heartbeat replies, and packets carrying a new server address
 * that trigger a reconnect. Heartbeats reuse the login body.
 */
package com.b.chart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garsanex.model.PushHeader;
import com.garsanex.model.PushMessage;
import com.client.chart.model.PushPacket;
import com.client.data.PushMessageDao;
import com.net.Request;
import com.common.AppConfig;
import com.common.Codec;
import com.lorsaren.JMain;
import com.lorsaren.market.JMarketView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {
	public PushGate pushGate = null;
    public PushServer pushServer = null;
    /**
     * Set to whichever PushManager was constructed most recently.
     */
    public static PushManager instance = null;//单例模式
    public boolean registered = false;
    /**
     * Counts heartbeat attempts, whether or not they succeed.
     */
    public int sendCount = 0;
    private int pushId = -1;
	PushMessage pushMessage;
	/**
	 * Message ids acknowledged in this process, stored as boxed Integers in a raw list.
	 */
	public ArrayList sentIds = new ArrayList();
	JSONObject pushJson;
	private Context context;
	
    public PushManager(Context context){
		this.context = context;
		instance = this;
	
		// 初始化
		if(pushGate == null){
			pushGate = new PushGate(this);
		}
		
		if(pushServer == null){
			pushServer = new PushServer(this);
		}
    }
    
    private Timer heartbeatTimer;
	private HeartbeatTask heartbeatTask;
	
	/**
	 * Returns true only when pushServer.send reports success. The heartbeat is stopped before
	 * every attempt and restarted only on success, so after a failure no heartbeat runs. Without a
	 * socket it starts a connect and returns false; this request is not sent.
	 */
	private boolean sendPacket(Request request) {
		// 关闭连接时,关闭重连倒计时
		if(pushServer == null ){
			stopHeartbeat();
			return false;
		}
		if(pushServer.socket == null){
			pushServer.connect();
			return false;
		}
		stopHeartbeat();
		// 重置倒计时
		if (request != null) {
			boolean sent = false;
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;
			try {
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				// The whole packet is built in memory so that it goes out in one send call.
				request.writeTo(dos);
				
				sent = pushServer.send(bos.toByteArray());
				if(sent ){
					startHeartbeat();
					return true;
				}
				System.out.println("====请求发送失败！！！====");
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if(bos != null){
						bos.close();
					}
					if(dos != null){
						dos.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Runs on the timer thread. It builds a type 7 packet whose length is the body plus the
	 * header, for example a 40-byte body gives 40 + PushHeader.SIZE.
	 */
	static boolean sendHeartbeat(PushManager pushManager) {
		pushManager.sendCount++;
		
		PushPacket request = new PushPacket();
		request.header = new PushHeader();
		request.header.type = 7;
		request.body = buildLoginPacket();
		request.header.length = request.body.length + PushHeader.SIZE;
		
		return pushManager.sendPacket(request);
	}
	
	// 发送ACK
	private static byte[] buildAckPacket(int id){
		byte[] bPacket = null;
		JSONObject json = new JSONObject();
		try {
			json.put("imei", AppConfig.imei);
			json.put("id",String.valueOf(id));
			bPacket = Codec.toBytes(Codec.encode(json).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bPacket;
	}
	
	// 构造请求数据包
	static byte[] buildLoginPacket(){
		byte[] bPacket = null;
		// 用json来封装数据
		JSONObject json = new JSONObject();
		try {
			json.put("imei", AppConfig.imei);
			json.put("user_name", AppConfig.imei);
			bPacket = Codec.toBytes(Codec.encode(json).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bPacket;
	}
	
	/**
	 * Synchronized so that callers and the timer thread cannot interleave. Any existing timer is
	 * cancelled first, so at most one heartbeat timer runs at a time. The first run comes after 20
	 * seconds, then every 20 seconds.
	 */
	private void startHeartbeat() {
		synchronized (this) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
				heartbeatTask = null;
			}
			heartbeatTimer = new Timer();
			heartbeatTask = new HeartbeatTask(this);
			heartbeatTimer.schedule(heartbeatTask, 20000L, 20000L);
		}
	}
	
	public final void stopHeartbeat() {
		synchronized (this) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
				heartbeatTask = null;
			}
		}
	}
	
	 /**
     * 事件处理
     * 		接收服务器数据包
     * @param paramArray 数据包
     * @param header PushGate包头
     */
	public final void handlePacket(byte[] paramArray ,PushHeader header) {
		// 登录
		if(header.type == 4){
			if (paramArray != null && paramArray.length != 0) {
				startHeartbeat();
			}
			registered = true;
		// 消息推送
		}else if(header.type == 5){
			if (paramArray != null && paramArray.length != 0) {
				String msg = Codec.toText(paramArray);
				System.out.println("PushServer消息推送：" + msg);
				
				try {
					// Every field is read as a String. A missing key or a bad cast throws, and the
					// packet is then dropped without a broadcast or an ack.
					pushJson = new JSONObject(msg);
					pushMessage = new PushMessage(2,
							Integer.parseInt((String)pushJson.get(
									"info_id")),(String)pushJson.get("title"),
									(String)pushJson.get("content"),
									(String)pushJson.get("create_time"),
									(String)pushJson.get("info_type"));
					pushId = pushMessage.id;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				Log.e("PushServer消息推送：", "两个就说明ID不存在，一个就说明存在" + pushMessage.id);
				// 如果数据库中没有该消息id,发送广播
				if(! PushMessageDao.getInstance(context).contains(String.valueOf(pushMessage.id))){
					
					Log.e("PushServer消息推送：", "广播" + pushMessage.id);
					Intent intent = new Intent(context.getPackageName() + ".action." + "PUSHMESSAGE.SHOW");
					Bundle bundle = new Bundle();
					bundle.putInt("id", pushId);
					bundle.putString("sender", "");
					bundle.putString("create_time", pushMessage.createTime);
					bundle.putString("content", pushMessage.content);
					bundle.putString("info_id", pushMessage.id + "");
					bundle.putString("info_type", pushMessage.infoType);
					bundle.putString("info_title", pushMessage.title);
					intent.putExtras(bundle);
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
					Log.e("PushServer消息推送：", "广播");
					// 发送ACK
					PushPacket ack = new PushPacket();
					ack.header = new PushHeader();
					ack.header.type = 6;
					ack.body = buildAckPacket(pushId);
					ack.header.length = ack.body.length + PushHeader.SIZE;
					sendPacket(ack);
					sentIds.add(pushId);
					PushMessageDao.getInstance(context).add(pushMessage.id);
				}
			}
		}else if(header.type == 8){
			// The heartbeat reply is only printed, and only when neither JMain.current nor
			// JMarketView.instance is set.
			if (paramArray != null && paramArray.length != 0 
					// 没有进入分时图界面且没有在K线图界面
					&& JMain.current == null 
					&& JMarketView.instance == null) {
				String msg = Codec.toText(paramArray);
				System.out.println("PushServer心跳包：" + msg);
			}
		}else{
			// Any other type carries a JSON body with ip and port strings. These are stored in
			// AppConfig, and the reconnect runs even if parsing them failed.
			if (paramArray != null && paramArray.length != 0) {
				String msg = Codec.toText(paramArray);
				
				try {
					JSONObject json = new JSONObject(msg);
					AppConfig.serverIp = (String) json.get("ip");
					AppConfig.serverPort = (String) json.get("port");
				} catch (Exception e) {
					e.printStackTrace();
				}
				pushServer.reconnect();
			}
		}
	}
}
