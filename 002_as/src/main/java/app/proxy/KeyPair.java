/*
 * Declares signing, verification and key access operations that implementing key pairs provide.
 */
package app.proxy;

public interface KeyPair {

	byte[] sign(byte[] data);

	boolean verify(byte[] data);

	boolean validate(byte[] data);

	byte[] getPublicKey();

	byte[] getPrivateKey();

	String toString();

}
