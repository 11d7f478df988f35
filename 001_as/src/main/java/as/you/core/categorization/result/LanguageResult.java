/*
 * Holds the two best language indexes with their confidences and one weight per language; an index
 * of -1 means that language was not found.
 */
package as.you.core.categorization.result;

public class LanguageResult {
	/**
	 * language indexes
	 */
	public int language1 = -1, language2 = -1;
	public float confidence1, confidence2;
	
	/**
	 * all weights
	 */
	public float[] weights;
	
	
	/**
	 * The weights array gets one slot per language, all starting at zero.
	 */
	public LanguageResult( int langCount ) {
		weights = new float[langCount];
	}
	
	
	@Override
	public String toString() {
		return "LanguageResult information:\n"
		+ "\tlang1: " + language1 + "\n"
		+ "\tlang2: " + language2 + "\n"
		+ "\tweights: " + java.util.Arrays.toString( weights ) + "\n"
		+ "\tconfidence1: " + confidence1 + "\n"
		+ "\tconfidence2: " + confidence2 + "\n";

	}

}
