package com.lorsaren.system;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.common.AppConfig;
import com.common.TextStyle;
import com.lorsaren.ActivityInterface;
import com.lorsaren.AppLayout;
import com.lorsaren.MessageBox;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

/**
 * Personal settings (menus 424, 425): the font size of the quote view and the start page, kept
 * in AppConfig.startupConfig. Saving puts the font on the quote view at once; the start page is
 * opened at the next start (JMarketView.openStartPage).
 */
public class JQuoteChildSetUp extends ActivityInterface {
	/** Radio buttons of the font levels 0..3 (16, 12, 14 and 20 dp). */
	private static final int[] FONT_BUTTONS = { R.id.rbFont0, R.id.rbFont1, R.id.rbFont2, R.id.rbFont3 };

	private RadioGroup fontGroup;
	private RadioGroup startGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.StartupConfig config = AppConfig.get().startupConfig;
		config.load();
		setInfoPage("个性设置", "字体大小用于行情列表和图表的文字；启动页在下次登录后打开。");
		View form = SystemPages.addForm(this, R.layout.layout_setup_form);
		fontGroup = (RadioGroup) form.findViewById(R.id.rgFontSize);
		startGroup = (RadioGroup) form.findViewById(R.id.rgStartPage);
		int level = config.fontSize >= 0 && config.fontSize < FONT_BUTTONS.length ? config.fontSize : 0;
		fontGroup.check(FONT_BUTTONS[level]);
		switch (config.startType) {
		case 1: {
			RadioButton block = (RadioButton) form.findViewById(R.id.rbStartBlock);
			block.setText(config.startName);
			block.setVisibility(View.VISIBLE);
			startGroup.check(R.id.rbStartBlock);
			break;
		}
		case 2:
			startGroup.check(R.id.rbStartFavourites);
			break;
		case 3:
			startGroup.check(R.id.rbStartMain);
			break;
		default:
			startGroup.check(R.id.rbStartHome);
			break;
		}
		form.findViewById(R.id.btnPageSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/** Stores the choices, puts the font on the quote view and goes back. */
	void save() {
		AppConfig.StartupConfig config = AppConfig.get().startupConfig;
		for (int i = 0; i < FONT_BUTTONS.length; i++) {
			if (fontGroup.getCheckedRadioButtonId() == FONT_BUTTONS[i]) {
				config.fontSize = i;
			}
		}
		// The same values as the list menus 4121 and 4122 store; a block start page stays as set.
		int start = startGroup.getCheckedRadioButtonId();
		if (start == R.id.rbStartHome) {
			config.startType = 0;
			config.startName = "默认";
		} else if (start == R.id.rbStartFavourites) {
			config.startType = 2;
			config.startName = "自选";
		} else if (start == R.id.rbStartMain) {
			config.startType = 3;
			config.mainQuote = 1;
			config.startName = "主力行情";
			config.startPage = -2;
		}
		config.save();
		JMarketView main = JMarketView.instance;
		if (main != null && main.quoteView != null) {
			applyFont(main.quoteView);
		}
		MessageBox.show("设置已保存！");
		finish();
	}

	/**
	 * Text size in pixels of font level 0..3: 16, 12, 14 and 20 dp, as JViewQuote.initView and
	 * QuoteTableController map them.
	 */
	public static int fontPixels(int level) {
		int[] dp = { 16, 12, 14, 20 };
		return level >= 0 && level < dp.length ? (int) (AppLayout.density * dp[level]) : 0;
	}

	/**
	 * Puts the stored font size on a quote view that is already built, as its initView does on a
	 * new one, and binds the session again so the columns follow the new font.
	 */
	static void applyFont(JViewQuote view) {
		view.textStyle = new TextStyle(view.paint.getTypeface(), fontPixels(AppConfig.get().startupConfig.fontSize));
		TextStyle.apply(view.textStyle, view.paint);
		AppLayout.fontWidth = view.textStyle.charWidth();
		AppLayout.fontHeight = view.textStyle.lineHeight();
		AppLayout.computePages();
		if (view.session != null) {
			view.bindSession(view.session, false);
		}
		view.postRedraw();
	}
}
