/*
 * Timer task that calls refreshAllModules on its owning QuoteManager each time it fires.
 */
package com.b.chart;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
   final QuoteManager owner;

   RepaintTask(QuoteManager owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.refreshAllModules();
   }
}
