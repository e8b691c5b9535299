package com.lorsaren.market;

import android.content.DialogInterface;

import com.garsanex.chart.ChartDefaults;

/**
 * The "技术指标" dialog's list: picks the indicator at the tapped position of the full list for
 * the sub-chart of the K-line screen.
 */
public class IndexItemListener implements DialogInterface.OnClickListener {
	private final JViewQuote view;

	public IndexItemListener(JViewQuote view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int[] ids = IndicatorChartView.allIndicators;
		if (ids != null && which >= 0 && which < ids.length) {
			ChartDefaults.currentIndicator = ids[which];
			if (view.session != null) {
				view.session.applyRequestCode(ids[which]);
			}
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		view.postRedraw();
	}
}
