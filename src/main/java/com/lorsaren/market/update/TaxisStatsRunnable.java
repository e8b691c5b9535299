/*
 * Runnable that sends message 6 through MessageBox; run does not read the activity reference it
 * was built with.
 */
package com.lorsaren.market.update;

import com.lorsaren.MessageBox;

final class TaxisStatsRunnable
    implements Runnable
{

    final TaxisTableActivity activity;

    TaxisStatsRunnable(TaxisTableActivity taxistableactivity)
    {
    	activity = taxistableactivity;
    }

    @Override
    public final void run()
    {
        MessageBox.sendMessage(6);
    }
}
