package as.you.core.categorization.result;

import as.you.core.dictionary.Dictionary;
import as.you.wish.words.Flags;

/**
 * An result representing identified categories in context of some document.
 * The class is mutable.
 */

public class CategorySet implements Cloneable {

	private Flags bits;
	
	/**
	 * Fixed at construction; describe() iterates exactly this many categories.
	 */
	private int size;
	
	// When specified, contains confidence values for each category
	private float[] confidences;
	
	
	/*
	 * Constructs an empty category set.
	 * @param size Expected size of the category set.
	 */
	public CategorySet( int size, boolean provideConfidence ) {
		this.size = size;
		this.bits = new Flags();
		// Without confidences, getConfidence returns -1 and setConfidence must not be called.
		if ( provideConfidence ) {
			this.confidences = new float[size];
		}
	}

	
	/**
	 * Converts simple array of boolean to category set 
	 * @param flags An array of flags (witl constant size for all sets)
	 */
	public CategorySet( boolean[] flags ) {
		// Size comes from the array length; this constructor never allocates confidences.
		this( flags.length, false );
		for ( int f = 0;  f < flags.length; f++ ) {
			bits.setFlag( f, flags[ f ] );
		}
	}

	
	public int getSize() {
		return this.size;
	}
	
	
	public boolean hasConfidences() {
		return confidences != null;
	}
	
	
	public boolean contains( int index ) {
		return bits.isSet( index );
	}
	
	
	public void set( int index, boolean set ) {
		bits.setFlag( index, set );
	}

	
	public float getConfidence( int index ) {
		return hasConfidences() ? confidences[ index ] : -1.0f;
	}

	
	public void setConfidence( int index, float confidence ) {
		confidences[ index ] = confidence;
	}

	
	public boolean isEmpty()	 {
		return !bits.any();
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Flags and confidences get their own copies, so the clone changes independently; size is
		// copied by super.clone().
		CategorySet clone = (CategorySet)super.clone();
		clone.bits = new Flags( bits.getBits() );
		if ( confidences != null ) {
			clone.confidences = confidences.clone();
		}
		return clone;
	}
	

	/**
	 * Returns the live flags, not a copy; changes through it alter this set.
	 */
	public Flags getFlags() {
		return bits;
	}
	
		
	/**
	 * Describe the instance in a normal format. Suitable for output generation.
	 * @param dict Dictionary to resolve internal IDs of languages and categories.
	 * @return A description of the instance for normal output purposes.
	 */
    public String describe( Dictionary dict ) {
    	StringBuilder sb = new StringBuilder();
    	
    	if ( hasConfidences() ) {
			for ( int c = 0; c < getSize(); c++ ) {
				sb.append( "\t- " + dict.getCategoryName( c ) + " : " + contains( c ) + " with confidence :" + getConfidence( c ) + "\n" );
			}
    	}
    	else {
			for ( int c = 0; c < getSize(); c++ ) {
				sb.append( "\t- " + dict.getCategoryName( c ) + " : " + contains( c ) + "\n" );
			}
       	}
    	
    	return sb.toString();
   }
	
}
