package com.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.b.chart.AuthStore;
import com.b.chart.ContextHelper;
import com.garsanex.chart.config.QuoteResponse;
import com.lorsaren.JMain;

/**
 * The app's settings: static switches and values shared by the links and screens, and the
 * stores kept in SharedPreferences (each with load() and save()). Without a Context the stores
 * keep their values in memory only.
 *
 * The sign-in, quote, push and trade servers are named by settings: authHost/authPort,
 * quoteHost/quotePort, serverIp/serverPort and tradeHost/tradePort. Each defaults to 127.0.0.1
 * and ports 18001, 18002, 18003 and 18004, and a Java system property of the same name
 * prefixed with "app." (e.g. -Dapp.quotePort=19002) sets it at start.
 */
public class AppConfig {

	// ---------------------------------------------------------------- servers

	public static String authHost = property("authHost", "127.0.0.1");
	public static int authPort = intProperty("authPort", 18001);
	public static String authBackupHost = property("authBackupHost", authHost);
	public static int authBackupPort = intProperty("authBackupPort", authPort);
	public static String quoteHost = property("quoteHost", "127.0.0.1");
	public static int quotePort = intProperty("quotePort", 18002);
	/** The push server; the push server itself may move it (PushManager). */
	public static String serverIp = property("serverIp", "127.0.0.1");
	public static String serverPort = property("serverPort", "18003");
	public static String tradeHost = property("tradeHost", "127.0.0.1");
	public static int tradePort = intProperty("tradePort", 18004);
	/** Connect and read timeout of the links, in seconds. */
	public static int timeout = intProperty("timeout", 15);

	/** The quote server chosen from the sign-in reply (port or altPort by primaryMode). */
	public static String selectedHost = "";
	public static String selectedPort = "";
	/** The quote server the link is on. */
	public static String currentHost = "";
	public static String currentPort = "";

	// ---------------------------------------------------------------- link state

	/**
	 * True while the quote link is up. online, isConnected, networkOn, onlineMode, sendEnabled
	 * and linkReady are the same gate under the names the code uses; setConnected sets them all.
	 */
	public static boolean connected = false;
	public static boolean online = false;
	public static boolean isConnected = false;
	public static boolean networkOn = true;
	public static boolean onlineMode = false;
	public static boolean sendEnabled = false;
	public static boolean linkReady = false;
	public static boolean loggedIn = false;
	public static boolean paused = false;
	/** Live quote pushes (153/250) are taken while a quote view wants them. */
	public static boolean marketDataActive = false;
	public static boolean klineActive = false;
	public static boolean marketVisible = false;
	public static boolean chartVisible = false;
	public static boolean inQuoteView = false;
	/** The port of a server record is used rather than its altPort. */
	public static boolean primaryMode = true;
	public static boolean manualServerSelect = false;
	public static boolean localMode = false;
	public static boolean simpleMode = false;
	public static boolean heartbeatMode = false;
	public static int pendingCount = 0;
	/** Idle poll delay in seconds while offline; 0 keeps the 30 s default. */
	public static int refreshInterval = 0;
	public static boolean keepInRange = false;

	// ---------------------------------------------------------------- session values

	public static String imei = property("imei", "000000000000000");
	public static String version = "";
	public static String upgradeUrl = "";
	public static String token = "";
	public static int serverVersionFlag = 0;
	public static int serverLine = 0;
	public static boolean permission01 = false;
	public static boolean permission010 = false;
	public static String permissionText = "";

	// ---------------------------------------------------------------- screens

