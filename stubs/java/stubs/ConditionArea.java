package stubs;

import java.io.DataInputStream;
import java.io.IOException;

import com.garsanex.model.Header;

/** The quote stand-in's replies for the app's condition requests (see QuoteServer). */
final class ConditionArea implements QuoteServer.Area {

	@Override
	public boolean answer(QuoteServer server, QuoteServer.Session s, Header h, DataInputStream in) throws IOException {
		return false;
	}
}
