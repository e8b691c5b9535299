/*
 * Timer task that sends one heartbeat through the given PushManager each time it runs.
 */
package com.b.chart;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {

	final PushManager manager;
	HeartbeatTask(PushManager manager) {
		this.manager = manager;
	}
	
	@Override // 心跳机制
	public final void run() {
		PushManager.sendHeartbeat(manager);
	}
}
