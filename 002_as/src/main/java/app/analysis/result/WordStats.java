/*
 * Holds word statistics: total and unique word counts plus a row of four weights per tag. describe
 * prints each row labelled with the category name at the same index.
 */
package app.analysis.result;

import as.you.d.j.Dictionary;

public class WordStats {

    public int wordCount;
    public int uniqueWords;

    public float[][] weights;

    public WordStats(final int tags)
    {
        uniqueWords = 0;
        // Each tag gets four weights, and the row index must match the dictionary's category index
        // for describe to label it correctly.
        weights = new float[tags][4];
    }

    public String describe(Dictionary library)
    {
        StringBuffer description = new StringBuffer();

        description.append("\t- Words: ");
        description.append(wordCount);
        description.append("\n\t- Uniq Words: ");
        description.append(uniqueWords);

        for(int i = 0; i < weights.length; ++i)
        {
            float w[] = weights[i];

            description.append("\n\t- ");
            description.append(library.getCategoryName(i));
            description.append(": ");

            for(int f = 0; f < w.length; ++f)
            {
                // A separator goes before every value except the first, giving output such as
                // "1.0, 2.0, 0.0, 0.5".
                if(f > 0)
                    description.append(", ");
                description.append(w[f]);
            }
        }

        description.append("\n");

        return description.toString();
    }

    public String toString()
    {
        return super.toString() + "To get complete description, use description(Library) instead.";
    }
}
