/*
 * Drives the quote screen: one custom View draws, and routes keys, touches and menu choices to,
 * whichever sub-view matches the shared QuoteManager session's state. Navigation methods such as
 * selectPage, openPageAt, openTimeShareView, openKLineView and the news openers set session.state,
 * cancel polling, send requests and create or reset the matching sub-view. onDraw and the input
 * handlers then pick the sub-view again from the masked state. Static fields hold navigation and
 * gesture state shared across instances, and AppConfig carries the saved block, indicator and
 * startup-page settings. Menu ids, icons and labels are built per state as parallel arrays, and
 * the dialogs for code search, tokens, passwords and block lists are created on demand.
 */
package com.lorsaren.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import com.common.AppConfig;
import com.common.Codec;
import com.common.DateTimeValue;
import com.util.HitRect;
import com.common.TextStyle;
import com.logging.ErrorLog;
import com.garsanex.chart.ChartDefaults;
import com.b.chart.QuoteHandler;
import com.b.chart.QuoteManager;
import com.garsanex.model.Callback;
import com.garsanex.model.KLineData;
import com.garsanex.model.Column;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.GroupItem;
import com.garsanex.entity.QuoteInfo;
import com.lorsaren.AppLayout;
import com.lorsaren.JMain;
import com.lorsaren.MessageBox;
import com.lorsaren.NewGuideActivity;
import com.lorsaren.fasttrade.ConditionDeal;
import com.lorsaren.fasttrade.FastTrade;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.update.NewsChannelView;
import com.lorsaren.market.update.NewsView;
import com.lorsaren.market.update.QuoteTableController;
import com.lorsaren.system.JProductAbout;
import com.lorsaren.system.JQuoteChildSetUp;
import com.lorsaren.system.JQuoteGoUp;
import com.lorsaren.system.JQuoteGprs;
import com.lorsaren.system.JQuoteSystemState;
import com.lorsaren.trade.JDialog;
import com.lorsaren.trade.JTradeLogin;
import com.lorsaren.trade.JTradeOrder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

/**
 * Handlers here mask session.state with 0xFF00, keeping only the high byte, so a state such as
 * 0x7005 matches case 28672 (0x7000). The low byte never changes which sub-view is used.
 */
public class JViewQuote extends View {
	/**
	 * Item ids handled by onMenuItemSelected. getMenuIds mixes them with unnamed ids such as 402,
	 * 412 and 36608, which the same switch also handles.
	 */
	private static final int MENU_FASTTRADE = 400;
	private static final int MENU_BLOCKLIST = 401;
	private static final int MENU_INDICATOR = 403;
	private static final int MENU_REFRESH = 408;
	private static final int MENU_UPGRADE = 416;
	private static final int MENU_VERSION = 418;
	private static final int MENU_WEB = 419;
	private static final int MENU_TOKEN_APPLY = 420;
	private static final int MENU_PRODUCT_NEWS = 421;
	private static final int MENU_CHANGE_PWD = 423;
	private static final int MENU_NEW_GUIDE = 426;
	private static final int MENU_PRODUCT_F10 = 480;
	private static final int MENU_PRODUCT_WARNING = 481;
	private static final int MENU_BLOCK_SETTING = 499;
	private static final int MENU_START_PAGE = 4122;
	/**
	 * Market selectors used only by loadBlockButtons in demo mode, to choose a pair of resource
	 * arrays. showCodeDialog starts on MENU_BLOCK_SH.
	 */
	private static final int MENU_BLOCK_SH = 3000;
	private static final int MENU_BLOCK_DL = 3001;
	private static final int MENU_BLOCK_ZZ = 3002;
	private static final int MENU_BLOCK_ZJ = 3003;

	/**
	 * Set by selectPage. The value -2 marks the main block page, and resetPageState adds 4 to this
	 * value to rebuild the selectPage argument.
	 */
	public static int quotePageIndex;
	/**
	 * Written by setPendingDialog. Because it is static, every instance shares it.
	 */
	static DialogInterface pendingDialog;
	/**
	 * Masked state that was showing when the detail page (36608) was opened; handleBackNavigation
	 * returns there. It is -1 until the first detail page.
	 */
	private static int savedMode = -1;
	/**
	 * Written only by loadQuoteSnapshot, so once set it is always 28928. returnToQuote restores
	 * session.state from it.
	 */
	private static int pendingMode = -1;
	/**
	 * Shared with other classes through getNavState and getGestureState, so every instance reads
	 * the same mode, news type and touch coordinates.
	 */
	private static final NavState navState = new NavState();
	private static final GestureState gestureState = new GestureState();
	public static String pendingCode = "";
	/**
	 * Reset to 1 each time showCodeDialog runs.
	 */
	public static int currentBlock = 1;

	Dialog changePwdDialog;
	TableLayout quoteTable1;
	TableLayout quoteTable2;
	TableLayout quoteTable3;
	EditText codeInput;
	private LayoutInflater inflater;

	private Button keypad1Button;
	private Button keypad2Button;
	private Button keypad3Button;
	private Button keypad4Button;
	private Button keypad5Button;
	private Button keypad6Button;
	private Button keypad7Button;
	private Button keypad8Button;
	private Button keypad9Button;
	private Button keypad0Button;
	private Button keypad04Button;
	private Button keypad03Button;
	private Button cancelKeyButton;
	private Button dotButton;
	private ImageButton deleteKeyButton;
	private Button shanghaiButton;
	private Button dalianButton;
	private Button zhengzhouButton;
	private Button zhongjinButton;
	private Button initialsButton;
	private Button numberButton;

	private Button letterAButton;
	private Button letterBButton;
	private Button letterCButton;
	private Button letterDButton;
	private Button letterEButton;
	private Button letterFButton;
	private Button letterGButton;
	private Button letterHButton;
	private Button letterIButton;
	private Button letterJButton;
	private Button letterKButton;
	private Button letterLButton;
	private Button letterMButton;
	private Button letterNButton;
	private Button letterOButton;
	private Button letterPButton;
	private Button letterQButton;
	private Button letterRButton;
	private Button letterSButton;
	private Button letterTButton;
	private Button letterUButton;
	private Button letterVButton;
	private Button letterWButton;
	private Button letterXButton;
	private Button letterYButton;
	private Button letterZButton;
	private ImageButton deleteButton;
	private Button cancelButton;

	private LinearLayout codeDialogView;
	private LinearLayout blockContainer;
	private HorizontalScrollView blockScroll;

	private String[] shanghaiBlocks;
	private String[] dalianBlocks;
	private String[] zhengzhouBlocks;
	private String[] zhongjinBlocks;
	private String[] shBlockCodes;
	private String[] dlBlockCodes;
	private String[] zzBlockCodes;
	private String[] zhongjinCodes;
	private String[] currentBlockCodes;
	private String[] currentBlockNames;

	public int screenHeight;
	public int screenWidth;
	public Dialog codeDialog;
	PopupWindow floatBar;
	public QuoteManager session = null;
	public StockListView listView = null;
	public IndicatorChartView chartView = null;
	public TimeShareView timeShareView = null;
	public SingleProductView detailView = null;
	public QuoteTableController updateView = null;
	public TextStyle textStyle = null;
	public Context viewContext = null;
	public short sortIndex = 0;
	public int scrollCount = 0;
	public HitRect viewport = null;
	public Paint paint = null;
	private Canvas canvas = null;
	public GestureDetector gestureDetector = null;
	/**
	 * Number of columns, each five font heights wide, that fit across the screen; set in
	 * bindSession.
	 */
	int pageCount = 0;
	public String[] productNames = null;
	/**
	 * Filled by bindSession: selectedNames holds every block name, selectedCodes the chosen block
	 * names, sourceIndexes the identity order and selectedIndexes each chosen block's position in
	 * session.blocks.
	 */
	private String[] selectedNames = null;
	String[] selectedCodes = null;
	private int[] sourceIndexes = null;
	int[] selectedIndexes = null;
	private String selectedCode = null;

	/**
	 * Set by handleLongPress under gestureState's lock. While it is true, moves are ignored and
	 * the lifting touch is not passed to the sub-view; onTouchEvent clears it on up or cancel.
	 */
	private boolean touchConsumed = false;

	/**
	 * Receives the zero-delay message sent at the end of bindSession.
	 */
	private Handler messageHandler = new MessageHandler(this);

	/**
	 * Created on the thread that builds this view, so redrawTask runs on that thread's looper
	 * whichever thread calls postRedraw.
	 */
	final Handler postHandler = new Handler();

	final Runnable redrawTask = new RedrawTask(this);

	/**
	 * Latest MotionEvent seen by onTouchEvent, passed along through RepeatTask's owner and cleared
	 * by stopRepeatTimer.
	 */
	MotionEvent lastEvent = null;

	private Timer repeatTimer = null;

	/**
	 * Put back to 1 each time the repeat timer starts.
	 */
	float zoomScale = 1.0F;

	/**
	 * Time the current press began, or 0 when no press is active.
	 */
	long repeatStartTime = 0L;

	/**
	 * One listener instance is attached to every key of the code dialog built in showCodeDialog.
	 */
	private KeyListener keypadClickListener = new KeyListener(this);

	/**
	 * True when the startup access level is 0. In that case loadBlockButtons uses the bundled
	 * resource arrays instead of the session's group items.
	 */
	boolean isDemoMode = false;

	View.OnClickListener toolbarClickListener = new ToolbarClickListener(this);

	/**
	 * Both constructors share initView, so setup is the same whether the view is built in code or
	 * inflated from XML.
	 */
	public JViewQuote(Context context) {
		super(context);
		initView(context);
	}

	public JViewQuote(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Static because it goes only through JMarketView.instance. Menu items 424 and 425 both lead
	 * here.
	 */
	private static void openChildSetUp() {
		JMarketView.instance.startPage(JQuoteChildSetUp.class);
	}

	/**
	 * Cancels any running timer first, so at most one repeat task runs per view. It fires
	 * RepeatTask after 10 ms and then every 25 ms, about 40 times a second, until stopRepeatTimer
	 * runs on lift or cancel. It is synchronized with stopRepeatTimer, so a start and a stop
	 * cannot interleave on repeatTimer.
	 */
	private synchronized void startRepeatTimer() {
		if (this.repeatTimer != null) {
			this.repeatTimer.cancel();
			this.repeatTimer = null;
		}
		this.zoomScale = 1.0F;
		this.repeatStartTime = System.currentTimeMillis();
		this.repeatTimer = new Timer();
		this.repeatTimer.scheduleAtFixedRate(new RepeatTask(this), 10L, 25L);
		Log.d("JViewQuote", "startRepeatTimer()");
	}

	/**
	 * Also clears lastEvent and repeatStartTime, so a stale press is not seen after the finger
	 * lifts.
	 */
	private synchronized void stopRepeatTimer() {
		if (this.repeatTimer != null) {
			this.repeatTimer.cancel();
			this.repeatTimer = null;
		}
		this.lastEvent = null;
		this.repeatStartTime = 0L;
		Log.d("JViewQuote", "stopRepeatTimer()");
	}

	/**
	 * Center key action by masked state. In 33792 with no crosshair it opens the K-line view at
	 * period 10; with a crosshair it only resets timeShareView. In 35072 with no crosshair it
	 * calls dispatchKey(4), which is KeyEvent.KEYCODE_BACK and so runs back navigation. Every
	 * other state opens the time-share view.
	 */
	private void handleCenterKey() {
		MessageBox.send(86);
		switch (this.session.state & 0xFF00) {
		case 33792:
			if (!this.timeShareView.isCrossVisible()) {
				openKLineView(10);
				break;
			}
			this.timeShareView.reset();
			MessageBox.send(87);
			break;
		case 35072:
			if (!this.chartView.isCrossVisible()) {
				dispatchKey(4);
				break;
			}
			this.chartView.reset();
			MessageBox.send(87);
			break;
		default:
			openTimeShareView();
			break;
		}
	}

	/**
	 * Rebuilds a page for navState's mode after a news page declines the back key. Mode 499
	 * reopens the startup page, 4122 the main block page and 28672 the optional list. Otherwise
	 * quotePageIndex becomes a selectPage argument: -2 gives 1, any other negative gives 0, and
	 * anything else stays as is. It then adds 4, because selectPage treats values below 4 as
	 * special pages. Example: quotePageIndex 3 becomes selectPage(7), block 3; -2 becomes
	 * selectPage(5), block 1.
	 */
	private void resetPageState() {
		int pageIndex = 1;
		this.session.products = null;
		switch (navState.getMode()) {
		case 499:
			selectPage(-1);
			break;
		case 4122:
			JMarketView.instance.selectTab(0);
			selectPage(1);
			break;
		case 28672:
			JMarketView.instance.selectTab(R.id.quotebutton1);
			selectPage(0);
			break;
		default:
			if (quotePageIndex != -2) {
				if (quotePageIndex < 0) {
					pageIndex = 0;
				} else {
					pageIndex = quotePageIndex;
				}
			}
			pageIndex += 4;
			selectPage(pageIndex);
			JMarketView.instance.selectTab(0);
			break;
		}
	}

	/**
	 * Shows every name from session.blocks in a dialog. Item clicks go to BlockItemListener and
	 * the back button to BlockMenuCancelListener.
	 */
	private void showBlockMenu() {
		int count = this.session.blocks.length;
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = this.session.blocks[i].name;
		}
		AlertDialog dialog = new AlertDialog.Builder(this.viewContext)
				.setTitle("板块菜单").setItems(items, new BlockItemListener(this))
				.create();
		dialog.setButton2("返回", new BlockMenuCancelListener(this));
		dialog.show();
	}

