/*
 * Tests the CTUtil file helpers: reading a whole file or stream, removing PEM armour, copying
 * under a new name, and emptying and removing a directory tree.
 */
package it.zallavo.entrate.crypto.telem;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CTUtilTest {

	@Test
	void fileHelpers(@TempDir File dir) throws Exception {
		byte[] data = "contenuto".getBytes();
		File f = TestPki.write(new File(dir, "a.txt"), data);
		assertArrayEquals(data, CTUtil.getBytesFromFile(f.getPath()));
		// A missing file gives null rather than an exception.
		assertNull(CTUtil.getBytesFromFile(new File(dir, "manca").getPath()));
		// The anonymous FilterInputStream hides the concrete stream type, and a buffer of 3 is
		// smaller than the 9-byte content, so several reads have to be joined.
		assertArrayEquals(data, CTUtil.getBytesFromIs(new FilterInputStream(new ByteArrayInputStream(data)) {}, 3));
		String pem = "-----BEGIN PKCS7-----\nMIIB\nAw==\n-----END PKCS7-----\n";
		// Armour lines are dropped and the base64 lines are joined with no newlines.
		assertEquals("MIIBAw==", CTUtil.pemToB64(new ByteArrayInputStream(pem.getBytes())).toString());

		File sub = new File(dir, "sub");
		new File(sub, "inner").mkdirs();
		// Arguments are source path, new file name and destination directory.
		CTUtil.fileCopy(f.getPath(), "b.txt", sub.getPath());
		assertArrayEquals(data, Files.readAllBytes(new File(sub, "b.txt").toPath()));
		// Removes files and the nested "inner" directory but keeps sub itself.
		CTUtil.deletefilesInDir(sub.getPath());
		assertTrue(sub.exists());
		assertEquals(0, sub.list().length);
		assertTrue(CTUtil.deleteDirectory(sub));
		assertFalse(sub.exists());
	}
}
