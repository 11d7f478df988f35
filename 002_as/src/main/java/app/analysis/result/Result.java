/*
 * Accumulates one analysis pass: language detection, precondition flags, token and word counters,
 * raw per-category word weights and the final category ranking. Conditions and nodes read and
 * write these public fields through the context. describe builds a report from whichever sections
 * are non-null, using a Dictionary to turn indices into language codes and category names.
 */
package app.analysis.result;

import as.you.d.j.Dictionary;
import as.you.like.html.Counter;
import as.you.wish.e.BitFlags;
import as.you.wish.e.WordCounter;

public class Result
{
    public LanguageResult languages;

    /**
     * One bit per category index; NotMatchedCondition compares these with the context flags.
     */
    public BitFlags preconditions;
    public Counter tokenCounter;
    public WordCounter counter;
    public boolean flag;

    public Ranking results;
    public WordStats rawCategories;

    /**
     * Set by AbortIfResult or by the stop-on-negative node; hasCategories reports whether it has
     * been set.
     */
    public Ranking categories;
    public ContentRating abort;

    public Result()
    {
        super();
    }

    public boolean hasCategories()
    {
        return null != categories;
    }

    public String describe(Dictionary dictionary)
    {
        StringBuffer description = new StringBuffer();

        if(languages != null)
        {
            description.append("Languages: \n");

            // A negative index, such as the default -1, is printed as undefined.
            if(languages.firstLanguage >= 0)
                description.append("\t- ")
                    .append(dictionary.getLanguageCode(languages.firstLanguage))
                    .append(" (").append(languages.confidence1).append(")\n");
            else
                description.append("\t- undefined\n");

            if(languages.secondLanguage >= 0)
                description.append("\t- ")
                    .append(dictionary.getLanguageCode(languages.secondLanguage))
                    .append(" (").append(languages.confidence2).append(")\n");
            else
                description.append("\t- undefined\n");
        }

        if(preconditions != null)
        {
            description.append("\nPrecondition:\n");
            // The loop runs over the dictionary's category count, not over a size stored in the
            // flags.
            int count = dictionary.getCategoryCount();
            for(int i = 0; i < count; ++i)
                description.append("\t- ").append(dictionary.getCategoryName(i)).append(" : ")
                           .append(preconditions.hasFlag(i)).append("\n");
        }

        if(rawCategories != null)
        {
            description.append("\nRaw Categories: \n");
            description.append(rawCategories.describe(dictionary));
        }

        if(null != categories)
        {
            description.append("\nCategories:\n");
            description.append(categories.describe(dictionary));
        }

        return description.toString();
    }

    public String toString()
    {
        // Appends the hint to Object's default identity string.
        return super.toString() + "To get complete description, use description(Library) instead.";
    }
}
