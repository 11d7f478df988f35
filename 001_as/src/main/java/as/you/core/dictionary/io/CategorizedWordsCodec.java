/*
 * Builds a WordMap from a categorized-words record: setVersion creates the map and must run first,
 * each readField adds one byte per value for the word, and build returns the map.
 */
package as.you.core.dictionary.io;

import as.you.wish.words.WordMap;
import as.you.wish.container.ReaderRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class CategorizedWordsCodec extends ReaderRegistry.ValueReader {

  private WordMap words;
  
  @Override
  public void setVersion(int version) {
    words = new WordMap(version);
  }

  @Override
  public void readField(String wd, int size, DataInputStream input) throws IOException {
    for (int i = 0; i < size; ++i) {
      words.addWord(wd, input.readByte());
    }
  }

  @Override
  public Object build() {
    return words;
  }
}
