package as.you.wish.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import as.you.core.dictionary.io.CodecRegistry;
import as.you.core.dictionary.io.LanguagesCodec;
import as.you.like.FilterListTest;
import as.you.wish.words.WordTable;
import as.you.wish.young.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * The container layers the dictionary files are read through.
 */
public class ContainerReaderTest {

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	private static byte[] wrapped(int algorithm, byte[] payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(FormatConstants.MAGIC_WRAPPED);
		out.writeInt(FormatConstants.VERSION_0);
		out.writeInt(0);
		out.writeInt(algorithm);
		out.write(payload);
		return bytes.toByteArray();
	}

	@Test
	public void wrappedStreamLayers() throws IOException {
		InputStream in = ContainerReader.openStream(new ByteArrayInputStream(
				wrapped(FormatConstants.COMPRESSION_GZIP, gzip("words".getBytes("UTF-8")))));
		assertEquals("words", new String(in.readAllBytes(), "UTF-8"));
		Config.setProvider(new FilterListTest.EmptyStore());
		try {
			ContainerReader.openStream(new ByteArrayInputStream(wrapped(FormatConstants.ALGORITHM_CRYPTO, new byte[16])));
			fail("an encrypted container cannot be read");
		} catch (IOException expected) {
		} finally {
			Config.setProvider(null);
		}
		try {
			ContainerReader.openStream(new ByteArrayInputStream(new byte[16]));
			fail("no magic number");
		} catch (IOException expected) {
		}
	}

	@Test
	public void compressedTypedRecord() throws IOException {
		CodecRegistry.register();
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(entries);
		body.writeShort(3);
		body.writeBytes("the");
		body.writeShort(2);
		body.writeByte(0);
		body.writeInt(Float.floatToIntBits(0.25f));
		body.writeByte(1);
		body.writeInt(Float.floatToIntBits(1.5f));
		body.writeShort(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(FormatConstants.MAGIC_HEADER);
		out.writeInt(FormatConstants.VERSION_1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(FormatConstants.COMPRESSION_GZIP);
		out.writeShort(0);
		out.writeShort(CodecRegistry.LANGUAGES_TYPE_ID);
		out.writeInt(4);
		out.write(gzip(entries.toByteArray()));

		WordTable<LanguagesCodec.FloatEffect> table = ContainerReader.readObject(new ByteArrayInputStream(bytes.toByteArray()));
		float[] weights = new float[2];
		table.get("the").accumulate(weights, 2);
		assertEquals(0.5f, weights[0], 0f);
		assertEquals(3f, weights[1], 0f);
	}
}
