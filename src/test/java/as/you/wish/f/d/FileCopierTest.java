package as.you.wish.f.d;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileCopierTest {
	/** The console's configuration copy (attribute 3) writes the bytes into the target file. */
	@Test
	public void copiesBytesIntoTheTargetFile() throws Exception {
		File target = File.createTempFile("config", ".cfg");
		target.deleteOnExit();
		byte[] conf = "<plist version=\"1.0\"><dict/></plist>".getBytes("UTF-8");
		FileCopier.copyByAttribute(3L, null, target, conf);
		assertArrayEquals(conf, Files.readAllBytes(target.toPath()));
	}

	/** A copy that cannot write its target reaches the caller as a CopyException. */
	@Test(expected = CopyException.class)
	public void failedCopyIsPassedOnToTheCaller() throws Exception {
		File missing = new File(Files.createTempDirectory("copy").toFile(), "missing/config.cfg");
		FileCopier.copyByAttribute(3L, null, missing, new byte[] {1});
	}
}
