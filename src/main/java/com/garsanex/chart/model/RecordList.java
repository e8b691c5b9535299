/*
 * Decodes the 551 reply into WarningRecords, reading whole records while the stream still holds at
 * least one more.
 */
package com.garsanex.chart.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.garsanex.model.Protocol;
import com.garsanex.model.WarningRecord;

/**
 * Reply 551: the stored warning records (WarningRecord bodies, no header), one after another.
 */
public class RecordList {

	public WarningRecord[] records = new WarningRecord[0];

	public RecordList() {
	}

	public void read(DataInputStream in) {
		// Bytes per record; a trailing partial record is left unread.
		int size = Protocol.codeLength + Protocol.nameLength + 33;
		ArrayList list = new ArrayList();
		try {
			while (in.available() >= size) {
				WarningRecord record = new WarningRecord();
				record.read(in);
				list.add(record);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An empty reply still yields one default record, so records has at least one entry after
		// read.
		if (list.size() == 0) {
			list.add(new WarningRecord());
		}
		records = (WarningRecord[]) list.toArray(new WarningRecord[list.size()]);
	}
}
