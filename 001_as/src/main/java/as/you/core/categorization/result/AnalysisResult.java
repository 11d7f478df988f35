package as.you.core.categorization.result;

import as.you.core.dictionary.Dictionary;
import as.you.like.html.WebDocument;
import as.you.wish.words.Flags;
import as.you.wish.words.WordCounter;

/**
 * A structure representing intermediate as well as final result.
 * Contains all available information gathered during the categorization process.
 */

public class AnalysisResult {

	// Validity flag
	public boolean valid;
	
	//A helper field for sharing the document between some (parallel) steps
	public WebDocument languageModel;

	//total number of occurrences of all recognized words in document
	public WordCounter limit;
	
	/**
	 * Per-category flags; FilterCondition tests whether they share a flag with the context's filter.
	 */
	public Flags precondition;
	/**
	 * Raw candidates of categories.
	 * Values in 'rawCategories' are evaluated to 'categories'.
	 */
	public WordStatistics rawCategories;
	/**
	 * The final result.
	 */
	public CategorySet categories;
	public CategorySet sets;
	public ContentRating contentRating;
	public LanguageResult languages;

	
	

	/**
	 * True once the final categories are set, even if the set has no flag on.
	 */
	public boolean hasCategories() {
		return categories != null;
	}
	
	
	/**
	 * Each section is printed only when its field is set. The dictionary maps indexes to names,
	 * and a negative language index prints as undefined.
	 */
	public String describe( Dictionary dict ) {
		StringBuffer sb = new StringBuffer();

		//languages
		if ( null != languages ) {
			sb.append( "Languages: \n" );
			if ( languages.language1 >= 0 ) {
				sb.append( "\t- " ).append( dict.getLanguageCode( languages.language1 ) )
					.append( " (" ).append( languages.confidence1 ).append( ")\n" );
			}
			else {
				sb.append( "\t- undefined\n" );
			}
			if ( languages.language2 >= 0 ) {
				sb.append( "\t- " ).append( dict.getLanguageCode( languages.language2 ) )
					.append( " (" ).append( languages.confidence2 ).append( ")\n" );
			}
			else {
				sb.append( "\t- undefined\n" );
			}
		}
		
		//preconditions
		if ( null != precondition ) {
			sb.append( "\nPrecondition:\n" );
			// The loop runs to the dictionary's category count, not to any size stored in the
			// flags.
			for ( int c = 0, sz = dict.getCategoryCount(); c < sz; c++ ) {
				sb.append( "\t- " ).append( dict.getCategoryName( c ) )
					.append( " : " ).append( precondition.isSet( c ) )
					.append( "\n" );
			}
		}

		//raw categories
		if ( null != rawCategories ) {
			sb.append( "\nRaw Categories: \n" );
			sb.append(rawCategories.describe(dict) );
		}

		//resulted categories
		if ( null != categories ) {
			sb.append( "\nCategories:\n" );
			sb.append( categories.describe( dict ) );
		}
		
		return sb.toString();
	}
	

	@Override
	public String toString() {
		return super.toString() + "To get complete description, use description(Library) instead.";
	}

	
	
}
