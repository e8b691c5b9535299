package com.lorsaren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import com.lorsaren.jinriqihuo.R;

/**
 * Base of every page. The page on screen is MessageBox's owner and gets its messages here:
 * texts through onNotice, codes through onMessage, both on the UI thread. It also owns the
 * waiting indicator (codes 86, 87, 81 and 1365).
 */
public class ActivityInterface extends Activity {
	/** Intent extras of JMarketView.startPage: two texts, a code and one argument object. */
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_TEXT2 = "text2";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_ARG = "arg";

	private ProgressDialog waitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MessageBox.owner = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MessageBox.owner = this;
	}

	@Override
	protected void onDestroy() {
		dismissWaiting();
		if (MessageBox.owner == this) {
			MessageBox.owner = null;
		}
		super.onDestroy();
	}

	final void receiveMessage(int code, String text) {
		if (text != null) {
			onNotice(code, text);
		}
		if (code != MessageBox.NO_CODE) {
			onMessage(code);
		}
	}

	/**
	 * A message code for this page. Pages that handle more codes override this and call super.
	 */
	public void onMessage(int code) {
		switch (code) {
		case 86:
			showWaiting(null);
			break;
		case 81:
		case 87:
			dismissWaiting();
			break;
		default:
			break;
		}
	}

	/**
	 * A text for this page, with the code it came with (MessageBox.NO_CODE for a plain text).
	 * Code 1365 shows the text in the waiting indicator; the contents that pages read for
	 * themselves (897 F10 text; 22, 23, 38, 898 news) are not shown here; any other text is
	 * shown as a Toast.
	 */
	protected void onNotice(int code, String text) {
		switch (code) {
		case 1365:
			showWaiting(text);
			break;
		case 22:
		case 23:
		case 38:
		case 897:
		case 898:
			break;
		default:
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public void showWaiting(CharSequence text) {
		if (isFinishing()) {
			return;
		}
		CharSequence message = text != null ? text : "请稍候...";
		if (waitingDialog == null) {
			waitingDialog = new ProgressDialog(this);
			waitingDialog.setIndeterminate(true);
			waitingDialog.setCancelable(true);
		}
		waitingDialog.setMessage(message);
		if (!waitingDialog.isShowing()) {
			waitingDialog.show();
		}
	}

	public void dismissWaiting() {
		if (waitingDialog != null && waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		}
	}

	/**
	 * Adds a row of buttons to the foot of root: one for each text, then "返回", which closes the
	 * page. weighted: the buttons share the row's width equally. Returns the buttons of the texts,
	 * in order, for their actions.
	 */
	protected Button[] addButtonRow(LinearLayout root, boolean weighted, String... texts) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		Button[] buttons = new Button[texts.length + 1];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new Button(this);
			buttons[i].setText(i < texts.length ? texts[i] : "返回");
			if (weighted) {
				row.addView(buttons[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			} else {
				row.addView(buttons[i]);
			}
		}
		buttons[texts.length].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(row);
		return Arrays.copyOf(buttons, texts.length);
	}

	/**
	 * A black page of the given padding with a white title at its top; the page adds the rest.
	 * Returns the page's root.
	 */
	protected LinearLayout darkPage(CharSequence title, int padding) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xff000000);
		root.setPadding(padding, padding, padding, padding);
		TextView text = new TextView(this);
		text.setText(title);
		text.setTextColor(0xffffffff);
		text.setTextSize(20);
		root.addView(text);
		return root;
	}

	/**
	 * A page of a centred title over list, the list taking the height left; what goes under it is
	 * added by the page. Returns the page's root.
	 */
	public static LinearLayout listPage(Activity page, CharSequence title, ListView list) {
		LinearLayout root = new LinearLayout(page);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(page);
		text.setText(title);
		text.setTextSize(20F);
		text.setGravity(Gravity.CENTER);
		root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
		return root;
	}

	/**
	 * Shows the plain information page: a title, a scrollable text and a back button.
	 */
	protected void setInfoPage(CharSequence title, CharSequence body) {
		setContentView(R.layout.layout_info_page);
		((TextView) findViewById(R.id.tvPageTitle)).setText(title);
		((TextView) findViewById(R.id.tvPageBody)).setText(body);
		Button back = (Button) findViewById(R.id.btnPageBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
