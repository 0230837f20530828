/*
 * Tests the Pkcs10 flow: generatePkcs10 writes a CSR file and a keystore whose entry holds a
 * placeholder certificate, a test CA then issues a certificate for the requested key, and
 * importCertificate swaps it into the keystore. A certificate for a different key is rejected
 * first, and the entry is checked to end up holding exactly the issued certificate.
 */
package it.zallavo.entrate.crypto.telem;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs10Test {

	@Test
	void requestsThenImportsTheIssuedCertificate(@TempDir File dir) throws Exception {
		Pkcs10 p = new Pkcs10();
		// Writes ks.p12 and req.der into dir; the keystore password "pwd" and alias "chiave" are
		// reused by every later step.
		p.generatePkcs10("RSSMRA80A01H501U", "pwd", "sfida", "ks.p12", "chiave", dir.getPath(), "req.der", 2048);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Files.readAllBytes(new File(dir, "req.der").toPath()));
		assertTrue(csr.getSubject().toString().contains("CN=RSSMRA80A01H501U"));
		KeyStore ks = load(new File(dir, "ks.p12"));
		// Until the import, the entry holds a certificate with serial 1.
		assertEquals(BigInteger.ONE, ((X509Certificate) ks.getCertificate("chiave")).getSerialNumber());

		TestPki.Cert ca = new TestPki.Cert("C=IT,CN=CA").ca();
		X509Certificate caCert = ca.build();
		// Pairs the public key read from the CSR with the private key from the keystore, so the
		// issued certificate certifies the requested key.
		KeyPair reqKeys = new KeyPair(new JcaPKCS10CertificationRequest(csr).getPublicKey(), (PrivateKey) ks.getKey("chiave", "pwd".toCharArray()));
		X509Certificate issued = new TestPki.Cert("C=IT,CN=RSSMRA80A01H501U", reqKeys).ku(KeyUsage.nonRepudiation)
				.issuedBy(caCert, ca.keys.getPrivate()).build();
		File cer = TestPki.write(new File(dir, "issued.cer"), issued.getEncoded());
		X509Certificate other = new TestPki.Cert("C=IT,CN=Altro").issuedBy(caCert, ca.keys.getPrivate()).build();
		// other has a freshly generated key and is passed as bytes rather than a path; importing
		// it must throw.
		assertThrows(Exception.class, () -> p.importCertificate(other.getEncoded(), "pwd", "ks.p12", "chiave", dir.getPath()));

		p.importCertificate(cer.getPath(), "pwd", "ks.p12", "chiave", dir.getPath());
		// Certificate equality compares encodings, so the stored entry must be the issued
		// certificate itself.
		assertEquals(issued, load(new File(dir, "ks.p12")).getCertificate("chiave"));
	}

	/**
	 * Always opens with "pwd", the password used at generation.
	 */
	static KeyStore load(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		try (FileInputStream in = new FileInputStream(f)) {
			ks.load(in, "pwd".toCharArray());
		}
		return ks;
	}
}
