/*
 * Builds a multiple-choice list of the names in the session's pending queue. On 删除 it removes the
 * ticked entries from that same queue and uploads it with sendItemList. It then either leaves the
 * emptied favourites screen or refreshes it.
 */
package com.lorsaren.market;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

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
 * is uploaded and the favourites screen is shown again, or the home page once none is left.
 */
public class JQuoteSelTaxiSetup extends ActivityInterface {

	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names()));
		LinearLayout root = listPage(this, "删除自选", list);
		addButtonRow(root, true, "删除")[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteChecked();
			}
		});
		setContentView(root);
	}

	private static Vector favourites() {
		QuoteManager session = QuoteManager.instance;
		// With no session an empty Vector is returned, so the page lists nothing.
		return session == null ? new Vector() : session.pendingQueue;
	}

	private static List<String> names() {
		Vector queue = favourites();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < queue.size(); i++) {
			KLineData item = (KLineData) queue.elementAt(i);
			// Names are decoded from the item's bytes and trimmed; list position i matches queue
			// index i.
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
		// Removing from the end keeps lower indices valid, so checked position i still names queue
		// element i.
		for (int i = queue.size() - 1; i >= 0; i--) {
			if (checked.get(i)) {
				queue.removeElementAt(i);
				removed++;
			}
		}
		if (removed == 0) {
			MessageBox.show("请选择要删除的自选！");
			// Nothing is sent when no row was ticked, and the page stays open.
			return;
		}
		session.sendItemList(true);
		// The high byte 0x70 (28672) marks the favourites state; only in that state is the emptied
		// list left or the list refreshed.
		if ((session.state & 0xFF00) == 28672 && queue.isEmpty()) {
			session.leaveEmptyFavourites();
		} else {
			MessageBox.show("删除自选成功");
			if ((session.state & 0xFF00) == 28672) {
				session.refreshList(false);
			}
		}
		finish();
	}
}
