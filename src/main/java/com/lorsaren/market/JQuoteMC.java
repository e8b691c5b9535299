package com.lorsaren.market;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.b.chart.QuoteManager;
import com.garsanex.model.Column;
import com.lorsaren.ActivityInterface;
import com.lorsaren.jinriqihuo.R;

import java.util.ArrayList;

/**
 * Market centre (home page entry 2): every block of the session, with the zone code when the
 * zone is on. A tap opens the block's list on the main screen.
 * Extras: EXTRA_TEXT the zone code ("" when off), EXTRA_CODE the menu id (424).
 */
public class JQuoteMC extends ActivityInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_page);
		String zone = getIntent().getStringExtra(EXTRA_TEXT);
		String title = "市场中心";
		if (zone != null && zone.length() > 0) {
			title = title + "（" + zone + "）";
		}
		((TextView) findViewById(R.id.tvPageTitle)).setText(title);

		ArrayList<String> names = new ArrayList<String>();
		QuoteManager quote = QuoteManager.instance;
		Column[] blocks = quote != null ? quote.blocks : null;
		if (blocks != null) {
			for (int i = 0; i < blocks.length; i++) {
				names.add(blocks[i].name);
			}
		}
		ListView list = (ListView) findViewById(R.id.lvPage);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.item_home, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JMarketView main = JMarketView.instance;
				if (main != null && main.quoteView != null) {
					main.quoteView.selectPage(position + 4);
					main.switchView(main.session.state);
				}
				finish();
			}
		});
		((Button) findViewById(R.id.btnPageBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