	/** Board names of the two-digit shortcuts 61..68, in that order. */
	public static final String[] BOARD_NAMES = { "上证Ａ股", "上证Ｂ股", "深证Ａ股", "深证Ｂ股", "上证债券", "深证债券",
			"上证基金", "深证基金" };
	public static int marketBase = 0;
	public static int currentCode = 0;
	public static byte mainContractMarket = 0;
	public static short mainContractCode = 0;
	public static short mainBlockId = 0;
	public static int currentPage = 0;
	/** Pages at or above this number are custom blocks (page = base + block index). */
	public static int customBlockBase = 1000;
	public static boolean configLoaded = false;
	public static int viewMode = 0;
	public static int pendingCommand = 0;
	public static boolean conditionOrderOpen = false;
	public static String tradeToken = "";
	public static boolean tokenEnabled = false;
	public static int riskState = 0;
	public static boolean riskConfirmed = false;
	/** 0 when the password may not be changed from the app. */
	public static int passwordState = 1;
	/** Moving-average periods of the K-line. */
	public static int[] maPeriods = { 5, 10, 20 };
	/** Spans the K-line window keeps in front of its first bar (largest one counts). */
	public static int[] spans = { 5, 10, 20 };

	/** The Context the stores use; when unset, JMain.appContext is used. */
	public static Context context;

	private static AppConfig instance;

	// ---------------------------------------------------------------- stores

	public final ContextHelper contextHelper = new ContextHelper();
	public final AuthStore authStore = new AuthStore(contextHelper);
	public final QuoteSettings quoteSettings = new QuoteSettings();
	/** The same store as quoteSettings. */
	public final QuoteSettings configLoader = quoteSettings;
	public final UserConfig userConfig = new UserConfig();
	public final Credentials credentials = new Credentials();
	public final CredentialStore credentialStore = new CredentialStore();
	public final RightsManager rightsManager = new RightsManager();
	public final GeneralSettings settings = new GeneralSettings();
	public final Profile profile = new Profile();
	public final LastServer lastServer = new LastServer();
	public final Options options = new Options();
	public final CodeStore codeStore = new CodeStore();
	public final ConditionState conditionState = new ConditionState();
	public final ColumnStore columnStore = new ColumnStore();
	public final Connection connection = new Connection();
	public final PushFlags pushFlags = new PushFlags();
	public final ProductFilter productFilter = new ProductFilter();
	public final ServerSettings serverSettings = new ServerSettings();
	public final QuoteManagerState quoteManager = new QuoteManagerState();
	public final Markets markets = new Markets();
	public final Sender sender = new Sender();
	public final TokenConfig tokenConfig = new TokenConfig();
	public final StartupConfig startupConfig = new StartupConfig();
	public final Display display = new Display();
	public final ZoneConfig zoneConfig = new ZoneConfig();
	public final BlockConfig blockConfig = new BlockConfig();
	public final IndicatorConfig indicatorConfig = new IndicatorConfig();
	public final QuoteColumns quoteColumns = new QuoteColumns("quoteColumns");
	public final QuoteColumns listColumns = new QuoteColumns("listColumns");

