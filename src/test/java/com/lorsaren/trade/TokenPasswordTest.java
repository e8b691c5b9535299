/*
 * Tests the trade-token dialog (menu 420) and the password-change dialog (menu 423) on a freshly
 * built JMarketView, with user id 8001 already set. The token test opens menu 420 three times. An
 * empty entry is refused, a filled entry is saved both in the static token and in the stored token
 * config, and the third open only toasts. The password test presses the modify button with
 * missing, mismatched and then matching fields. It waits for each toast through Signed.await.
 */
package com.lorsaren.trade;

import static com.lorsaren.Signed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.common.AppConfig;
import com.lorsaren.JMain;
import com.lorsaren.Signed;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Stubs;


/** Token (menu 420) and password (menu 423) dialogs, through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TokenPasswordTest {

	private JMarketView main;

	@Before
	public void setUp() throws Exception {
		Signed.stubs();
		AppConfig.setContext(RuntimeEnvironment.getApplication());
		JMain.appContext = RuntimeEnvironment.getApplication();
		// what the sign-in leaves behind
		AppConfig.getInstance().credentials.id = "8001";
		// The activity is built after the user id is set, so the dialogs act for user 8001.
		main = Robolectric.buildActivity(JMarketView.class).setup().get();
	}

	@After
	public void tearDown() {
		// Clears the static token state the token test leaves set.
		AppConfig.tokenEnabled = false;
		AppConfig.tradeToken = "";
		main.finish();
	}


	private static boolean toast(String text) throws InterruptedException {
		// Polls for the toast, since it may be shown only after a reply arrives.
		return await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void click(DialogInterface dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// Runs the main-thread work the click queued before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tokenIsAppliedThroughTheSignInAndNotAskedAgain() throws Exception {
		// The static token and the stored token are both empty, so the menu offers to apply for
		// one.
		AppConfig.tradeToken = "";
		AppConfig.get().tokenConfig.token = "";
		// the entry the menu offers (opentoken is not "0") opens the notice, then the entry dialog
		shadowOf(main).clickMenuItem(420);
		// The negative button on the notice goes on to the entry dialog; its positive button with
		// an empty field is refused.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(toast("请输入交易令牌！"));

		shadowOf(main).clickMenuItem(420);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button's label shows that the latest dialog is now the entry one.
		assertEquals("申请令牌", entry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		((EditText) entry.findViewById(R.id.username_edit)).setText("T-8001");
		click(entry, DialogInterface.BUTTON_POSITIVE);
		assertTrue(toast("设置令牌成功！"));
		assertEquals("T-8001", AppConfig.tradeToken);
		assertEquals("T-8001", AppConfig.get().tokenConfig.token);

		shadowOf(main).clickMenuItem(420);
		// With a token stored, the third open only toasts and shows no dialog.
		assertTrue(toast("您已申请过交易令牌，不需要再申请"));
	}

	@Test
	public void passwordChangeChecksTheFieldsAndGoesThroughTheSignIn() throws Exception {
		// passwordChanged starts false, so the assertion below shows the change set it.
		AppConfig.passwordState = 1;
		AppConfig.getInstance().settings.passwordChanged = false;
		main.quoteView.onMenuItemSelected(main, 423);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText current = (EditText) dialog.findViewById(R.id.edCurrentPWD);
		EditText fresh = (EditText) dialog.findViewById(R.id.edNewPWD);
		EditText again = (EditText) dialog.findViewById(R.id.edCheckedPWD);
		// Pressed with every field empty, the first check is on the current password.
		dialog.findViewById(R.id.btnpwdmodify).performClick();
		assertTrue(toast("请输入当前密码！"));
		current.setText("123456");
		fresh.setText("654321");
		again.setText("654320");
		dialog.findViewById(R.id.btnpwdmodify).performClick();
		assertTrue(toast("两次输入的新密码不一致！"));
		again.setText("654321");
		dialog.findViewById(R.id.btnpwdmodify).performClick();
		assertTrue(toast("密码修改成功！"));
		assertTrue(AppConfig.getInstance().settings.passwordChanged);
		assertTrue(!dialog.isShowing());
		// Puts user 8001's password back to 123456 in the shared data, so later tests can still
		// sign in with it.
		Stubs.data().users.get("8001").password = "123456";
	}
}
