/*
 * Tests Zip64 and Unzip64 on a single file: round trips at several compression levels and with the
 * default level, plus the return codes for bad inputs. In every case checked, 0 means success, 2
 * is returned when input and output are the same file, for a directory input, for an existing
 * output and for an archive with two entries, and 1 for a missing or non-zip input. Messages go
 * into the one-slot err array.
 */
package it.zallavo.entrate.crypto.telem;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;
import it.zallavo.entrate.crypto.telem.zip.Unzip64;
import it.zallavo.entrate.crypto.telem.zip.Zip64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipTest {

	@Test
	void zipsAndUnzipsOneFile(@TempDir File dir) throws Exception {
		// 500 copies of a 28-byte line make 14000 highly compressible bytes.
		byte[] data = "riga di testo da comprimere\n".repeat(500).getBytes();
		File in = TestPki.write(new File(dir, "in.txt"), data);
		// Out-parameter that receives the error text.
		String[] err = new String[1];
		for (int level : new int[] {0, 1, 2, 5}) {
			File zip = new File(dir, "in" + level + ".zip");
			assertEquals(0, new Zip64().zip64(in.getPath(), zip.getPath(), level, err));
			File out = new File(dir, "out" + level + ".txt");
			assertEquals(0, new Unzip64().unZip64(zip.getPath(), out.getPath(), err));
			assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		}
		assertEquals(0, new Zip64().zip64(in.getPath(), new File(dir, "def.zip").getPath(), err));
		// Same path for input and output gives 2.
		assertEquals(2, new Zip64().zip64(in.getPath(), in.getPath(), err));
		assertEquals(2, new Zip64().zip64(dir.getPath(), new File(dir, "x.zip").getPath(), err));
		// Counting the entries in /proc/self/fd before and after checks that a failed zip of a
		// missing file leaves no descriptor open; this works only on Linux.
		int open = new File("/proc/self/fd").list().length;
		assertEquals(1, new Zip64().zip64(new File(dir, "manca").getPath(), new File(dir, "y.zip").getPath(), err));
		assertEquals(open, new File("/proc/self/fd").list().length);
		// The output path names an existing file, in.txt, and the result is 2.
		assertEquals(2, new Unzip64().unZip64(new File(dir, "in1.zip").getPath(), in.getPath(), err));

		File two = new File(dir, "two.zip");
		// Built with the JDK ZipOutputStream so the archive holds two entries.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(two))) {
			z.putNextEntry(new ZipEntry("a"));
			z.write(1);
			z.putNextEntry(new ZipEntry("b"));
			z.write(2);
		}
		assertEquals(2, new Unzip64().unZip64(two.getPath(), new File(dir, "ab").getPath(), err));
		assertTrue(err[0].contains("piÃ¹ di un file"));
		// A plain text file given as the archive gives 1.
		assertEquals(1, new Unzip64().unZip64(in.getPath(), new File(dir, "bad").getPath(), err));
	}
}
