package com.lorsaren.market;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.common.Codec;
import com.garsanex.entity.QuoteInfo;
import com.garsanex.model.KLineData;
import com.garsanex.model.MarketBinding;
import com.lorsaren.ActivityInterface;
import com.lorsaren.AppLayout;
import com.lorsaren.JMain;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.update.NewsChannelView;
import com.lorsaren.market.update.NewsMemento;
import com.lorsaren.market.update.NewsView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The main screen. It holds the quote session and the quote view (JViewQuote), and shows one of
 * three panels: the home page (viewMode 1), the quote view (viewMode 2) or the news panel (state
 * 0x7100). Below them is the tab bar quotebutton1..5, above them the title and a bar with the
 * current market's bindings. Other pages are started through startPage.
 */
public class JMarketView extends ActivityInterface {
	public static JMarketView instance;
	/** 1 home page, 2 quote view. */
	public static int viewMode = 0;
	/** Header state and drawing offsets of the options table. */
	public static final HeaderBar headerBar = new HeaderBar();
	/** An argument object handed to the page started last by startPage(Class, Object). */
	public static Object pageArgument;

	public QuoteManager session;
	public JViewQuote quoteView;
	public final com.lorsaren.trade.TradeSession tradeSession = new com.lorsaren.trade.TradeSession();
	public final OrderState orderState = new OrderState();
	public final Navigator navigator = new Navigator();
	public final QuotePanel quotePanel = new QuotePanel();
	public final DetailPanel detailPanel = new DetailPanel();
	public View toolbarView;
	public int blockIndex = -1;
	public int pageOffset = 0;
	public int productCount = 0;
	public boolean popupShown = false;
	public boolean menuVisible = false;
	public boolean waitingKLine = false;
	public boolean restoreRange = false;
	/** The market bindings (MarketBinding) of the current block, shown in the toolbar. */
	public ArrayList bindings = new ArrayList();

	private static final int[] TAB_IDS = { R.id.quotebutton1, R.id.quotebutton2, R.id.quotebutton3,
			R.id.quotebutton4, R.id.quotebutton5 };
	private static final int TAB_COLOR = 0xFF1C2B3A;
	private static final int TAB_SELECTED_COLOR = 0xFF2F6FA8;

	private TextView titleView;
	private LinearLayout toolbarItems;
	private ListView homeList;
	private FrameLayout quoteContainer;
	private FrameLayout newsContainer;
	private NewsView relatedNewsView;
	private NewsView productNewsView;
	private NewsChannelView newsChannelView;
	private String pendingNewsText;
	private final ArrayList<String> homeLabels = new ArrayList<String>();
	private final ArrayList<Integer> homePages = new ArrayList<Integer>();
	/** The news page as the last main screen left it (NewsView.saveState), and its session. */
	private static NewsMemento newsMemento;
	private static QuoteManager newsSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		AppLayout.init(this);
		setContentView(R.layout.layout_market);
		titleView = (TextView) findViewById(R.id.tvMarketTitle);
		toolbarView = findViewById(R.id.marketToolbar);
		toolbarItems = (LinearLayout) findViewById(R.id.marketToolbarItems);
		homeList = (ListView) findViewById(R.id.homeList);
		quoteContainer = (FrameLayout) findViewById(R.id.quoteContainer);
		newsContainer = (FrameLayout) findViewById(R.id.newsContainer);

