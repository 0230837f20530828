/*
 * Tests EncDec round trips: encrypt for recipient certificates given as file paths or objects,
 * then decrypt with a PKCS#12 keystore that holds both an encryption key and a signing key. It
 * also checks that a certificate with a usage other than key encipherment is rejected as the only
 * recipient, and that decryption fails with a keystore lacking the recipient key.
 */
package it.zallavo.entrate.crypto.telem;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncDecTest {

	/**
	 * JUnit gives each test method its own empty directory.
	 */
	@TempDir
	File dir;

	@Test
	void encryptsForKeyEnciphermentAndDecryptsWithTheKeystore() throws Exception {
		TestPki.Cert enc = new TestPki.Cert("C=IT,CN=Cifra").ku(KeyUsage.keyEncipherment);
		X509Certificate encCert = enc.build();
		TestPki.Cert sig = new TestPki.Cert("C=IT,CN=Firma").ku(KeyUsage.nonRepudiation);
		X509Certificate sigCert = sig.build();
		// Stored as k0 for the encryption key and k1 for the signing key, so decryption has to
		// pick the matching entry.
		File ks = TestPki.p12(new File(dir, "ks.p12"), "pwd", enc.keys.getPrivate(), encCert, sig.keys.getPrivate(), sigCert);
		File cer = TestPki.write(new File(dir, "enc.cer"), encCert.getEncoded());
		byte[] data = new byte[10000];
		// A fixed seed gives the same 10000 bytes on every run.
		new java.util.Random(1).nextBytes(data);
		File in = TestPki.write(new File(dir, "in.bin"), data);
		File out = new File(dir, "out.p7e");
		EncDec ed = new EncDec();

		ed.streamEncrypt(in.getPath(), out.getPath(), new String[] {cer.getPath()});
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ed.desecureLargeData(new FileInputStream(out), plain, new String[] {cer.getPath()}, ks.getPath(), "pwd");
		assertArrayEquals(data, plain.toByteArray());

		X509Certificate noUsage = new TestPki.Cert("C=IT,CN=Senza uso").build();
		// A recipient list with a certificate lacking any KeyUsage alongside encCert still
		// encrypts, and the keystore key for encCert still opens it.
		ed.streamEncrypt(in.getPath(), out.getPath(), new X509Certificate[] {noUsage, encCert});
		plain.reset();
		ed.desecureLargeData(new FileInputStream(out), plain, new String[] {cer.getPath()}, ks.getPath(), "pwd");
		assertArrayEquals(data, plain.toByteArray());
		ed.encrypt(in.getPath(), out.getPath(), new X509Certificate[] {noUsage, encCert});
		File back = new File(dir, "back.bin");
		// The certificate array holds only null, yet decryption succeeds with the keystore alone.
		ed.desecureLargeData(out.getPath(), back.getPath(), new X509Certificate[] {null}, ks.getPath(), "pwd");
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));

		// sigCert has only nonRepudiation, so encrypting for it alone must throw.
		assertThrows(Exception.class, () -> ed.encrypt(new ByteArrayInputStream(data), new ByteArrayOutputStream(),
				new X509Certificate[] {sigCert}));
		File other = TestPki.p12(new File(dir, "other.p12"), "pwd", sig.keys.getPrivate(), sigCert);
		// other.p12 holds only the signing key, so no key matches a recipient and decryption
		// throws.
		assertThrows(Exception.class, () -> ed.desecureLargeData(new FileInputStream(out), new ByteArrayOutputStream(),
				(X509Certificate[]) null, other.getPath(), "pwd"));
	}
}
