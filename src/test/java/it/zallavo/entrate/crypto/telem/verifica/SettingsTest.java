/*
 * Checks how initEnv loads settings: the first loadEnv fills the static parameters and registers
 * the BC provider, a later loadEnv leaves them as they are while leggiProperties overwrites them,
 * and loadUserEnv lays proxy settings on top and copies them into JVM system properties. The
 * printers and mains at the end are only run to show that they do not throw.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.File;
import java.security.Security;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	@Test
	void loadsTheSettingsOnceThenTheUserOverlay(@TempDir File dir) throws Exception {
		File first = TestPki.write(new File(dir, "a.properties"), "CERTSSTORE=" + dir + "/CS\nPOLICY_FIRMA=VER_A\n"
				+ "USECRLPROXY=0\nTIMESTAMP_MUST_BE_PRESENT=1\nSTREAMBUFFERSIZE=8192\n");
		initEnv.loadEnv(first.getPath());
		assertEquals(dir + "/CS", parameters.PAR_CERTSSTORE);
		assertEquals("VER_A", parameters.PAR_POLICY_FIRMA);
		assertEquals(0, parameters.PAR_USECRLPROXY);
		assertEquals(1, parameters.PAR_TIMESTAMP_MUST_BE_PRESENT);
		assertEquals(8192, parameters.PAR_STREAMBUFFERSIZE);
		assertNotNull(Security.getProvider("BC"));
		// A second loadEnv is ignored: POLICY_FIRMA stays VER_A until leggiProperties reads the
		// file directly.
		initEnv.loadEnv(TestPki.write(new File(dir, "b.properties"), "POLICY_FIRMA=VER_B\n").getPath());
		assertEquals("VER_A", parameters.PAR_POLICY_FIRMA);
		initEnv.leggiProperties(new File(dir, "b.properties").getPath());
		assertEquals("VER_B", parameters.PAR_POLICY_FIRMA);

		initEnv.loadUserEnv(TestPki.write(new File(dir, "user.properties"),
				"ENABLEPROXYSETTINGS=1\nPROXYHOST=127.0.0.1\nPROXYPORT=3128\nUSECRLPROXY=5\n").getPath());
		assertEquals("127.0.0.1", parameters.PAR_PROXYHOST);
		// USECRLPROXY=5 in the user file ends up as 1, so the overlay does not store that value as
		// written.
		assertEquals(1, parameters.PAR_USECRLPROXY);
		assertEquals("3128", System.getProperty("http.proxyPort"));
		// A missing user file leaves the earlier overlay in place.
		initEnv.loadUserEnv(new File(dir, "manca.properties").getPath());
		assertEquals("127.0.0.1", parameters.PAR_PROXYHOST);

		new initEnv().printParameters();
		initEnv.setSystemProperties();
		initEnv.loadProvider();
		initEnvutil.main(new String[0]);
		CertificateUtils.main(new String[0]);
		CRLUtils.main(new String[0]);
		LRUCrlCache.main(new String[0]);
		PilaRisultatiVerifica.main(new String[0]);
	}
}
