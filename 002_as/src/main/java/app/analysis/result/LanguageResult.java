/*
 * Holds language detection output: two language indices, where -1 means none was found, their two
 * confidences and a weight array sized at construction.
 */
package app.analysis.result;

public class LanguageResult
{
    /**
     * HasLanguageCondition tests against -1, and Result.describe prints any negative index as
     * undefined.
     */
    public int firstLanguage = -1;
    public int secondLanguage = -1;

    public float[] weights;
    public float confidence1;
    public float confidence2;

    public LanguageResult(int size)
    {
        weights = new float[size];
    }

    public String toString()
    {
        return "LanguageResult information:"
                +"\n\tlang1: "+firstLanguage
                +"\n\tlang2: "+secondLanguage
                +"\n\tweights: "+java.util.Arrays.toString(weights)
                +"\n\tconfidence1: "+confidence1
                +"\n\tconfidence2: "+confidence2
                +"\n";
    }
}
