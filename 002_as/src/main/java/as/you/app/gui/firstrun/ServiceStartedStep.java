package as.you.app.gui.firstrun;

import as.you.wish.i18n.LocalizedStrings;
import as.you.wish.util.DebugFlags;

import java.io.IOException;

public class ServiceStartedStep extends ConnectStep {

	public ServiceStartedStep() throws IOException {
		super();
	}

	public String getTitle() {
		return DebugFlags.isTestMode() ? "Service=1 in java prefs" : LocalizedStrings.getString("ServiceStarted.0");
	};

	@Override
	public String getDescription() {
		return LocalizedStrings.getString("ServiceStarted.1");
	}

	/**
	 * Passes at once; advance starts the next step before start returns.
	 */
	public void start() {
		callback.advance(false);
	}
}
