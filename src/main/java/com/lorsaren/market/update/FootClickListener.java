/*
 * Handles taps on the news list footer. After the shared 800 ms debounce it asks the quote handler
 * to load more and sets the owner's clickAction to 2, so the next rebuild scrolls to the later
 * rows.
 */
package com.lorsaren.market.update;

import android.view.View;

import com.b.chart.QuoteHandler;
import com.lorsaren.MessageBox;

final class FootClickListener
    implements View.OnClickListener
{

    final NewsView owner;
    private final QuoteHandler data ;

    FootClickListener( NewsView view, QuoteHandler quotehandler)
    {
        this.owner = view;
        this.data = quotehandler;
    }

    @Override
    public final void onClick(View view)
    {
        NewsView.setSymbolMask(0x7100);
        // 800 毫秒内的重复点击不处理
        if (Math.abs(this.owner.lastClickTime - System.currentTimeMillis()) < 800L)
        {
        	// The timestamp moves even for dropped taps, so taps at 0, 500 and 1100 ms handle only
        	// the first.
        	this.owner.lastClickTime = System.currentTimeMillis();
            return;
        }
        MessageBox.sendMessage(86);
        data.loadMore();
        this.owner.clickAction = 2;
        this.owner.newsAdapter.notifyDataSetChanged();
        this.owner.lastClickTime = System.currentTimeMillis();
    }
}
