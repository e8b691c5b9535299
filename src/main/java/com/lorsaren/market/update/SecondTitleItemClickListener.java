/*
 * Handles taps on second-list rows. After the shared 800 ms debounce it asks the quote handler for
 * the tapped item's news and records the tap in the owner's fields.
 */
package com.lorsaren.market.update;

import android.view.View;
import android.widget.AdapterView;

import com.b.chart.QuoteHandler;
import com.lorsaren.MessageBox;

final class SecondTitleItemClickListener
    implements AdapterView.OnItemClickListener
{

    final NewsView owner;
    private final QuoteHandler data ;

    SecondTitleItemClickListener(NewsView view, QuoteHandler quotehandler)
    {
        this.owner = view;
        this.data = quotehandler;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        NewsView.setSymbolMask(0x7100);
        // 800 毫秒内的重复点击不处理
        if (Math.abs(this.owner.lastClickTime - System.currentTimeMillis()) < 800L)
        {
        	this.owner.lastClickTime = System.currentTimeMillis();
            return;
        }
        // With several pages, the row is marked read and clickAction becomes 3. handleBack then
        // turns that into 4, which reselects savedPosition two rows above the tap, so tapping row
        // 10 returns to row 8. Otherwise the tapped item's title becomes the title.
        if (this.owner.pageList.size() > 1)
        {
        	this.owner.checkedStates.set(position, Boolean.valueOf(true));
        	this.owner.clickAction = 3;
        	this.owner.savedPosition = position - 2;
        } else
        {
        	this.owner.titleText = this.owner.newsData.items[position].title;
        	this.owner.newsAdapter.notifyDataSetChanged();
        }
        MessageBox.sendMessage(86);
        data.requestNews(position);
        this.owner.lastClickTime = System.currentTimeMillis();
    }
}
