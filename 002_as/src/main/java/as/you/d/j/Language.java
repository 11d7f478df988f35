/*
 * Describes one language and its per-category tuning: a sensibility level and four concept weights
 * per category, plus the analysis and post-analysis word maps loaded for it. Category slots start
 * empty, and the first set call for a category creates its CategoryWeights. Reads of an empty slot
 * fall back to shared defaults, so a language without category elements in the definition still
 * answers every getter.
 */
package as.you.d.j;

import as.you.d.j.b.WeightedWordsLoader;
import as.you.wish.e.GenericWordMap;
import as.you.wish.e.WordMap;

public class Language {
	private int index;
	private String code;
	private String name;
	private String file;
	private CategoryWeights[] entries;
	private WordMap postAnalysis;
	private GenericWordMap<WeightedWordsLoader.WordsContribution> analysis;
	
	/**
	 * count is the number of categories; valid category indexes run from 0 to count-1.
	 */
	public Language(int count) {
		entries = new CategoryWeights[count];
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getFile() {
		return file;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	private CategoryWeights getEntry(int index) {
		return entries[index];
	}
	
	private void setEntry(CategoryWeights entry, int index) {
		entries[index] = entry;
	}
	
	public float getSensibility(int index) {
		return (getEntry(index) != null ? getEntry(index).getSensibility() : CategoryWeights.getDefaultSensibility());
	}
	
	/**
	 * An empty slot returns the shared all-ones array itself, so writing into the result would
	 * change the default seen by every empty slot.
	 */
	public float[] getWeights(int index) {
		return (getEntry(index) != null ? getEntry(index).getWeights() : CategoryWeights.getUnitWeights());
	}
	
	public float getWeight(int index, int unit) {
		return (getEntry(index) != null ? getEntry(index).getWeight(unit) : CategoryWeights.getUnitWeight(unit));
	}
	
	/**
	 * Creates the slot on first use; sensibility is an index into the level table, not the
	 * returned value.
	 */
	public void setSensibility(int index, int sensibility) {
		CategoryWeights entry = getEntry(index);
		if (null == entry) {
			entry = new CategoryWeights();
			setEntry(entry, index);
		}
		entry.setSensibility(sensibility);
	}
	
	public void setWeight(int index, int unit, float weight) {
		CategoryWeights entry = getEntry(index);
		if (null == entry) {
			entry = new CategoryWeights();
			setEntry(entry, index);
		}
		entry.setWeight(weight, unit);
	}

	public WordMap getPostAnalysis() {
		return postAnalysis;
	}
	
	public void setPostAnalysis(WordMap postAnalysis) {
		this.postAnalysis = postAnalysis;
	}

	public GenericWordMap<WeightedWordsLoader.WordsContribution> getAnalysis() {
		return analysis;
	}
	
	public void setAnalysis(GenericWordMap<WeightedWordsLoader.WordsContribution> analysis) {
		this.analysis = analysis;
	}
	
	/**
	 * A new entry starts at level 4, read as 0.36, and with all four weights 0, unlike the unit
	 * weights an empty slot reports; so setting only a sensibility leaves that category's weights
	 * at 0.
	 */
	private static class CategoryWeights {
		private static final float[] UNIT_WEIGHTS = { 1.f, 1.f, 1.f, 1.f };
		private static final float[] SENSIBILITY_LEVELS = { .15f, .2f, .3f, .34f, .36f, .4f, .44f };
		private int sensibility = 4;
		private float[] weights = new float[4];
		
		static float getUnitWeight(int i) {
			return UNIT_WEIGHTS[i];
		}
		
		static float[] getUnitWeights() {
			return UNIT_WEIGHTS;
		}
		
		static float getDefaultSensibility() {
			return SENSIBILITY_LEVELS[4];
		}
		
		public CategoryWeights() {
			super();
		}
		
		public float getSensibility() {
			return SENSIBILITY_LEVELS[sensibility];
		}
		
		public void setSensibility(int sensibility) {
			this.sensibility = sensibility;
		}
		
		public float[] getWeights() {
			return weights;
		}
		
		public float getWeight(int i) {
			return weights[i];
		}
		
		public void setWeight(float weight, int i) {
			weights[i] = weight;
		}
	}
}
