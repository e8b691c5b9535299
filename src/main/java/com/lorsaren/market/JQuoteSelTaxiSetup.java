package com.lorsaren.market;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.common.Codec;
import com.garsanex.model.KLineData;
import com.lorsaren.ActivityInterface;
import com.lorsaren.MessageBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Favourites setup (menu "删除自选"): lists the favourites; the ones ticked are removed, the list
 * is uploaded and the favourites screen is shown again.
 */
public class JQuoteSelTaxiSetup extends ActivityInterface {

	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setText("删除自选");
		title.setTextSize(20F);
		title.setGravity(Gravity.CENTER);
		root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names()));
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1F));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button delete = new Button(this);
		delete.setText("删除");
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteChecked();
			}
		});
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buttons.addView(delete, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
		buttons.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private static Vector favourites() {
		QuoteManager session = QuoteManager.instance;
		return session == null ? new Vector() : session.pendingQueue;
	}

	private static List<String> names() {
		Vector queue = favourites();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < queue.size(); i++) {
			KLineData item = (KLineData) queue.elementAt(i);
			names.add(Codec.bytesToString(item.info.name).trim());
		}
		return names;
	}

	private void deleteChecked() {
		QuoteManager session = QuoteManager.instance;
		SparseBooleanArray checked = list.getCheckedItemPositions();
		if (session == null || checked == null) {
			finish();
			return;
		}
		Vector queue = session.pendingQueue;
		int removed = 0;
		for (int i = queue.size() - 1; i >= 0; i--) {
			if (checked.get(i)) {
				queue.removeElementAt(i);
				removed++;
			}
		}
		if (removed == 0) {
			MessageBox.show("请选择要删除的自选！");
			return;
		}
		session.sendItemList(true);
		MessageBox.show("删除自选成功");
		if ((session.state & 0xFF00) == 28672) {
			session.refreshList(false);
		}
		finish();
	}
}
