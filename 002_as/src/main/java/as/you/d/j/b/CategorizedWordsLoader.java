/*
 * Reader that builds a WordMap sized from the header count and, for each word, adds one signed
 * byte per category in order, returning that map as its result.
 */
package as.you.d.j.b;

import as.you.wish.e.WordMap;
import as.you.wish.g.ReaderRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class CategorizedWordsLoader extends ReaderRegistry.Reader {

	private WordMap values;
	
	public CategorizedWordsLoader()
	{
		super();
	}
	
	@Override
	public void init(int fields) {
		values = new WordMap(fields);
	}
	
	@Override
	public void readField(String word, int categories, DataInputStream is) throws IOException
	{
		for (int i = 0; i < categories; ++i) {
			values.addWord(word, is.readByte());
		}
	}

	@Override
	public Object result() {
		return values;
	}
}
