package as.you.app.gui.firstrun;

public interface StepCallback {
	/**
	 * true flags the row with a caution icon but still continues.
	 */
	void advance(boolean markFailure);

	void abort();
	
	void markStep(int stepIndex, boolean state);

}
