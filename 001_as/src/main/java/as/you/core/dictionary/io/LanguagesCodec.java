/*
 * Reads a languages record into a WordTable that maps each word to an effect adding float weights,
 * times an integer factor, to slots of a float vector. setVersion creates the table and must run
 * before readField. build returns the table, which Dictionary stores as its language data.
 */
package as.you.core.dictionary.io;

import as.you.wish.words.WordTable;
import as.you.wish.container.ReaderRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class LanguagesCodec extends ReaderRegistry.ValueReader {

  private WordTable<FloatEffect> effects;

  @Override
  public void setVersion(int version) {
    effects = new WordTable(version);
  }

  /**
   * Adds the weights of a word, scaled by a factor, to a vector.
   */
  public static abstract class FloatEffect {
    public abstract void accumulate(float[] vector, int factor);
  }

  private static class IndexedFloatEffect extends FloatEffect {

    private int[] indices;
    private float[] weights;

    public IndexedFloatEffect(int[] indices, float[] weights) {
      this.indices = indices;
      this.weights = weights;
    }

    @Override
    public void accumulate(float[] vector, int factor) {
      for (int i = 0; i < indices.length; ++i) {
        // Indices {2, 5}, weights {0.5, 0.25} and factor 4 add 2.0 to vector[2] and 1.0 to
        // vector[5].
        vector[indices[i]] += weights[i] * factor;
      }
    }
  }

  private static class SingleFloatEffect extends FloatEffect {

    private int index;
    private float weight;

    public SingleFloatEffect(int index, float weight) {
      this.index = index;
      this.weight = weight;
    }

    @Override
    public void accumulate(float[] vector, int factor) {
      vector[index] += weight * factor;
    }
  }

  @Override
  public void readField(String wd, int size, DataInputStream input) throws IOException {
    FloatEffect entry;
    // Each value is an index byte followed by a float stored as int bits.
    if (size == 1) {
      // Each value takes five bytes: a signed index byte, then four bytes holding the float's
      // bits.
      byte idx = input.readByte();
      float weight = Float.intBitsToFloat(input.readInt());
      entry = new SingleFloatEffect(idx, weight);
    } else {
      // Size 0 gives an effect with empty arrays, which leaves the vector unchanged.
      int[] indices = new int[size];
      float[] weights = new float[size];
      for (int i = 0; i < size; ++i) {
        indices[i] = input.readByte();
        weights[i] = Float.intBitsToFloat(input.readInt());
      }
      entry = new IndexedFloatEffect(indices, weights);
    }
    effects.put(wd, entry);
  }

  @Override
  public Object build() {
    return effects;
  }
}
