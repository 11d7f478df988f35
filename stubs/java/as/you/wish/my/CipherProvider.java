package as.you.wish.my;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's data-container cipher (also imported as PbeCipherStream). The scheme is
 * the maker's own and is not had, so this decodes nothing: plain containers never reach it, and a
 * container flagged encrypted fails with an IOException.
 */
public class CipherProvider
{
	private static final CipherProvider instance = new CipherProvider();

	/**
	 * Takes the product values the real cipher derives its key from; nothing is kept.
	 */
	public static void initialize(String productId, byte shifting)
	{
	}

	public static CipherProvider getInstance()
	{
		return instance;
	}

	/**
	 * @throws IOException always: encrypted containers cannot be read
	 */
	public InputStream decrypt(InputStream in, byte[] key, String passphrase) throws IOException
	{
		throw new IOException("Encrypted container not supported");
	}
}
