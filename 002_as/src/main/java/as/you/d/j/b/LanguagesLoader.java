/*
 * Reader that builds a word-to-Contribution map; each contribution adds weighted amounts into a
 * float array indexed by language. For each word it reads as many (signed-byte index, float) pairs
 * as the count, with each float stored as its raw int bits. A count of 1 gets a single-pair
 * object.
 */
package as.you.d.j.b;

import as.you.wish.e.GenericWordMap;
import as.you.wish.g.ReaderRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class LanguagesLoader extends ReaderRegistry.Reader {

	private GenericWordMap<Contribution> contributions;
	
	public LanguagesLoader() {
		super();
	}
	
	/**
	 * The header count passed here only sizes the map.
	 */
	@Override
	public void init(int categories) {
		contributions = new GenericWordMap<Contribution>(categories);
	}
	
	@Override
	public void readField(String word, int languages, DataInputStream is) throws IOException
	{
		Contribution c;
		if (languages == 1) {
			int index = is.readByte();
			float weight = Float.intBitsToFloat(is.readInt());
			c = new SingleContribution(index, weight);
		} else {
			int[] indices = new int[languages];
			float[] weights = new float[languages];
			for (int i = 0; i < languages; ++i) {
				indices[i] = is.readByte();
				weights[i] = Float.intBitsToFloat(is.readInt());
			}
			c = new VectorContribution(indices, weights);
		}
		contributions.put(word, c);
	}
	
	@Override
	public Object result() {
		return contributions;
	}
	
	/**
	 * apply adds weight times rate into each listed slot, e.g. weight 0.5 at index 1 with rate 4
	 * adds 2.0 to data[1].
	 */
	public static abstract class Contribution {
		public abstract void apply(float[] data, int rate);
	}
	
	private static class VectorContribution extends Contribution {
		private int[] indices;
		private float[] weights;
		
		public VectorContribution(int[] indices, float[] weights) {
			super();
			this.indices = indices;
			this.weights = weights;
		}
		
		@Override
		public void apply(float[] data, int rate)
		{
			for (int i = 0; i < indices.length; ++i)
				data[indices[i]] += weights[i] * rate;
		}
	}

	private static class SingleContribution extends Contribution {
		private int index;
		private float weight;
		
		public SingleContribution(int index, float w) {
			super();
			this.index = index;
			this.weight = w;
		}
		
		@Override
		public void apply(float[] data, int rate)
		{
			data[index] += weight * rate;
		}
	}
}
