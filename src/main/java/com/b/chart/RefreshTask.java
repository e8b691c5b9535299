/*
 * Timer task that sends QuoteManager's poll request for its owner each time it fires.
 */
package com.b.chart;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
   final QuoteManager owner;

   RefreshTask(QuoteManager owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void run() {
      QuoteManager.sendPollRequest(this.owner);
   }
}
