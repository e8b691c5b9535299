package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.garsanex.model.Protocol;
import com.garsanex.model.QuoteData;

/**
 * Reply 551: the stored warning records (QuoteData bodies, no header), one after another.
 */
public class RecordList {

	public QuoteData[] records = new QuoteData[0];

	public RecordList() {
	}

	public void read(DataInputStream in) {
		int size = Protocol.codeLength + Protocol.nameLength + 33;
		ArrayList list = new ArrayList();
		try {
			while (in.available() >= size) {
				QuoteData record = new QuoteData();
				record.read(in);
				list.add(record);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (list.size() == 0) {
			list.add(new QuoteData());
		}
		records = (QuoteData[]) list.toArray(new QuoteData[list.size()]);
	}
}
