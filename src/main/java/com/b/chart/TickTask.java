/*
 * Periodic timer task that refreshes the current trend, then either dispatches an action or sends
 * a poll request. The trend refresh needs a state whose high byte matches 33792, an odd pageIndex
 * and a trend manager.
 */
package com.b.chart;

import com.common.AppConfig;

import java.util.TimerTask;

final class TickTask extends TimerTask {
   final QuoteManager owner;

   TickTask(QuoteManager owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void run() {
      // The mask keeps only the high byte, and 33792 has a zero low byte, so any low byte matches.
      if((this.owner.state & 0xff00) == 33792 && this.owner.pageIndex%2 !=0 && this.owner.trendManager != null) {
         this.owner.trendManager.refreshCurrent();
      }
      
      // Without heartbeat mode, pending work wins over polling. In heartbeat mode, pendingCount is
      // ignored: it polls while pageIndex is below 3, and otherwise dispatches and resets
      // pageIndex to 0.
      if(!AppConfig.heartbeatMode && AppConfig.pendingCount != 0) {
          this.owner.dispatchAction();
       } else if(!AppConfig.heartbeatMode || this.owner.pageIndex < 3) {
          QuoteManager.sendPollRequest(this.owner);
       } else {
          this.owner.dispatchAction();
          this.owner.pageIndex = 0;
       }

   }
}
