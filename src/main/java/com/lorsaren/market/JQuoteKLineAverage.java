/*
 * Builds five numeric fields labelled MA1 to MA5 on a dark page and fills them from the saved
 * periods. On 确定 it validates the fields, stores the compacted list and, when a K-line series is
 * loaded, recomputes price and volume averages on it before closing. 默认 only refills the fields.
 */
package com.lorsaren.market;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.chart.KLineController;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.garsanex.indicator.IndicatorCalc;
import com.garsanex.model.DataSet;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;

/**
 * The moving-average setup page (menu 405): the bar counts of the K-line price averages. Saving
 * puts them in AppConfig.maPeriods, keeps them with the indicator settings (read again at the
 * next start) and recomputes the averages of the series on screen.
 */
public class JQuoteKLineAverage extends ActivityInterface {
	private static final int FIELDS = 5;
	/**
	 * Only three defaults, so with them shown MA4 and MA5 are empty and are dropped at save time.
	 */
	private static final int[] DEFAULTS = { 5, 10, 20 };

	private final EditText[] fields = new EditText[FIELDS];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = darkPage("均线设置", 16);

		for (int i = 0; i < FIELDS; i++) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(this);
			label.setText("MA" + (i + 1) + "：");
			label.setTextColor(Color.WHITE);
			row.addView(label);
			fields[i] = new EditText(this);
			fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			fields[i].setEms(4);
			row.addView(fields[i]);
			root.addView(row);
		}
		show(AppConfig.maPeriods);

		Button[] buttons = addButtonRow(root, false, "确定", "默认");
		buttons[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		buttons[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(DEFAULTS);
			}
		});
		setContentView(root);
	}

	private void show(int[] periods) {
		for (int i = 0; i < FIELDS; i++) {
			// Fields past the end of the array, or all fields when it is null, are cleared; e.g.
			// periods {5, 10} fill MA1 and MA2 and blank the other three.
			fields[i].setText(periods != null && i < periods.length ? String.valueOf(periods[i]) : "");
		}
	}

	/** Takes the filled fields in order; empty fields and values outside 1..250 are left out. */
	private void save() {
		int[] values = new int[FIELDS];
		int n = 0;
		for (int i = 0; i < FIELDS; i++) {
			String text = fields[i].getText().toString().trim();
			if (text.length() == 0) {
				continue;
			}
			int v;
			try {
				v = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				// Text that is not an int, such as a number too large for int, becomes 0, so it
				// fails the range check below.
				v = 0;
			}
			if (v < 1 || v > 250) {
				MessageBox.show("均线周期应为1到250之间的整数");
				// One bad field aborts the whole save: nothing is stored and the page stays open.
				return;
			}
			// n counts only non-empty fields, so blanks close up; fields 5, empty, 20 give {5,
			// 20}.
			values[n++] = v;
		}
		if (n == 0) {
			MessageBox.show("请至少设置一条均线");
			return;
		}
		int[] periods = new int[n];
		System.arraycopy(values, 0, periods, 0, n);
		AppConfig.maPeriods = periods;
		AppConfig.get().indicatorConfig.save();

		QuoteManager qm = QuoteManager.instance;
		KLineController k = qm == null ? null : qm.kLineController;
		DataSet ds = k == null ? null : k.getDataSet();
		// Recalculation is skipped when no chart controller or bars exist, but the settings are
		// still saved.
		if (ds != null && ds.bars != null && ds.size > 0) {
			IndicatorCalc calc = new IndicatorCalc(ds);
			calc.calcPriceAverages(periods);
			calc.calcVolumeAverages(periods);
			k.refreshRange();
			MessageBox.send(89);
		}
		finish();
	}
}
