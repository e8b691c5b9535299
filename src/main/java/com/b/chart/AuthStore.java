package com.b.chart;

import android.content.SharedPreferences;

/**
 * The last sign-in reply kept in SharedPreferences, so a later start can log in to the quote
 * server again without asking the sign-in server (QuoteManager.handleAuthResponse with no
 * reply). QuoteManager writes the keys itself; load() reads them back.
 */
public class AuthStore {
	public ContextHelper owner;
	public String prefsName = "authInfo";
	/** The line type ("CN") of the sign-in reply. */
	public int netType;
	/** Compression flags of the stored blob. */
	public int compress;
	/** Length of the blob before compression. */
	public int orgLen;
	/** The stored reply body; null until loaded. */
	public byte[] authData;

	public AuthStore(ContextHelper owner) {
		this.owner = owner;
	}

	/** Reads the stored blob and its flags; without a Context or a stored blob, authData stays as it is. */
	public void load() {
		if (owner == null || owner.context == null) {
			return;
		}
		SharedPreferences prefs = owner.context.getSharedPreferences(prefsName, 0);
		byte[] data = ContextHelper.decode(prefs.getString("aryAuthInfo", ""));
		if (data != null) {
			authData = data;
		}
		compress = prefs.getInt("iCompress", compress);
		orgLen = prefs.getInt("iOrgLen", orgLen);
		netType = prefs.getInt("iClientNetType", netType);
	}
}
