package proxy.server;

/**
 * Byte-array cipher operations, exposing the key and IV as raw arrays.
 */
public interface CipherCodec {
	byte[] encrypt(byte[] array);
	boolean verify(byte[] array);
	boolean isValidKey(byte[] array);
	byte[] getKey();
	byte[] getIv();
	String toString();
}
