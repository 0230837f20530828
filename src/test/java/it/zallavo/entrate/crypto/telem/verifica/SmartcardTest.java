/*
 * Checks Vault and initEnv.makeVault against a software PKCS#11 token reached through SunPKCS11.
 * setUp wipes and recreates the token directory, initialises a token with a fixed PIN via
 * softhsm2-util, configures the provider on slot index 0 and stores a freshly built key and
 * certificate under alias firma. The tests then open that token through Vault and sign with its
 * key.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A PKCS#11 token: Debian's softhsm2 through the JDK's SunPKCS11 (SOFTHSM2_CONF is set by the pom). */
class SmartcardTest {

	static final String PIN = "1234";
	static Provider provider;
	static X509Certificate cert;

	@BeforeAll
	static void setUp() throws Exception {
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "softhsm-tokens");
		// Tokens from earlier runs are removed so init-token --free starts from an empty store.
		TestPki.deleteTree(tokens);
		tokens.mkdirs();
		TestPki.write(conf, "directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n");
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "firma", "--pin", PIN,
				"--so-pin", "123456").inheritIO().start();
		// Exit code 0 is required; without a token, slot index 0 in the config below would find
		// nothing.
		assertEquals(0, init.waitFor());
		File cfg = TestPki.write(new File(conf.getParentFile(), "pkcs11.cfg"),
				"name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");
		provider = Security.getProvider("SunPKCS11").configure(cfg.getPath());
		Security.addProvider(provider);
		TestPki.Cert c = new TestPki.Cert("C=IT,CN=Titolare della carta").ku(KeyUsage.nonRepudiation);
		cert = c.build();
		KeyStore token = KeyStore.getInstance("PKCS11", provider);
		// A PKCS#11 keystore is loaded with a null stream; the PIN logs in to the token.
		token.load(null, PIN.toCharArray());
		token.setKeyEntry("firma", c.keys.getPrivate(), null, new Certificate[] {cert});
	}

	@Test
	void tokenKeySignsWhatItsCertificateVerifies() throws Exception {
		Vault v = new Vault("smartcard", "PKCS11", "", provider);
		v.Open(PIN);
		// The single entry on the token is found at index 1.
		assertEquals(cert, v.getCertificate(1));
		PrivateKey key = v.getPrivateKey(1);
		Signature s = Signature.getInstance("SHA256withRSA", provider);
		s.initSign(key);
		s.update("dati".getBytes());
		byte[] sig = s.sign();
		// Verification uses the default provider and only the public key, showing the token key
		// matches the stored certificate.
		Signature check = Signature.getInstance("SHA256withRSA");
		check.initVerify(cert.getPublicKey());
		check.update("dati".getBytes());
		assertTrue(check.verify(sig));
	}

	@Test
	void makeVaultOpensTheTokenNamedBySignkey() throws Exception {
		initEnv.loadEnv(TestPki.write(new File(new File(System.getenv("SOFTHSM2_CONF")).getParentFile(), "sc.properties"),
				"SIGNKEY=smartcard\n").getPath());
		// With SIGNKEY=smartcard loaded and this provider handed to vaultutil, makeVault must open
		// the same token with the PIN.
		vaultutil.setProvider(provider);
		Vault v = initEnv.makeVault(PIN, null, 0);
		assertEquals(cert, v.getCertificate(1));
		assertNotNull(v.getPrivateKey(1));
	}
}
