package com.lorsaren.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.garsanex.chart.model.NewsList;
import com.garsanex.model.KLineData;
import com.lorsaren.Signed;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.update.NewsView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The news pages against the quote stand-in's news file, from the sign-in on. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** Signs in and makes the product the current one, as picking it from a list does. */
	static JMarketView signedWith(String code, String name, short market) throws Exception {
		JMarketView main = Signed.start();
		QuoteManager session = main.session;
		session.currentQuote = new KLineData();
		session.currentQuote.info.key.market = market;
		session.currentQuote.info.key.setCodeText(code);
		session.currentQuote.info.name = name.getBytes(StandardCharsets.UTF_8);
		session.state = 33792;
		return main;
	}

	static String row(NewsView view, int i, String key) {
		return (String) ((HashMap) view.newsRows.get(i)).get(key);
	}

	/** The row view the list's adapter gives for a position (headers and footers counted). */
	static View rowView(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row; the listeners ignore taps closer than 800 ms together. */
	static void tap(ListView list, int position) throws InterruptedException {
		Thread.sleep(850);
		list.performItemClick(rowView(list, position), position, 0L);
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	@Test
	public void productNewsListArticleAndBack() throws Exception {
		JMarketView main = signedWith("cu2505", "沪铜2505", (short) 3000);
		main.quoteView.onMenuItemSelected(main, 415);
		NewsView news = main.getProductNewsView();
		assertTrue(Signed.await(() -> news.newsRows.size() == 3));
		// the root list with its times (UTC + 8 h), under the product's own news as its header row
		assertEquals("1、2025-03-03 09:00:00", row(news, 0, "time"));
		assertEquals("财经要闻", row(news, 0, "content"));
		assertEquals(1, news.titleListView.getHeaderViewsCount());
		View header = news.titleListView.getAdapter().getView(0, null, news.titleListView);
		assertTrue(Signed.await(() -> ((TextView) header.findViewById(R.id.tvhead)).getText().toString().equals("1　沪铜资讯")));
		assertEquals("新闻资讯 [1-4]", news.getDefaultTitle());

		// a category opens its 45 articles, 20 a page, in the second list with "load more"
		tap(news.titleListView, 1);
		assertTrue(Signed.await(() -> shown(news.secondTitleListView) && news.newsRows.size() == 20));
		assertEquals("财经要闻第45期：宏观数据与市场综述", row(news, 0, "content"));
		assertEquals(1, news.secondTitleListView.getFooterViewsCount());
		assertEquals("财经要闻 [1-20]", news.getDefaultTitle());

		// an article
		tap(news.secondTitleListView, 2);
		TextView body = (TextView) news.rootView.findViewById(R.id.t_newstext);
		assertTrue(Signed.await(() -> shown(news.scrollView)));
		assertEquals("财经要闻第43期。国内宏观数据平稳，市场风险偏好回升，商品期货整体震荡。", body.getText().toString());
		assertFalse(shown(news.secondTitleListView));

		// back: the list again, the title read turns grey; back again: the root list
		main.quoteView.handleBackNavigation();
		assertTrue(Signed.await(() -> shown(news.secondTitleListView)));
		assertFalse(shown(news.scrollView));
		assertEquals(0xff808080, ((TextView) rowView(news.secondTitleListView, 2).findViewById(R.id.tvtitlecontent)).getCurrentTextColor());
		assertEquals(0xfffffff9, ((TextView) rowView(news.secondTitleListView, 1).findViewById(R.id.tvtitlecontent)).getCurrentTextColor());
		main.quoteView.handleBackNavigation();
		assertTrue(Signed.await(() -> shown(news.titleListView) && news.newsRows.size() == 3));
		assertEquals(28928, main.session.state & 0xFF00);
	}

	@Test
	public void theNewsTabOfAListShowsTheSelectedProductsNews() throws Exception {
		JMarketView main = Signed.start();
		QuoteManager s = main.session;
		main.findViewById(R.id.quotebutton1).performClick();
		// cu2505, the first row, selected (not opened); then the 资讯 tab
		assertTrue(Signed.await(() -> s.heartbeatHandler.getCount() == 4 && s.heartbeatHandler.selectedRow == 1));
		main.findViewById(R.id.quotebutton4).performClick();
		NewsView news = main.getProductNewsView();
		assertTrue(Signed.await(() -> news.titleListView.getHeaderViewsCount() == 1 && "1　沪铜资讯".equals(
				((TextView) rowView(news.titleListView, 0).findViewById(R.id.tvhead)).getText().toString())));
		// back to the list, then the 上海期货 board's rb2505 (4th row) selected: its own news
		main.quoteView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.quoteView.onMenuItemSelected(main, 499);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Signed.await(() -> (s.state & 0xFF00) == 0x8800 && s.heartbeatHandler.getCount() > 3
				&& "cu2505".equals(s.getCurrentRecord().info.code.codeText().trim())));
		for (int i = 0; i < 3; i++)
			main.quoteView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		main.findViewById(R.id.quotebutton4).performClick();
		assertTrue(Signed.await(() -> news.titleListView.getHeaderViewsCount() == 1 && "1　螺纹钢资讯".equals(
				((TextView) rowView(news.titleListView, 0).findViewById(R.id.tvhead)).getText().toString())));
		// the list came twice (cached, then the reply), each with its 1.5 s header task: both end here
		Thread.sleep(1600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void relatedNewsPagesUpToTheCap() throws Exception {
		JMarketView main = signedWith("rb2505", "螺纹2505", (short) 3000);
		main.quoteView.openRelatedNews();
		NewsView news = main.getRelatedNewsView();
		assertEquals(2, main.getNewsChannelView().getChannel());
		assertTrue(Signed.await(() -> news.newsRows.size() == 20 && shown(news.secondTitleListView)));
		// the related page shows the time alone
		assertEquals("2025-03-03 08:45:00", row(news, 0, "time"));
		assertEquals("螺纹钢日评第230期：需求恢复与库存变化", row(news, 0, "content"));
		for (int n = 40; n <= 200; n += 20) {
			final int rows = n;
			ListView list = news.secondTitleListView;
			assertEquals(1, list.getFooterViewsCount());
			Thread.sleep(850);
			rowView(list, list.getAdapter().getCount() - 1).performClick();
			assertTrue(Signed.await(() -> news.newsRows.size() == rows));
		}
		assertEquals("螺纹钢日评第31期：需求恢复与库存变化", row(news, 199, "content"));
		assertEquals(0, news.secondTitleListView.getFooterViewsCount());

		// refresh (408) loads the first page again
		main.quoteView.onMenuItemSelected(main, 408);
		assertTrue(Signed.await(() -> news.newsRows.size() == 20));
		assertEquals("已刷新", ShadowToast.getTextOfLatestToast());

		// back from the list leaves the news page
		main.quoteView.handleBackNavigation();
		assertTrue((main.session.state & 0xFF00) != 28928);
	}

	@Test
	public void productWithoutNews() throws Exception {
		JMarketView main = signedWith("SR505", "白糖505", (short) 3002);
		main.quoteView.onMenuItemSelected(main, 415);
		NewsView news = main.getProductNewsView();
		assertTrue(Signed.await(() -> news.newsRows.size() == 3));
		// no header row once the product query has found nothing
		assertTrue(Signed.await(() -> news.titleListView.getHeaderViewsCount() == 0));
		assertTrue(Signed.await(() -> "该商品暂无资讯".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1、2025-03-03 09:00:00", row(news, 0, "time"));

		// the related page of such a product shows its empty view
		main.quoteView.openRelatedNews();
		NewsView related = main.getRelatedNewsView();
		assertTrue(Signed.await(() -> shown(related.rootView.findViewById(R.id.layout_nonews))));
	}

	@Test
	public void theNewsPageComesBackAsItWasLeft() throws Exception {
		JMarketView main = signedWith("cu2505", "沪铜2505", (short) 3000);
		main.quoteView.onMenuItemSelected(main, 415);
		NewsView news = main.getProductNewsView();
		assertTrue(Signed.await(() -> news.newsRows.size() == 3));
		tap(news.titleListView, 1);
		assertTrue(Signed.await(() -> shown(news.secondTitleListView) && news.newsRows.size() == 20));
		tap(news.secondTitleListView, 2);
		assertTrue(Signed.await(() -> shown(news.scrollView)));

		// the main screen goes away on the article and a new one comes: the article is back
		main.recreate();
		assertTrue(Signed.await(() -> JMarketView.instance != main));
		JMarketView again = JMarketView.instance;
		NewsView restored = again.getProductNewsView();
		TextView body = (TextView) restored.rootView.findViewById(R.id.t_newstext);
		assertTrue(Signed.await(() -> shown(restored.scrollView)
				&& body.getText().toString().startsWith("财经要闻第43期。") && (again.session.state & 0xFF00) == 28928));
		assertFalse(shown(restored.secondTitleListView));

		// back: the same list with its read mark, without loading it again
		again.quoteView.handleBackNavigation();
		assertTrue(Signed.await(() -> shown(restored.secondTitleListView) && restored.newsRows.size() == 20));
		assertEquals("财经要闻第45期：宏观数据与市场综述", row(restored, 0, "content"));
		assertEquals(0xff808080, ((TextView) rowView(restored.secondTitleListView, 2).findViewById(R.id.tvtitlecontent)).getCurrentTextColor());
	}

	@Test
	public void newsTitlePageShowsTheRootListInChinaTime() throws Exception {
		JMarketView main = signedWith("cu2505", "沪铜2505", (short) 3000);
		main.quoteView.selectPage(3);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(JQuoteNewsTitle.class.getName(), started.getComponent().getClassName());
		JQuoteNewsTitle page = Robolectric.buildActivity(JQuoteNewsTitle.class, started).setup().get();
		ListView list = (ListView) page.findViewById(R.id.lvPage);
		assertTrue(Signed.await(() -> list.getAdapter().getCount() == 3));
		// the times as the news pages show them: the list's UTC time + 8 h
		assertEquals("1、财经要闻  2025-03-03 09:00:00", list.getAdapter().getItem(0));

		list.performItemClick(null, 1, 0L);
		assertTrue(Signed.await(() -> list.getAdapter().getCount() == 20));
		assertEquals("1、期货市场快讯第230期  2025-03-03 08:20:00", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0L);
		assertTrue(Signed.await(() -> !shown(list)));
		ViewGroup root = (ViewGroup) list.getParent();
		ViewGroup article = (ViewGroup) root.getChildAt(root.indexOfChild(list) + 1);
		assertTrue(shown(article));
		assertTrue(((TextView) article.getChildAt(0)).getText().toString().startsWith("期货市场快讯第230期。"));
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Signed.await(() -> shown(list) && list.getAdapter().getCount() == 20));
	}

	@Test
	public void aCachedListOfMoreThan200RowsKeepsTheReadMarksOfTheRowsShown() throws Exception {
		JMarketView main = signedWith("rb2505", "螺纹2505", (short) 3000);
		main.quoteView.openRelatedNews();
		NewsView news = main.getRelatedNewsView();
		assertTrue(Signed.await(() -> news.newsRows.size() == 20));
		NewsList.Item[] items = new NewsList.Item[210];
		Arrays.fill(items, new NewsList.Item());
		boolean[] read = new boolean[210];
		read[1] = true;
		news.setNewsData(new NewsList(items), new Vector(Arrays.asList(1, 2)));
		news.setCachedChecked(read);
		assertTrue(news.loadNews(23, ""));
		assertEquals(200, news.newsRows.size());
		assertEquals(Boolean.TRUE, news.checkedStates.get(1));
	}
}
