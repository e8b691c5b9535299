/*
 * Timer task that calls TrendManager.extendToSession for its owner only while the owner's owner
 * has state exactly 33792; any other state makes a run do nothing.
 */
package com.b.chart;

import java.util.TimerTask;

final class StatusCheckTask extends TimerTask {
    final TrendManager owner;

    StatusCheckTask(TrendManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        if(this.owner.owner.state == 33792) {
            TrendManager.extendToSession(this.owner);
        }
        
    }
}
