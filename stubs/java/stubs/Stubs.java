package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.common.AppConfig;

/**
 * Starts the stand-ins in this process, on 127.0.0.1 at the ports the app's settings name:
 * the sign-in server (AppConfig.authPort, default 18001) and the quote server
 * (AppConfig.quotePort, default 18002), both over stubs/data/market.txt. A port setting of 0
 * picks a free port, which start() writes back into the setting (the tests do this, so they run
 * beside other users of the default ports). start() is idempotent; stop() logs the quote
 * sessions out and frees the ports.
 */
public final class Stubs {

	private static MarketData data;
	private static QuoteServer quote;
	private static AuthServer auth;

	private Stubs() {
	}

	public static synchronized void start() throws IOException {
		if (quote != null) {
			return;
		}
		data = MarketData.load();
		Map<String, String> tokens = new HashMap<String, String>();
		quote = new QuoteServer(AppConfig.quotePort, data, tokens);
		try {
			AppConfig.tradePort = TradeServer.start(AppConfig.tradePort).port();
			auth = new AuthServer(AppConfig.authPort, data, tokens, quote);
		} catch (IOException e) {
			quote.close();
			quote = null;
			throw e;
		}
		AppConfig.quotePort = quote.port();
		if (AppConfig.authBackupPort == AppConfig.authPort) {
			AppConfig.authBackupPort = auth.port();
		}
		AppConfig.authPort = auth.port();
	}

	public static synchronized void stop() {
		TradeServer.stop();
		if (auth != null) {
			auth.close();
			auth = null;
		}
		if (quote != null) {
			quote.close();
			quote = null;
		}
	}

	public static synchronized MarketData data() {
		return data;
	}

	public static synchronized QuoteServer quote() {
		return quote;
	}

	public static synchronized AuthServer auth() {
		return auth;
	}

	static void daemon(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}
}
