package as.you.wish.young;

import java.io.InputStream;

/**
 * Receives the licence server's answer to a check-in.
 */
public abstract class ResponseHandler {

	/**
	 * @param responseCode the HTTP status of the answer
	 * @param in the answer's body, or null if the server sent none
	 * @param sent the bytes that were posted
	 * @param settings the settings the check-in was built from
	 * @param keyProvider gives the key to verify the answer with
	 */
	public abstract void handleResponse(int responseCode, InputStream in, byte[] sent,
			ServerSettings settings, KeyProvider keyProvider) throws Exception;
}
