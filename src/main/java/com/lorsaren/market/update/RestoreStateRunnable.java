/*
 * Posted by NewsView.restoreState to the UI handler. When the saved page code is 28928 or 415, it
 * reopens the matching news screen on the shared quote view and sends the restore message code
 * again. Other page codes do nothing.
 */
package com.lorsaren.market.update;

import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

final class RestoreStateRunnable
    implements Runnable
{

    final NewsView owner;
    private final NewsMemento memento;
    private final int message ;

    RestoreStateRunnable(NewsView view, NewsMemento newsmemento, int i)
    {
        this.owner = view;
        this.memento = newsmemento;
        this.message = i;
    }

    @Override
    public final void run()
    {
    	JMarketView jmarketview = JMarketView.instance;
        if (memento.pageCode == 28928 || memento.pageCode == 415)
        {
            // Navigation news type 3842 opens related news; any other type opens product news.
            switch (JViewQuote.getNavState().getNewsType())
            {
            case 3842:
            	jmarketview.quoteView.openRelatedNews();
                break;

            default:
            	jmarketview.quoteView.openProductNews();
                break;
            }
            MessageBox.sendMessage(message);
        }
    }
}
