/*
 * Holds word counts and a per-category score table, and renders them as text with category names
 * looked up in the dictionary.
 */
package as.you.core.categorization.result;

import as.you.core.dictionary.Dictionary;

public class WordStatistics {

	public int wordCount, uniqueWordCount = 0;
	public float scores[][];

	
	public WordStatistics( int catCount ) {
		// Each category row has four scores, all starting at zero.
		scores = new float[catCount][4];
	}
	

	public String describe( Dictionary dict ) {
		StringBuffer sb = new StringBuffer();

		sb.append( "\t- Words: " ).append(wordCount);
		sb.append( "\n\t- Uniq Words: " ).append(uniqueWordCount);

		// Row index c doubles as the category index looked up in the dictionary, and each row's
		// scores are printed in order, separated by commas.
		for ( int c = 0; c < scores.length; c++ ) {
			float[] prs = scores[ c ];
			sb.append( "\n\t- " ).append( dict.getCategoryName( c ) );
			sb.append( ": " );
			for ( int r = 0; r < prs.length; r++ ) {
				if ( r > 0 ) {
					sb.append(", ");
				}
				sb.append( prs[r] );
			}
		}
		
		sb.append("\n");
		return sb.toString();
	}
	
	
	@Override
	public String toString() {
		return super.toString() + "To get complete description, use description(Library) instead.";
	}

	
	
}
