package com.lorsaren.market.update;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.b.chart.ColumnDefs;
import com.b.chart.PagingState;
import com.b.chart.QuoteManager;
import com.lorsaren.ActivityInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The sort table: lists the columns a board can be sorted by. Choosing one (again to turn the
 * order round) sorts the board shown; "关闭" leaves without a change.
 */
public class TaxisTableActivity extends Activity {

	private final List<Integer> formats = new ArrayList<>();
	/** The sort format chosen, 0 for none. */
	private int chosenFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> names = new ArrayList<>();
		for (int type = 0; type < ColumnDefs.titles.length; type++) {
			int format = ColumnDefs.sortFormatOf(type);
			if (format > 0) {
				formats.add(format);
				names.add(ColumnDefs.titles[type]);
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				chosenFormat = formats.get(position);
				prepareClose(TaxisTableActivity.this);
				finish();
			}
		});
		LinearLayout root = ActivityInterface.listPage(this, "排序", list);
		Button close = new Button(this);
		close.setText("关闭");
		close.setOnClickListener(new TaxisCloseListener(this));
		root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/**
	 * Called before the page closes: a chosen sort is requested for the board shown, and the
	 * quote view is refreshed.
	 */
	public static void prepareClose(TaxisTableActivity act) {
		QuoteManager session = QuoteManager.instance;
		if (act.chosenFormat > 0 && session != null && session.heartbeatHandler != null
				&& (session.state & 0xFF00) == 0x8800) {
			PagingState paging = session.heartbeatHandler;
			paging.sortOrder = paging.sortField == act.chosenFormat ? 1 - paging.sortOrder : 0;
			paging.sortField = act.chosenFormat;
			paging.hasRange = true;
			paging.listType = 1;
			paging.resetSort();
			session.sendQuoteRequest(session.byteField, (short) session.requestCode, (byte) act.chosenFormat,
					(byte) paging.sortOrder, 0, paging.pageSize);
		}
		act.chosenFormat = 0;
		new Handler(Looper.getMainLooper()).post(new TaxisStatsRunnable(act));
	}
}
