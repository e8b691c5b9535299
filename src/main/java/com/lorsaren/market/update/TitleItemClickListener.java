/*
 * Handles taps on title-list rows. It hides the list and sets clickAction to 1, then, unless
 * debounced, maps the tap to a news item or to the symbol row.
 */
package com.lorsaren.market.update;

import android.view.View;
import android.widget.AdapterView;

import com.b.chart.QuoteHandler;
import com.lorsaren.MessageBox;

final class TitleItemClickListener
    implements AdapterView.OnItemClickListener
{

    final NewsView owner;
    private final QuoteHandler data ;

    TitleItemClickListener( NewsView view, QuoteHandler quotehandler)
    {
        this.owner = view;
        this.data = quotehandler;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        NewsView.setSymbolMask(0x7100);
        // The list is hidden and clickAction is set even when the tap is debounced.
        this.owner.titleListView.setVisibility(8);
        this.owner.clickAction = 1;
        // 800 毫秒内的重复点击不处理
        if (Math.abs(this.owner.lastClickTime - System.currentTimeMillis()) >= 800L) {
            // In related news with a symbol row, that row sits at position 0, so positions shift
            // down by one. Position -1 then means the symbol row, which refreshes the symbol's
            // news instead of requesting an item.
            if (data.hasSymbolNews() && this.owner.pageType == 0xf03)
                position--;
            this.owner.newsAdapter.notifyDataSetChanged();
            MessageBox.sendMessage(86);
            if (position == -1) {
            	this.owner.titleText = data.getSymbolTitle();
                this.owner.refreshSymbolTitle();
            } else {
            	this.owner.titleText = this.owner.newsData.items[position].title;
                data.requestNews(position);
            }
        }
        this.owner.lastClickTime = System.currentTimeMillis();
    }
}
