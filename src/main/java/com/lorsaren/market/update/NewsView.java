/*
 * Shows a news screen: a list of titles built from a NewsList, in either titleListView or
 * secondTitleListView, and a scroll view holding one article's text. loadNews dispatches on a
 * message code to rebuild rows, restore cached read flags, show an article or reset. It relies on
 * setNewsData having supplied newsData and pageList first. The click listeners and LoadNewsTask
 * change this view's package fields (clickAction, lastClickTime, titleText, savedPosition,
 * checkedStates), and the next rebuild reads them to choose a list and a scroll position.
 * saveState and restoreState carry this state through a NewsMemento.
 */
package com.lorsaren.market.update;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.AppConfig;
import com.b.chart.QuoteHandler;
import com.b.chart.QuoteManager;
import com.garsanex.chart.model.NewsList;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.widget.LinearLayout2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * 资讯（Infomation）
 */
public final class NewsView extends NewsBaseView {

    /**
     * Changed only through the synchronized setSymbolMask; each click listener sets it to 0x7100
     * before acting.
     */
    private static int sSymbolMask = 0xff01;
    /**
     * Footer with a load-more target. applyState attaches it only to secondTitleListView and
     * removes it at the start of every rebuild.
     */
    private View footerView;
    /**
     * Header row for related news. applyState adds it to titleListView, and LoadNewsTask removes
     * it when the symbol has no news.
     */
    View headerView;
    /**
     * 标题
     */
    public ArrayList newsRows;

    public ScrollView scrollView;
    /**
     * Row to select in the second list when clickAction is 4; a second-list click stores the
     * tapped position minus 2.
     */
    int savedPosition;
    private HashMap rowMap;
    Vector pageList;
    /**
     * Last list interaction: -1 none or after back, 1 title-list tap, 2 footer load-more, 3
     * second-list tap, 4 back from a second-list article. applyState turns 1, 2 and 4 into a
     * scroll position.
     */
    int clickAction;
    /**
     * One Boolean read flag per row position, indexed like the rows.
     */
    public ArrayList checkedStates;

    public ListView titleListView;
    public ListView secondTitleListView;
    private Handler uiHandler;
    /**
     * Read flags supplied through setCachedChecked or a memento. Message 23 copies them into
     * checkedStates, and resetState clears them in place.
     */
    private boolean[] cachedChecked;
    /**
     * False until LoadNewsTask finishes; while false, each rebuild of a single 0xf03 page starts a
     * new task.
     */
    boolean dataLoaded;
    /**
     * Set by enableSecondList; for page type 0xf02 it sends single-page results to
     * secondTitleListView.
     */
    private boolean useSecondList;
    /**
     * Set by setSymbolInfo and reset to -1 by LoadNewsTask when the symbol has no news.
     */
    int pendingPosition;
    /**
     * Debounce timestamp in milliseconds, shared by all three click listeners.
     */
    long lastClickTime;
    // 资讯类型：0xf01 新闻，0xf02 商品，0xf03 关联
    int pageType;
    /**
     * Title of the current list or article. updateTitle and message 38 cut it at the first '['
     * before adding their own suffix.
     */
    String titleText;
    private String defaultTitle;
    private String symbolCode;
    /**
     * When it equals "yes", LoadNewsTask waits 1500 ms and the header shows a progress indicator
     * meanwhile.
     */
    String loadingMode;
    private String queryText;
    private View noNewsView;
    TextView headerText;
    ProgressBar headerProgress;
    private TextView contentText;
    private Button titleButton;
    /**
     * Must be set by setNewsData or a memento before loadNews rebuilds rows or updateTitle runs,
     * because both read items directly.
     */
    NewsList newsData;
    private ActivityInterface activity;
    NewsAdapter newsAdapter;

