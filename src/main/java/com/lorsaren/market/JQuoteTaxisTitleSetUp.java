package com.lorsaren.market;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.b.chart.ColumnDefs;
import com.common.AppConfig;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Column setup (menu "抬头设置"): the columns of the screen it is opened from, the quote lists or
 * the option table (the column set QuoteManager.getColumnConfig hands on). The name column always
 * comes first; the columns ticked follow, those already shown in their order and new ones after
 * them. "默认" goes back to that screen's default set.
 */
public class JQuoteTaxisTitleSetUp extends ActivityInterface {

	private ListView list;
	private final AppConfig.QuoteColumns config = (AppConfig.QuoteColumns) JMarketView.pageArgument;

	/** The screen's default: the option table's (ColumnDefs) or the lists'. */
	private byte[] defaults() {
		return config == AppConfig.getInstance().quoteColumns ? ColumnDefs.defaultTypes() : StockListView.LIST_TYPES;
	}

	/** The columns the screen shows. */
	private byte[] shown() {
		return config.types != null && config.types.length > 0 ? config.types : defaults();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		List<String> names = new ArrayList<>();
		for (int type = 1; type < ColumnDefs.titles.length; type++) {
			names.add(ColumnDefs.titles[type]);
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (byte type : shown()) {
			if (type > 0 && type < ColumnDefs.titles.length) {
				list.setItemChecked(type - 1, true);
			}
		}
		LinearLayout root = listPage(this, "抬头设置", list);
		Button[] buttons = addButtonRow(root, true, "保存", "默认");
		buttons[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(checkedTypes());
			}
		});
		buttons[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(defaults());
			}
		});
		setContentView(root);
	}

	/** Name first, then the ticked columns: those shown before keep their order. */
	private byte[] checkedTypes() {
		SparseBooleanArray checked = list.getCheckedItemPositions();
		List<Byte> result = new ArrayList<>();
		result.add((byte) 0);
		for (byte type : shown()) {
			if (type > 0 && checked.get(type - 1) && !result.contains(type)) {
				result.add(type);
			}
		}
		for (int type = 1; type < ColumnDefs.titles.length; type++) {
			if (checked.get(type - 1) && !result.contains((byte) type)) {
				result.add((byte) type);
			}
		}
		byte[] types = new byte[result.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = result.get(i);
		}
		return types;
	}

	private void save(byte[] types) {
		if (types.length < 2) {
			MessageBox.show("请至少选择一列！");
			return;
		}
		config.types = Arrays.copyOf(types, types.length);
		config.save();
		JViewQuote view = JMarketView.instance == null ? null : JMarketView.instance.quoteView;
		if (view != null && view.updateView != null) {
			view.updateView.reload();
			view.updateView.buildTable();
			view.updateView.refreshData();
		}
		if (view != null) {
			view.postRedraw();
		}
		MessageBox.show("设置成功");
		finish();
	}
}
