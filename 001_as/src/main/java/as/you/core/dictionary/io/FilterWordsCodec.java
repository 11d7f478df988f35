/*
 * Reads a filter-words record into a WordTable that maps each word to an effect adding signed
 * integer amounts to slots of an int vector. setVersion creates the table and must run before
 * readField, and build returns it.
 */
package as.you.core.dictionary.io;

import as.you.wish.words.WordTable;
import as.you.wish.container.ReaderRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class FilterWordsCodec extends ReaderRegistry.ValueReader {

  private WordTable<FilterEffect> filters;

  public FilterWordsCodec() {
  }

  @Override
  public void setVersion(int version) {
    this.filters = new WordTable(version);
  }

  /**
   * Adds the amounts of a filter word to a vector.
   */
  public static abstract class FilterEffect {

    public abstract void accumulate(int[] vector);
  }

  private static class SingleEffect extends FilterEffect {

    private int amount;
    private int index;

    protected SingleEffect(int index, int amount) {
      this.amount = amount;
      this.index = index;
    }

    @Override
    public void accumulate(int[] vector) {
      vector[index] += amount;
    }
  }

  private static class IndexedEffect extends FilterEffect {

    private int[] amounts;
    private int[] indices;

    protected IndexedEffect(int[] indexValues, int[] amountValues) {
      this.amounts = amountValues;
      this.indices = indexValues;
    }

    @Override
    public void accumulate(int[] vector) {
      for (int i = 0; i < indices.length; i++) {
        vector[indices[i]] += amounts[i];
      }
    }
  }

  @Override
  public void readField(String wd, int size, DataInputStream dataIn) throws IOException {
    FilterEffect entry;
    // Each value is an index byte followed by an amount byte.
    if (size == 1) {
      byte idx = dataIn.readByte();
      byte coef = dataIn.readByte();
      entry = new SingleEffect(idx, coef);
      
    } else {
      // Size 2 with bytes 3, 5, 7, -2 gives indices {3, 7} and amounts {5, -2}, and accumulate
      // then adds 5 to vector[3] and -2 to vector[7]; size 0 yields an effect that changes
      // nothing.
      int[] sources = new int[size];
      int[] indices = new int[size];
      for (int j = 0; j < size; j++) {
        indices[j] = dataIn.readByte();
        sources[j] = dataIn.readByte();
      }
      entry = new IndexedEffect(indices, sources);
    }
    filters.put(wd, entry);
  }

  @Override
  public Object build() {
    return this.filters;
  }
}
