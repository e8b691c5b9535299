/*
 * Timer task whose run does nothing when it fires.
 */
package com.b.chart;

import java.util.TimerTask;

final class IdleTask extends TimerTask {
   @Override
   public final void run() {
   }
}