	protected AppConfig() {
	}

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		if (instance.contextHelper.context == null) {
			instance.contextHelper.context = resolveContext();
		}
		return instance;
	}

	/** Same as getInstance(). */
	public static AppConfig get() {
		return getInstance();
	}

	/** Sets the Context the stores use. */
	public static void setContext(Context c) {
		context = c;
		getInstance().contextHelper.context = resolveContext();
	}

	/** Opens or closes every send gate of the quote link at once. */
	public static void setConnected(boolean up) {
		connected = up;
		online = up;
		isConnected = up;
		onlineMode = up;
		sendEnabled = up;
		linkReady = up;
	}

	// ---------------------------------------------------------------- notices

	public static String getNoAccessMessage() {
		return "您没有使用该功能的权限，请向您开户的期货公司咨询！";
	}

	public static String getRiskNotice() {
		return "期货交易有风险，入市需谨慎。请您在交易前充分了解期货交易的风险，并确认能够承受可能的损失。";
	}

	public static String getTokenNotice(Context c) {
		return "交易令牌用于确认交易身份。申请令牌后，请在本机保存令牌号，登录交易时将核对令牌。";
	}

	public static String getPasswordNotice() {
		return "当前账号不能在此修改密码，请向您开户的期货公司咨询！";
	}

	// ---------------------------------------------------------------- preferences

	private static Context resolveContext() {
		if (context != null) {
			return context;
		}
		try {
			return JMain.appContext;
		} catch (Throwable e) {
			return null;
		}
	}

	/** The named preferences, or null without a Context. */
	static SharedPreferences prefs(String name) {
		Context c = getInstance().contextHelper.context;
		if (c == null) {
			c = resolveContext();
		}
		return c == null ? null : c.getSharedPreferences(name, 0);
	}

	private static String property(String key, String fallback) {
		try {
			String v = System.getProperty("app." + key);
			return v == null || v.length() == 0 ? fallback : v;
		} catch (SecurityException e) {
			return fallback;
		}
	}

	private static int intProperty(String key, int fallback) {
		try {
			return Integer.parseInt(property(key, String.valueOf(fallback)).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static String join(String[] values) {
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append('\u0001');
			}
			sb.append(values[i] == null ? "" : values[i]);
		}
		return sb.toString();
	}

	static String[] split(String text) {
		if (text == null) {
			return null;
		}
		if (text.length() == 0) {
			return new String[0];
		}
		return text.split("\u0001", -1);
	}

	static String joinInts(int[] values) {
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	static int[] splitInts(String text) {
		if (text == null) {
			return null;
		}
		if (text.length() == 0) {
			return new int[0];
		}
		String[] parts = text.split(",");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				out[i] = Integer.parseInt(parts[i].trim());
			} catch (NumberFormatException e) {
				out[i] = 0;
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- store classes

	/** The stored quote settings (blocks, custom groups, columns) from the sign-in reply. */
	public static class QuoteSettings {
		public QuoteResponse response;

		/** Gives an empty response when none was received yet; the response lives in memory. */
		public void load() {
			if (response == null) {
				response = new QuoteResponse();
			}
		}

		public void save() {
			apply();
		}

		/** Makes the response the one the quote login is built from. */
		public void apply() {
			getInstance().userConfig.loginData = response;
		}
	}

	public static class UserConfig {
		/** The settings the quote login request is built from. */
		public QuoteResponse loginData;
	}

	public static class Credentials {
		public String id = "";
		public String token = "";
	}

	/**
	 * Keeps the sign-in id and token (credentials) in preferences "credentials". The token of
	 * the last sign-in reply (AppConfig.token) wins over a stored one.
	 */
	public static class CredentialStore {
		public void load() {
			SharedPreferences p = prefs("credentials");
			Credentials c = getInstance().credentials;
			if (p != null) {
				c.id = p.getString("id", c.id);
				c.token = p.getString("token", c.token);
			}
			if (token != null && token.length() > 0) {
				c.token = token;
			}
		}

		public void save() {
			SharedPreferences p = prefs("credentials");
			Credentials c = getInstance().credentials;
			if (p != null) {
				p.edit().putString("id", c.id).putString("token", c.token).commit();
			}
		}
	}

	/** Rights granted by the server's permission codes. */
	public static class RightsManager {
		public boolean tradeAllowed;
		public boolean conditionAllowed;

		public void refresh() {
			tradeAllowed = permission01;
			conditionAllowed = permission010;
		}
	}

	/** General settings, preferences "settings". */
	public static class GeneralSettings {
		public int serverIndex = 0;
		public int accountCount = 0;
		public boolean passwordChanged = false;
		public int handshakeVersion = 0;
		public int systemPushEnabled = 1;
		public int newsPushEnabled = 1;

		public void load() {
			SharedPreferences p = prefs("settings");
			if (p != null) {
				serverIndex = p.getInt("serverIndex", serverIndex);
				accountCount = p.getInt("accountCount", accountCount);
				passwordChanged = p.getBoolean("passwordChanged", passwordChanged);
				handshakeVersion = p.getInt("handshakeVersion", handshakeVersion);
				systemPushEnabled = p.getInt("systemPushEnabled", systemPushEnabled);
				newsPushEnabled = p.getInt("newsPushEnabled", newsPushEnabled);
			}
		}

		public void save() {
			SharedPreferences p = prefs("settings");
			if (p != null) {
				p.edit().putInt("serverIndex", serverIndex).putInt("accountCount", accountCount)
						.putBoolean("passwordChanged", passwordChanged).putInt("handshakeVersion", handshakeVersion)
						.putInt("systemPushEnabled", systemPushEnabled).putInt("newsPushEnabled", newsPushEnabled)
						.commit();
			}
		}
	}

	/** The signed-in user's profile name; it names the per-user stores. */
	public static class Profile {
		public String name = "default";
	}

	/** The last quote server chosen, per profile (preferences "lastServer_" + profile). */
	public static class LastServer {
		public String name = "";
		public String host = "";
		public String port = "";
		private String file = "lastServer_default";

		public void open(String profileName) {
			file = "lastServer_" + (profileName == null ? "default" : profileName);
			name = "";
			host = "";
			port = "";
		}

		public void load() {
			SharedPreferences p = prefs(file);
			if (p != null) {
				name = p.getString("name", name);
				host = p.getString("host", host);
				port = p.getString("port", port);
			}
		}

		public void save() {
			SharedPreferences p = prefs(file);
			if (p != null) {
				p.edit().putString("name", name).putString("host", host).putString("port", port).commit();
			}
		}
	}

	public static class Options {
		/** 1 reads the product code table from codeStore, 0 takes the server's. */
		public int codeSource = 0;
	}

	/** A product code table kept on the device (preferences "codeStore"). */
	public static class CodeStore {
		/** The stored table, or null when there is none. */
		public byte[] load() {
			SharedPreferences p = prefs("codeStore");
			return p == null ? null : ContextHelper.decode(p.getString("table", ""));
		}

		public void save(byte[] table) {
			SharedPreferences p = prefs("codeStore");
			if (p != null) {
				p.edit().putString("table", ContextHelper.encode(table)).commit();
			}
		}
	}

	/** Condition-order screen state: pending is 1 while a list request is out. */
	public static class ConditionState {
		public int pending = 0;
		public int count = 0;

		public void reset() {
			pending = 0;
			count = 0;
		}
	}

	/** The trading-time column groups as text (preferences "columns"). */
	public static class ColumnStore {
		public String text;

		public void save(String content) {
			text = content;
			SharedPreferences p = prefs("columns");
			if (p != null) {
				p.edit().putString("groups", content).commit();
			}
		}

		public String load() {
			SharedPreferences p = prefs("columns");
			if (p != null) {
				text = p.getString("groups", text);
			}
			return text;
		}
	}

	/** The endpoints of the link a reply last came from, and the time of the quote login. */
	public static class Connection {
		public String host = "";
		public int port;
		public String backupHost = "";
		public int backupPort;
		public int timeout;
		public boolean useBackup;
		public long loginTime = 0L;

		public void configure(String host, int port, String backupHost, int backupPort, int timeout, boolean useBackup) {
			this.host = host;
			this.port = port;
			this.backupHost = backupHost;
			this.backupPort = backupPort;
			this.timeout = timeout;
			this.useBackup = useBackup;
		}
	}

	/** Unread marks of pushed system and news messages (preferences "pushFlags"). */
	public static class PushFlags {
		public int systemUnread = 0;
		public int newsUnread = 0;

		public void load() {
			SharedPreferences p = prefs("pushFlags");
			if (p != null) {
				systemUnread = p.getInt("systemUnread", systemUnread);
				newsUnread = p.getInt("newsUnread", newsUnread);
			}
		}

		public void save() {
			SharedPreferences p = prefs("pushFlags");
			if (p != null) {
				p.edit().putInt("systemUnread", systemUnread).putInt("newsUnread", newsUnread).commit();
			}
		}
	}

	/** Product ids the user keeps (preferences "productFilter"); 0 entries are unused slots. */
	public static class ProductFilter {
		public int[] ids;

		public void load() {
			SharedPreferences p = prefs("productFilter");
			if (p != null) {
				int[] v = splitInts(p.getString("ids", null));
				if (v != null) {
					ids = v;
				}
			}
		}

		public void save() {
			SharedPreferences p = prefs("productFilter");
			if (p != null) {
				p.edit().putString("ids", joinInts(ids)).commit();
			}
		}
	}

	/** The chosen server line (1..3, 0 for none) and the offline flag (preferences "serverSettings"). */
	public static class ServerSettings {
		public int serverLine = 0;
		public int offlineFlag = 0;

		public void load() {
			SharedPreferences p = prefs("serverSettings");
			if (p != null) {
				serverLine = p.getInt("serverLine", serverLine);
				offlineFlag = p.getInt("offlineFlag", offlineFlag);
			}
		}

		public void save() {
			SharedPreferences p = prefs("serverSettings");
			if (p != null) {
				p.edit().putInt("serverLine", serverLine).putInt("offlineFlag", offlineFlag).commit();
			}
		}
	}

	/**
	 * Quote module switches (preferences "quoteModule"): mode 1 keeps favourites on the device
	 * (sender) instead of uploading them.
	 */
	public static class QuoteManagerState {
		public int flag = 0;
		public int mode = 0;

		/** Saves the switches and reads the stored settings again. */
		public void reload() {
			SharedPreferences p = prefs("quoteModule");
			if (p != null) {
				p.edit().putInt("flag", flag).putInt("mode", mode).commit();
			}
			AppConfig config = getInstance();
			config.settings.load();
			config.serverSettings.load();
			config.startupConfig.load();
			config.quoteSettings.load();
		}
	}

	public static class Markets {
		public String[] names = BOARD_NAMES.clone();
	}

	/** Keeps the favourites records on the device (preferences "favourites"). */
	public static class Sender {
		public byte[] data;
		public int count;

		public void send(byte[] records, int n) {
			data = records;
			count = n;
			SharedPreferences p = prefs("favourites");
			if (p != null) {
				p.edit().putString("records", ContextHelper.encode(records)).putInt("count", n).commit();
			}
		}

		public void load() {
			SharedPreferences p = prefs("favourites");
			if (p != null) {
				byte[] v = ContextHelper.decode(p.getString("records", ""));
				if (v != null) {
					data = v;
				}
				count = p.getInt("count", count);
			}
		}
	}

	/** The trade token the user entered and the trade server index (preferences "token"). */
	public static class TokenConfig {
		public String token = "";
		public int serverIndex = 0;

		public void load() {
			SharedPreferences p = prefs("token");
			if (p != null) {
				token = p.getString("token", token);
				serverIndex = p.getInt("serverIndex", serverIndex);
			}
		}

		public void save() {
			SharedPreferences p = prefs("token");
			if (p != null) {
				p.edit().putString("token", token).putInt("serverIndex", serverIndex).commit();
			}
		}
	}

	/**
	 * The start page and font size (preferences "startup"). startType 0 is the default page,
	 * 1 a board or custom block, 2 the favourites, 3 the main contracts.
	 */
	public static class StartupConfig {
		public int fontSize = 0;
		public int accessLevel = 1;
		public int startPage = 0;
		public int startType = 0;
		public int mainQuote = 0;
		public String startName = "默认";

		public void load() {
			SharedPreferences p = prefs("startup");
			if (p != null) {
				fontSize = p.getInt("fontSize", fontSize);
				accessLevel = p.getInt("accessLevel", accessLevel);
				startPage = p.getInt("startPage", startPage);
				startType = p.getInt("startType", startType);
				mainQuote = p.getInt("mainQuote", mainQuote);
				startName = p.getString("startName", startName);
			}
			getInstance().display.fontSizeLevel = fontSize;
		}

		public void save() {
			getInstance().display.fontSizeLevel = fontSize;
			SharedPreferences p = prefs("startup");
			if (p != null) {
				p.edit().putInt("fontSize", fontSize).putInt("accessLevel", accessLevel).putInt("startPage", startPage)
						.putInt("startType", startType).putInt("mainQuote", mainQuote).putString("startName", startName)
						.commit();
			}
		}
	}

	/** The font size level the quote table reads; kept equal to startupConfig.fontSize. */
	public static class Display {
		public int fontSizeLevel = 0;
	}

	public static class ZoneConfig {
		public int enabled = 0;
	}

	/** The boards shown and their order (preferences "blocks"). */
	public static class BlockConfig {
		public String[] names = new String[0];
		public String[] selectedNames;
		public int[] sourceIndexes;
		public int[] selectedIndexes;
		public int editFlag = 0;
		public int versionCode = 0;
		public int selectedCount = 0;

		public void load() {
			SharedPreferences p = prefs("blocks");
			if (p != null) {
				names = split(p.getString("names", join(names)));
				selectedNames = split(p.getString("selectedNames", join(selectedNames)));
				sourceIndexes = splitInts(p.getString("sourceIndexes", joinInts(sourceIndexes)));
				selectedIndexes = splitInts(p.getString("selectedIndexes", joinInts(selectedIndexes)));
				editFlag = p.getInt("editFlag", editFlag);
				versionCode = p.getInt("versionCode", versionCode);
				selectedCount = p.getInt("selectedCount", selectedCount);
			}
		}

		public void save() {
			configLoaded = true;
			SharedPreferences p = prefs("blocks");
			if (p != null) {
				p.edit().putString("names", join(names)).putString("selectedNames", join(selectedNames))
						.putString("sourceIndexes", joinInts(sourceIndexes))
						.putString("selectedIndexes", joinInts(selectedIndexes)).putInt("editFlag", editFlag)
						.putInt("versionCode", versionCode).putInt("selectedCount", selectedCount).commit();
			}
		}
	}

	/** The K-line indicators offered and chosen, and the MA periods (preferences "indicators"). */
	public static class IndicatorConfig {
		public String[] names;
		public String[] selectedNames;
		public int[] allIds;
		public int[] selectedIds;
		/** 1 once the choice was saved. */
		public int savedFlag = 0;

		public void load() {
			SharedPreferences p = prefs("indicators");
			if (p != null) {
				names = split(p.getString("names", join(names)));
				selectedNames = split(p.getString("selectedNames", join(selectedNames)));
				allIds = splitInts(p.getString("allIds", joinInts(allIds)));
				selectedIds = splitInts(p.getString("selectedIds", joinInts(selectedIds)));
				savedFlag = p.getInt("savedFlag", savedFlag);
				maPeriods = splitInts(p.getString("maPeriods", joinInts(maPeriods)));
			}
		}

		public void save() {
			savedFlag = 1;
			SharedPreferences p = prefs("indicators");
			if (p != null) {
				p.edit().putString("names", join(names)).putString("selectedNames", join(selectedNames))
						.putString("allIds", joinInts(allIds)).putString("selectedIds", joinInts(selectedIds))
						.putInt("savedFlag", savedFlag).putString("maPeriods", joinInts(maPeriods)).commit();
			}
		}
	}

	/**
	 * A screen's column types; null means its default columns. quoteColumns (preferences
	 * "quoteColumns") serves the options table, listColumns ("listColumns") the quote lists.
	 */
	public static class QuoteColumns {
		public byte[] types;
		private final String name;

		QuoteColumns(String name) {
			this.name = name;
		}

		public void load() {
			SharedPreferences p = prefs(name);
			if (p != null) {
				int[] v = splitInts(p.getString("types", null));
				if (v != null) {
					types = new byte[v.length];
					for (int i = 0; i < v.length; i++) {
						types[i] = (byte) v[i];
					}
				}
			}
		}

		public void save() {
			SharedPreferences p = prefs(name);
			if (p != null) {
				String text = null;
				if (types != null) {
					int[] v = new int[types.length];
					for (int i = 0; i < v.length; i++) {
						v[i] = types[i];
					}
					text = joinInts(v);
				}
				p.edit().putString("types", text).commit();
			}
		}
	}
}
