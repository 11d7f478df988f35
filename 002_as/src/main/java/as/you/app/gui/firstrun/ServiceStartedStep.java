package as.you.app.gui.firstrun;

import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;

import java.io.IOException;

public class ServiceStartedStep extends ConnectStep {

	public ServiceStartedStep() throws IOException {
		super();
	}

	public String getTitle() {
		return Environment.isDebugEnabled() ? "Service=1 in java prefs" : Strings.getLocalized("ServiceStarted.0");
	};

	@Override
	public String getDescription() {
		return Strings.getLocalized("ServiceStarted.1");
	}

	/**
	 * Passes at once; advance starts the next step before start returns.
	 */
	public void start() {
		callback.advance(false);
	}
}
