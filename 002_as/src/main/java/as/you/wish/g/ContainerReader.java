/*
 * Reads a binary container and hands its records to a format-specific reader. readHeader checks a
 * file magic and version, parses a record header, wraps the rest of the stream in optional
 * decryption and GZIP layers, and feeds each length-prefixed field name to a Reader2 from
 * ReaderRegistry, returning what that reader builds. open accepts a shorter header with its own
 * magic and version 0 only, and returns the layered stream for the caller to read. Both paths
 * share applyLayers.
 */
package as.you.wish.g;

import as.you.wish.f.DebugFlags;
import as.you.wish.f.Log;
import as.you.wish.common.util.HexCodec;
import as.you.wish.common.util.IOUtils;
import as.you.wish.my.PbeCipherStream;
import as.you.wish.young.LicenseProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class ContainerReader {
	
	/**
	 * The cast is unchecked, so T must match what the registered reader's result() returns or the
	 * caller gets a ClassCastException. Versions 0 and 1 share one parser that branches on the
	 * version.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readHeader(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		if( dis.readInt() != FormatConstants.MAGIC_FILE ) throw new IOException( "Invalid file format" );
		int version = dis.readInt();
		switch( version ) {
		case FormatConstants.VERSION_0:
		case FormatConstants.VERSION_1:
			return (T) readRecordHeader( version, is, dis );
		default:
			throw new IOException( "Unhandled version " + version);
		}		
	}
	
	public static InputStream open(InputStream is) throws IOException {
		if( IOUtils.readInt( is ) != FormatConstants.MAGIC_HEADER ) throw new IOException( "Invalid file format" );
		int version = IOUtils.readInt( is );
		switch(version) {
		case FormatConstants.VERSION_0:
			// The salt is unmasked by XOR but used only in the log line.
			int salt = IOUtils.readInt( is ) ^ FormatConstants.SALT_XOR;
			if(Log.isEnabled() && !DebugFlags.isDisabled()) Log.info( "Wrap ARFF Stream (v" + version + ", " + HexCodec.toHex(salt) + ")" );
			return applyLayers(is, IOUtils.readInt( is ));
		default:
			throw new IOException( "Unsupported file version " + version );
		}
	}
	
	/**
	 * The flags hold two 4-bit fields: bits 4-7 pick the cipher and bits 0-3 the compression.
	 * Decryption wraps first and GZIP wraps that. For example, 0x11 yields
	 * GZIPInputStream(decryptStream(is)), 0x00 returns is unchanged, and 0x20 throws.
	 */
	private static InputStream applyLayers(InputStream is, int flags) throws IOException {
		switch( flags & FormatConstants.ALGORITHM_MASK ) {
		case FormatConstants.ALGORITHM_PLAIN:
			// NOOP ...
			break;
		case FormatConstants.ALGORITHM_CIPHER:
			PbeCipherStream aes = PbeCipherStream.getInstance();
			// The key and algorithm are fetched from the LicenseProvider singleton at each read.
			String algorithm = LicenseProvider.getInstance().getAlgorithm();
			is = aes.decryptStream(is, LicenseProvider.getInstance().getLicenseKey(), algorithm );
			break;
		default:
			throw new IOException( "Unsupported algorithm" );
		}
		switch( flags & FormatConstants.COMPRESSION_MASK ) {
		case FormatConstants.COMPRESSION_NONE:
			// NOOP
			break;
		case FormatConstants.COMPRESSION_GZIP:
			is = new GZIPInputStream( is );
			break;
		default:
			throw new IOException( "Unsupported compression" );
		}
		return is;
	}
	
	/**
	 * After the version come these fields in order: a salt int, a timestamp int, a flags int, a
	 * features short and a format short. Version 1 adds a trailing checksum int; for version 0 the
	 * checksum stays 0.
	 */
	private static Object readRecordHeader( final int version, final InputStream is, final DataInputStream dis ) throws IOException {
		final int salt = dis.readInt() ^ FormatConstants.SALT_XOR;
		long fecha = dis.readInt();
		// For version 1 a fixed offset is added. The result is used as seconds, since it is
		// multiplied by 1000 for Date.
		if(version > 0) fecha += 978307200;
		final int flags = dis.readInt();
		final short features = dis.readShort();
		// Only the low byte of the short is kept, so 0x0105 becomes format 0x05.
		final byte format = (byte) (FormatConstants.BYTE_MASK & dis.readShort());
		int checksum = 0;
		if(version > 0) checksum = dis.readInt();
		
		if(Log.isEnabled() && !DebugFlags.isDisabled()) {
			String kind = ReaderRegistry.describe( format );
			Log.info( "Product: " + HexCodec.toHex(salt) + ", Kind: " + kind + ", " + new Date( fecha * 1000 ) );
		}
		DataInputStream sis = dis;
		InputStream _is = applyLayers(is, flags);
		// applyLayers returns the same stream when no layer applies, so dis is reused. Otherwise a
		// new wrapper is needed so that record reads pass through the layers.
		if( _is!=is ) sis = new DataInputStream( _is );
		return readRecords( version, sis, format, features, checksum );
	}
	
	/**
	 * Each record is a short length, that many key bytes, then a short type code, and readField
	 * consumes the value from dis. A length of zero or less ends the loop.
	 */
	private static Object readRecords(final int version, final DataInputStream dis, final byte format, final int features, final int checksum ) throws IOException {
		short len;
		byte[] b = new byte[512];
		boolean utf16 = (features & FormatConstants.FLAG_UTF16 ) != 0;
		final ReaderRegistry.Reader2 hietsnim = ReaderRegistry.createReader( format );
		if(null == hietsnim) {
			throw new IOException( "Invalid reader format: " + format );
		}
		hietsnim.init(checksum);
		int nbr;
		for(nbr=0; (len = dis.readShort()) > 0; nbr++ ) {
			dis.readFully( b, 0, len );
			hietsnim.readField(new String( b, 0, len, utf16 ? "UTF-16BE": "UTF-8" ), dis.readShort(), dis );
		}
		return hietsnim.result();
	}


}
