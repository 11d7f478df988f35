package as.you.core.analysis.rules.checks;

import as.you.app.analysis.RequestContext;
import as.you.core.categorization.result.CategorySet;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.io.FilterWordsCodec;
import as.you.wish.words.Flags;
import as.you.wish.words.WordCounter;
import as.you.wish.words.WordTable;

/**
 * Responsible for collecting a list of selected categories based on the
 * filter words
 */
public class KeywordSelector
    implements RuleRegistry.RuleCheck 
{
    protected CategorySet emptySelection(RequestContext context)
    {
        return null;
    }

    /**
     * Selects indices whose count reaches minimum and whose flag is set in forbidden. The set is
     * allocated only on the first match, so null means nothing was selected. Example: counts
     * {0,3,1}, minimum 2 and flag 1 set give {1}.
     */
    protected static CategorySet selectIndicesAtLeast(int[] counts,int minimum,Flags forbidden)
    {
        CategorySet selected;

        selected = null;
        for(int i = 0;i < counts.length;i++) {
            if(counts[i] >= minimum && forbidden.isSet(i)) {
                if (null == selected)
                    selected = new CategorySet(counts.length, false);
                selected.set(i, true);
            }
        }
        return selected;
    }

    /**
     * Overridable source of filter rules; selectByKeywords returns null when this yields null.
     */
    protected WordTable<FilterWordsCodec.FilterEffect> getRuleDictionary(Dictionary dict)
    {
        return dict.getFilterWords();
    }

    public void apply(final NodeTree node,final RequestContext context)
    {
        // Overwrites any previous sets, with null when nothing is selected.
        context.result.sets = selectByKeywords(node,context,context.result.limit);
    }

    /**
     * Given a constrained set of available words based on a high limit,
     * coaxes a list of explicity selected categories, if any. Each filter
     * word rule may indicatate 1 or more forbidden categories.
     *
     * @param node          Rule node holding the minimum count setting
     * @param context       Request being analyzed
     * @param words         Subset of words contained on the page
     * @return              A set of forbidden categories, null if none
     */
    public CategorySet selectByKeywords(NodeTree node,RequestContext context,WordCounter words)
    {
        CategorySet selected;
        int[] keywordCounts;
        WordTable<FilterWordsCodec.FilterEffect> table;

        // TODO : When would we ever get null table or no words?
        table = getRuleDictionary(context.getOptions());
        if(null == table || null == words)
            return null;

        // For every word in the collection
        keywordCounts = new int[context.getWidth()];
        for(String word : words) {
            FilterWordsCodec.FilterEffect effect;

            // Retrieve the filtering rule
            effect = table.get(word);
            if(null != effect)
                effect.accumulate(keywordCounts);
        }
        
        selected = selectIndicesAtLeast(keywordCounts,node.getSettings().getDepth(),context.getFilter());
        return selected;
    }
}
