/*
 * Opens the F10 page from menu 480 of the quote view after NewsTest.signedWith signs in on cu2505,
 * then checks that exactly one page starts, that its title names the product, that the server's
 * text fills the content, and that the close button finishes the page.
 */
package com.lorsaren.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lorsaren.Signed;
import com.lorsaren.jinriqihuo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** F10 (menu 480): one page opens, titled by the product, and shows the stand-in's F10 text. */
@RunWith(RobolectricTestRunner.class)
public class F10Test {

	@Test
	public void f10OpensOnceAndShowsTheProductText() throws Exception {
		JMarketView main = NewsTest.signedWith("cu2505", "沪铜2505", (short) 3000);
		main.quoteView.onMenuItemSelected(main, 480);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(JQuoteF10.class.getName(), started.getComponent().getClassName());
		// getNextStartedActivity removes each intent it returns, so a second one here would mean
		// the menu started the page twice.
		assertNull(shadowOf(main).getNextStartedActivity());

		JQuoteF10 f10 = Robolectric.buildActivity(JQuoteF10.class, started).setup().get();
		assertEquals("F10 - 沪铜2505", ((TextView) f10.findViewById(R.id.tvf10title)).getText().toString());
		TextView content = (TextView) f10.findViewById(R.id.tvf10content);
		// the stand-in answers with the product's F10 index (ChildDataType 2); the app asks for it
		assertTrue(Signed.await(() -> content.getText().toString().startsWith("沪铜2505 F10资料。")));
		assertEquals(android.view.View.VISIBLE, f10.findViewById(R.id.sviewf10).getVisibility());

		f10.findViewById(R.id.btnf10close).performClick();
		assertTrue(f10.isFinishing());
	}
}
