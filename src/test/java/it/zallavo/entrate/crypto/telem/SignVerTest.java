/*
 * Tests SignVer.streamSign: an attached CAdES signature to a file, with its signing-certificate
 * attribute and digest algorithm checked; a detached signature from a stream; embedding of content
 * read from a stream made of two parts; and refusal of a keystore that holds two key entries.
 * CTConfig is loaded first because the signing reads its static settings.
 */
package it.zallavo.entrate.crypto.telem;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.CryptoUtil;
import it.zallavo.entrate.crypto.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignVerTest {

	/**
	 * JUnit gives each test method its own empty directory.
	 */
	@TempDir
	File dir;

	@Test
	void signsCadesWithTheOneAllowedKey() throws Exception {
		// Loaded before any signing; the configuration is static, so these values stay in force
		// for later code in the same JVM.
		CTConfig.initialize(TestPki.write(new File(dir, "ct.properties"), "KEYUSAGEALLOWED=1\nSIGNASCADES=1\n").getPath());
		TestPki.Cert s = new TestPki.Cert("C=IT,CN=Firma").ku(KeyUsage.nonRepudiation);
		X509Certificate sc = s.build();
		File ks = TestPki.p12(new File(dir, "ks.p12"), "pwd", s.keys.getPrivate(), sc);
		byte[] data = "contenuto firmato".getBytes();
		File in = TestPki.write(new File(dir, "in.txt"), data);
		File p7m = new File(dir, "in.txt.p7m");
		new SignVer().streamSign(in.getPath(), p7m.getPath(), true, ks.getPath(), "pwd");

		byte[] signed = Files.readAllBytes(p7m.toPath());
		// A null second argument treats the first as an attached signature carrying its own
		// content.
		assertTrue(new CryptoUtil().verifSignedData(signed, null));
		SignerInformation si = new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next();
		// The signed attributes carry signingCertificateV2, as CAdES expects.
		assertNotNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		// The digest is SHA-256.
		assertEquals("2.16.840.1.101.3.4.2.1", si.getDigestAlgOID());

		ByteArrayOutputStream det = new ByteArrayOutputStream();
		// false gives a detached signature, so the CMS holds no content and verification needs the
		// original data as first argument.
		new SignVer().streamSign(new ByteArrayInputStream(data), det, false, ks.getPath(), "pwd");
		assertNull(new CMSSignedData(det.toByteArray()).getSignedContent());
		assertTrue(new CryptoUtil().verifSignedData(data, det.toByteArray()));

		byte[] part = new byte[3000];
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		// Two 3000-byte zero parts in a SequenceInputStream; the embedded content must total 6000,
		// so reading goes on past the end of the first part.
		new SignVer().streamSign(new SequenceInputStream(new ByteArrayInputStream(part), new ByteArrayInputStream(part)),
				enc, true, ks.getPath(), "pwd");
		assertEquals(6000, ((byte[]) new CMSSignedData(enc.toByteArray()).getSignedContent().getContent()).length);

		TestPki.Cert s2 = new TestPki.Cert("C=IT,CN=Firma2").ku(KeyUsage.nonRepudiation);
		// The same key as before plus a second one, stored as k0 and k1.
		File two = TestPki.p12(new File(dir, "two.p12"), "pwd", s.keys.getPrivate(), sc, s2.keys.getPrivate(), s2.build());
		Exception e = assertThrows(Exception.class, () -> new SignVer().streamSign(new ByteArrayInputStream(data),
				new ByteArrayOutputStream(), true, two.getPath(), "pwd"));
		// The check covers only the start of the message.
		assertTrue(e.getMessage().startsWith("Presenti piu' certificati"));
	}
}
