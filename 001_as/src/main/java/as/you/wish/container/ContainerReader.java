/*
 * Reads two container layouts. openStream checks a wrapped header (magic, version, salted word,
 * algorithm flags) and returns the remaining input with decryption and gzip added as needed.
 * readObject checks a different magic and accepts version 0 or 1. readContent then reads the rest
 * of that header and wraps the payload according to its flags through wrapStream. readEntries
 * passes each key and kind entry to a ValueReader chosen by ReaderRegistry and returns that
 * reader's build() result. Every stream is read strictly in sequence, so the field order is fixed.
 */
package as.you.wish.container;

import as.you.wish.util.Logger;
import as.you.wish.util.Environment;
import as.you.wish.core.util.HexUtils;
import as.you.wish.core.util.IOUtils;
import as.you.wish.my.CipherProvider;
import as.you.wish.young.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

/**
 * Read a multicontainer file.
 * 
 */
public class ContainerReader
{
    /**
     * Adjust the stream to use the proper InputStream pre-processing decorators,
     * depending on the header of the ARFF file data.
     * 
     * @param in			ARFF file
     * @return				InputStream that decodes the ARFF file
     * @throws IOException 
     */
    public static InputStream openStream(InputStream in) throws IOException
    {		// step (1): read first bytes of stream to integer, verify magic number and decode algorithm
    	int magic = IOUtils.readInt(in);
    	if (magic != FormatConstants.MAGIC_WRAPPED)
    		throw new IOException("Invalid file format");
    	
    	int version = IOUtils.readInt(in);
    	switch (version) {
    	case FormatConstants.VERSION_0:
    		// The salt word is stored XORed with SALT and is only used in the log line below.
    		int salt = IOUtils.readInt(in) ^ FormatConstants.SALT;
    		if (Logger.isInfoEnabled() && ! Environment.isApplication())
    			Logger.info("Wrap ARFF Stream " + "(v" + version + ", " + HexUtils.toFourChars(salt) + ")");
    		int algorithm = IOUtils.readInt(in);
    		
    		// The returned stream continues right after the four header ints, so the caller reads
    		// the payload from there.
    		InputStream z = wrapStream(in, algorithm);
    		
    		return z;
    		
    	default:
    		throw new IOException("Unsupported file version " + version);
    	}
    }

    public static <T> T readObject(InputStream in) throws IOException
    {
    	DataInputStream dataIn = new DataInputStream(in);

    	int magic = dataIn.readInt();
    	if (magic != FormatConstants.MAGIC_HEADER) {
    		throw new IOException("Invalid file format");
    	}
    	
    	int version = dataIn.readInt();
    	switch (version) {
    	default:
    		throw new IOException("Unhandled version " + version);
    	// Versions 0 and 1 share one path; readContent checks the version for the timestamp offset
    	// and the extra reader-version int. The cast to T is unchecked, so a type mismatch only
    	// shows where the caller uses the result.
    	case FormatConstants.VERSION_0:
    	case FormatConstants.VERSION_1:
    		return (T) readContent(version, in, dataIn);
    	}
    }
    
    private static InputStream wrapStream(InputStream in, int algorithm) throws IOException
    {
        InputStream z = in;
        
    	// The high nibble (0xF0) picks the cipher and the low nibble (0x0F) the compression. For
    	// example, flags 0x11 mean crypto then gzip. Decryption is wrapped first, so the gzip
    	// stream reads bytes that are already decrypted.
    	switch (algorithm & FormatConstants.ALGORITHM_MASK) {
            case FormatConstants.ALGORITHM_PLAIN: 
                break;
    		case FormatConstants.ALGORITHM_CRYPTO:
                // step (3): decrypt
                CipherProvider cipher = CipherProvider.getInstance();
                String passphrase = Config.getInstance().getPassphrase();
	            // The key bytes and the passphrase both come from Config, so decryption depends on
	            // that being set up before reading.
	            z = cipher.decrypt( z, Config.getInstance().getKeyBytes(), passphrase );
	            break;
	            
    		default:
    			throw new IOException("Unsupported algorithm");
    	}
    	
    	switch (algorithm & FormatConstants.COMPRESSION_MASK) {			// step (4): see if Gzip filtering is needed
    		case FormatConstants.COMPRESSION_NONE: 
                break;
    		case FormatConstants.COMPRESSION_GZIP:
    			z = new GZIPInputStream(z);
    			break;
    		default:
    			throw new IOException("Unsupported compression");
    	}
    	return z;
    }
    
    private static Object readContent(int version, InputStream flatIn, DataInputStream dataIn) throws IOException
    {
        int marker, flags;
    	// The header fields come in this order: salted marker, timestamp in seconds, flags,
    	// name-format short, reader-kind short (only its low byte is kept), and a reader-version
    	// int for version 1 and above.
    	marker = dataIn.readInt() ^ FormatConstants.SALT;
		long timestamp = dataIn.readInt();
		// For versions above 0, a fixed offset is added to the stored seconds before they become a
		// Date in the log.
		if (version > 0)
			timestamp += 978307200L;

		flags = dataIn.readInt();
		
		short lengthSize = dataIn.readShort();
		byte readerKind = (byte)dataIn.readShort();
		int readerVersion = 0;
		if (version > 0) {
			readerVersion = dataIn.readInt();
		}

		if (Logger.isInfoEnabled() && ! Environment.isApplication()) {
			String readerName = ReaderRegistry.getReaderName(readerKind);
			Logger.info("Product: " + HexUtils.toFourChars(marker) + ", " +
					"Kind: " + readerName + ", " + new Date(timestamp * 1000) );
		}

		DataInputStream decryptedIn = dataIn;

		// wrap decryption & de-compression filters when needed
		InputStream z = wrapStream(flatIn, flags);
		if (z != flatIn) {
	    	decryptedIn = new DataInputStream(z);
		}
		
		return readEntries(version, decryptedIn, readerKind, lengthSize, readerVersion);
    }
    
    private static Object readEntries(int version, DataInputStream in, byte readerKind,
    		int nameFormat, int readerVersion) throws IOException
    {		// step (5): read metadata key/value entries
    	byte[] scratchKey = new byte[512];
		int keyLength;
		int i = 0;
		// Bit 0x100 of the name format selects UTF-16BE key names; otherwise keys are decoded as
		// UTF-8.
		boolean utf16 = (nameFormat & 0x100) != 0; // use bit 8 for encoding
		ReaderRegistry.ValueReader reader = ReaderRegistry.createReader(readerKind);

		if (null == reader) {
			throw new IOException("Invalid reader format: " + readerKind);
		}
		reader.setVersion(readerVersion);
		
		// Each entry is a short key length, the key bytes, a short value kind, and then whatever
		// readField consumes. A key length of zero or below ends the list. The 512-byte scratch
		// buffer is replaced by a larger one whenever a key needs it.
		while ((keyLength = in.readShort()) > 0) {
			if (keyLength > scratchKey.length) {
				scratchKey = new byte[keyLength];
			}
			in.readFully(scratchKey, 0, keyLength);
			String key = new String(scratchKey, 0, keyLength, utf16 ? "UTF-16BE" : "UTF-8");
			final int valueKind = (int)in.readShort();
			
			reader.readField(key, valueKind, in);
			
			i++;
		}

		// build() is called only after the terminating key length has been read.
		return reader.build();
    }
    
}
