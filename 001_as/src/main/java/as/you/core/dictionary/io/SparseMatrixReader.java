/*
 * Decodes named sparse matrix updates from a binary stream into a WordTable keyed by field name,
 * which build returns. setVersion must run first, since it creates the table that readField fills;
 * calling it again starts an empty one. Each update is later added to a float matrix, scaled by a
 * sign.
 */
package as.you.core.dictionary.io;

import as.you.wish.words.WordTable;
import as.you.wish.container.ReaderRegistry;

import java.io.DataInputStream;
import java.io.IOException;

public class SparseMatrixReader extends ReaderRegistry.ValueReader {

	private WordTable<Update> updates;

	@Override
	public void setVersion(int version) {
		updates = new WordTable<Update>(version);
	}

	@Override
	public void readField(String name, int i, DataInputStream dis) throws IOException {
		// i is the entry count, and each entry is a signed row byte, a signed column byte and an
		// int of float bits, so indices lie in -128..127; one entry gives a ScalarUpdate, any
		// other count an ArrayUpdate.
		Update u = null;
		byte row;
		byte col;
		int bitval;
		if (i == 1) {
			row = dis.readByte();
			col = dis.readByte();
			bitval = dis.readInt();
			u = new ScalarUpdate(row, col, Float.intBitsToFloat(bitval));
		} else {
			int rows[] = new int[i];
			int cols[] = new int[i];
			float vals[] = new float[i];
			for (int j = 0; j < i; j++) {
				rows[j] = dis.readByte();
				cols[j] = dis.readByte();
				bitval = dis.readInt();
				vals[j] = Float.intBitsToFloat(bitval);
			}
			u = new ArrayUpdate(rows, cols, vals);
		}
		updates.put(name, u);
	}

	@Override
	public Object build() {
		return updates;
	}

	public static abstract class Update {

		public abstract void apply(float[][] data, int sign);
	}

	private static class ScalarUpdate extends Update {

		private int row;
		private int col;
		private float val;

		public ScalarUpdate(int row, int col, float val) {
			this.row = row;
			this.col = col;
			this.val = val;
		}

		/**
		 * Adds val times sign, so sign 1 applies the change and -1 undoes it: val 0.5 with sign -1
		 * lowers the cell by 0.5.
		 */
		@Override
		public void apply(float[][] data, int sign) {
			data[row][col] += val * sign;
		}
	}

	private static class ArrayUpdate extends Update {

		private int rows[];
		private int cols[];
		private float vals[];

		public ArrayUpdate(int[] rows, int[] cols, float[] vals) {
			this.rows = rows;
			this.cols = cols;
			this.vals = vals;
		}

		@Override
		public void apply(float[][] data, int sign) {
			for (int i = 0; i < rows.length; i++) {
				data[rows[i]][cols[i]] += vals[i] * sign;
			}
		}
	}
}
