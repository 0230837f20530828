/*
 * Tests the static CTConfig: behaviour before and after initialize, typed getters with defaults
 * and with malformed values, proxy settings pushed into system properties, and getKeys. The state
 * is static and process-wide, so the order of calls inside the test matters.
 */
package it.zallavo.entrate.crypto.telem;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;
import it.zallavo.entrate.crypto.ex.CryptoException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CTConfigTest {

	@Test
	void readsTypedValuesAndProxy(@TempDir File dir) throws Exception {
		// Before any initialize, even a supplied default is not returned: the result is null,
		// unlike the "d" returned after loading.
		assertNull(CTConfig.getStringValue("X", "d"));
		// A missing file gives false rather than an exception.
		assertFalse(CTConfig.initialize(new File(dir, "manca.properties").getPath()));
		File f = TestPki.write(new File(dir, "ct.properties"), "STREAMBUFFERSIZE=4096\nSIGNASCADES=true\n"
				+ "BADINT=4k\nBADBOOL=yes\nENABLEPROXYSETTINGS=1\nPROXYHOST=127.0.0.1\nPROXYPORT=3128\n"
				+ "PROXYAUTHORIZATION=1\nPROXYUSER=u\nPROXYPASSWORD=p\n");
		assertTrue(CTConfig.initialize(f.getPath()));
		assertEquals(4096, CTConfig.getIntValue(CTConfig.STREAMBUFFERSIZE, 0));
		assertTrue(CTConfig.getBooleanValue(CTConfig.SIGNASCADES, false));
		assertEquals("d", CTConfig.getStringValue("ASSENTE", "d"));
		// Malformed values throw CryptoException instead of falling back to the default.
		assertThrows(CryptoException.class, () -> CTConfig.getIntValue("BADINT", 0));
		assertThrows(CryptoException.class, () -> CTConfig.getBooleanValue("BADBOOL", false));
		// Loading with ENABLEPROXYSETTINGS=1 sets JVM-wide https proxy properties, which stay set
		// after the test.
		assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
		// With PROXYAUTHORIZATION=1 an AUTH entry in Basic form is available from the
		// configuration.
		assertEquals("Basic dTpw", CTConfig.getStringValue(CTConfig.AUTH, null));
		// Keys whose values cannot be parsed are still listed.
		assertTrue(CTConfig.getKeys().contains("BADBOOL"));
		CTConfig.main(new String[0]);
	}
}
