/*
 * Checks that CryptoConfig fails before a file is set, then reads string and integer settings from
 * a temporary properties file.
 */
package it.zallavo.entrate.crypto;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.cfg.CryptoConfig;
import it.zallavo.entrate.crypto.ex.CryptoException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoConfigTest {

	@Test
	void readsTheFileGivenBySetFileName(@TempDir File dir) throws Exception {
		// Relies on no file name having been set yet in this JVM; once setFileName runs, the
		// singleton no longer throws.
		assertThrows(CryptoException.class, CryptoConfig::getInstance);
		File f = TestPki.write(new File(dir, "crypto.properties"), "SIGNATURE_ALGO=SHA256withRSA\nRSA_KEY_SIZE=4096\n");
		CryptoConfig.setFileName(f.getPath());
		CryptoConfig c = CryptoConfig.getInstance();
		assertEquals("SHA256withRSA", c.getStringValue(CryptoConfig.SIGNATURE_ALGO, null));
		assertEquals(4096, c.getIntValue(CryptoConfig.RSA_KEY_SIZE, 0));
		// A missing key returns the given default.
		assertEquals(7, c.getIntValue("ASSENTE", 7));
	}
}
