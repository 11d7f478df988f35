package as.you.engine.filter.pipeline.stages;

import as.you.d.j.Dictionary;
import as.you.engine.dictionary.tables.FilterTable;
import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry.Stage;
import as.you.engine.filter.result.CategoryResult;
import as.you.wish.e.BitFlags;
import as.you.wish.e.GenericWordMap;
import as.you.wish.e.WordCounter;

// After all words have been counted, analyze coverage of the text:
// - count the hits of the counted words in the dictionary's filter table
// - report the entries whose count reaches the threshold and whose flag is set

public class CoverageStage implements Stage {

	/**
	 * Subclasses may override this; the default means no mask.
	 */
	protected CategoryResult createCoverageMask(final Context context) {
		// The default implementation just returns null
		return null;
	}
	
	// Builds a mask of all entries whose count reaches the threshold and
	// whose flag is set in the given bit flags.
	protected static CategoryResult buildCoverageMask(int[] counts, int threshold, BitFlags refs) {
		// Stays null when no flagged entry reaches the threshold, so callers must treat null as an
		// empty mask.
		CategoryResult results = null;
		for (int ri = 0; ri < counts.length; ri++) {
			// A threshold of 0 or below marks every flagged entry.
			if (counts[ri] >= threshold) {
				// A word has been found. If it's important, we report it in the coverage list
				if (refs.hasFlag(ri)) {
					// Lazy instantiation to avoid unnecessary overhead for the normal case
					if (null == results) {
						results = (new CategoryResult(counts.length, false));
					}
					results.setPresent(ri, true);
				}
				// We do not bail after the first hit.
			}
		}
		return results;
	}

	/**
	 * Override this to check coverage against a different word table.
	 */
	protected GenericWordMap<FilterTable.Filter> getDictionary(Dictionary dictionary) {
	   return dictionary.getWordFilter();
	}
	
	public void process(final Source source, final Context context) {
		// Overwrites any earlier result.results, with null if there is no filter table or counter.
		context.result.results = computeCoverageMask(source, context, context.result.counter);
	}

	public CategoryResult computeCoverageMask(final Source source, final Context context, WordCounter wordstats) {
		CategoryResult coverage = null;
		GenericWordMap<FilterTable.Filter> dictionary = getDictionary(context.getDictionary());
		if (dictionary == null || wordstats == null) {
		   // The dictionary does not have a coverage check stage
		   return null;  
		}

		// Indexed by category; each matching filter writes its hits into this array.
		int[] coverageHits = new int[context.getCategoryCount()];

		for (String word : wordstats) {
			FilterTable.Filter filter = dictionary.get(word);
			if (null != filter) {
				filter.apply(coverageHits);
			}
		}
		coverage = buildCoverageMask(coverageHits, source.getConfig().getThreshold(), context.getBitFlags());
		return coverage;
	}
}
