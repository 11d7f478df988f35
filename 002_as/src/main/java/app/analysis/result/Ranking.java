/*
 * Stores per-category presence as bit flags over a fixed category count, with per-category
 * confidences allocated only on request. Abort conditions and stop nodes place a Ranking in
 * Result.categories. An empty Ranking, with no flag set, is what the stop-on-negative node stores
 * as a negative outcome. describe renders each category through a Dictionary.
 */
package app.analysis.result;

import as.you.d.j.Dictionary;
import as.you.wish.e.BitFlags;

public class Ranking implements Cloneable {

    /**
     * Category count fixed at construction; it sizes the confidence array and bounds the describe
     * loops.
     */
    private int size;

    private BitFlags present;

    private float[] confidences;

    /**
     * Creates a categories container of the given size.
     *
     * @param size number of categories
     * @param hasConfidences whether or not confidences are stored
     */
    public Ranking(int size, boolean hasConfidences)
    {
        this.size = size;
        present = new BitFlags();

        if(hasConfidences)
            confidences = new float[size];
    }

    public Ranking(boolean[] present)
    {
        // This constructor allocates no confidences, so getConfidence returns -1 for every index.
        this(present.length, false);

        for(int i = 0; i < present.length; i++)
        {
            this.present.setFlag(i, present[i]);
        }
    }

    public int getSize() {
        return size;
    }

    public boolean hasConfidences()
    {
        return confidences != null;
    }

    public boolean isPresent(int index)
    {
        return present.hasFlag(index);
    }

    public void setPresent(int index, boolean f)
    {
        present.setFlag(index, f);
    }

    public float getConfidence(int index)
    {
        // -1 signals that no confidences are stored rather than being a stored value.
        return hasConfidences() ? confidences[index] : -1.0f;
    }

    public void setConfidence(int index, float confidence)
    {
        // Throws NullPointerException on a ranking built without confidences, so check
        // hasConfidences first.
        confidences[index] = confidence;
    }

    public boolean isEmpty()
    {
        return !present.hasAnySet();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Ranking clone = (Ranking)super.clone();

        // Flags and confidences are copied so that changing the clone leaves this ranking
        // untouched.
        clone.present = new BitFlags(present.getBits());
        if(null != confidences)
            clone.confidences = confidences.clone();

        return clone;
    }

    public BitFlags getPresent() {
        return present;
    }

    public String describe(Dictionary lib) {

        StringBuilder description = new StringBuilder();

        if(hasConfidences()) {
            for(int i = 0; i < getSize(); i++)
                description.append("\t- "+lib.getCategoryName(i)+" : "+isPresent(i)+" with confidence :"+getConfidence(i)+"\n");
        } else {
            for(int i = 0; i < getSize(); i++)
                description.append("\t- "+lib.getCategoryName(i)+" : "+isPresent(i)+"\n");
        }
        return description.toString();
    }
}