	/**
	 * Trade is refused when no trade server is configured. It is also refused when the opentoken
	 * resource is "1", a trade token exists and the stored token differs from it. Each refusal
	 * shows a message and returns false.
	 */
	private boolean checkTradeAvailable() {
		boolean flag = false;
		if (this.session.tradeServer == null) {
			MessageBox.show("未配置交易服务器！");
		} else if (this.viewContext.getString(R.string.opentoken).equals("1")
				&& !AppConfig.tradeToken.equals("")
				&& !AppConfig.get().tokenConfig.token.equals(AppConfig.tradeToken)) {
			MessageBox.show("交易令牌不一致,请设置交易令牌！");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Sets up the paint, font metrics and viewport from AppConfig and AppLayout. Only in view mode
	 * 2 does it then build the sub-view for the session's masked state, so the first onDraw has
	 * something to draw.
	 */
	private void initView(Context context) {
		int fontSize = 0;
		setFocusable(true);
		AppConfig appCfg = AppConfig.get();
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setTypeface(Typeface.create(Typeface.DEFAULT, 0));

		// Font size setting 0, 1, 2 or 3 maps to 16, 12, 14 or 20 dp scaled by density. For
		// example, setting 0 at density 1.5 gives 24 px. Any other value leaves fontSize at 0.
		if (appCfg.startupConfig.fontSize == 0)
			fontSize = (int) (AppLayout.density * 16.0F);
		else if (appCfg.startupConfig.fontSize == 1)
			fontSize = (int) (AppLayout.density * 12.0F);
		else if (appCfg.startupConfig.fontSize == 2)
			fontSize = (int) (AppLayout.density * 14.0F);
		else if (appCfg.startupConfig.fontSize == 3)
			fontSize = (int) (AppLayout.density * 20.0F);

		this.textStyle = new TextStyle(this.paint.getTypeface(), fontSize);
		TextStyle.apply(this.textStyle, this.paint);

		// Written to the static AppLayout, so other views that measure text use the size chosen
		// here.
		AppLayout.fontWidth = this.textStyle.charWidth(); // 设置字体宽度
		AppLayout.fontHeight = this.textStyle.lineHeight() + 0; // 设置字体高度

		this.viewContext = context;
		// The drawing area is the full screen width and the height left after the bottom, title
		// and tab bars.
		this.viewport = new HitRect(0.0F, 0.0F, AppLayout.screenWidth,
				AppLayout.screenHeight - AppLayout.bottomBarHeight - AppLayout.titleBarHeight - AppLayout.tabBarHeight);

		if (JMarketView.viewMode == 2) {
			// The session is taken from JMarketView only when none has been bound yet.
			if (session == null) {
				session = JMarketView.instance.session;
			}
			switch (session.state & 0xFF00) {
			case 28672:
			case 34816:
				listView = new StockListView(session, this);
				break;
			case 29184:
				updateView = new QuoteTableController(session, this);
				break;
			case 33792:
				timeShareView = new TimeShareView(session, this);
				MessageBox.send(89);
				break;
			// The chart state also queries data for the default chart type and starts the K-line
			// controller before the first draw.
			case 35072:
				chartView = new IndicatorChartView(session, this);
				chartView.reset();
				session.queryByType(ChartDefaults.type);
				session.kLineController.start();
				MessageBox.send(89);
				break;
			// For 36608 the tick loader is reset and CanceOrDrawback runs before the detail view
			// is built.
			case 36608:
				session.tickLoader.reset();
				session.CanceOrDrawback();
				detailView = new SingleProductView(session, this);
				break;
			default:
				break;
			}
			postRedraw();
		} else {
			// Outside mode 2 the sub-views are dropped, so no earlier sub-view is drawn or
			// receives input.
			timeShareView = null;
			chartView = null;
			detailView = null;
			listView = null;
		}
	}

	public static void setPendingDialog(DialogInterface dialog) {
		pendingDialog = dialog;
	}

	// lets the block button listeners rebuild the block row
	static void reloadBlockButtons(JViewQuote quote, int blockCode, boolean demoMode) {
		quote.loadBlockButtons(blockCode, demoMode);
	}

	/**
	 * Rebuilds the horizontal row of block buttons in the code dialog; blockContainer and
	 * blockScroll come from showCodeDialog, so it must run after them. In demo mode, blockCode
	 * 3000 to 3003 picks a name array and a code array. Otherwise the session's group items for
	 * blockCode are fetched. Button names come from currentBlockNames whenever that field is
	 * non-null, and from the group items otherwise.
	 */
	private void loadBlockButtons(int blockCode, boolean demoMode) {
		// Scrolls back to the start before clearing, so the new row is shown from its first
		// button.
		this.blockScroll.scrollTo(0, 0);
		this.blockContainer.removeAllViews();
		ArrayList marketCodes = new ArrayList();
		if (demoMode) {
			switch (blockCode) {
			case MENU_BLOCK_SH:
				currentBlockNames = this.shanghaiBlocks;
				currentBlockCodes = this.shBlockCodes;
				break;
			case MENU_BLOCK_DL:
				currentBlockNames = this.dalianBlocks;
				currentBlockCodes = this.dlBlockCodes;
				break;
			case MENU_BLOCK_ZZ:
				currentBlockNames = this.zhengzhouBlocks;
				currentBlockCodes = this.zzBlockCodes;
				break;
			case MENU_BLOCK_ZJ:
				currentBlockNames = this.zhongjinBlocks;
				currentBlockCodes = this.zhongjinCodes;
				break;
			default:
				break;
			}
		} else {
			marketCodes = session.getGroupItems(blockCode);
		}
		// Nothing is built when neither source exists, for example demo mode with an unknown
		// blockCode before any array was chosen.
		if ((currentBlockNames == null) && (marketCodes == null)) {
			return;
		}
		int cells = currentBlockNames != null ? currentBlockNames.length
				: marketCodes.size();
		// With zero entries a message is shown and the loop adds no buttons.
		if (cells == 0) {
			MessageBox.show("该市场无子市场！");
		}
		for (int i = 0; i < cells; i++) {
			String blockName = currentBlockNames != null ? currentBlockNames[i]
					: Codec.bytesToString(((GroupItem) marketCodes.get(i)).name);
			// Overwritten on each pass, so after the loop exchangeName holds the last button's
			// name.
			session.exchangeName = blockName;
			// 设置单板块按钮
			Button button = new Button(this.viewContext);
			// 45 dp converted to pixels for the current display; at density 2 this is 90 px.
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 45.0F, getResources()
							.getDisplayMetrics());

			button.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, height));
			button.setGravity(Gravity.CENTER);

			button.setBackgroundDrawable(viewContext.getResources().getDrawable(
					R.drawable.btn_listblock_bg));
			button.setText(blockName);
			button.setTextSize(18.0F);
			blockContainer.addView(button, i);
			// Demo buttons carry the code string at the same index in the code array. Live buttons
			// carry blockCode and the group item's name bytes.
			if (demoMode) {
				String blockCodeString = currentBlockCodes[i];
				button.setOnClickListener(new BlockButtonListener(this,
						blockCodeString));
			} else {
				byte[] blockCodeBytes = ((GroupItem) marketCodes.get(i)).name;
				button.setOnClickListener(new BlockCodeListener(this, blockCode,
						blockCodeBytes));
			}
		}
	}

	/**
	 * Opens the optional list built from session.pendingQueue. An empty queue only shows a
	 * message, and returns to the home page when view mode is 1. Otherwise the state becomes
	 * 28672, chart loading is stopped and the list view is created or reset. When resetPage is
	 * true, paging goes back to page 0.
	 */
	private void showOptionalList(boolean resetPage) {
		this.session.cancelPolling();
		if (this.session.pendingQueue.size() == 0) {
			MessageBox.show("当前没有自选！");
			MessageBox.send(87);
			postRedraw();
			if (JMarketView.viewMode == 1)
				showDefaultPage();
		} else {
			navState.setMode(28672);
			if (this.chartView != null) {
				this.session.kLineController.active = false;
				this.chartView = null;
			}
			JMarketView.viewMode = 2;
			JMarketView.instance.blockIndex = -1;
			this.session.state = 28672;
			if (this.listView == null)
				this.listView = new StockListView(this.session, this);
			else
				this.listView.reset();
			if (resetPage) {
				this.session.heartbeatHandler.pageIndex = 0;
				this.session.heartbeatHandler.clear(true);
			}
			if (this.session.heartbeatHandler != null)
				this.session.heartbeatHandler.setCode(8888);

			JMarketView.instance.selectTab(R.id.quotebutton1);
			this.session.enterStateMode();
			if (this.session.optionTable.isActive()) {
				this.session.optionTable.setActive(false);
			}
		}
	}

	/**
	 * Maps a toolbar tab position to a state code for onMenuItemSelected: tab 0 to 28672, 1 to
	 * 33792, 2 to 35072 and 3 to 28928. Tab 4, or any state outside the listed ones, gives 0,
	 * which onMenuItemSelected handles only by redrawing.
	 */
	private int mapTabToMode(int tab) {
		int ret = 0;
		int[] optionModes = null;
		switch (session.state & 0xFF00) {
		case 28672:
		case 28928:
		case 29184:
		case 33792:
		case 34816:
		case 35072:
		case 36608:
			optionModes = new int[] { 28672, 33792, 35072, 28928 };
			break;
		default:
			break;
		}
		return optionModes != null && tab < optionModes.length ? optionModes[tab] : ret;
	}

	/**
	 * Prepares a news page for the current product and reports whether a news request went out. It
	 * caches the product list, copies the current record (or the option table's quote when that
	 * table is active) and moves to state 28928, recording it in pendingMode. With requestId -1 or
	 * access level 0 it only opens the JQuoteNewsTitle page and returns true. Otherwise it returns
	 * false only when the product's news was already requested and the same news view is already
	 * shown.
	 */
	private boolean loadQuoteSnapshot(int requestId) {
		cacheProducts();
		this.session.cancelPolling();
		KLineData product = new KLineData();
		product.copyFrom(this.session.getCurrentRecord());
		this.session.state = 28928;
		this.session.newsHandler.mode = this.session.state & 0xFF00;
		pendingMode = this.session.state & 0xFF00;
		this.session.cancelPolling();

		if (this.session.optionTable.isActive()) {
			product.copyFrom(this.session.optionTable.getQuote());
		}
		// Reloaded before accessLevel is read, so a changed setting takes effect here.
		AppConfig.get().startupConfig.load();
		if (requestId != -1 && AppConfig.get().startupConfig.accessLevel > 0) {
			String marketID = String.valueOf(product.info.key.market);
			String productID = Codec.codeToString(Codec.stripCode(product.info.key.code));
			String productName = Codec.bytesToString(product.info.name);
			String productCategory = Codec.codeToString(product.info.typeCode);

			QuoteHandler src = this.session.newsHandler;
			// Only the last key the iteration yields is kept, so with several requested keys the
			// match is made against that one.
			Iterator iterator = src.requestedKeys.keySet().iterator();
			String key = "";
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				Log.d("JViewQuote", "关联/商品资讯Key:" + key);
			}

			boolean idConfig;
			// A key matches exactly after trimming, or as a prefix ending at its first '*'. For
			// example, key "AB*" has the star at 2, and product "AB123" matches because it is
			// longer than 2 and starts with "AB". An empty key never matches.
			if ("".equals(key)) {
				idConfig = false;
			} else if (key.trim().equals(productID.trim())) {
				idConfig = true;
			} else if (key.contains("*")) {
				int starIndex = key.indexOf("*");
				if (productID.length() > starIndex
						&& productID.substring(0, starIndex).equals(key.substring(0, starIndex))) {
					idConfig = true;
				} else {
					idConfig = false;
				}
			} else {
				idConfig = false;
			}
			boolean goProductData = false;
			String s;
			// s is "no" for a matched key and "yes" otherwise. Only a matched key reads its stored
			// flag, and that flag decides whether the news is skipped.
			if (idConfig) {
				s = "no";
				goProductData = (Boolean) src.requestedKeys.get(key);
			} else {
				s = "yes";
			}

			JMarketView mv = JMarketView.instance;
			NewsView newsView;
			// News type 3843 uses the product news view; any other type uses the related news
			// view.
			switch (navState.getNewsType()) {
			case 3843:
				newsView = mv.getProductNewsView();
				break;
			default:
				newsView = mv.getRelatedNewsView();
				break;
			}
			String currentName = getCurrentName();
			// The name comes from the option table when that table is active or the state is
			// 29184, and from the current record otherwise.
			newsView.setSymbolInfo(requestId,
					this.session.optionTable.isActive() || (this.session.state & 0xFF00) == 29184
							? Codec.bytesToString(this.session.optionTable.getQuote().info.name)
							: currentName, s);
			src.markKey(key, Boolean.valueOf(goProductData));

			Log.d("JViewQuote", String.valueOf(idConfig) + "/" + goProductData + "/" + s + "/"
					+ productName.trim());
			boolean result;
			// Skip path: for 3842 or 3843, when the handler already shows this view, only the
			// title is refreshed and false is returned. Otherwise the request is sent again as
			// usual.
			if (goProductData && idConfig && "no".equals(s)) {
				Log.i("JViewQuote", "不再请求关联资讯和商品资讯。");
				switch (requestId) {
				case 3842:
					if (src.getCurrentView() == newsView) {
						mv.setTitleText(mv.getNewsTitle());
						MessageBox.send(87);
						result = false;
						break;
					}
					result = true;
					break;
				case 3843:
					if (src.getCurrentView() == newsView) {
						mv.setTitleText(mv.getNewsTitle());
						newsView.setTitle(newsView.getDefaultTitle());
						MessageBox.send(87);
						result = false;
						break;
					}
					result = true;
					break;
				default:
					result = true;
					break;
				}
				if (!result) {
					return result;
				}
			} else {
				result = true;
			}
			newsView.setPageType(requestId);
			newsView.resetState();
			src.setCurrentView(newsView);
			src.send();
			MessageBox.send(86);
			// A product search is requested only when no key matched.
			if (!idConfig) {
				this.session.requestStockSearch(marketID.trim(), productID.trim(),
						productName.trim(), productCategory.trim());
			}
			mv.setTitleText(mv.getNewsTitle());
			// Page type 3842 returns here. Other types get the fixed news title and a refresh
			// request.
			switch (newsView.getPageType()) {
			case 3842:
				return result;
			default:
				newsView.setTitle("新闻资讯");
				this.session.requestRefresh();
				return result;
			}
		}
		// Reached when requestId is -1 or the access level is 0.
		JMarketView.instance.startPage(JQuoteNewsTitle.class);
		return true;
	}

	public static void sendSetPageMessage() {
		MessageBox.send(34849);
	}

	public static GestureState getGestureState() {
		return gestureState;
	}

	public static NavState getNavState() {
		return navState;
	}

	/**
	 * Switches to tab 2's time-share view. It caches the list, stops polling and chart loading and
	 * prepares the session, then creates or resets timeShareView, closes an open menu and requests
	 * trend data.
	 */
	private void openTimeShareView() {
		JMarketView.instance.selectTab(R.id.quotebutton2);
		cacheProducts();
		this.session.cancelPolling();
		this.session.prepareTimeShare();
		this.session.kLineController.active = false;

		if (this.timeShareView == null) {
			this.timeShareView = new TimeShareView(this.session, this);
		} else {
			this.timeShareView.reset();
		}
		if (JMarketView.instance.menuVisible) {
			JMarketView.instance.closeMenu();
		}
		MessageBox.send(86);
		this.session.requestTrend();
		MessageBox.send(6);
		MessageBox.send(89);
		JMarketView.instance.refreshTitleBar();
	}

	/**
	 * Opens a page by index. Values below 4 are special: -1 the saved startup page, 0 the optional
	 * list, 1 the main block page (-2), 2 the JQuoteMC page, 3 the news snapshot. Values of 4 and
	 * up open block pageIndex - 4 and record it in quotePageIndex and AppConfig.currentPage.
	 * Example: selectPage(6) opens block 2.
	 */
	public final void selectPage(int pageIndex) {
		if (session == null)
			session = JMarketView.instance.session;
		// Cleared on each call, before any page is opened.
		session.heartbeatHandler.customBlock = false;
		if (pageIndex < 4) {
			switch (pageIndex) {
			case -1:
				navState.setMode(499);
				AppConfig.currentPage = AppConfig.get().startupConfig.startPage;
				quotePageIndex = AppConfig.get().startupConfig.startPage;
				// A startup page at or above customBlockBase stands for a custom block, as stored
				// by the start-page menu items. That block is opened directly instead of through
				// openPageAt.
				if (AppConfig.currentPage >= AppConfig.customBlockBase) {
					int selectIndex = AppConfig.currentPage;
					this.session.products = null;
					if (this.session.heartbeatHandler.searchMode) {
						this.session.heartbeatHandler.searchMode = false;
					}
					if (!session.heartbeatHandler.customBlock)
						JMarketView.instance.toolbarView.setVisibility(8);
					this.session.cancelPolling();
					if (this.chartView != null)
						this.session.kLineController.active = false;
					JMarketView.viewMode = 2;
					this.session.state = 34816;
					this.session.requestCode = (short) this.session.customBlockIndex;
					this.session.selectedQuote = null;
					this.session.heartbeatHandler.pageIndex = 0;
					if (this.listView == null)
						this.listView = new StockListView(this.session, this);
					else
						this.listView.reset();
					this.session.openCustomBlock(selectIndex);
					MessageBox.send(86);
					break;
				}
				openPageAt(AppConfig.get().startupConfig.startPage, true);
				break;
			case 0:
				AppConfig.currentPage = -1;
				showOptionalList(true);
				break;
			case 1:
				// Pages 1 and 2 need an access level above 0; otherwise a notice is shown and
				// nothing opens.
				if (AppConfig.get().startupConfig.accessLevel == 0) {
					new AlertDialog.Builder(this.viewContext)
							.setIcon(null).setTitle("温馨提示")
							.setMessage(AppConfig.getNoAccessMessage())
							.setNegativeButton("确定", null).show();
					break;
				}
				navState.setMode(4122);
				AppConfig.currentPage = -2;
				JMarketView.instance.refreshTitleBar();
				openPageAt(-2, true);
				quotePageIndex = -2;
				break;
			case 2: {
				if (AppConfig.get().startupConfig.accessLevel == 0) {
					new AlertDialog.Builder(this.viewContext)
							.setIcon(null).setTitle("温馨提示")
							.setMessage(AppConfig.getNoAccessMessage())
							.setNegativeButton("确定", null).show();
					break;
				}
				// The zone code is passed only when zone config is enabled; otherwise an empty
				// string is passed.
				String strZone = AppConfig.get().zoneConfig.enabled == 1 ? this.session.zoneCode : "";
				JMarketView.instance.startPage(JQuoteMC.class, strZone, "", 424);
				break;
			}
			case 3:
				loadQuoteSnapshot(-1);
				break;
			default:
				break;
			}
		} else {
			int selectIndex = pageIndex - 4;
			navState.setMode(34816);
			AppConfig.currentPage = selectIndex;
			quotePageIndex = selectIndex;
			openPageAt(selectIndex, true);
		}
	}

	/**
	 * Loads the block list page for targetIndex in state 34816. The request code is
	 * AppConfig.mainBlockId for -2, the custom block index when customBlock is set, and
	 * blocks[targetIndex].code otherwise. A request code of -1999 sets listType 3 and sends
	 * message 1122 instead of loading a list. renewCodes false keeps the current page index, which
	 * refreshCurrentPage relies on.
	 */
	public final void openPageAt(int targetIndex, boolean renewCodes) {
		this.session.products = null;
		if (this.session.heartbeatHandler.searchMode) {
			this.session.heartbeatHandler.searchMode = false;
		}
		if (!session.heartbeatHandler.customBlock)
			JMarketView.instance.toolbarView.setVisibility(8);
		this.session.cancelPolling();
		if (this.chartView != null)
			this.session.kLineController.active = false;
		JMarketView.viewMode = 2;
		this.session.state = 34816;
		if (targetIndex == -2) {
			this.session.requestCode = AppConfig.mainBlockId;
			JMarketView.instance.selectBlock(-1);
			JMarketView.instance.blockIndex = -1;
		} else if (this.session.heartbeatHandler.customBlock) {
			this.session.requestCode = (short) this.session.customBlockIndex;
		} else {
			this.session.requestCode = this.session.blocks[targetIndex].code;
		}

		if (this.session.requestCode == -1999) {
			this.session.heartbeatHandler.listType = 3;
			MessageBox.send(1122);
		} else {
			if (this.session.optionTable.isActive()) {
				this.session.optionTable.setActive(false);
			}
			this.session.selectedQuote = null;
			if (renewCodes)
				this.session.heartbeatHandler.pageIndex = 0;
			if (this.listView == null)
				this.listView = new StockListView(this.session, this);
			else
				this.listView.reset();
			if (this.session.applySortType(targetIndex)) {
				MessageBox.send(86);
			} else {
				this.session.heartbeatHandler.resetPaging();
			}
		}
	}

	/**
	 * Token entry dialog. type is the positive button's label, "保存" or "申请令牌", as chosen by the
	 * token menu item.
	 */
	public final void showTokenDialog(Context context, String type) {
		View tokenView = LayoutInflater.from(context).inflate(R.layout.layout_text_entry_dialog, null);
		new AlertDialog.Builder(context)
				.setIcon(null)
				.setTitle("交易令牌设置")
				.setView(tokenView)
				.setPositiveButton(type, new TokenPositiveListener(this, tokenView))
				.setNegativeButton("返回", new TokenCancelListener(this))
				.setOnKeyListener(new TokenKeyListener(this))
				.create().show();
	}

	/**
	 * Binds the session and loads the block selection and indicator settings. With no blocks it
	 * returns before anything else, so productNames and the selections stay as they were. The
	 * block selection is rebuilt and saved when none exists yet, when needInit is set before
	 * config was loaded, when the block count changed, or when selected names are missing.
	 * Otherwise the saved arrays are reused.
	 */
	public final void bindSession(QuoteManager session, boolean needInit) {
		this.session = session;
		Column[] blocks = this.session.blocks;
		if (blocks == null) {
			return;
		}
		int count = blocks.length;
		String[] names = new String[count];
		this.sourceIndexes = new int[count];
		ArrayList codesKeysArrayList = new ArrayList();
		ArrayList codesValuesArrayList = new ArrayList();
		for (int m = 0; m < count; m++) {
			names[m] = blocks[m].name;
		}
		AppConfig.get().blockConfig.load();
		if (AppConfig.get().blockConfig.names == null
				|| !AppConfig.configLoaded && needInit
				|| AppConfig.get().blockConfig.names.length != names.length
				|| AppConfig.get().blockConfig.selectedNames == null) {
			int versionCode = Codec.getVersionCode(getContext());
			// resetUf keeps the user's earlier choice after an upgrade. It needs saved names with
			// a different count, a non-zero edit flag, and a saved version code older than the
			// installed one.
			boolean resetUf = AppConfig.get().blockConfig.names != null
					&& AppConfig.get().blockConfig.names.length != names.length
					&& AppConfig.get().blockConfig.editFlag != 0
					&& AppConfig.get().blockConfig.versionCode < versionCode;
			AppConfig.get().blockConfig.versionCode = versionCode;
			int length = names.length;
			int tmpIndex = 0;
			// Saved names are matched in one pass in block order, so they must appear in the same
			// order as the blocks. With blocks A, B, C and saved names C, A, only C is kept, since
			// A is never met after C. The "期货期权" block is kept whenever present.
			if (resetUf) {
				String[] ufKeys = AppConfig.get().blockConfig.selectedNames;
				int keyCount = ufKeys.length;
				int keyIndex = 0;
				for (int m = 0; m < length; m++) {
					this.sourceIndexes[m] = m;
					if (names[m].equals("期货期权")) {
						tmpIndex++;
						codesKeysArrayList.add(names[m]);
						codesValuesArrayList.add(Integer.valueOf(m));
					} else if (keyIndex < keyCount && names[m].equals(ufKeys[keyIndex])) {
						tmpIndex++;
						codesKeysArrayList.add(ufKeys[keyIndex]);
						codesValuesArrayList.add(Integer.valueOf(m));
						keyIndex++;
					}
				}
			} else {
				// Without resetUf, the choice is the blocks that carry one of five fixed names, in
				// block order.
				for (int m = 0; m < length; m++) {
					this.sourceIndexes[m] = m;
					if (names[m].equals("期货期权")) {
						tmpIndex++;
						codesKeysArrayList.add(names[m]);
						codesValuesArrayList.add(Integer.valueOf(m));
					} else if (names[m].equals("上海期货")) {
						tmpIndex++;
						codesKeysArrayList.add(names[m]);
						codesValuesArrayList.add(Integer.valueOf(m));
					} else if (names[m].equals("郑州期货")) {
						tmpIndex++;
						codesKeysArrayList.add(names[m]);
						codesValuesArrayList.add(Integer.valueOf(m));
					} else if (names[m].equals("大连期货")) {
						tmpIndex++;
						codesKeysArrayList.add(names[m]);
						codesValuesArrayList.add(Integer.valueOf(m));
					} else if (names[m].equals("中金所")) {
						tmpIndex++;
						codesKeysArrayList.add(names[m]);
						codesValuesArrayList.add(Integer.valueOf(m));
					}
				}
			}
			// tmpIndex equals the number of entries added to both lists, so these arrays match the
			// lists exactly.
			this.selectedCodes = new String[tmpIndex];
			this.selectedIndexes = new int[tmpIndex];
			for (int m = 0; m < tmpIndex; m++) {
				this.selectedCodes[m] = (String) codesKeysArrayList.get(m);
				this.selectedIndexes[m] = (Integer) codesValuesArrayList.get(m);
			}
			this.selectedNames = names;

			AppConfig.get().blockConfig.selectedCount = tmpIndex;
			AppConfig.get().blockConfig.names = this.selectedNames;
			AppConfig.get().blockConfig.selectedNames = this.selectedCodes;
			AppConfig.get().blockConfig.sourceIndexes = this.sourceIndexes;
			AppConfig.get().blockConfig.selectedIndexes = this.selectedIndexes;
			AppConfig.get().blockConfig.save();
		} else {
			this.selectedNames = AppConfig.get().blockConfig.names;
			this.selectedCodes = AppConfig.get().blockConfig.selectedNames;
			this.sourceIndexes = AppConfig.get().blockConfig.sourceIndexes;
			this.selectedIndexes = AppConfig.get().blockConfig.selectedIndexes;
		}
		AppConfig.get().indicatorConfig.load();
		// Saved indicators are used only when the names and selected ids exist and savedFlag is
		// non-zero; otherwise defaults are written.
		if (AppConfig.get().indicatorConfig.names != null
				&& AppConfig.get().indicatorConfig.selectedIds != null
				&& AppConfig.get().indicatorConfig.savedFlag != 0) {
			IndicatorChartView.allIndicators = AppConfig.get().indicatorConfig.allIds;
			IndicatorChartView.selectedIndicators = AppConfig.get().indicatorConfig.selectedIds;
		} else {
			initIndicators();
		}

		this.productNames = names;

		if (this.screenHeight == 0) {
			this.screenHeight = AppLayout.screenHeight;
			this.screenWidth = AppLayout.screenWidth;
		}
		// Example: a width of 720 px and a font height of 24 px give columns of 120 px and a
		// pageCount of 6.
		int columnWidth = AppLayout.fontHeight * 5;
		this.pageCount = this.screenWidth / columnWidth;

		this.messageHandler.sendEmptyMessageDelayed(0, 0L);
		if (needInit) {
			JMarketView.viewMode = 1;
			// Needs at least one selected indicator; the defaults provide five.
			ChartDefaults.currentIndicator = IndicatorChartView.selectedIndicators[0];
		}
		MessageBox.send(87);
	}

	/**
	 * Starts a trade page for type. If the risk notice is unconfirmed, it opens the notice with
	 * choice 100 for "fastBuy", 101 for "fastSell" and 0 otherwise. If not logged in, it opens
	 * login with code 121. Otherwise it opens the FastTrade page.
	 */
	public final void openTradeAction(String type) {
		int choice = 0;
		if (checkTradeAvailable()) {
			if (AppConfig.riskState == 0 && !AppConfig.riskConfirmed) {
				if (type.equals("fastBuy"))
					choice = 100;
				else if (type.equals("fastSell"))
					choice = 101;
				JMarketView.instance.startPage(JDialog.class, "风险提示:", AppConfig.getRiskNotice(), choice);
			} else if (!JMarketView.instance.tradeSession.loggedIn) {
				JMarketView.instance.startPage(JTradeLogin.class, type, "", 121);
			} else {
				JMarketView.instance.startPage(FastTrade.class, type, "", 0);
			}
		}
	}

	/**
	 * Internal deals skip the risk notice and login checks. Both paths still need
	 * checkTradeAvailable and the function flag tested by checkConditionEnabled.
	 */
	public final void openConditionDeal(boolean isInternalDeal) {
		if (checkTradeAvailable()) {
			if (!isInternalDeal) {
				if (AppConfig.riskState == 0 && !AppConfig.riskConfirmed) {
					JMarketView.instance.startPage(JDialog.class, "风险提示:", AppConfig.getRiskNotice(), 102);
					return;
				}
				if (!JMarketView.instance.tradeSession.loggedIn) {
					JMarketView.instance.startPage(JTradeLogin.class, "conditionDeal", "", 121);
					return;
				}
			}
			if (checkConditionEnabled()) {
				Intent condi = new Intent(viewContext, ConditionDeal.class);
				condi.putExtra("bTradeMenu", isInternalDeal);
				JMarketView.instance.startActivity(condi);
			}
		}
	}

	/**
	 * Maps the tab id to a position from 0 to 4, with unknown ids giving 0, and then to a state
	 * through mapTabToMode. It always returns false. States not listed, such as 36864 set by
	 * showDefaultPage, ignore tab clicks.
	 */
	public final boolean onTabSelected(Context context, int tabId) {
		int tabIndex;
		switch (tabId) {
		case R.id.quotebutton1:
			tabIndex = 0;
			break;
		case R.id.quotebutton2:
			tabIndex = 1;
			break;
		case R.id.quotebutton3:
			tabIndex = 2;
			break;
		case R.id.quotebutton4:
			tabIndex = 3;
			break;
		case R.id.quotebutton5:
			tabIndex = 4;
			break;
		default:
			tabIndex = 0;
			break;
		}
		switch (session.state & 0xFF00) {
		case 28672:
		case 28928:
		case 33792:
		case 34816:
		case 35072:
		case 36608:
			onMenuItemSelected(context, mapTabToMode(tabIndex));
			break;
		case 29184:
			// The option table is switched on before tabs 1 to 3 are opened from state 29184, so
			// those views show the buffered product.
			if (tabIndex == 2 || tabIndex == 3 || tabIndex == 1) {
				JMarketView.instance.session.optionTable.setActive(true);
			}
			onMenuItemSelected(context, mapTabToMode(tabIndex));
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Menu ids for the current state. For each state handled here, the array has the same length
	 * and order as those from getMenuIcons and getMenuLabels, so the three must change together.
	 * In 28672 or 34816, the list view's own state picks the optional-list menu, and block page
	 * offset -2 swaps 4120 for MENU_START_PAGE. Unlisted states get the system menu, without
	 * MENU_TOKEN_APPLY when the opentoken resource is "0".
	 */
	public final int[] getMenuIds() {
		int[] menuItems = null;
		switch (this.session.state & 0xFF00) {
		case 28672:
		case 34816:
			if ((this.listView.session.state & 0xFF00) == 28672) {
				menuItems = new int[] { MENU_REFRESH, 500, 402, 410, 411, 36608, 412, 4121,
						MENU_PRODUCT_F10, MENU_PRODUCT_WARNING };
				break;
			}
			menuItems = new int[] { MENU_REFRESH, 500, MENU_BLOCKLIST, 412, 36608, 4120,
					MENU_PRODUCT_F10, MENU_PRODUCT_WARNING };
			if (this.listView.session.offset == -2) {
				menuItems = new int[] { MENU_REFRESH, 500, MENU_BLOCKLIST, 412, 36608, MENU_START_PAGE,
						MENU_PRODUCT_F10, MENU_PRODUCT_WARNING };
			}
			break;
		case 28928:
			menuItems = new int[] { MENU_REFRESH, 500, MENU_BLOCKLIST, 36608, MENU_PRODUCT_F10,
					MENU_PRODUCT_WARNING };
			break;
		case 29184:
			menuItems = new int[] { MENU_REFRESH, 500, MENU_BLOCKLIST, 412, 36608, MENU_START_PAGE,
					MENU_PRODUCT_F10, MENU_PRODUCT_WARNING };
			break;
		case 33792:
			menuItems = TimeShareView.getMenuIds();
			break;
		case 35072:
			menuItems = IndicatorChartView.getMenuIds();
			break;
		case 36608:
			menuItems = new int[] { MENU_REFRESH, 500, MENU_BLOCKLIST };
			break;
		default:
			break;
		}
		if (menuItems == null) {
			menuItems = new int[] { MENU_UPGRADE, MENU_VERSION, MENU_TOKEN_APPLY, MENU_CHANGE_PWD,
					MENU_NEW_GUIDE, 407 };
			if (this.viewContext.getString(R.string.opentoken).equals("0")) {
				menuItems = new int[] { MENU_UPGRADE, MENU_VERSION, MENU_CHANGE_PWD, MENU_NEW_GUIDE, 407 };
			}
		}
		return menuItems;
	}

	/**
	 * Opens chart state 35072 for a period. It creates the chart view on first use and resets it
	 * otherwise. Message 87 is sent when queryByType returns false.
	 */
	public final void openKLineView(int period) {
		JMarketView.instance.selectTab(R.id.quotebutton3);
		MessageBox.send(86);
		cacheProducts();
		this.session.cancelPolling();
		this.session.state = 35072;
		if (this.chartView == null)
			this.chartView = new IndicatorChartView(this.session, this);
		this.chartView.reset();
		if (!this.session.queryByType(period))
			MessageBox.send(87);
		JMarketView.instance.refreshTitleBar();
	}

	/**
	 * Runs one menu or toolbar item. Every path ends in postRedraw except the early returns: the
	 * token feature being off, F10 or warning without a product, and the start page in state
	 * 29184. The refresh returns redraw before leaving.
	 */
	public final void onMenuItemSelected(Context context, int item) {
		switch (item) {
		// Quick trade checks run in order, and each one can stop the flow. Missing product info
		// ends silently, while no trade server, a token mismatch and an empty code each show a
		// message. An unconfirmed risk notice or a missing login opens that page instead. The
		// order page opens only after every check passes.
		case MENU_FASTTRADE: {
			JMarketView.closePopups();
			this.session.cancelPolling();
			QuoteInfo code = this.session.buildQuoteInfo();
			if (code != null) {
				JMarketView.instance.tradeSession.setProduct(code);
				this.selectedCode = code.code;
				if (this.session.tradeServer == null) {
					MessageBox.show("未配置交易服务器！");
					break;
				}
				if (this.viewContext.getString(R.string.opentoken).equals("1")
						&& !AppConfig.tradeToken.equals("")
						&& !AppConfig.get().tokenConfig.token.equals(AppConfig.tradeToken)) {
					MessageBox.show("交易令牌不一致,请设置交易令牌！");
					break;
				}
				if (this.selectedCode.length() <= 0) {
					MessageBox.show(String.valueOf(code.name) + "不能进行交易!");
					break;
				}
				this.session.tradeCodes = new String[] { this.selectedCode };
				JMarketView.instance.tradeSession.serverIndex = String
						.valueOf(AppConfig.get().tokenConfig.serverIndex);
				if (AppConfig.riskState == 0 && !AppConfig.riskConfirmed) {
					JMarketView.instance.startPage(JDialog.class, "风险提示:", AppConfig.getRiskNotice(), 0);
					break;
				}
				this.session.prepareTrade();
				if (!JMarketView.instance.tradeSession.loggedIn) {
					JMarketView.instance.startPage(JTradeLogin.class, "", "", 0);
					break;
				}
				JMarketView.instance.startPage(JTradeOrder.class, "", "", -1);
			}
			break;
		}
		case MENU_BLOCKLIST:
			this.session.addItem();
			MessageBox.send(89);
			break;
		case 402:
			JMarketView.instance.startPage(JQuoteSelTaxiSetup.class);
			break;
		case MENU_INDICATOR:
			JMarketView.instance.startPage(JQuoteKlineNorm.class);
			break;
		// Indicator picker built from the saved indicator names.
		case 404: {
			AlertDialog dialog = new AlertDialog.Builder(this.viewContext).setTitle("技术指标")
					.setItems(AppConfig.get().indicatorConfig.names, new IndexItemListener(this)).create();
			dialog.setButton2("返回", new IndexCancelListener(this));
			dialog.show();
			break;
		}
		case 405:
			JMarketView.instance.startPage(JQuoteKLineAverage.class);
			break;
		// The chosen row's index selects from IndicatorChartView.PERIODS, so PERIOD_NAMES and
		// PERIODS must keep the same length and order.
		case 406:
			new AlertDialog.Builder(this.viewContext).setTitle("K线周期")
					.setItems(IndicatorChartView.PERIOD_NAMES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openKLineView(IndicatorChartView.PERIODS[which]);
						}
					}).setNegativeButton("返回", null).show();
			break;
		case 407:
			JMarketView.instance.logout(context);
			break;
		// Refresh sends 86. For states 28672, 29184, 33792, 34816, 35072 and 36608 it then sends
		// 86 again and dispatches the state. In 28928 it refreshes the news view for the current
		// news type and returns. Unlisted states only redraw.
		case MENU_REFRESH:
			MessageBox.send(86);
			switch (this.session.state & 0xFF00) {
			case 28672:
			case 29184:
			case 33792:
			case 35072:
			case 36608:
				break;
			case 28928:
				if (navState.getNewsType() == 3842) {
					JMarketView.instance.getRelatedNewsView();
					NewsView.refresh();
					postRedraw();
					return;
				}
				JMarketView.instance.getProductNewsView();
				NewsView.refresh();
				postRedraw();
				return;
			case 34816:
				if (this.session.heartbeatHandler.refreshPending)
					this.session.heartbeatHandler.refreshPending = false;
				break;
			default:
				postRedraw();
				return;
			}
			MessageBox.send(86);
			this.session.dispatchState(true);
			break;
		case 410:
			this.session.moveItemUp();
			break;
		case 411:
			this.session.moveItemDown();
			break;
		case 412:
			this.session.cancelPolling();
			JMarketView.instance.startPage(JQuoteTaxisTitleSetUp.class, this.session.getColumnConfig());
			break;
		case 414:
			handleBackNavigation();
			break;
		case 415:
		case 28928:
			openProductNews();
			break;
		case MENU_UPGRADE:
			JMarketView.instance.startPage(JQuoteGoUp.class);
			break;
		case 417:
			JMarketView.instance.startPage(JQuoteGprs.class);
			break;
		case MENU_VERSION:
			JMarketView.instance.startPage(JQuoteSystemState.class);
			break;
		case MENU_WEB: {
			Uri uri = Uri.parse("http://wap.quotes.example/Android.html");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			JMarketView.instance.startActivity(intent);
			break;
		}
		// Token flow: the label is "保存" unless no trade token exists. With the feature off it
		// stops. With no trade token it shows the token notice, and with no stored token it asks
		// for one. With equal tokens it reports that nothing is needed. With different tokens it
		// clears and saves the stored one, then asks again.
		case MENU_TOKEN_APPLY: {
			String type = "保存";
			if (AppConfig.tradeToken.equals(""))
				type = "申请令牌";

			if (!AppConfig.tokenEnabled) {
				MessageBox.show("您尚未开通此功能，请向您开户的期货公司咨询！");
				return;
			}
			if (AppConfig.tradeToken.trim().equals("")) {
				MessageBox.send(87);
				new AlertDialog.Builder(context)
						.setIcon(null)
						.setTitle("交易令牌说明")
						.setMessage(AppConfig.getTokenNotice(JMain.appContext))
						.setNegativeButton("确定", new TokenSetListener(this, context, type))
						.setPositiveButton("返回", new TokenBackListener(this)).show();
				break;
			}
			if (AppConfig.get().tokenConfig.token.equals("")) {
				MessageBox.show("您已申请过交易令牌，请输入您的令牌号");
				showTokenDialog(context, type);
				break;
			}
			if (AppConfig.get().tokenConfig.token.equals(AppConfig.tradeToken)) {
				MessageBox.show("您已申请过交易令牌，不需要再申请");
				break;
			}
			AppConfig.get().tokenConfig.token = "";
			AppConfig.get().tokenConfig.save();
			MessageBox.show("您已申请过交易令牌，请输入您的令牌号");
			showTokenDialog(context, type);
			break;
		}
		case MENU_PRODUCT_NEWS: {
			String announcement = this.session.announcement;
			if (!announcement.equals("")) {
				JMarketView.instance.showAnnouncement(context, announcement);
				break;
			}
			MessageBox.show("暂时没有产品通告！");
			break;
		}
		case 422:
			JMarketView.instance.startPage(JProductAbout.class);
			break;
		case MENU_CHANGE_PWD: {
			if (AppConfig.passwordState == 0) {
				new AlertDialog.Builder(context).setIcon(null).setTitle("温馨提示")
						.setMessage(AppConfig.getPasswordNotice())
						.setNegativeButton("确定", null).show();
				break;
			}
			// Needs an Activity context for its layout inflater. The dialog is 300 dp wide and is
			// shown before its buttons get listeners.
			View changePwdView = ((Activity) context).getLayoutInflater()
					.inflate(R.layout.layout_dialog_changpwd, null);

			final EditText edCurrentPWD = (EditText) changePwdView.findViewById(R.id.edCurrentPWD);
			final EditText edNewPWD = (EditText) changePwdView.findViewById(R.id.edNewPWD);
			final EditText edCheckedPWD = (EditText) changePwdView.findViewById(R.id.edCheckedPWD);
			final Button btnpwdModify = (Button) changePwdView.findViewById(R.id.btnpwdmodify);
			final Button btnpwdCancel = (Button) changePwdView.findViewById(R.id.btnpwdcancel);

			changePwdDialog = new Dialog(context, R.style.MyDialog);
			int dialogWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 300.0F, context
							.getResources().getDisplayMetrics());
			changePwdDialog.setContentView(changePwdView,
					new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			changePwdDialog.show();

			btnpwdModify.setOnClickListener(new PwdModifyListener(this, edCurrentPWD, edNewPWD, edCheckedPWD));
			btnpwdCancel.setOnClickListener(new PwdCancelListener(this));
			break;
		}
		case 424:
			openChildSetUp();
			break;
		case 425:
			openChildSetUp();
			break;
		case MENU_NEW_GUIDE:
			JMarketView.instance.startPage(NewGuideActivity.class);
			break;
		case MENU_PRODUCT_F10: {
			if (AppConfig.get().startupConfig.accessLevel == 0) {
				new AlertDialog.Builder(context).setIcon(null).setTitle("温馨提示")
						.setMessage(AppConfig.getNoAccessMessage())
						.setNegativeButton("确定", null).show();
				break;
			}
			String productCode = this.session.getCurrentCode();
			String productCnName = this.session.getCurrentName();
			// With the option table active or state 29184 the code and name come from the table, not
			// the live product.
			if (this.session.optionTable.isActive()
					|| (this.session.state & 0xFF00) == 29184) {
				productCode = this.session.optionTable.getCode();
				productCnName = this.session.optionTable.getName();
			}
			// A null or empty code shows a message and returns without redrawing.
			if (productCode != null && !"".equals(productCode)) {
				NewsView.setSymbolMask(256);
				this.session.prepareF10();
				this.session.sendInfoIndexRequest(1, "201", 100, productCode.trim(), productCnName.trim().toLowerCase());

				Intent intent = new Intent();
				intent.setClass(this.viewContext, JQuoteF10.class);
				this.viewContext.startActivity(intent);
				break;
			}
			MessageBox.show("当前没有商品！");
			return;
		}
		case MENU_PRODUCT_WARNING: {
			String productCode = this.session.getCurrentCode();
			// The product code is its market number. With no product current no record is found,
			// and products of type 20 cannot have warnings.
			KeyRecord product = ProductRegistry.getInstance().find(Integer.parseInt(productCode));
			if (product == null) {
				MessageBox.show("当前没有商品！");
				return;
			}
			if (product.type == 20) {
				MessageBox.show("该商品不可设置预警！");
				return;
			}
			showWarningSetting();
			break;
		}
		case MENU_BLOCK_SETTING:
			JMarketView.closePopups();
			showBlockMenu();
			break;
		case 500:
			showCodeDialog();
			break;
		// Toggles the current block as startup page with startType 1. If it is already the startup
		// page, it falls back to the default; otherwise it is saved. A custom block is stored as
		// customBlockIndex plus customBlockBase so selectPage(-1) can tell it apart; for example,
		// custom index 2 becomes customBlockBase + 2.
		case 4120: {
			String productName;
			if (this.session.isCustomBlock(this.session.customBlockIndex)) {
				productName = QuoteManager.getCustomBlockName(this.session.customBlockIndex);
			} else {
				productName = this.productNames[this.session.offset];
			}
			if (AppConfig.get().startupConfig.startType == 1
					&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage) {
				AppConfig.get().startupConfig.startType = 0;
				AppConfig.get().startupConfig.startName = "默认";
				MessageBox.show("已取消" + productName + "为启动页！");
			} else {
				AppConfig.get().startupConfig.startType = 1;
				MessageBox.show("已设置" + productName + "为启动页！");
				AppConfig.get().startupConfig.startName = productName;
				if (this.session.isCustomBlock(this.session.customBlockIndex))
					AppConfig.get().startupConfig.startPage = this.session.customBlockIndex + AppConfig.customBlockBase;
				else
					AppConfig.get().startupConfig.startPage = AppConfig.currentPage;
			}
			AppConfig.get().startupConfig.save();
			break;
		}
		// On pages at or above customBlockBase this toggles the block as 4120 does and also clears
		// mainQuote. On other pages it toggles the optional list as startup page with startType 2.
		case 4121:
			if (AppConfig.currentPage >= AppConfig.customBlockBase) {
				String blockName = "主力行情";
				if (this.session.isCustomBlock(this.session.customBlockIndex)) {
					blockName = QuoteManager.getCustomBlockName(this.session.customBlockIndex);
				}
				if (AppConfig.get().startupConfig.startType == 1
						&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage) {
					AppConfig.get().startupConfig.startType = 0;
					AppConfig.get().startupConfig.startName = "默认";
					MessageBox.show("已取消" + blockName + "为启动页！");
				} else {
					AppConfig.get().startupConfig.startType = 1;
					MessageBox.show("已设置" + blockName + "为启动页！");
					AppConfig.get().startupConfig.mainQuote = 0;
					AppConfig.get().startupConfig.startName = blockName;
					if (this.session.isCustomBlock(this.session.customBlockIndex))
						AppConfig.get().startupConfig.startPage = this.session.customBlockIndex + AppConfig.customBlockBase;
					else
						AppConfig.get().startupConfig.startPage = AppConfig.currentPage;
				}
			} else if (AppConfig.get().startupConfig.startType == 2) {
				AppConfig.get().startupConfig.startType = 0;
				MessageBox.show("已取消自选为启动页！");
				AppConfig.get().startupConfig.startName = "默认";
			} else {
				AppConfig.get().startupConfig.startType = 2;
				AppConfig.get().startupConfig.startName = "自选";
				MessageBox.show("已设置自选为启动页！");
			}
			AppConfig.get().startupConfig.save();
			break;
		// Refused in state 29184. Below customBlockBase it toggles the main block page as startup
		// page, with startType 3 and mainQuote 1.
		case MENU_START_PAGE: {
			if ((this.session.state & 0xFF00) == 29184) {
				MessageBox.show("无法设置期货期权为启动页！");
				return;
			}
			String selectedProductName = "主力行情";
			if (AppConfig.currentPage >= AppConfig.customBlockBase) {
				if (this.session.isCustomBlock(this.session.customBlockIndex)) {
					selectedProductName = QuoteManager.getCustomBlockName(this.session.customBlockIndex);
				}
				if (AppConfig.get().startupConfig.startType == 1
						&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage) {
					AppConfig.get().startupConfig.startType = 0;
					AppConfig.get().startupConfig.startName = "默认";
					MessageBox.show("已取消" + selectedProductName + "为启动页！");
				} else {
					AppConfig.get().startupConfig.startType = 1;
					MessageBox.show("已设置" + selectedProductName + "为启动页！");
					AppConfig.get().startupConfig.mainQuote = 0;
					AppConfig.get().startupConfig.startName = selectedProductName;
					if (this.session.isCustomBlock(this.session.customBlockIndex))
						AppConfig.get().startupConfig.startPage = this.session.customBlockIndex + AppConfig.customBlockBase;
					else
						AppConfig.get().startupConfig.startPage = AppConfig.currentPage;
				}
			} else if (AppConfig.get().startupConfig.startType == 3
					&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage) {
				AppConfig.get().startupConfig.startType = 0;
				AppConfig.get().startupConfig.startName = "默认";
				MessageBox.show("已取消主力行情为启动页！");
			} else {
				AppConfig.get().startupConfig.startType = 3;
				MessageBox.show("已设置主力行情为启动页！");
				AppConfig.get().startupConfig.mainQuote = 1;
				AppConfig.get().startupConfig.startName = "主力行情";
				AppConfig.get().startupConfig.startPage = AppConfig.currentPage;
			}
			AppConfig.get().startupConfig.save();
			break;
		}
		// This and the following state codes arrive from mapTabToMode through onTabSelected.
		case 28672:
			this.session.products = null;
			selectPage(0);
			JMarketView.instance.pageOffset = 0;
			break;
		case 29184:
			if (this.updateView == null) {
				this.updateView = new QuoteTableController(this.session, this);
			}
			this.session.optionTable.reload();
			break;
		case 33792:
			MessageBox.send(86);
			openTimeShareView();
			break;
		case 35072:
			MessageBox.send(86);
			openKLineView(ChartDefaults.type);
			break;
		// Detail page: savedMode remembers the state being left, so back navigation returns to it.
		// On list states the selected quote is cleared first. If CanceOrDrawback reports no data,
		// a message is shown and the current state is kept.
		case 36608: {
			MessageBox.send(86);
			savedMode = this.session.state & 0xFF00;
			this.session.cancelPolling();
			if ((this.session.state & 0xFF00) == 34816 || (this.session.state & 0xFF00) == 28672) {
				this.session.selectedQuote = null;
			}
			boolean hasData = this.session.CanceOrDrawback();
			if (!hasData) {
				MessageBox.show("当前没有商品！");
				break;
			}
			this.session.state = 36608;
			if (this.detailView == null) {
				this.detailView = new SingleProductView(this.session, this);
			} else {
				this.detailView.reset();
			}
			if (this.session.tickLoader != null) {
				this.session.tickLoader.reset();
			}
			if (hasData) {
				MessageBox.send(86);
			}
			break;
		}
		default:
			break;
		}
		postRedraw();
	}

	/**
	 * Icons matched by position to getMenuIds. In the block lists, the undo-launch icon shows when
	 * a block page other than -2 is the startType 1 startup page. It also shows when page -2 is
	 * the startType 3 startup page with mainQuote 1 and currentPage equal to startPage. Otherwise
	 * the set-launch icon is used.
	 */
	public final int[] getMenuIcons() {
		int[] icons = null;
		switch (this.session.state & 0xFF00) {
		case 28672:
		case 34816: {
			if ((this.listView.session.state & 0xFF00) == 28672) {
				if (AppConfig.get().startupConfig.startType == 2) {
					icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
							R.drawable.icon_menu_delete_sel, R.drawable.icon_menu_up,
							R.drawable.icon_menu_down, R.drawable.icon_menu_price,
							R.drawable.icon_menu_rise, R.drawable.icon_menu_undolaunch,
							R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
					break;
				}
				if (AppConfig.get().startupConfig.startType == 1
						&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage) {
					icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
							R.drawable.icon_menu_delete_sel, R.drawable.icon_menu_up,
							R.drawable.icon_menu_down, R.drawable.icon_menu_price,
							R.drawable.icon_menu_rise, R.drawable.icon_menu_undolaunch,
							R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
					break;
				}
				icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
						R.drawable.icon_menu_delete_sel, R.drawable.icon_menu_up,
						R.drawable.icon_menu_down, R.drawable.icon_menu_price,
						R.drawable.icon_menu_rise, R.drawable.icon_menu_setlaunch,
						R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
				break;
			}
			int blockPage = this.listView.session.offset;
			if (blockPage != -2 && AppConfig.get().startupConfig.startType == 1
					&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage
					|| blockPage == -2 && AppConfig.get().startupConfig.startType == 3
							&& AppConfig.get().startupConfig.mainQuote == 1) {
				if (blockPage != -2 || AppConfig.get().startupConfig.startType != 3
						|| AppConfig.get().startupConfig.mainQuote != 1
						|| AppConfig.currentPage == AppConfig.get().startupConfig.startPage) {
					icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
							R.drawable.icon_menu_add_sel, R.drawable.icon_menu_rise,
							R.drawable.icon_menu_price, R.drawable.icon_menu_undolaunch,
							R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
					break;
				}
			} else if (AppConfig.get().startupConfig.startType == 1
					&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage) {
				icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
						R.drawable.icon_menu_add_sel, R.drawable.icon_menu_rise,
						R.drawable.icon_menu_price, R.drawable.icon_menu_undolaunch,
						R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
				break;
			}
			icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
					R.drawable.icon_menu_add_sel, R.drawable.icon_menu_rise,
					R.drawable.icon_menu_price, R.drawable.icon_menu_setlaunch,
					R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
			break;
		}
		case 28928:
			icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
					R.drawable.icon_menu_add_sel, R.drawable.icon_menu_price,
					R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
			break;
		case 29184:
			icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
					R.drawable.icon_menu_add_sel, R.drawable.icon_menu_rise,
					R.drawable.icon_menu_price, R.drawable.icon_menu_setlaunch,
					R.drawable.icon_menu_f10, R.drawable.icon_menu_warning };
			break;
		case 33792:
			icons = TimeShareView.getMenuIcons();
			break;
		case 35072:
			icons = IndicatorChartView.getMenuIcons();
			break;
		case 36608:
			icons = new int[] { R.drawable.icon_menu_refresh, R.drawable.icon_menu_search,
					R.drawable.icon_menu_add_sel };
			break;
		default:
			break;
		}
		if (icons == null) {
			icons = new int[] { R.drawable.icon_menu_update, R.drawable.icon_menu_system,
					R.drawable.icon_menu_token, R.drawable.icon_menu_changepwd,
					R.drawable.icon_menu_help, R.drawable.icon_menu_exit };
			if (this.viewContext.getString(R.string.opentoken).equals("0")) {
				icons = new int[] { R.drawable.icon_menu_update, R.drawable.icon_menu_system,
						R.drawable.icon_menu_changepwd, R.drawable.icon_menu_help,
						R.drawable.icon_menu_exit };
			}
		}
		return icons;
	}

	/**
	 * Routes a key code to the sub-view for the masked state. Back runs handleBackNavigation first
	 * and then matches no case below. In 34816, moving up at the top of the list loads the
	 * previous page while pageIndex is 0 or more, and sends 87 otherwise.
	 */
	public final void dispatchKey(int key) {
		if (KeyEvent.KEYCODE_BACK == key) {
			handleBackNavigation();
		}
		if (this.session != null) {
			switch (key) {
			case KeyEvent.KEYCODE_DPAD_UP:
				switch (this.session.state & 0xFF00) {
				case 28672:
					this.listView.moveUp();
					break;
				case 33792:
					TimeShareView.moveUp();
					break;
				case 34816:
					this.listView.moveUp();
					if (this.listView.atTop) {
						if (this.session.heartbeatHandler.pageIndex >= 0)
							this.session.loadPreviousPage();
						else
							MessageBox.send(87);
					}
					break;
				case 35072:
					this.chartView.moveUp();
					break;
				case 36608:
					this.detailView.newer();
					break;
				default:
					break;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				switch (this.session.state & 0xFF00) {
				case 28672:
				case 34816:
					this.listView.moveDown();
					break;
				case 33792:
					TimeShareView.moveDown();
					break;
				case 35072:
					this.chartView.moveDown();
					break;
				case 36608:
					this.detailView.older();
					break;
				default:
					break;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				switch (this.session.state & 0xFF00) {
				case 28672:
				case 34816:
					this.listView.moveLeft();
					break;
				case 33792:
					this.timeShareView.moveLeft();
					break;
				case 35072:
					this.chartView.moveLeft();
					break;
				default:
					break;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				switch (this.session.state & 0xFF00) {
				case 28672:
				case 34816:
					this.listView.moveRight();
					break;
				case 33792:
					this.timeShareView.moveRight();
					break;
				case 35072:
					this.chartView.moveRight();
					break;
				default:
					break;
				}
				break;
			// The center key runs handleCenterKey in every state.
			case KeyEvent.KEYCODE_DPAD_CENTER:
				MessageBox.send(86);
				switch (this.session.state & 0xFF00) {
				case 28672:
				case 34816:
					handleCenterKey();
					break;
				default:
					handleCenterKey();
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Labels in the same order as getMenuIds. In the optional list the undo label appears only
	 * when startType is 2.
	 */
	public final String[] getMenuLabels() {
		String[] labels = null;
		switch (this.session.state & 0xFF00) {
		case 28672:
		case 34816:
			if ((this.listView.session.state & 0xFF00) == 28672) {
				if (AppConfig.get().startupConfig.startType == 2) {
					labels = new String[] { "刷新行情", "商品搜索", "删除自选", "上移自选", "下移自选", "成交明细", "抬头设置", "取消启动", "F10", "预警" };
					break;
				}
				labels = new String[] { "刷新行情", "商品搜索", "删除自选", "上移自选", "下移自选", "成交明细", "抬头设置", "设为启动页", "F10", "预警" };
				break;
			}
			if (this.listView.session.offset != -2 && AppConfig.get().startupConfig.startType == 1
					&& AppConfig.currentPage == AppConfig.get().startupConfig.startPage
					|| this.listView.session.offset == -2 && AppConfig.get().startupConfig.startType == 3
							&& AppConfig.get().startupConfig.mainQuote == 1) {
				labels = new String[] { "刷新行情", "商品搜索", "添加自选", "抬头设置", "成交明细", "取消启动页", "F10", "预警" };
				break;
			}
			labels = new String[] { "刷新行情", "商品搜索", "添加自选", "抬头设置", "成交明细", "设为启动页", "F10", "预警" };
			break;
		case 28928:
			labels = new String[] { "刷新", "商品搜索", "添加自选", "成交明细", "F10", "预警" };
			break;
		case 29184:
			labels = new String[] { "刷新行情", "商品搜索", "添加自选", "抬头设置", "成交明细", "设为启动页", "F10", "预警" };
			break;
		case 33792:
			labels = TimeShareView.getMenuLabels();
			break;
		case 35072:
			labels = IndicatorChartView.getMenuLabels();
			break;
		case 36608:
			labels = new String[] { "刷新行情", "商品搜索", "添加自选" };
			break;
		default:
			break;
		}
		if (labels == null) {
			labels = new String[] { "软件升级", "系统信息", "令牌管理", "修改密码", "新手指引", "退出登录" };
			if (this.viewContext.getString(R.string.opentoken).equals("0")) {
				labels = new String[] { "软件升级", "系统信息", "修改密码", "新手指引", "退出登录" };
			}
		}
		return labels;
	}

	/**
	 * Leaves a news page by restoring the state that loadQuoteSnapshot saved in pendingMode and
	 * making JMarketView the MessageBox owner again. pendingMode is -1 until loadQuoteSnapshot has
	 * run.
	 */
	public final void returnToQuote() {
		MessageBox.owner = JMarketView.instance;
		JMarketView.viewMode = 2;
		this.session.state = pendingMode;
		AppConfig.pendingCommand = 0;
		JMarketView.instance.refreshTitleBar();
		JMarketView.instance.switchView(this.session.state);
	}

	/**
	 * The first back press (ACTION_DOWN with no repeat) is consumed here, so onKeyDown does not
	 * see it. Repeats and other events go on to the base class.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		if (KeyEvent.KEYCODE_BACK == key) {
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (event.getRepeatCount() == 0)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Home page: state 36864 in view mode 1, with the toolbar hidden and the app name as title.
	 */
	public final void showDefaultPage() {
		AppConfig.pendingCommand = 0;
		this.session.state = 36864;
		JMarketView.viewMode = 1;
		JMarketView.instance.toolbarView.setVisibility(8);
		JMarketView.instance.setTitleText(getResources().getString(R.string.app_name));
		JMarketView.instance.showHomeMenu();
		redrawCurrent();
	}

	public final void redrawCurrent() {
		JMarketView.instance.switchView(this.session.state);
	}

	/**
	 * Handler.post may be called from any thread; the redraw runs on postHandler's looper.
	 */
	public final void postRedraw() {
		this.postHandler.post(this.redrawTask);
	}

	/**
	 * Snapshots the visible quotes into session.products once; later calls do nothing until a
	 * navigation method sets products back to null. The count is capped at AppLayout.pageSize, so
	 * 35 quotes with pageSize 20 copy 20. Each entry is a new KLineData filled by copyFrom, and
	 * JMarketView's productCount is set to the copied count.
	 */
	public final void cacheProducts() {
		if (this.session.products == null) {
			int batchSize = this.session.heartbeatHandler.getCount();
			int pageSize = AppLayout.pageSize;
			if (batchSize >= pageSize)
				batchSize = pageSize;
			this.session.products = new KLineData[batchSize];
			KLineData[] batchSource = this.session.heartbeatHandler.quotes;
			// The option table replaces the source and is copied whole, without the page cap.
			if (this.session.optionTable.isActive()) {
				batchSource = this.session.optionTable.getProducts();
				batchSize = batchSource.length;
				this.session.products = new KLineData[batchSize];
			}
			for (int index = 0; index < batchSize; index++) {
				this.session.products[index] = new KLineData();
				this.session.products[index].copyFrom(batchSource[index]);
			}
			JMarketView.instance.productCount = batchSize;
		}
	}

	/**
	 * Shows related news (3842) on channel 2. The news handler is cancelled only when its current
	 * view is not the related news view.
	 */
	public final void openRelatedNews() {
		JMarketView.instance.selectTab(0);
		navState.setNewsType(3842);
		JMarketView mv = JMarketView.instance;
		NewsView newsView = mv.getRelatedNewsView();
		NewsChannelView channelView = mv.getNewsChannelView();
		NewsView.setSymbolMask(28928);
		newsView.setTitle(newsView.getDefaultTitle());
		channelView.reset();
		channelView.setChannel(2);
		QuoteHandler handler = this.session.newsHandler;
		if (handler != null && handler.getCurrentView() != newsView) {
			handler.cancel();
		}
		loadQuoteSnapshot(3842);
		this.session.state = 28928;
		mv.switchView(this.session.state);
		mv.setTitleText(mv.getNewsTitle());
		mv.showNewsPanel();
	}

	/**
	 * Works like openRelatedNews for product news (3843), but without selecting a tab, resetting a
	 * channel or cancelling the handler, and it uses the view's default title.
	 */
	public final void openProductNews() {
		navState.setNewsType(3843);
		JMarketView mv = JMarketView.instance;
		NewsView newsView = mv.getProductNewsView();
		NewsView.setSymbolMask(28928);
		newsView.setTitle(newsView.getDefaultTitle());
		loadQuoteSnapshot(3843);
		this.session.state = 28928;
		mv.switchView(this.session.state);
		mv.setTitleText(newsView.getDefaultTitle());
		mv.showNewsPanel();
	}

	/**
	 * Default indicators: all 21 ids from 440 to 460, with the first five selected and named in
	 * the same order, saved to AppConfig.
	 */
	public final void initIndicators() {
		IndicatorChartView.allIndicators = new int[] { 440, 441, 442, 443, 444, 445, 446,
				447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457, 458,
				459, 460 };

		IndicatorChartView.selectedIndicators = new int[] { 440, 441, 442, 443, 444 };

		String[] names = { "VOL", "MACD", "KDJ", "DMA", "RSI" };
		AppConfig.get().indicatorConfig.names = this.getResources().getStringArray(R.array.Norm);
		AppConfig.get().indicatorConfig.selectedNames = names;
		AppConfig.get().indicatorConfig.allIds = IndicatorChartView.allIndicators;
		AppConfig.get().indicatorConfig.selectedIds = IndicatorChartView.selectedIndicators;
		AppConfig.get().indicatorConfig.save();
	}

	public final void refreshChart() {
		switch (this.session.state & 0xFF00) {
		case 35072:
			if (this.chartView != null)
				this.chartView.refresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Back navigation by masked state; it always redraws and returns true. List states clear the
	 * cache and paging and go home. News pages let their view handle back first, and rebuild the
	 * page when the view does not. State 29184 turns the option table off and, like unlisted
	 * states, goes home. States 33792 and 35072 resend any pending request and reload the page.
	 * The detail page reopens savedMode, and 36864 sends 12345.
	 */
	public final boolean handleBackNavigation() {
		if (JMarketView.instance.popupShown)
			JMarketView.instance.popupShown = false;

		MessageBox.send(87);
		switch (this.session.state & 0xFF00) {
		case 28672:
		case 34816:
			this.session.products = null;
			this.session.cancelPolling();
			showDefaultPage();
			this.session.sendRecordSet((Callback) null);
			this.session.heartbeatHandler.clear(true);
			this.session.heartbeatHandler.pageIndex = 0;
			this.session.heartbeatHandler.scrollOffset = 0;
			JMarketView.instance.pageOffset = 0;
			JMarketView.instance.selectTab(0);
			break;
		case 28928: {
			int newsType = navState.getNewsType();
			if (newsType == 3843) {
				if (!JMarketView.instance.getProductNewsView().handleBack()) {
					resetPageState();
				}
				break;
			}
			if (newsType == 3842 && !JMarketView.instance.getRelatedNewsView().handleBack()) {
				resetPageState();
			}
			break;
		}
		case 29184:
			// The option table is switched off, then this falls through to the home page like
			// the default case.
			JMarketView.instance.session.optionTable.setActive(false);
			// falls through
		default:
			this.session.products = null;
			showDefaultPage();
			break;
		// These cases match normally even though they are listed after default. The fall-through
		// from 29184 stops at the default's break.
		case 33792:
		case 35072:
			this.session.products = null;
			if (this.session.pendingRequest != null)
				this.session.pendingRequest.resend();
			refreshCurrentPage();
			if (this.chartView != null)
				this.session.kLineController.active = false;
			break;
		case 36608:
			// A savedMode of -1 (never set), or any unlisted value, rebuilds the page through
			// resetPageState.
			switch (savedMode) {
			case 4122:
				this.session.products = null;
				selectPage(1);
				break;
			case 28672:
				this.session.products = null;
				selectPage(0);
				break;
			case 28928:
				switch (navState.getNewsType()) {
				case 3842:
					openRelatedNews();
					break;
				default:
					openProductNews();
					break;
				}
				break;
			case 29184:
				MessageBox.send(1122);
				break;
			case 33792:
				openTimeShareView();
				break;
			case 35072:
				openKLineView(ChartDefaults.type);
				break;
			default:
				resetPageState();
				break;
			}
			// Switches the displayed view to savedMode after the branch above.
			JMarketView.instance.switchView(savedMode);
			break;
		case 36864:
			this.session.products = null;
			MessageBox.send(12345);
			break;
		}
		postRedraw();
		return true;
	}

	/**
	 * Reloads the list by listType. 0 reopens the optional list without resetting its page. 1 with
	 * a range re-requests the current page directly; without one it reopens block offset and keeps
	 * the page. 3 sends 1122, and anything else reloads all rows. Paging is reset at the end in
	 * every case. Only the direct request can make the result true.
	 */
	public final boolean refreshCurrentPage() {
		boolean bReload = false;
		if (this.session.heartbeatHandler.listType == 0) {
			this.session.heartbeatHandler.listType = 0;
			showOptionalList(false);
		} else if (this.session.heartbeatHandler.listType == 1) {
			if (this.session.heartbeatHandler.hasRange) {
				this.session.cancelPolling();
				this.session.state = 34816;
				if (this.listView == null)
					this.listView = new StockListView(this.session, this);
				this.listView.reset();
				// The start row is pageIndex times pageSize; page 2 with pageSize 20 starts at row
				// 40 and asks for rowCount rows.
				bReload = this.session.sendQuoteRequest(this.session.byteField, (short) this.session.requestCode,
						(byte) this.session.heartbeatHandler.sortField, (byte) this.session.heartbeatHandler.sortOrder,
						this.session.heartbeatHandler.pageIndex * AppLayout.pageSize, AppLayout.rowCount);
			} else {
				openPageAt(this.session.offset, false);
				bReload = false;
			}
			JMarketView.instance.selectTab(0);
		} else if (this.session.heartbeatHandler.listType == 3) {
			MessageBox.send(1122);
		} else {
			this.session.state = 34816;
			this.session.cancelPolling();
			if (this.listView == null)
				this.listView = new StockListView(this.session, this);
			this.listView.reloadAll();
			JMarketView.instance.selectTab(0);
		}
		this.session.heartbeatHandler.resetPaging();
		return bReload;
	}

	/**
	 * Builds a fresh code search dialog on each call. It inflates the layout, loads the demo block
	 * arrays and picks demo mode from access level 0. It then fills the block row for
	 * MENU_BLOCK_SH and wires every keypad and letter key to keypadClickListener. The block arrays
	 * and containers must be set before loadBlockButtons runs.
	 */
	public final void showCodeDialog() {
		this.inflater = LayoutInflater.from(this.viewContext);
		this.codeDialogView = ((LinearLayout) this.inflater.inflate(R.layout.layout_enter_code_dialog, null));
		View loginView = this.codeDialogView;
		currentBlock = 1;
		this.shanghaiBlocks = getResources().getStringArray(R.array.shanghai);
		this.dalianBlocks = getResources().getStringArray(R.array.dalian);
		this.zhengzhouBlocks = getResources().getStringArray(R.array.zhengzhou);
		this.shBlockCodes = getResources().getStringArray(R.array.sh);
		this.dlBlockCodes = getResources().getStringArray(R.array.dl);
		this.zzBlockCodes = getResources().getStringArray(R.array.zz);
		this.zhongjinBlocks = getResources().getStringArray(R.array.zhongjin);
		this.zhongjinCodes = getResources().getStringArray(R.array.zj);

		this.codeInput = ((EditText) loginView.findViewById(R.id.username_edit));
		this.codeInput.setInputType(0); // 不弹出软键盘
		this.quoteTable1 = ((TableLayout) loginView.findViewById(R.id.TableLayout01));
		this.quoteTable2 = ((TableLayout) loginView.findViewById(R.id.TableLayout02));
		this.quoteTable3 = ((TableLayout) loginView.findViewById(R.id.TableLayout03));
		this.blockContainer = ((LinearLayout) loginView.findViewById(R.id.innerlayout));
		this.blockScroll = ((HorizontalScrollView) loginView.findViewById(R.id.listhorblock));

		if (AppConfig.get().startupConfig.accessLevel == 0) {
			this.isDemoMode = true;
		} else {
			this.isDemoMode = false;
		}
		loadBlockButtons(MENU_BLOCK_SH, this.isDemoMode); // 切换到上海市场

		this.keypad1Button = ((Button) loginView.findViewById(R.id.Btn0));
		this.keypad2Button = ((Button) loginView.findViewById(R.id.Btn1));
		this.keypad3Button = ((Button) loginView.findViewById(R.id.Btn2));
		this.keypad4Button = ((Button) loginView.findViewById(R.id.Btn3));
		this.keypad5Button = ((Button) loginView.findViewById(R.id.Btn4));
		this.keypad6Button = ((Button) loginView.findViewById(R.id.Btn5));
		this.keypad7Button = ((Button) loginView.findViewById(R.id.Btn6));
		this.keypad8Button = ((Button) loginView.findViewById(R.id.Btn7));
		this.keypad9Button = ((Button) loginView.findViewById(R.id.Btn8));
		this.keypad0Button = ((Button) loginView.findViewById(R.id.Btn9));
		this.keypad04Button = ((Button) loginView.findViewById(R.id.Btn04));
		this.dotButton = ((Button) loginView.findViewById(R.id.Btndian));
		this.cancelKeyButton = ((Button) loginView.findViewById(R.id.Btncancel));
		this.deleteKeyButton = ((ImageButton) loginView.findViewById(R.id.Btndel));
		this.shanghaiButton = ((Button) loginView.findViewById(R.id.Btnsh));
		this.dalianButton = ((Button) loginView.findViewById(R.id.Btndl));
		this.zhengzhouButton = ((Button) loginView.findViewById(R.id.Btnzz));
		this.zhongjinButton = ((Button) loginView.findViewById(R.id.Btnzj));
		this.initialsButton = ((Button) loginView.findViewById(R.id.Btnzimu));
		this.initialsButton.setOnClickListener(this.keypadClickListener);
		this.keypad03Button = ((Button) loginView.findViewById(R.id.Btn03));

		this.shanghaiButton.setOnClickListener(this.keypadClickListener);
		this.dalianButton.setOnClickListener(this.keypadClickListener);
		this.zhengzhouButton.setOnClickListener(this.keypadClickListener);
		this.zhongjinButton.setOnClickListener(this.keypadClickListener);
		this.keypad1Button.setOnClickListener(this.keypadClickListener);
		this.keypad2Button.setOnClickListener(this.keypadClickListener);
		this.keypad3Button.setOnClickListener(this.keypadClickListener);
		this.keypad4Button.setOnClickListener(this.keypadClickListener);
		this.keypad5Button.setOnClickListener(this.keypadClickListener);
		this.keypad6Button.setOnClickListener(this.keypadClickListener);
		this.keypad7Button.setOnClickListener(this.keypadClickListener);
		this.keypad8Button.setOnClickListener(this.keypadClickListener);
		this.keypad9Button.setOnClickListener(this.keypadClickListener);
		this.keypad0Button.setOnClickListener(this.keypadClickListener);
		this.keypad04Button.setOnClickListener(this.keypadClickListener);
		this.keypad03Button.setOnClickListener(this.keypadClickListener);
		this.cancelKeyButton.setOnClickListener(this.keypadClickListener);
		this.dotButton.setOnClickListener(this.keypadClickListener);
		this.deleteKeyButton.setOnClickListener(this.keypadClickListener);

		this.letterAButton = ((Button) loginView.findViewById(R.id.ABtn));
		this.letterBButton = ((Button) loginView.findViewById(R.id.BBtn));
		this.letterCButton = ((Button) loginView.findViewById(R.id.CBtn));
		this.letterDButton = ((Button) loginView.findViewById(R.id.DBtn));
		this.letterEButton = ((Button) loginView.findViewById(R.id.EBtn));
		this.letterFButton = ((Button) loginView.findViewById(R.id.FBtn));
		this.letterGButton = ((Button) loginView.findViewById(R.id.GBtn));
		this.letterHButton = ((Button) loginView.findViewById(R.id.HBtn));
		this.letterIButton = ((Button) loginView.findViewById(R.id.IBtn));
		this.letterJButton = ((Button) loginView.findViewById(R.id.JBtn));
		this.letterKButton = ((Button) loginView.findViewById(R.id.KBtn));
		this.letterLButton = ((Button) loginView.findViewById(R.id.LBtn));
		this.letterMButton = ((Button) loginView.findViewById(R.id.MBtn));
		this.letterNButton = ((Button) loginView.findViewById(R.id.NBtn));
		this.letterOButton = ((Button) loginView.findViewById(R.id.OBtn));
		this.letterPButton = ((Button) loginView.findViewById(R.id.PBtn));
		this.letterQButton = ((Button) loginView.findViewById(R.id.QBtn));
		this.letterRButton = ((Button) loginView.findViewById(R.id.RBtn));
		this.letterSButton = ((Button) loginView.findViewById(R.id.SBtn));
		this.letterTButton = ((Button) loginView.findViewById(R.id.TBtn));
		this.letterUButton = ((Button) loginView.findViewById(R.id.UBtn));
		this.letterVButton = ((Button) loginView.findViewById(R.id.VBtn));
		this.letterWButton = ((Button) loginView.findViewById(R.id.WBtn));
		this.letterXButton = ((Button) loginView.findViewById(R.id.XBtn));
		this.letterYButton = ((Button) loginView.findViewById(R.id.YBtn));
		this.letterZButton = ((Button) loginView.findViewById(R.id.ZBtn));
		this.deleteButton = ((ImageButton) loginView.findViewById(R.id.deleteBtn));
		this.cancelButton = ((Button) loginView.findViewById(R.id.cancelBtn));
		this.numberButton = ((Button) loginView.findViewById(R.id.numberBtn));
		this.numberButton.setOnClickListener(this.keypadClickListener);

		this.letterAButton.setOnClickListener(this.keypadClickListener);
		this.letterBButton.setOnClickListener(this.keypadClickListener);
		this.letterCButton.setOnClickListener(this.keypadClickListener);
		this.letterDButton.setOnClickListener(this.keypadClickListener);
		this.letterEButton.setOnClickListener(this.keypadClickListener);
		this.letterFButton.setOnClickListener(this.keypadClickListener);
		this.letterGButton.setOnClickListener(this.keypadClickListener);
		this.letterHButton.setOnClickListener(this.keypadClickListener);
		this.letterIButton.setOnClickListener(this.keypadClickListener);
		this.letterJButton.setOnClickListener(this.keypadClickListener);
		this.letterKButton.setOnClickListener(this.keypadClickListener);
		this.letterLButton.setOnClickListener(this.keypadClickListener);
		this.letterMButton.setOnClickListener(this.keypadClickListener);
		this.letterNButton.setOnClickListener(this.keypadClickListener);
		this.letterOButton.setOnClickListener(this.keypadClickListener);
		this.letterPButton.setOnClickListener(this.keypadClickListener);
		this.letterQButton.setOnClickListener(this.keypadClickListener);
		this.letterRButton.setOnClickListener(this.keypadClickListener);
		this.letterSButton.setOnClickListener(this.keypadClickListener);
		this.letterTButton.setOnClickListener(this.keypadClickListener);
		this.letterUButton.setOnClickListener(this.keypadClickListener);
		this.letterVButton.setOnClickListener(this.keypadClickListener);
		this.letterWButton.setOnClickListener(this.keypadClickListener);
		this.letterXButton.setOnClickListener(this.keypadClickListener);
		this.letterYButton.setOnClickListener(this.keypadClickListener);
		this.letterZButton.setOnClickListener(this.keypadClickListener);
		this.deleteButton.setOnClickListener(this.keypadClickListener);
		this.cancelButton.setOnClickListener(this.keypadClickListener);

		this.codeDialog = new AlertDialog.Builder(this.viewContext).setTitle("代码查询").setIcon(null)
				.setView(this.codeDialogView)
				.setPositiveButton("查询", new CodeQueryListener(this))
				.setNegativeButton("返回", new CodeCancelListener(this))
				.setOnKeyListener(new CodeKeyListener(this)).create();
		this.codeDialog.show();
	}

	/**
	 * Draws only in view mode 2, creating the sub-view for the masked state if it does not exist
	 * yet. Exceptions are caught and printed, so a failed draw is not thrown on from onDraw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		this.canvas = canvas;
		try {
			super.onDraw(this.canvas);

			switch (JMarketView.viewMode) {
			case 2: {
				Canvas c = this.canvas;
				Paint paint = this.paint;
				switch (this.session.state & 0xFF00) {
				case 28672:
				case 34816:
					if (this.listView == null) {
						this.listView = new StockListView(this.session, this);
					}
					this.listView.draw(c, paint);
					break;
				case 29184:
					if (this.updateView == null) {
						this.updateView = new QuoteTableController(this.session, this);
					}
					this.updateView.draw(c, paint);
					break;
				case 33792:
					if (this.timeShareView == null) {
						this.timeShareView = new TimeShareView(this.session, this);
					}
					this.timeShareView.draw(c, paint);
					break;
				case 35072:
					if (this.chartView == null) {
						this.chartView = new IndicatorChartView(this.session, this);
						this.chartView.reset();
					}
					this.chartView.draw(c, paint);
					break;
				// Detail page: the title is the product name, plus the tick loader's last-check
				// date and time when a loader exists. Exceptions here, such as having no selected
				// quote, are logged and drawing stops for this state.
				case 36608: {
					SingleProductView detail = this.detailView;
					try {
						if (detail.session.selectedQuote.info.name != null) {
							detail.title.delete(0, detail.title.length());
							detail.title.append(Codec.bytesToString(detail.session.selectedQuote.info.name));
							if (detail.session.tickLoader == null) {
								JMarketView.instance.setTitleText(detail.title);
								break;
							}
							detail.title.append("  ");
							DateTimeValue dateTime = new DateTimeValue();
							dateTime.parse(detail.session.tickLoader.lastCheck);
							detail.title.append(Codec.bytesToString(dateTime.date));
							detail.title.append("/");
							detail.title.append(Codec.bytesToString(dateTime.time));
						}
						JMarketView.instance.setTitleText(detail.title);
						if (detail.session.tickLoader.getGrid() != null) {
							detail.session.tickLoader.getGrid().draw(c, paint, null, null);
						}
						break;
					} catch (Exception e1) {
						try {
							ErrorLog.write(1, "XXXXXXXXXX :自定义错误处理,异常处理逻辑@@@@@@ ", e1);
							break;
						} catch (Exception e2) {
							e2.printStackTrace();
							break;
						}
					}
				}
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Keys reach dispatchKey only in view mode 2, and the base result is returned either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (JMarketView.viewMode) {
		case 2:
			dispatchKey(keyCode);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Records coordinates in the shared gestureState, feeds the velocity tracker, and forwards
	 * down, move and up events to the sub-view for the masked state in view mode 2. Down starts
	 * the repeat timer; up or cancel stops it and resets gestureState. It always posts a redraw
	 * and returns the base class result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Max fling velocity is read once and cached statically; 0 means it has not been read yet.
		if (gestureState.maxVelocity == 0) {
			ViewConfiguration configuration = ViewConfiguration.get(this.viewContext);
			gestureState.maxVelocity = configuration.getScaledMaximumFlingVelocity();
		}
		int maxVelocity = gestureState.maxVelocity;
		this.lastEvent = event;
		GestureState state = gestureState;
		if (event != null) {
			float eventX = event.getX();
			float eventY = event.getY();
			int action = event.getAction();
			switch (action) {
			// Down clears the last point and stores the start point. Every other action only
			// updates the last point and the action.
			case MotionEvent.ACTION_DOWN:
				state.downX = 0.0F;
				state.downY = 0.0F;
				state.lastX = 0.0F;
				state.lastY = 0.0F;
				state.lastAction = 0;
				state.downX = eventX;
				state.downY = eventY;
				break;
			default:
				state.lastX = eventX;
				state.lastY = eventY;
				state.lastAction = action;
				break;
			}
		}
		gestureState.getVelocityTracker().addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (JMarketView.viewMode == 2) {
				switch (this.session.state & 0xFF00) {
				case 28672:
				case 34816:
					this.listView.onTouchDown(x, y);
					break;
				case 29184:
					this.updateView.onTouchDown(x, y);
					break;
				case 33792:
					this.timeShareView.onTouchDown(x, y);
					break;
				case 35072:
					this.chartView.onTouchDown(x, y);
					break;
				case 36608:
					this.detailView.onTouchDown(x, y);
					break;
				default:
					break;
				}
			}
			startRepeatTimer();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			switch (JMarketView.viewMode) {
			case 2:
				// A press already taken by handleLongPress is not forwarded as a tap.
				if (!this.touchConsumed) {
					switch (this.session.state & 0xFF00) {
					case 28672:
					case 34816:
						this.listView.onTouchUp(x, y);
						break;
					case 29184:
						this.updateView.onTouchUp(x, y);
						break;
					case 33792:
						this.timeShareView.onTouchUp(x, y);
						break;
					case 35072:
						this.chartView.onTouchUp(x, y);
						break;
					case 36608:
						this.detailView.onTouchUp(x, y);
						break;
					default:
						break;
					}
				}
				this.touchConsumed = false;
				break;
			default:
				break;
			}
			stopRepeatTimer();
			gestureState.reset();
			break;
		// detailView receives no move events.
		case MotionEvent.ACTION_MOVE:
			synchronized (gestureState) {
				if (this.touchConsumed) {
					break;
				}
			}
			if (JMarketView.viewMode == 2) {
				switch (this.session.state & 0xFF00) {
				case 28672:
				case 34816:
					this.listView.onTouchMove(x, y);
					break;
				case 29184:
					this.updateView.onTouchMove(x, y);
					break;
				case 33792:
					this.timeShareView.onTouchMove(x, y);
					break;
				case 35072:
					this.chartView.onTouchMove(x, y);
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		postRedraw();
		return super.onTouchEvent(event);
	}

	/**
	 * Any failure reading the current record gives an empty name.
	 */
	public final String getCurrentName() {
		String str = "";
		try {
			str = Codec.bytesToString(this.session.getCurrentRecord().info.name);
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * Shows the quick action bar under the selected row. The trade and condition buttons need a
	 * selected product with a code, and the warning button needs a product type other than 20. The
	 * add/remove button reads remove in state 28672 or for a history record.
	 */
	public final void showFloatWindow() {
		View contentView = LayoutInflater.from(viewContext).inflate(
				R.layout.layout_floatbar, null);
		int windowWidth = AppLayout.screenWidth;
		floatBar = new PopupWindow(contentView, windowWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);

		Button kjbtn = (Button) contentView.findViewById(R.id.fBtnQuickBuy);
		Button kcbtn = (Button) contentView.findViewById(R.id.fBtnQuickSell);
		Button tbtn = (Button) contentView.findViewById(R.id.fBtnWarning);
		Button xbtn = (Button) contentView.findViewById(R.id.fBtnAddDelSel);
		Button zbtn = (Button) contentView.findViewById(R.id.fBtnConditionOrder);
		kjbtn.setOnClickListener(toolbarClickListener);
		kcbtn.setOnClickListener(toolbarClickListener);
		tbtn.setOnClickListener(toolbarClickListener);
		xbtn.setOnClickListener(toolbarClickListener);
		zbtn.setOnClickListener(toolbarClickListener);
		boolean available = hasSelectedProduct();
		kjbtn.setEnabled(available);
		kcbtn.setEnabled(available);
		tbtn.setEnabled(hasWarningCode());
		zbtn.setEnabled(available);
		// 是否可添加到自选
		boolean canAdd = ((session.state & 0xFF00) != 28672 && !session.isCurrentProductHisRecord());
		xbtn.setText(canAdd ? "加自选" : "删自选");

		floatBar.setContentView(contentView);
		floatBar.setBackgroundDrawable(new BitmapDrawable());
		int customTitleHeight = (int) getResources().getDimension(R.dimen.customTitleHeight);
		// The y offset is the selected row's y plus the title bar and custom title heights; a row
		// at 300 with a title of 50 and a custom title of 48 places the bar 398 from the top.
		float yOff = ((session.state & 0xFF00) == 29184 ? updateView.getSelectedRowY()
				: this.listView.getSelectedRowY())
				+ AppLayout.titleBarHeight + customTitleHeight;
		floatBar.showAtLocation(this, Gravity.TOP, 0, (int) yOff);
	}

	/**
	 * Condition orders need function flag 701 in the trade session; without it a hint is shown
	 * with code 1110.
	 */
	public final boolean checkConditionEnabled() {
		boolean enabled = Codec.hasFunction(JMarketView.instance.tradeSession.functionFlags, 701);
		if (!enabled) {
			MessageBox.show(getResources().getString(R.string.condDisableHint), 1110);
		}
		return enabled;
	}

	public final void showWarningSetting() {
		if (AppConfig.get().startupConfig.accessLevel == 0) {
			new AlertDialog.Builder(this.viewContext).setIcon(null)
					.setTitle("温馨提示").setMessage(AppConfig.getNoAccessMessage())
					.setNegativeButton("确定", null).show();
		} else {
			JMarketView.instance.startPage(JQuoteEWS.class, MENU_PRODUCT_WARNING);
		}
	}

	public final boolean hasWarningCode() {
		String code = session.getCurrentCode();
		return ProductRegistry.getInstance().find(Integer.parseInt(code)).type != 20;
	}

	protected final boolean hasSelectedProduct() {
		QuoteInfo quoteInfo = session.buildQuoteInfo();
		return quoteInfo != null && quoteInfo.code.length() > 0;
	}

	/**
	 * Long press for states 28672, 29184 and 34816; returns true only when a row was selected. A
	 * press counts when a down point was recorded and the finger stayed within 10 px on both axes,
	 * or when no later point exists. A down point needs both coordinates non-zero, so a touch at x
	 * or y 0 never counts. Example: down (100, 200) and last (105, 215) moves 15 px vertically and
	 * is rejected. A counted press sets touchConsumed, so the lift is not also a tap.
	 */
	public final boolean handleLongPress() {
		boolean handled = true;
		switch (this.session.state & 0xFF00) {
		case 28672:
		case 29184:
		case 34816: {
			float downX = gestureState.downX;
			float downY = gestureState.downY;
			if (downX != 0.0F && downY != 0.0F) {
				float lastX = gestureState.lastX;
				float lastY = gestureState.lastY;
				// a press only counts while the finger stayed within 10 pixels of the down point
				if (!(lastX != 0.0F && lastY != 0.0F
						&& (!(Math.abs(downY - lastY) <= 10.0F) || !(Math.abs(downX - lastX) <= 10.0F)))) {
					synchronized (gestureState) {
						this.touchConsumed = true;
					}
					if ((this.session.state & 0xFF00) == 29184) {
						this.updateView.selectRowAt(downY);
					} else {
						this.listView.selectRowAt(downY);
					}
					postRedraw();
					break;
				}
			}
		}
			// falls through
		default:
			handled = false;
			break;
		}
		return handled;
	}
}
