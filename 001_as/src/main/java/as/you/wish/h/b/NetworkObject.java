package as.you.wish.h.b;

import java.io.IOException;

public interface NetworkObject {

	/**
	 * Fill the object with data coming from the network
	 * 
	 * @param in
	 *            The reader object
	 * @throws IOException On IO exception
	 */
	void readFrom(final ObjectReader in) throws IOException;
	
	/**
	 * Serialize the object in the given stream 
	 * 
	 * @param w The stream to write in
	 * @throws IOException On IO exception
	 */
	void writeTo(final ObjectWriter w) throws IOException;
}
