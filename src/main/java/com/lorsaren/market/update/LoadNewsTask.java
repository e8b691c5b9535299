/*
 * Background task that NewsView's rebuild starts for related news (page type 0xf03). It waits 1500
 * ms when loadingMode is "yes", then on the UI thread either removes the list header and reports
 * that the symbol has no news, or fills the header with the symbol title. In every case it
 * refreshes the owner's title and sets dataLoaded. While dataLoaded is true the rebuild starts no
 * further task, until resetState clears it.
 */
package com.lorsaren.market.update;

import android.os.AsyncTask;
import android.util.Log;

import com.b.chart.QuoteHandler;
import com.lorsaren.MessageBox;
import com.lorsaren.market.JMarketView;

final class LoadNewsTask extends AsyncTask {

    final NewsView owner;

    private LoadNewsTask(NewsView newsList)
    {
        owner = newsList;
    }

    /**
     * The byte argument is ignored; this delegates to the private constructor.
     */
    LoadNewsTask(NewsView newsView, byte byte0)
    {
        this(newsView);
    }

    private String[] waitForLoad()
    {
        try
        {
            // Any other loadingMode returns at once, and an interrupt only ends the wait early;
            // the result is null either way.
            if (owner.loadingMode.equals("yes"))
                Thread.sleep(1500L);
        }
        catch (InterruptedException interruptedexception) { }
        return null;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return waitForLoad();
    }

    @Override
    protected final void onPostExecute(Object aobj)
    {
    	String as[] = (String[])aobj;
        super.onPostExecute(as);
        
        if (owner.pageType == 0xf03)
        {
        	QuoteHandler quotehandler = JMarketView.instance.session.newsHandler;
            if (!quotehandler.hasSymbolNews())
            {
            	owner.titleListView.removeHeaderView(owner.headerView);
            	owner.pendingPosition = -1;
                if (owner.newsData != null) {
                    MessageBox.sendMessage(22);
                    Log.e("SymbolNews", "GetDataTask--------");
                }
				// If the session lookup throws, the page code falls back to 0x7100, so the no-news
				// message is still shown.
				int pageCode;
				try {
					pageCode = JMarketView.instance.session.state;
				} catch (NullPointerException e) {
					Log.d("SymbolNews", "获取当前界面类型失败。", e);
					pageCode = 0x7100;
				}
				if (pageCode == 0x7100) {
                    MessageBox.show("该商品暂无资讯");
                }
            } else
            {
            	owner.headerProgress.setVisibility(8);
            	owner.headerText.setText((new StringBuilder()).append("1\u3000").append(quotehandler.getSymbolTitle()).toString());
            }
            owner.updateTitle();
        }
        owner.dataLoaded = true;
    }
}
