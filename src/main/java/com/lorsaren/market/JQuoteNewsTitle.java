/*
 * Shows one list page that swaps between news titles and an article. Taps ask the session's news
 * handler for an entry, and its replies arrive as messages that rebuild the list or fill the
 * article. The session is the main view's, or the global QuoteManager when there is no main view.
 */
package com.lorsaren.market;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import com.b.chart.QuoteHandler;
import com.b.chart.QuoteManager;
import com.garsanex.chart.model.NewsList;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.update.NewsView;

/**
 * News title page (资讯中心): the root news list (InfoIndex 50) of the session's news handler. A tap
 * opens the entry: a sub-list replaces the list (msg 22), an article shows its text (msg 38);
 * BACK returns from the article to the list, and from the list to the home page.
 */
public class JQuoteNewsTitle extends ActivityInterface {

	private final ArrayList<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView listView;
	private ScrollView articleView;
	private TextView articleText;
	private TextView titleView;
	private QuoteManager session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_page);
		titleView = (TextView) findViewById(R.id.tvPageTitle);
		titleView.setText("新闻资讯");
		listView = (ListView) findViewById(R.id.lvPage);
		adapter = new ArrayAdapter<String>(this, R.layout.item_home, titles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(position);
			}
		});

		articleText = new TextView(this);
		articleText.setPadding(12, 12, 12, 12);
		articleText.setTextSize(16);
		articleText.setTextColor(0xffffffff);
		articleView = new ScrollView(this);
		articleView.addView(articleText);
		articleView.setVisibility(View.GONE);
		LinearLayout root = (LinearLayout) listView.getParent();
		// Inserted right after the list with weight 1, so the article takes the same slot as the
		// list when the two swap visibility.
		root.addView(articleView, root.indexOfChild(listView) + 1,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		((Button) findViewById(R.id.btnPageBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		JMarketView main = JMarketView.instance;
		// Without a session every later request is skipped, and the list stays empty.
		session = main != null ? main.session : QuoteManager.instance;
		if (session != null) {
			session.requestRefresh();
			// Any pending news request is cancelled before the waiting box (message 86) is shown
			// for the fresh list.
			session.newsHandler.cancel();
			MessageBox.show(86);
		}
	}

	private QuoteHandler handler() {
		return session != null ? session.newsHandler : null;
	}

	private void open(int position) {
		QuoteHandler handler = handler();
		if (handler == null) {
			return;
		}
		MessageBox.show(86);
		// The position is the handler's index into its current list; the reply arrives through
		// onMessage.
		handler.requestNews(position);
	}

	private void showList() {
		QuoteHandler handler = handler();
		titles.clear();
		if (handler != null) {
			NewsList list = handler.getNewsList();
			for (int i = 0; i < list.items.length; i++) {
				NewsList.Item item = list.items[i];
				// the same China time as the news pages show (NewsView: the list's time + 8 h)
				String time = NewsList.NO_TIME.equals(item.time) ? "" : "  " + NewsView.formatNewsTime(item.time);
				// Entries are numbered from 1, as in "1、title  time"; the time is left off when
				// the item carries NO_TIME.
				titles.add((i + 1) + "、" + item.title + time);
			}
		}
		adapter.notifyDataSetChanged();
		articleView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// Each rebuilt list is shown from its first title.
		listView.setSelection(0);
	}

	private void showArticle() {
		QuoteHandler handler = handler();
		String content = handler != null ? handler.getContent() : "";
		articleText.setText(content);
		listView.setVisibility(View.GONE);
		articleView.setVisibility(View.VISIBLE);
		articleView.scrollTo(0, 0);
	}

	private void back() {
		if (articleView.getVisibility() == View.VISIBLE) {
			QuoteHandler handler = handler();
			if (handler != null) {
				// Clearing the handler's news drops the article. The list shown again is the one
				// already loaded, so no request is sent.
				handler.clearNews();
			}
			articleView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			return;
		}
		// From the list, BACK returns the main view to its main page before this page closes.
		JMarketView.instance.navigator.backToMain();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// BACK is consumed here, so the system never finishes the activity on its own; back()
			// decides what happens.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMessage(int code) {
		// super.onMessage runs first for every code. After that, 22 and 23 both rebuild the list
		// and 38 shows the article, each after dismissing the waiting box.
		super.onMessage(code);
		switch (code) {
		case 22:
		case 23:
			dismissWaiting();
			showList();
			break;
		case 38:
			dismissWaiting();
			showArticle();
			break;
		default:
			break;
		}
	}
}
