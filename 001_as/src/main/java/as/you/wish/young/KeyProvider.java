package as.you.wish.young;

import java.security.PublicKey;

/**
 * Gives the public key that check-in answers are verified with.
 */
public abstract class KeyProvider {

	public abstract PublicKey getPublicKey();
}
