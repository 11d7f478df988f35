/*
 * Reader that maps each word to a Filter that adds fixed integer amounts to slots of a caller's
 * int array. Each word's record holds as many (index, value) signed-byte pairs as its count. A
 * count of 1 gets a single-pair filter, and any other count gets an array-based one.
 */
package as.you.d.j.b;

import as.you.wish.e.GenericWordMap;
import as.you.wish.g.ReaderRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class FilterWordsLoader extends ReaderRegistry.Reader {
	
	private GenericWordMap<Filter> filters;
	
	public FilterWordsLoader() {
		super();
	}
	
	@Override
	public void init(int fields) {
		filters = new GenericWordMap<Filter>(fields);
	}
	
	@Override
	public void readField(String word, int categories, DataInputStream is) throws IOException
	{
		Filter f;
		
		if (categories == 1) {
			int index = is.readByte(), value = is.readByte();
			f = new SingleIndexFilter(index, value);
			
		} else {
			int[] indices = new int[categories], values = new int[categories];
			for (int i = 0; i < categories; ++i) {
				indices[i] = is.readByte();
				values[i] = is.readByte();
			}
			f = new IndexedFilter(indices, values);
		}
		
		filters.put(word, f);
	}
	
	@Override
	public Object result() {
		return filters;
	}
	
	/**
	 * apply adds into data in place, e.g. the pair (2, -3) turns {5, 5, 5} into {5, 5, 2}.
	 */
	public static abstract class Filter {
		public abstract void apply(int[] data);
	}
	
	private static class SingleIndexFilter extends Filter {
		
		private int v;
		private int i;
		
		protected SingleIndexFilter(int index, int value) {
			super();
			v = value;
			i = index;
		}

		@Override
		public void apply(int[] data) {
			data[i] += v;
		}
	}
	
	private static class IndexedFilter extends Filter {
		
		private int[] v;
		private int[] i;
		
		protected IndexedFilter(int[] indices, int[] values) {
			super();
			v = values;
			i = indices;
		}

		@Override
		public void apply(int[] data) {
			for (int index = 0; index < i.length; ++index) {
				data[i[index]] += v[index];
			}
		}
	}

}
