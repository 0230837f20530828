/*
 * Tests the key container wrapper against one PKCS#12 file, protected by "pin", that holds two key
 * pairs: a nonRepudiation signing pair and a keyEncipherment pair. The tests expect index 1 to
 * select the signing pair and index 2 the encryption pair. Every test reads that shared file, and
 * the tests that change passwords work on a copy of it.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.File;
import java.security.KeyStore;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultTest {

	/**
	 * JUnit creates this static directory once for the whole class and deletes it after the last
	 * test, so the p12 file made in setUp outlives each test.
	 */
	@TempDir
	static File dir;
	static TestPki.Cert sign, enc;
	static X509Certificate signCert, encCert;
	static File p12;

	@BeforeAll
	static void setUp() throws Exception {
		sign = new TestPki.Cert("C=IT,CN=Firma").ku(KeyUsage.nonRepudiation);
		signCert = sign.build();
		enc = new TestPki.Cert("C=IT,CN=Cifra").ku(KeyUsage.keyEncipherment);
		encCert = enc.build();
		// Both private keys go into one keystore, so each lookup by index has to pick between two
		// entries.
		p12 = TestPki.p12(new File(dir, "vault.p12"), "pin", sign.keys.getPrivate(), signCert, enc.keys.getPrivate(), encCert);
	}

	@Test
	void readsCertificatesAndKeysByKeyUsage() throws Exception {
		// A missing index matches no entry and is reported as code 0. A wrong password gives code
		// 3 and a missing file gives code 1, which lets callers tell the three cases apart.
		Vault v = new Vault(p12.getPath(), "PKCS12", "BC", null);
		v.Open("pin");
		assertEquals(signCert, v.getCertificate(1));
		assertEquals(sign.keys.getPrivate(), v.getPrivateKey(1));
		assertEquals(encCert.getPublicKey(), v.getPublicKey(2));
		CertsAndAliases[] byKu = v.getCertificateByKU(2);
		assertEquals(1, byKu.length);
		assertEquals(encCert, byKu[0].getCert());
		// The test expects aliases to start with "k"; the cryptography test below expects the
		// entry "k0" to exist.
		assertTrue(v.getAliasFirstPrivateKey().startsWith("k"));
		assertEquals(0, assertThrows(RepositoryException.class, () -> v.getPrivateKey(5)).getCode());

		Vault wrong = new Vault(p12.getPath(), "PKCS12", "BC", null);
		assertEquals(3, assertThrows(RepositoryException.class, () -> wrong.Open("sbagliato")).getCode());
		Vault missing = new Vault(new File(dir, "manca.p12").getPath());
		assertEquals(1, assertThrows(RepositoryException.class, () -> missing.Open("pin")).getCode());
	}

	@Test
	void copiesKeysAndChangesThePassword() throws Exception {
		Vault v = new Vault(p12.getPath(), "PKCS12", "BC", null);
		v.Open("pin");
		File copy = new File(dir, "copia.p12");
		// The copy is written with the new password, which is why it opens with "nuovopin" and not
		// with "pin".
		v.copiaKs("nuovopin", copy.getPath(), "PKCS12");
		Vault c = new Vault(copy.getPath());
		c.Open("nuovopin");
		assertEquals(signCert, c.getCertificate(1));
		assertNotNull(c.getPrivateKey(1));

		// This rewrites the file that c was opened from, so afterwards the old password is
		// rejected.
		c.cambioPassword("altro");
		Vault changed = new Vault(copy.getPath());
		changed.Open("altro");
		assertEquals(encCert, changed.getCertificate(2));
		assertThrows(RepositoryException.class, () -> new Vault(copy.getPath()).Open("nuovopin"));
		// Called on a vault that was never opened, this leaves the file unchanged; the test
		// confirms this by opening with "altro" afterwards.
		new Vault(copy.getPath()).cambioPassword("mai aperto");
		// A second copy onto an existing path is expected to throw without touching the file; the
		// open with "altro" right after confirms it.
		assertThrows(Exception.class, () -> v.copiaKs("sbagliato", copy.getPath(), "PKCS12"));
		new Vault(copy.getPath()).Open("altro");
	}

	@Test
	void signAndDecryptVaultsFromTheSettings() throws Exception {
		// The signing settings must be loaded before the sign vault can be built.
		initEnv.loadEnv(TestPki.write(new File(dir, "v.properties"), "SIGNKEY=" + p12.getPath() + "\n").getPath());
		Vault s = initEnv.loadSignEnv(p12.getPath(), "pin", "PKCS12", "BC", null);
		assertEquals(sign.keys.getPrivate(), s.getPrivateKey(1));
		// With mode 1, makeVault returns the very same instance that loadSignEnv produced, so the
		// signing vault is kept and reused and not rebuilt.
		assertSame(s, initEnv.makeVault("pin", p12.getPath(), 1));
		Vault d = initEnv.loadDecryptEnv(p12.getPath(), "pin", "PKCS12", "BC", null);
		assertEquals(enc.keys.getPrivate(), d.getPrivateKey(2));
		// Mode 1 returns a KeyStore with key entries, while mode 0 returns null.
		KeyStore ks = initEnv.loadCryptographyEnv(p12.getPath(), "pin", 1);
		assertTrue(ks.isKeyEntry("k0"));
		assertNull(initEnv.loadCryptographyEnv(p12.getPath(), "pin", 0));
	}

	@Test
	void rsaHelper() throws Exception {
		// RSA.main writes index.key into CertStore under the working directory. The folder is
		// created only if it is absent, and the finally block deletes only what this test made.
		File store = new File("CertStore");
		boolean made = store.mkdir();
		try {
			// Removing BC makes RSA.main start with no BC provider registered.
			Security.removeProvider("BC");
			RSA.main(new String[0]);
			assertTrue(new File(store, "index.key").length() > 0);
		} finally {
			new File(store, "index.key").delete();
			if (made) {
				CTUtil.deleteDirectory(store);
			}
		}
		byte[] data = "dati".getBytes();
		// setData stores the key pair and the data in RSA itself. sign and verify then use them,
		// so verifying other bytes with the same signature must fail.
		RSA.setData((RSAPrivateKey) sign.keys.getPrivate(), (RSAPublicKey) signCert.getPublicKey(), data);
		byte[] signature = RSA.sign((RSAPrivateKey) sign.keys.getPrivate());
		assertTrue(RSA.verify(signature, data));
		assertFalse(RSA.verify(signature, "altri".getBytes()));
		RSA rsa = new RSA();
		assertArrayEquals(data, rsa.decrypt(enc.keys.getPrivate(), rsa.encrypt(encCert.getPublicKey(), data)));
	}
}
