/*
 * Lists every indicator id from IndicatorChartView.allIndicators as a checkbox, ticked when the id
 * is in the current selection. On 确定 it stores the ticked ids and their names, in allIndicators
 * order, in both the chart view and the indicator config.
 */
package com.lorsaren.market;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.common.AppConfig;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;

/**
 * The indicator setup page (menu 403): which indicators a tap on the K-line's lower pane steps
 * through. Saving puts them in IndicatorChartView.selectedIndicators and the indicator settings.
 */
public class JQuoteKlineNorm extends ActivityInterface {
	/**
	 * Fallback labels indexed by id minus 440, used only when the config holds too few names.
	 */
	private static final String[] NAMES = { "VOL", "MACD", "KDJ", "DMA", "RSI", "WR", "BIAS", "VMACD", "TRIX",
			"CCI", "CR", "DMI", "PSY", "ROC", "MTM", "OBV", "BRAR", "BOLL", "EMV", "VR", "DPO" };

	private int[] ids;
	private String[] names;
	private CheckBox[] boxes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ids = IndicatorChartView.allIndicators;
		if (ids == null) {
			ids = new int[0];
		}
		names = AppConfig.get().indicatorConfig.names;
		// The saved names are used only if there is at least one per id; otherwise every label is
		// rebuilt.
		if (names == null || names.length < ids.length) {
			names = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				int k = ids[i] - 440;
				// E.g. id 441 gives NAMES[1] "MACD"; an id below 440 or above 460 is shown as its
				// number.
				names[i] = k >= 0 && k < NAMES.length ? NAMES[k] : String.valueOf(ids[i]);
			}
		}

		LinearLayout root = darkPage("指标设置", 16);

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		boxes = new CheckBox[ids.length];
		int[] selected = IndicatorChartView.selectedIndicators;
		for (int i = 0; i < ids.length; i++) {
			boxes[i] = new CheckBox(this);
			boxes[i].setText(names[i]);
			boxes[i].setTextColor(Color.WHITE);
			boxes[i].setChecked(contains(selected, ids[i]));
			list.addView(boxes[i]);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		// Zero height with weight 1 lets the scroll list take the space left after the title,
		// keeping the button row on screen.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));

		addButtonRow(root, false, "确定")[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		setContentView(root);
	}

	private static boolean contains(int[] values, int v) {
		if (values != null) {
			for (int x : values) {
				if (x == v) {
					return true;
				}
			}
		}
		return false;
	}

	private void save() {
		int n = 0;
		for (CheckBox box : boxes) {
			if (box.isChecked()) {
				n++;
			}
		}
		if (n == 0) {
			MessageBox.show("请至少选择一个指标");
			return;
		}
		// Two passes: the first sizes the arrays, the second fills them in checkbox order.
		int[] chosen = new int[n];
		String[] chosenNames = new String[n];
		int j = 0;
		for (int i = 0; i < boxes.length; i++) {
			if (boxes[i].isChecked()) {
				chosen[j] = ids[i];
				chosenNames[j] = names[i];
				j++;
			}
		}
		IndicatorChartView.selectedIndicators = chosen;
		AppConfig.IndicatorConfig config = AppConfig.get().indicatorConfig;
		config.allIds = ids;
		config.selectedIds = chosen;
		config.selectedNames = chosenNames;
		if (config.names == null) {
			// Rebuilt names are stored only when the config had none; an existing short array is
			// left as it was.
			config.names = names;
		}
		config.save();
		finish();
	}
}