    public NewsView(View view, ActivityInterface activity) {
        super(view, null);
        clickAction = -1;
        checkedStates = new ArrayList();
        titleListView = null;
        secondTitleListView = null;
        uiHandler = new Handler();
        cachedChecked = null;
        dataLoaded = false;
        useSecondList = false;
        pendingPosition = -1;
        lastClickTime = 0L;
        pageType = 0xf01;
        titleText = "新闻资讯";
        defaultTitle = "新闻资讯";
        symbolCode = "";
        loadingMode = "";
        queryText = "";
        noNewsView = null;
        headerText = null;
        headerProgress = null;
        contentText = null;
        titleButton = null;
        newsData = null;
        this.activity = null;
        newsAdapter = null;
        // The activity must be assigned before initViews, which uses it for the adapter and for
        // the layout inflater.
        this.activity = activity;
        initViews(view);
    }

    /**
     * Same setup as the other constructor, except that the market view is also passed to the base
     * class.
     */
    public NewsView(View view, JMarketView jmarketview) {
        super(view, jmarketview);
        clickAction = -1;
        checkedStates = new ArrayList();
        titleListView = null;
        secondTitleListView = null;
        uiHandler = new Handler();
        cachedChecked = null;
        dataLoaded = false;
        useSecondList = false;
        pendingPosition = -1;
        lastClickTime = 0L;
        pageType = 0xf01;
        titleText = "新闻资讯";
        defaultTitle = "新闻资讯";
        symbolCode = "";
        loadingMode = "";
        queryText = "";
        noNewsView = null;
        headerText = null;
        headerProgress = null;
        contentText = null;
        titleButton = null;
        newsData = null;
        activity = null;
        newsAdapter = null;
        activity = jmarketview;
        initViews(view);
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string, shifts it forward 8 hours and formats it back with
     * the same pattern. For example 23:30:00 becomes 07:30:00 on the next day. A string that fails
     * to parse yields an empty string.
     */
    public static String formatNewsTime(String s)
    {
    	SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    	Date date = null;
        try {
			date = simpledateformat.parse(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String dateTime = "" ;
		
		if (date != null) {
			Calendar calendar = Calendar.getInstance() ;
			calendar.setTime(date) ;
			calendar.add(Calendar.HOUR_OF_DAY, 8) ;
			dateTime = simpledateformat.format(calendar.getTime()) ;
		}
		return dateTime;
    }

    /**
     * Static, so it works on the shared JMarketView instance: it shows a confirmation, reloads the
     * news handler and sends message 87.
     */
    public static void refresh()
    {
        QuoteManager session = JMarketView.instance.session;
        MessageBox.show("已刷新");
        session.newsHandler.reload();
		MessageBox.sendMessage(87);
    }

    public static synchronized void setSymbolMask(int i)
    {
        sSymbolMask = i;
    }

    /**
     * Creates the row list and adapter and looks up the list and article views. It also inflates
     * the header and footer without attaching them; applyState attaches them where needed.
     */
    private void initViews(View view)
    {
    	JMarketView.viewMode = 2;
        newsRows = new ArrayList();
        newsAdapter = new NewsAdapter(this, activity);
        contentText = (TextView)view.findViewById(R.id.t_newstext);
        scrollView = (ScrollView)view.findViewById(R.id.ScrollView001);
        titleListView = (ListView)view.findViewById(R.id.listnewstitle);
        secondTitleListView = (ListView)view.findViewById(R.id.listsecondnewstitle);
        footerView = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.layout_newsfoot, null, false);
        headerView = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.layout_newhead, null, false);
        headerText = (TextView)headerView.findViewById(R.id.tvhead);
        headerProgress = (ProgressBar)headerView.findViewById(R.id.pbhead);
        noNewsView = view.findViewById(R.id.layout_nonews);
        // 200 matches the row cap in applyState, so checkedStates.set works for every row position
        // that can be shown.
        for (int j = 0; j < 200; j++)
            checkedStates.add(j, Boolean.valueOf(false));

        setTitle("新闻资讯");
    }

    /**
     * Synchronized against setNewsData, so a rebuild never sees one field changed without the
     * other. Unknown codes return false and change nothing. Codes 22 and 23 leave the switch and
     * run the rebuild below, while 38 and 898 return early.
     */
    private synchronized boolean applyState(int i, String s)
    {
        boolean flag = false;
        QuoteHandler quotehandler = JMarketView.instance.session.newsHandler;
        queryText = s;
        switch (i) {
        case 22:
            break;

        case 23:
            // Only the first 200 rows are shown and have a read-state slot; cachedChecked must
            // hold at least as many entries as those rows.
            for (int l = 0; l < Math.min(newsData.items.length, 200); l++)
            {
                checkedStates.set(l, cachedChecked[l]);
            }
            Log.e("SymbolNews", "使用缓存的新闻资讯");
            break;

        case 38:
            // Article mode: only the scroll view stays visible, and its text comes from the second
            // loadNews argument.
            scrollView.setVisibility(0);
            secondTitleListView.setVisibility(8);
            titleListView.setVisibility(8);
            contentText = (TextView)rootView.findViewById(R.id.t_newstext);
            contentText.setText(queryText);
            contentText.invalidate();
            MessageBox.sendMessage(87);
            // Drops a "[...]" range suffix so the button shows the bare title; "新闻资讯 [1-20]"
            // becomes "新闻资讯".
            if (pageType != 0xf02) {
                int bracket = titleText.indexOf('[');
                setTitle(bracket != -1 ? titleText.substring(0, bracket).trim() : titleText);
            }
            return true;

        case 898:
            resetState();
            // 3842 is 0xf02, and only that type shows the no-news panel, although both paths
            // return true.
            if (pageType == 3842)
            {
                noNewsView.setVisibility(0);
                return true;
            }
            return true;

        default:
            return flag;
        }

        scrollView.setVisibility(8);
        noNewsView.setVisibility(8);
        // The rebuild needs at least one item, because items[0] is read to choose the row format.
        int j = newsData.items.length;
        if (j > 200) {
            j = 200;
        }
        newsRows.clear();
        
        String time = "" ;
        String content = "" ;
        
        // 无发布时间的资讯只显示序号和标题
        if ("1970-01-01 00:00:00".equals(newsData.items[0].time)) {
	        for (int k = 0; k < j; k++)
	        {
	            rowMap = new HashMap();
	            rowMap.put("time", " ");
	            content = new StringBuilder().append(k + 1).append("　").append(newsData.items[k].title).toString();
	            rowMap.put("content", content);
	            if (quotehandler.hasSymbolNews() && pageType == 0xf03) {
	                content = new StringBuilder().append(k + 2).append("　").append(newsData.items[k].title).toString();
	                rowMap.put("content", content);
	            }
	            newsRows.add(rowMap);
	        }
	
	        titleText = "新闻资讯";
        } else {
        	for (int k = 0; k < j; k++)
            {
        		content = newsData.items[k].title ;
        		time = formatNewsTime(newsData.items[k].time) ;
        		
        		// Outside 0xf02 the index goes in front of the time, so the first row's time reads
        		// "1、" followed by the shifted time.
        		if (pageType != 0xf02) {
        			time = new StringBuilder().append(k + 1).append("、").append(time).toString();
        		}
        		
                rowMap = new HashMap();
                rowMap.put("time", time);
                rowMap.put("content", content);
                newsRows.add(rowMap);
            }
        }

        // Removed before branching so that a rebuild never leaves two footers.
        secondTitleListView.removeFooterView(footerView);
        int size = pageList.size();
        // More than one page always uses the second list; a single page or an empty page list
        // decides by page type below.
        if (size > 1)
        {
            titleListView.setVisibility(8);
            secondTitleListView.setVisibility(0);
            // The footer appears only when the row count is a full multiple of 20 below the cap:
            // 40 rows get it, 45 or 200 rows do not.
            if (j < 200 && j >= 20 && j % 20 == 0)
                secondTitleListView.addFooterView(footerView);
            secondTitleListView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
        } else
        if (size <= 1)
        {
            if (size == 1)
                switch (pageType)
                {
                case 3841: 
                    flag = true;
                    break;

                case 3842: 
                    // With useSecondList, flag stays false so the second list shows, and
                    // refreshSymbolTitle re-requests the symbol's news.
                    if (useSecondList) {
                        refreshSymbolTitle();
                        break;
                    }
                    flag = true;
                    break;

                case 3843: 
                    if (!dataLoaded)
                    {
                        // The header is attached only once per reset. The adapter is cleared
                        // before the header is added and is set again after the branch.
                        if (titleListView.getHeaderViewsCount() == 0)
                        {
                            titleListView.setAdapter(null);
                            titleListView.addHeaderView(headerView);
                        }
                        // dataLoaded stays false until the task's onPostExecute, so any rebuild in
                        // the meantime starts another task.
                        LoadNewsTask newsLoadTask = new LoadNewsTask(this, (byte)0);
                        newsLoadTask.execute(new Void[0]);
                        if ("yes".equals(loadingMode))
                        {
                            headerProgress.setVisibility(0);
                            headerText.setText("网络数据请求中...");
                        }
                    }
                    flag = true;
                    break;

                default:
                    flag = true;
                    break;
                }
            else
                flag = true;
            if (flag)
            {
                titleListView.setVisibility(0);
                secondTitleListView.setVisibility(8);
            } else
            {
                titleListView.setVisibility(8);
                secondTitleListView.setVisibility(0);
            }
            (flag ? titleListView : secondTitleListView).setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
        }
        switch (clickAction)
        {
        case 2:
            // The count includes the footer. With 40 rows plus the footer (41), this selects
            // position 20, the start of the last 20 rows.
            secondTitleListView.setSelection(secondTitleListView.getCount() - 21);
            break;

        case 4:
            // savedPosition was set by the second-list tap as the tapped row minus 2.
            secondTitleListView.setSelection(savedPosition);
            break;

        case 1:
            secondTitleListView.setSelection(0);
            break;

        case 3:
        default:
            break;
        }
        // Recreated on each rebuild so they hold the current news handler.
        titleListView.setOnItemClickListener(new TitleItemClickListener(this, quotehandler));
        secondTitleListView.setOnItemClickListener(new SecondTitleItemClickListener(this, quotehandler));
        footerView.setOnClickListener(new FootClickListener(this, quotehandler));
        updateTitle();
        MessageBox.sendMessage(87);
        MessageBox.sendMessage(87);
        return true;
    }

	/**
	 * Sets the title to the bare title plus a "[1-N]" range. N is the item count, plus one for the
	 * symbol row when symbol news exists, no tap has happened yet and the page is not 0xf01. For
	 * 20 items with a symbol row this gives "[1-21]". Page type 0xf02 keeps its title.
	 */
	final void updateTitle() {
		if (pageType != 0xf02) {
			StringBuffer stringbuffer = new StringBuffer();
			String title = "";

			if ("".equals(titleText.trim()))
				title = defaultTitle;
			else
				title = titleText;

			// Cutting off the old suffix keeps repeated calls from stacking ranges.
			int bracket = title.indexOf('[');
			if (bracket != -1)
				title = title.substring(0, bracket).trim();
			else
				title = title.trim();
			QuoteHandler quotehandler = JMarketView.instance.session.newsHandler;
			int j = newsData.items.length;
			if (quotehandler.hasSymbolNews() && clickAction == -1 && pageType != 0xf01)
				j++;
			stringbuffer.append("1").append("-").append(j);
			setTitle(title + " [" + stringbuffer.toString() + "]");
		}
	}

    public final void setPageType(int i)
    {
        pageType = i;
    }

    public final void setSymbolInfo(int i, String s, String s1)
    {
        pendingPosition = i;
        loadingMode = s1;
        symbolCode = s;
        Log.d("SymbolNews", "(" + pendingPosition + "," + symbolCode + "," + loadingMode + ")");
    }

    public final void setTitleButton(Button button)
    {
        titleButton = button;
    }

    /**
     * Both must be set before loadNews is called with 22 or 23.
     */
    public final synchronized void setNewsData(NewsList m, Vector vector)
    {
        pageList = vector;
        newsData = m;
    }

    /**
     * The field pairs mirror saveState.
     */
    @SuppressWarnings("unchecked")
	public final void restoreState(NewsMemento newsmemento)
    {
    	
        // A null memento leaves the view unchanged. A memento lacking newsData or pageList only
        // copies its fields and triggers no reload.
        if (newsmemento != null) {
        	savedPosition 	= newsmemento.currentPosition;
            clickAction 	= newsmemento.clickAction;
            cachedChecked 	= newsmemento.cachedChecked;
            checkedStates 	= newsmemento.checkedStates;
            
            newsData 	= newsmemento.newsData;
            pageList 	= newsmemento.pageList;
            queryText 	= newsmemento.queryText;
            pageType 	= newsmemento.newsType;
            defaultTitle = newsmemento.secondTag;
            titleText 	= newsmemento.firstTag;
            if (newsData != null && pageList != null) {
                // 38 re-shows the saved article text and 22 rebuilds the list. The code is sent
                // now, and RestoreStateRunnable sends it again when the saved page code matches.
                int i = 22;
                if (!"".equals(queryText))
                    i = 38;
                uiHandler.post(new RestoreStateRunnable(this, newsmemento, i));
                MessageBox.sendMessage(i) ;
                Log.i("SymbolNews", "加载资讯备份信息。");
            }
        }
    }

    @Override
    public final void setOnPageListener(PageListener listener)
    {
        // Only a LinearLayout2 root can take a page listener; other roots ignore it.
        if (rootView instanceof LinearLayout2)
            ((LinearLayout2)rootView).setPageListener(listener);
    }

    public final void setTitle(CharSequence charsequence)
    {
        // Null falls back to the default news title. The value also becomes defaultTitle, which
        // updateTitle uses when titleText is empty.
        if (charsequence == null)
            charsequence = "新闻资讯";
        defaultTitle = charsequence.toString();
        int i;
        try
        {
            // The button text changes only on a 0xf01 page, when the session state's high byte
            // gives 28928 (0x7100, e.g. state 0x7105), or when the session cannot be read.
            if (pageType == 0xf01)
                i = 28928;
            else
                i = JMarketView.instance.session.state & 0xff00;
        }
        catch (NullPointerException nullpointerexception)
        {
            Log.d("SymbolNews", "获取当前界面类型失败，初始化未完成 。");
            i = 28928;
        }
        if (titleButton != null && i == 28928)
        {
            titleButton.setText(charsequence);
        }
    }

    public final void setCachedChecked(boolean aflag[])
    {
        cachedChecked = aflag;
    }

    /**
     * Steps clickAction back: 3 becomes 4 so the next rebuild restores savedPosition, and -1, 1, 2
     * and 4 become -1. Returns true when the list this page type expects is hidden, and then also
     * clears the article text, queryText and the handler's news. Returns false when a list is
     * already visible. Unknown page types always return true.
     */
    public final boolean handleBack()
    {
        QuoteHandler quotehandler;
        boolean flag;
        switch (clickAction)
        {
        case -1:
        case 1:
        case 2:
        case 4:
            clickAction = -1;
            break;

        case 3:
            clickAction = 4;
            break;
        }
        flag = false;
        switch (pageType)
        {
        case 3841:
        case 3843:
        	if (titleListView.getVisibility() == 0)
                flag = false;
            else
                flag = true;
            break;

        case 3842:
        	if (useSecondList) {
	            if (secondTitleListView.getVisibility() == 0)
	                flag = false;
	            else
	                flag = true;
        	} else {
	            if (titleListView.getVisibility() == 0 || secondTitleListView.getVisibility() == 0)
	                flag = false;
	            else
	                flag = true;
        	}
            break;

        default:
            flag = true;
            break;
        }
        // Read through quoteView's session; when it is null nothing is cleared, but the computed
        // result is still returned.
        quotehandler = JMarketView.instance.quoteView.session.newsHandler;
        if (quotehandler != null && flag) {
        	contentText.setText("") ;
            queryText = "";
            quotehandler.clearNews();
        }
        return flag;
    }

    public final boolean loadNews(int i, String s)
    {
        return applyState(i, s);
    }

    /**
     * Called when the symbol row is tapped or a single 0xf02 page uses the second list. The cache
     * is cleared only when the symbol title differs from the handler's last title. The same
     * comparison is passed with the index request, and then news is requested with -1.
     */
    public final void refreshSymbolTitle()
    {
        QuoteHandler quotehandler;
        boolean flag;
        quotehandler = JMarketView.instance.session.newsHandler;
        titleText = quotehandler.getSymbolTitle();
        quotehandler.setSymbolTitle(quotehandler.getSymbolTitle());
        newsAdapter.notifyDataSetChanged();
        MessageBox.sendMessage(86);
        flag = quotehandler.getSymbolTitle().equals(quotehandler.getLastTitle());
        if (!flag)
            QuoteHandler.clearCache();
        JMarketView.instance.session.sendIndexRequest(flag, quotehandler.getSymbolCode(), 0, 20);
        quotehandler.requestNews(-1);
    }

    public final void resetState()
    {
        boolean flag = false;
        switch (pageType) {
	        // Unless useSecondList is set, 0xf02 falls through to default, so only that
	        // combination keeps the second list visible.
	        case 0xf02:
	            if (useSecondList) {
	            	flag = false;
	            	break;
	            }
	        default:
	        	flag = true;
	            break;
        }
        if (flag) {
            titleListView.setVisibility(0);
            secondTitleListView.setVisibility(8);
        } else {
            titleListView.setVisibility(8);
            secondTitleListView.setVisibility(0);
        }
        secondTitleListView.removeFooterView(footerView);
        scrollView.setVisibility(8);
        // Clearing dataLoaded lets the next 0xf03 rebuild start LoadNewsTask again.
        dataLoaded = false;
        if (newsRows != null && newsRows.size() > 0)
            newsRows.clear();
        if (cachedChecked != null)
        {
            // Cleared in place, so the same array held by an earlier memento is cleared too.
            for (int i = 0; i < cachedChecked.length; i++)
                cachedChecked[i] = false;

        }
        // The list keeps its length, so every row position still has a slot.
        for (int i = 0; i < checkedStates.size(); i++) {
            checkedStates.set(i, Boolean.parseBoolean("false"));
		}
        Log.d("SymbolNews", "defaultState()");
		MessageBox.sendMessage(87);
    }

    public final String getDefaultTitle()
    {
        return defaultTitle;
    }

    public final void enableSecondList()
    {
        useSecondList = true;
    }

    public final int getPageType()
    {
        return pageType;
    }

    /**
     * Replaces the parent's children with the root view and shows both; 0 and 8 are View.VISIBLE
     * and View.GONE. A parent that is not a ViewGroup is only made visible.
     */
    public final void attachView()
    {
        if (parentView != null) {
        	if (ViewGroup.class.isInstance(parentView)) {
	            ViewGroup viewgroup = (ViewGroup)parentView ;
	            viewgroup.removeAllViews();
	            viewgroup.addView(rootView);
        	}
            parentView.setVisibility(0);
        }
        rootView.setVisibility(0);
    }

    public final void detachView()
    {
        if (parentView != null) {
        	if (ViewGroup.class.isInstance(parentView)) {
        		((ViewGroup)parentView).removeAllViews();
        	}
            parentView.setVisibility(8);
        }
        rootView.setVisibility(8);
    }

    /**
     * Returns null unless both newsData and pageList are set.
     */
    public final NewsMemento saveState()
    {
        NewsMemento newsmemento = null;
        if (newsData != null && pageList != null) {
            newsmemento = new NewsMemento();
            newsmemento.currentPosition = savedPosition;
            newsmemento.clickAction 	= clickAction;
            newsmemento.cachedChecked 	= cachedChecked;
            newsmemento.newsData 		= newsData;
            newsmemento.pageList 		= pageList;
            newsmemento.checkedStates  = checkedStates;
            // Taken from the shown article text, so a memento saved while an article is displayed
            // is restored through message 38.
            newsmemento.queryText = contentText.getText().toString();
            newsmemento.pageCode = JMarketView.instance.session.state;
            newsmemento.newsType = pageType;
            newsmemento.secondTag = defaultTitle;
            newsmemento.firstTag = defaultTitle;
            // On the 28928 page the button's text is kept instead, so titleButton must have been
            // set by then.
            if (JMarketView.instance.session.state == 28928) {
                newsmemento.firstTag = titleButton.getText().toString();
			}
            Log.d("SymbolNews", "保存资讯备份信息。");
        }
        return newsmemento;
    }
}
