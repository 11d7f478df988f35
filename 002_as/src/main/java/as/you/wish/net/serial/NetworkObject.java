/*
 * Lets a type write its own fields to ObjectWriter and read them back, in the same order.
 */
package as.you.wish.net.serial;

import java.io.IOException;

public interface NetworkObject {
	
	public void writeTo(ObjectWriter writer) throws IOException ;
	
	public void readFrom(ObjectReader reader) throws IOException ;
		
}