		View.OnClickListener tabListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTabClick(v.getId());
			}
		};
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(tabListener);
		}
		homeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openHomeEntry(position);
			}
		});

		session = QuoteManager.instance;
		if (session == null) {
			session = new QuoteManager();
		}
		session.setContext(getApplicationContext());
		AppConfig.get().startupConfig.load();
		AppConfig.get().quoteColumns.load();
		AppConfig.get().listColumns.load();
		// the token entry (420) is offered unless opentoken is "0"; its flag agrees
		AppConfig.tokenEnabled = !getString(R.string.opentoken).equals("0");
		quoteView = new JViewQuote(this);
		quoteContainer.addView(quoteView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// JViewQuote has set the font metrics, so the page sizes follow from them now.
		AppLayout.computePages();
		quoteView.bindSession(session, true);
		if (JMain.loggedIn && session.userInfo != null) {
			// after the sign-in: the price levels (57), the alert types (605) and the device token (604)
			session.requestAccountInfo();
			session.sendUserId();
			session.sendDeviceToken(AppConfig.imei);
		}
		openStartPage();
		restoreNews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		if (quoteView != null) {
			quoteView.postRedraw();
		}
	}

	@Override
	protected void onDestroy() {
		saveNews();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Opens the stored start page: 1 a block (or custom block), 2 the favourites, 3 the main
	 * page, anything else the home page.
	 */
	private void openStartPage() {
		AppConfig.get().startupConfig.load();
		switch (AppConfig.get().startupConfig.startType) {
		case 1:
			quoteView.selectPage(-1);
			break;
		case 2:
			quoteView.selectPage(0);
			break;
		case 3:
			quoteView.selectPage(1);
			break;
		default:
			quoteView.showDefaultPage();
			break;
		}
		switchView(session.state);
	}

	// ---------------------------------------------------------------- pages

	public void startPage(Class<?> page) {
		startActivity(new Intent(this, page));
	}

	public void startPage(Class<?> page, int code) {
		Intent intent = new Intent(this, page);
		intent.putExtra(EXTRA_CODE, code);
		startActivity(intent);
	}

	public void startPage(Class<?> page, String text, String text2, int code) {
		Intent intent = new Intent(this, page);
		intent.putExtra(EXTRA_TEXT, text);
		intent.putExtra(EXTRA_TEXT2, text2);
		intent.putExtra(EXTRA_CODE, code);
		startActivity(intent);
	}

	/**
	 * Starts the page with one argument: as the extra EXTRA_ARG when it is Serializable, and
	 * always in pageArgument.
	 */
	public void startPage(Class<?> page, Object arg) {
		Intent intent = new Intent(this, page);
		pageArgument = arg;
		if (arg instanceof Serializable) {
			intent.putExtra(EXTRA_ARG, (Serializable) arg);
		}
		startActivity(intent);
	}

	// ---------------------------------------------------------------- panels

	/**
	 * Shows the panel for the state: the news panel for 0x7100, the home page in viewMode 1 or
	 * state 0x9000, the quote view otherwise.
	 */
	public void switchView(int state) {
		int screen = state & 0xFF00;
		if (screen == 28928) {
			showNewsPanel();
			selectTab(R.id.quotebutton4);
			return;
		}
		if (viewMode != 2 || screen == 36864) {
			showPanel(homeList);
		} else {
			showPanel(quoteContainer);
			quoteView.requestFocus();
		}
		if (screen != 36608) {
			refreshTitleBar();
		}
		quoteView.postRedraw();
	}

	private void showPanel(View panel) {
		homeList.setVisibility(panel == homeList ? View.VISIBLE : View.GONE);
		quoteContainer.setVisibility(panel == quoteContainer ? View.VISIBLE : View.GONE);
		newsContainer.setVisibility(panel == newsContainer ? View.VISIBLE : View.GONE);
	}

	/**
	 * The home page: favourites, the main page, the chosen blocks, news and the market centre.
	 */
	public void showHomeMenu() {
		rebuildHome();
		showPanel(homeList);
		selectTab(0);
	}

	private void rebuildHome() {
		homeLabels.clear();
		homePages.clear();
		addHomeEntry("自选行情", 0);
		addHomeEntry("主力行情", 1);
		String[] names = quoteView != null ? quoteView.selectedCodes : null;
		int[] indexes = quoteView != null ? quoteView.selectedIndexes : null;
		if (names != null && indexes != null) {
			for (int i = 0; i < names.length && i < indexes.length; i++) {
				addHomeEntry(names[i], indexes[i] + 4);
			}
		}
		addHomeEntry("资讯中心", 3);
		addHomeEntry("市场中心", 2);
		// the system pages the home menu has no room for: negative entries are menu ids
		addHomeEntry("网络设置", -417);
		addHomeEntry("个性设置", -424);
		addHomeEntry("访问网站", -419);
		addHomeEntry("关于", -422);
		homeList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_home, homeLabels));
	}

	private void addHomeEntry(String label, int page) {
		homeLabels.add(label);
		homePages.add(Integer.valueOf(page));
	}

	private void openHomeEntry(int position) {
		if (position < 0 || position >= homePages.size()) {
			return;
		}
		int page = homePages.get(position).intValue();
		if (page < 0) {
			quoteView.onMenuItemSelected(this, -page);
			return;
		}
		quoteView.selectPage(page);
		// Pages 2 and 3 open other pages; the rest show a list here.
		if (page != 2 && page != 3) {
			switchView(session.state);
		}
	}

	public NewsView getRelatedNewsView() {
		if (relatedNewsView == null) {
			relatedNewsView = createNewsView();
		}
		return relatedNewsView;
	}

	public NewsView getProductNewsView() {
		if (productNewsView == null) {
			productNewsView = createNewsView();
		}
		return productNewsView;
	}

	private NewsView createNewsView() {
		View root = getLayoutInflater().inflate(R.layout.layout_news, newsContainer, false);
		// Added to the container first, so the view takes it as the parent it attaches to.
		newsContainer.addView(root);
		NewsView view = new NewsView(root, this);
		view.setTitleButton((Button) root.findViewById(R.id.btnNewsTitle));
		return view;
	}

	/**
	 * A main screen that goes away on the news page keeps the page for the next main screen of
	 * the same session.
	 */
	private void saveNews() {
		newsMemento = null;
		if (instance == this && JMain.loggedIn && session != null && (session.state & 0xFF00) == 28928) {
			newsMemento = currentNewsView().saveState();
			newsSession = session;
		}
	}

	/**
	 * Gives the kept page to its news view: the view shows the kept list (msg 22) or article
	 * (38, its text taken from the memento) and, by RestoreStateRunnable, reopens the news page.
	 * The news handler serves the new view, so the reopening reuses the news already loaded.
	 */
	private void restoreNews() {
		NewsMemento memento = newsMemento;
		newsMemento = null;
		if (memento == null || newsSession != session || !JMain.loggedIn) {
			return;
		}
		NewsView view = memento.newsType == 3843 ? getProductNewsView() : getRelatedNewsView();
		pendingNewsText = "".equals(memento.queryText) ? null : memento.queryText;
		if (session.newsHandler != null) {
			session.newsHandler.setCurrentView(view);
		}
		view.restoreState(memento);
	}

	public NewsChannelView getNewsChannelView() {
		if (newsChannelView == null) {
			newsChannelView = new NewsChannelView(newsContainer, this);
		}
		return newsChannelView;
	}

	private NewsView currentNewsView() {
		if (JViewQuote.getNavState().getNewsType() == 3843) {
			return getProductNewsView();
		}
		return getRelatedNewsView();
	}

	public void showNewsPanel() {
		currentNewsView().attachView();
		showPanel(newsContainer);
	}

	public CharSequence getNewsTitle() {
		if (JViewQuote.getNavState().getNewsType() == 3843) {
			return getProductNewsView().getDefaultTitle();
		}
		String name = quoteView != null ? quoteView.getCurrentName().trim() : "";
		return name.length() > 0 ? name + " 关联资讯" : "关联资讯";
	}

	// ---------------------------------------------------------------- title, tabs, toolbar

	public void setTitleText(CharSequence text) {
		titleView.setText(text);
	}

	public void refreshTitleBar() {
		setTitleText(pageTitle());
	}

	private String pageTitle() {
		String appName = getString(R.string.app_name);
		if (session == null || viewMode != 2) {
			return appName;
		}
		switch (session.state & 0xFF00) {
		case 28672:
			return "自选行情";
		case 29184:
			return "期货期权";
		case 34816: {
			int page = AppConfig.currentPage;
			if (page == -2) {
				return "主力行情";
			}
			String[] names = quoteView.productNames;
			if (names != null && page >= 0 && page < names.length) {
				return names[page];
			}
			return appName;
		}
		case 33792:
			return (quoteView.getCurrentName().trim() + " 分时").trim();
		case 35072:
			return (quoteView.getCurrentName().trim() + " K线").trim();
		default:
			return appName;
		}
	}

	/**
	 * Marks the tab with this id; 0 marks none.
	 */
	public void selectTab(int tabId) {
		for (int id : TAB_IDS) {
			View tab = findViewById(id);
			boolean selected = id == tabId;
			tab.setSelected(selected);
			tab.setBackgroundColor(selected ? TAB_SELECTED_COLOR : TAB_COLOR);
		}
	}

	private void onTabClick(int tabId) {
		if (tabId == R.id.quotebutton5) {
			openOptionsMenu();
			return;
		}
		if (viewMode != 2) {
			// On the home page the favourites and news tabs open their pages directly.
			if (tabId == R.id.quotebutton1) {
				quoteView.selectPage(0);
				switchView(session.state);
			} else if (tabId == R.id.quotebutton4) {
				quoteView.selectPage(3);
			}
			return;
		}
		quoteView.onTabSelected(this, tabId);
		switchView(session.state);
	}

	public void selectBlock(int index) {
		blockIndex = index;
	}

	/**
	 * Shows the bindings (MarketBinding) of the current market in the toolbar. Any thread may call it.
	 */
	public void setBindings(final ArrayList list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bindings = list != null ? list : new ArrayList();
				toolbarItems.removeAllViews();
				for (Object o : bindings) {
					MarketBinding binding = (MarketBinding) o;
					TextView label = new TextView(JMarketView.this);
					label.setText(Codec.bytesToString(binding.name).trim());
					label.setTextColor(Color.WHITE);
					label.setPadding(12, 4, 12, 4);
					toolbarItems.addView(label);
				}
				toolbarView.setVisibility(bindings.isEmpty() ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * The name of the current custom group, as shown in the title.
	 */
	public String getGroupTitle() {
		return titleView.getText().toString();
	}

	// ---------------------------------------------------------------- menu and keys

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (quoteView == null || quoteView.session == null) {
			return false;
		}
		int[] ids = quoteView.getMenuIds();
		int[] icons = quoteView.getMenuIcons();
		String[] labels = quoteView.getMenuLabels();
		for (int i = 0; i < ids.length; i++) {
			String label = labels != null && i < labels.length ? labels[i] : String.valueOf(ids[i]);
			MenuItem item = menu.add(Menu.NONE, ids[i], i, label);
			if (icons != null && i < icons.length) {
				item.setIcon(icons[i]);
			}
		}
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		menuVisible = true;
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		menuVisible = false;
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuVisible = false;
		quoteView.onMenuItemSelected(this, item.getItemId());
		switchView(session.state);
		return true;
	}

	public void closeMenu() {
		menuVisible = false;
		closeOptionsMenu();
	}

	/**
	 * BACK goes to the quote view's back navigation; the key is taken here, before the view.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				goBack();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		if (quoteView == null || quoteView.session == null) {
			finish();
			return;
		}
		quoteView.handleBackNavigation();
		switchView(session.state);
	}

	public static void closePopups() {
		JMarketView view = instance;
		if (view == null) {
			return;
		}
		view.popupShown = false;
		if (view.quoteView != null && view.quoteView.floatBar != null && view.quoteView.floatBar.isShowing()) {
			view.quoteView.floatBar.dismiss();
		}
	}

	// ---------------------------------------------------------------- messages

	@Override
	public void onMessage(int code) {
		super.onMessage(code);
		switch (code) {
		case 81:
		case 86:
		case 87:
			break;
		case 6:
		case 89:
			quoteView.refreshChart();
			quoteView.postRedraw();
			break;
		case 22:
		case 23:
		case 38:
		case 898: {
			String text = pendingNewsText;
			pendingNewsText = null;
			// An article (38) needs its text; without one the page stays as it is.
			if (code != 38 || text != null) {
				currentNewsView().loadNews(code, text != null ? text : "");
			}
			break;
		}
		case 80:
			backToLogin();
			break;
		case 1122:
			// The options table (期货期权).
			viewMode = 2;
			session.state = 29184;
			quoteView.onMenuItemSelected(this, 29184);
			switchView(session.state);
			break;
		case 873:
			// A message's text (reply 602): its title, time and content.
			new AlertDialog.Builder(this).setTitle(session.footerText)
					.setMessage(session.headerText + "\n" + session.footer)
					.setPositiveButton("确定", null).show();
			break;
		case 12345:
			confirmExit();
			break;
		case 34849:
			if (viewMode != 2) {
				rebuildHome();
			}
			quoteView.postRedraw();
			break;
		default:
			quoteView.postRedraw();
			break;
		}
	}

	@Override
	protected void onNotice(int code, String text) {
		switch (code) {
		case 22:
		case 23:
		case 38:
		case 898:
			pendingNewsText = text;
			break;
		case 2:
			showAnnouncement(this, text);
			break;
		case 37:
		case 85:
		case 1121:
			new AlertDialog.Builder(this).setTitle("提示").setMessage(text)
					.setPositiveButton("确定", null).show();
			break;
		default:
			super.onNotice(code, text);
			break;
		}
	}

	/**
	 * A message that a child page passes on to the main screen.
	 */
	public void onChildMessage(ActivityInterface child, int code) {
		onMessage(code);
	}

	public void showAnnouncement(Context context, String text) {
		new AlertDialog.Builder(context).setTitle("产品通告").setMessage(text)
				.setPositiveButton("确定", null).show();
	}

	// ---------------------------------------------------------------- leaving

	public void logout(Context context) {
		new AlertDialog.Builder(context).setTitle("退出登录").setMessage("确定要退出登录吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						backToLogin();
					}
				}).setNegativeButton("取消", null).show();
	}

	private void confirmExit() {
		new AlertDialog.Builder(this).setTitle("退出").setMessage("确定要退出程序吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeSession();
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Closes the quote session and goes back to the sign-in page. Any thread may call it.
	 */
	public void backToLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				closeSession();
				Intent intent = new Intent(JMarketView.this, JMain.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	private void closeSession() {
		JMain.loggedIn = false;
		QuoteManager quote = session;
		if (quote != null) {
			quote.cancelPolling();
			if (quote.quoteLink != null) {
				quote.quoteLink.stopHeartbeat();
				quote.quoteLink.disconnect();
			}
		}
		QuoteManager.releaseInstance();
	}

	// ---------------------------------------------------------------- member types

	/** Header state of the options table and the offsets its grid is drawn at. */
	public static final class HeaderBar {
		public int state;
		public int offsetX;
		public int offsetY;

		public void setState(int state) {
			this.state = state;
		}
	}

	/** The condition order being edited. */
	public static final class OrderState {
		public Object current;
		public boolean active = false;
	}

	public final class Navigator {
		/** Goes back to the home page. Any thread may call it. */
		public void backToMain() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					quoteView.showDefaultPage();
				}
			});
		}
	}

	/** The quotes last received for the lists and the single quote; the view redraws on each. */
	public final class QuotePanel {
		public KLineData[] quotes;
		public QuoteInfo quote;

		public void updateQuotes(KLineData[] list) {
			quotes = list;
			quoteView.postRedraw();
		}

		public void showQuote(QuoteInfo info) {
			quote = info;
			quoteView.postRedraw();
		}

		public void updateQuote(QuoteInfo info) {
			quote = info;
			quoteView.postRedraw();
		}
	}

	/** The detail quote last received. */
	public final class DetailPanel {
		public QuoteInfo detail;

		public void showDetail(QuoteInfo info) {
			detail = info;
			quoteView.postRedraw();
		}
	}
}
