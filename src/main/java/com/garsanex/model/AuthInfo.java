package com.garsanex.model;

/**
 * The user and session fields of the auth server's reply (keys in brackets), plus the session
 * fields the quote login sends on (Body).
 */
public class AuthInfo {
	/** AuthID */
	public int authId;
	/** Se */
	public int session;
	/** ID */
	public int userId;
	/** Gp */
	public int groupId;
	/** GpN */
	public String groupName = "";
	/** Ol */
	public int onlineLevel;
	/** Mx */
	public int maxCount;
	/** De */
	public String description = "";
	/** Org */
	public int orgId;
	/** OrgN */
	public String orgName = "";
	/** Pro */
	public int productId;
	/** SubPro */
	public int subProductId;
	/** Pron */
	public String productName = "";
	/** Ver */
	public String version = "";
	/** TT */
	public String tradeTime = "";
	/** upAd */
	public String upgradeAddress = "";
	/** MinVer */
	public String minVersion = "";
	/** Tp */
	public String tip = "";
	/** Tk */
	public String token = "";
	/** VT */
	public String validTime = "";
	/** PH */
	public String phone = "";
	/** Sver */
	public String serverVersion = "";
	/** CN */
	public String netType = "";
	/** CNN */
	public String netTypeName = "";
	public String userName = "";

	/**
	 * Session fields of the quote login body; together they take 28 bytes there (int, long,
	 * long, int, int).
	 */
	public int sessionId;
	public long sessionKey;
	public long appVersion;
	public int osVersion;
	public int terminalType;
}
