/*
 * Screen that shows the F10 text for the current quote. onCreate binds the views, starts a
 * JQuoteF10LoadTask, takes its QuoteManager from JMarketView's session and sets the title. The
 * text then arrives through onMessage 897, which hides the info layout and shows the text in the
 * scroll view. Message 81 dismisses the waiting indicator and forwards the message to JMarketView.
 */
package com.lorsaren.market;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.Codec;
import com.b.chart.QuoteManager;
import com.lorsaren.ActivityInterface;
import com.lorsaren.jinriqihuo.R;

public class JQuoteF10 extends ActivityInterface {

	RelativeLayout infoLayout;
	QuoteManager quote;
	/**
	 * Set once text has been received, either by case 897 or through markLoaded.
	 */
	boolean f10Loaded;
	TextView loadingView;
	ImageView imageView;
	ScrollView scrollView;
	TextView contentView;
	ProgressBar progressBar;
	private Button closeButton;
	private TextView titleView;

	public JQuoteF10() {
		f10Loaded = false;
	}

	/**
	 * Static setter so that code outside the instance can set f10Loaded.
	 */
	static void markLoaded(JQuoteF10 f) {
		f.f10Loaded = true;
	}

	@Override
	public final void onMessage(int i) {
		super.onMessage(i);
		switch (i) {
		case 81:
			dismissWaiting();
			JMarketView marketView;
			// Without a JMarketView instance, the message goes no further.
			if (JMarketView.instance != null) {
				marketView = JMarketView.instance;
				marketView.onChildMessage(this, i);
				return;
			}
			return;
		default:
			return;
		case 897:
			String s2;
			f10Loaded = true;
			String message = quote.getLastMessage();
			scrollView.setVisibility(0);
			s2 = "";
			// An empty message changes nothing more, although the scroll view has already been
			// made visible above.
			if (!message.equals(s2)) {
				RelativeLayout rlyout = infoLayout;
				int alpha = View.GONE;
				rlyout.setVisibility(alpha);
				ScrollView viewC = scrollView;
				alpha = View.VISIBLE;
				viewC.setVisibility(alpha);
				TextView viewTx = contentView;
				viewTx.setText(message);
				viewTx = contentView;
				alpha = Gravity.LEFT;
				viewTx.setGravity(alpha);
				return;
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		byte byte0 = 0;
		super.onCreate(bundle);
		// Window feature 1 is Window.FEATURE_NO_TITLE, which removes the system title bar. It has
		// to be requested before setContentView.
		requestWindowFeature(1);
		setContentView(R.layout.layout_dialog_f10);
		titleView = (TextView) findViewById(R.id.tvf10title);
		contentView = (TextView) findViewById(R.id.tvf10content);
		loadingView = (TextView) findViewById(R.id.tvf10loading);
		closeButton = (Button) findViewById(R.id.btnf10close);
		progressBar = (ProgressBar) findViewById(R.id.pbf10);
		scrollView = (ScrollView) findViewById(R.id.sviewf10);
		imageView = (ImageView) findViewById(R.id.ivinfof10);
		infoLayout = (RelativeLayout) findViewById(R.id.rlayf10);
		JQuoteF10LoadTask loadtask = new JQuoteF10LoadTask(this, byte0);
		Void avoid[] = new Void[0];
		loadtask.execute(avoid);
		quote = JMarketView.instance.session;
		String s = JMarketView.instance.quoteView.getCurrentName();
		boolean holding = quote.stockInfo.hasEntry();
		// The decoded stock name replaces the current quote name only when an entry exists or the
		// high byte of state is 0x72; for example, state 0x7234 & 0xff00 gives 0x7200. If the
		// lookup or decode throws, the name stays empty.
		if (holding || (quote.state & 0xff00) == 0x7200) {
			s = "";
			try {
				String stockName = quote.stockInfo.getEntry().stock.name;
				s = Codec.decode(stockName);
			} catch (Exception e) {
			}
		}
		// A non-empty name gives a title like "F10 - name"; an empty one gives just "F10".
		String title = !s.equals("") ? " - " + s : s;
		titleView.setText("F10" + title);
		Button view = closeButton;
		F10CloseClickListener f10closelistener = new F10CloseClickListener(
				this);
		view.setOnClickListener(f10closelistener);
		// The text may have arrived (897) before this page came to the front.
		if (!quote.getLastMessage().equals("")) {
			onMessage(897);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

}
