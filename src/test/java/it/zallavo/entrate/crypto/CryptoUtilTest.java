/*
 * Runs CryptoUtil end to end on throwaway keys. setUp builds a nonRepudiation certificate and a
 * keyEncipherment certificate through TestPki, plus a PKCS#12 file holding both, and all tests
 * share them. The tests then load certificates, pick keys by usage, encrypt and envelop, sign and
 * verify, write certification requests and certificates, and compare digest helpers against
 * MessageDigest.
 */
package it.zallavo.entrate.crypto;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.data.KeyStoreData;
import it.zallavo.entrate.crypto.data.Pkcs10Data;
import it.zallavo.entrate.crypto.data.X509Data;
import it.zallavo.entrate.crypto.telem.CTUtil;
import it.zallavo.entrate.crypto.telem.Digest;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoUtilTest {

	@TempDir
	static File dir;
	static CryptoUtil cu = new CryptoUtil();
	static TestPki.Cert signer, encipher;
	static X509Certificate signCert, encCert;
	static File ks;
	static final byte[] DATA = "dati da proteggere".getBytes();

	@BeforeAll
	static void setUp() throws Exception {
		signer = new TestPki.Cert("C=IT,O=Test,CN=Firmatario").ku(KeyUsage.nonRepudiation);
		signCert = signer.build();
		encipher = new TestPki.Cert("C=IT,O=Test,CN=Cifra").ku(KeyUsage.keyEncipherment);
		encCert = encipher.build();
		// The pairs are stored as aliases k0 and k1 in the order they are passed, so the signer is
		// k0 and the encipherment key is k1, which the assertions below rely on.
		ks = TestPki.p12(new File(dir, "ks.p12"), "pwd", signer.keys.getPrivate(), signCert,
				encipher.keys.getPrivate(), encCert);
	}

	@Test
	void loadsCertificateFromFileBytesAndKeystore() throws Exception {
		File der = TestPki.write(new File(dir, "c.cer"), signCert.getEncoded());
		assertEquals(signCert, cu.getCertificateFromFile(der.getPath()));
		String b64 = Base64.toBase64String(signCert.getEncoded());
		String pem = "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n";
		assertEquals(signCert, cu.getCertificateFromBytes(pem.getBytes()));
		// Both a PEM block and bare base64 are accepted.
		assertEquals(signCert, cu.getCertificateFromBytes(b64.getBytes()));
		assertEquals(signCert, CTUtil.makeX509Cert(b64.getBytes()));
		assertEquals(encCert, cu.getCertificateFromKS(ks.getPath(), "k1", "pwd"));
		// A missing file gives null, not an exception.
		assertNull(cu.getCertificateFromFile(new File(dir, "manca.cer").getPath()));
	}

	@Test
	void readsKeysByKeyUsage() throws Exception {
		// As asserted, filter 1 returns the nonRepudiation key k0, filter 2 the keyEncipherment
		// key k1, and null returns both aliases.
		assertEquals(List.of("k0"), cu.getKeyAliasesFromKS(ks.getPath(), "pwd", 1));
		assertEquals(List.of("k1"), cu.getKeyAliasesFromKS(ks.getPath(), "pwd", 2));
		assertEquals(2, cu.getKeyAliasesFromKS(ks.getPath(), "pwd", null).size());
		assertEquals(encipher.keys.getPrivate(), cu.getPKFromKS(ks.getPath(), "k1", "pwd"));
		// A wrong password gives null.
		assertNull(cu.getPKFromKS(ks.getPath(), "k1", "sbagliata"));
		TestPki.Cert noUsage = new TestPki.Cert("C=IT,CN=Senza uso");
		File mixed = TestPki.p12(new File(dir, "mixed.p12"), "pwd", noUsage.keys.getPrivate(), noUsage.build(),
				signer.keys.getPrivate(), signCert);
		// In this store the certificate without keyUsage is at k0 and is not chosen by filter 1,
		// while the signer, now at k1, is.
		assertEquals(List.of("k1"), cu.getKeyAliasesFromKS(mixed.getPath(), "pwd", 1));
	}

	@Test
	void encryptsAndDecrypts() {
		byte[] enc = cu.encryptData(DATA, encCert);
		assertFalse(Arrays.equals(DATA, enc));
		assertArrayEquals(DATA, cu.decryptData(enc, encipher.keys.getPrivate()));
		// Decrypting with a key that is not a recipient gives null.
		assertNull(cu.decryptData(enc, signer.keys.getPrivate()));
		// With two recipients, each private key alone decrypts.
		byte[] both = cu.encryptData(DATA, List.of(encCert, signCert));
		assertArrayEquals(DATA, cu.decryptData(both, encipher.keys.getPrivate()));
		assertArrayEquals(DATA, cu.decryptData(both, signer.keys.getPrivate()));
	}

	@Test
	void envelopsAndExtracts() {
		byte[] env = cu.envelopData(DATA, ks.getPath(), "k1", "pwd");
		assertArrayEquals(DATA, cu.extractEnvelopedData(env, ks.getPath(), "k1", "pwd"));
		assertArrayEquals(DATA, cu.extractEnvelopedData(cu.envelopData(DATA, encCert), encipher.keys.getPrivate()));
		// k0 holds the signing key, which is not a recipient of env, so the result is null.
		assertNull(cu.extractEnvelopedData(env, ks.getPath(), "k0", "pwd"));
	}

	@Test
	void signsAndVerifies() {
		byte[] signed = cu.signData(DATA, signCert, signer.keys.getPrivate());
		// With null as the second argument, the first is taken as signed data with its content
		// inside; with both given, the first is the content checked against the signature in the
		// second.
		assertTrue(cu.verifSignedData(signed, null));
		assertTrue(cu.verifSignedData(DATA, signed));
		assertFalse(cu.verifSignedData("altri dati".getBytes(), signed));
		byte[] changed = signed.clone();
		// Finds the embedded content inside the signed bytes and flips one bit of its first byte,
		// so the signature no longer matches.
		int at = TestPki.indexOf(changed, DATA);
		changed[at] ^= 1;
		assertFalse(cu.verifSignedData(changed, null));
	}

	@Test
	void generatesPkcs10() throws Exception {
		Pkcs10Data p = new Pkcs10Data();
		p.setKeysize(2048);
		p.setChallengePassword("segreto");
		p.setEmail("a@b.it");
		File pem = new File(dir, "req.pem");
		assertTrue(cu.generatePkcs10("C=IT,CN=Richiedente", p, pem.getPath()));
		PKCS10CertificationRequest csr;
		try (PEMParser r = new PEMParser(new FileReader(pem))) {
			csr = (PKCS10CertificationRequest) r.readObject();
		}
		assertEquals(new X500Principal("C=IT,CN=Richiedente"), new X500Principal(csr.getSubject().getEncoded()));
		// In PEM output the challenge password is stored base64-encoded, while the DER request
		// below (876) stores it as given; the test pins both behaviours.
		assertEquals(Base64.toBase64String("segreto".getBytes()), DERPrintableString.getInstance(
				csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0].getAttrValues().getObjectAt(0)).getString());
		Extensions ext = Extensions.getInstance(
				csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
		// The e-mail ends up as a subjectAlternativeName inside the extensionRequest attribute.
		assertTrue(GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName).toString().contains("a@b.it"));

		p.setFormat(Pkcs10Data.DER_ENCODING);
		KeyPair kp = cu.generateKeyPair(2048);
		File der = new File(dir, "req.der");
		assertTrue(cu.generatePkcs10(kp, "C=IT,CN=Richiedente", p, der.getPath()));
		csr = new PKCS10CertificationRequest(Files.readAllBytes(der.toPath()));
		// This overload must put the given public key into the request.
		assertArrayEquals(kp.getPublic().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
		assertEquals("segreto", DERPrintableString.getInstance(
				csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0].getAttrValues().getObjectAt(0)).getString());
	}

	@Test
	void generatesSelfSignedAndRootCertificates() throws Exception {
		KeyPair kp = cu.generateKeyPair(2048);
		X509Certificate self = cu.generateSelfSignedCertificate("C=IT,CN=Io", "C=IT,CN=Io", BigInteger.TEN, kp,
				new Date(), 10, "SHA256withRSA");
		self.verify(kp.getPublic());
		assertEquals(BigInteger.TEN, self.getSerialNumber());

		X509Data x = new X509Data();
		x.setCertificateIssuer("C=IT,O=Test,CN=Root");
		x.setCertificateFile(new File(dir, "root.pem").getPath());
		KeyStoreData k = new KeyStoreData();
		k.setKsFile(new File(dir, "root.p12").getPath());
		k.setKsAlias("root");
		k.setKsPwd("pwd");
		k.setKsType("PKCS12");
		X509Certificate root = cu.generateRootCertificate(x, k);
		root.verify(root.getPublicKey());
		// getBasicConstraints returns -1 for a non-CA certificate, so a value of 0 or more shows
		// CA basic constraints.
		assertTrue(root.getBasicConstraints() >= 0);
		assertEquals(root, cu.getCertificateFromFile(x.getCertificateFile()));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new java.io.FileInputStream(k.getKsFile()), "pwd".toCharArray());
		assertTrue(store.isKeyEntry("root"));
		assertEquals(root, store.getCertificate("root"));
		X509Data bare = new X509Data();
		bare.setCertificateIssuer("C=IT,CN=Root");
		// Eight fresh root certificates built with an empty KeyStoreData must each have a strictly
		// positive serial; repeating the build raises the chance of catching a serial that is only
		// sometimes zero or negative.
		for (int i = 0; i < 8; i++) {
			assertEquals(1, cu.generateRootCertificate(bare, new KeyStoreData()).getSerialNumber().signum());
		}
	}

	@Test
	void digestsFilesAndBytes() throws Exception {
		File f = TestPki.write(new File(dir, "d.txt"), DATA);
		byte[] sha = MessageDigest.getInstance("SHA-256").digest(DATA);
		assertArrayEquals(sha, new DigestUtil().streamDigest(f.getPath(), "SHA-256"));
		assertArrayEquals(sha, new Digest().streamDigest(f.getPath(), "SHA-256"));
		assertArrayEquals(sha, CTUtil.streamDigest(f.getPath(), "SHA-256"));
		assertArrayEquals(sha, CTUtil.digest(DATA, "SHA-256"));
		// An unknown algorithm name gives null, not an exception.
		assertNull(CTUtil.streamDigest(f.getPath(), "NESSUNO"));
		// newUniqueId gives lower-case hex, newUniqueIdB64 base64, getHexString upper-case hex and
		// bytes2Hex lower-case hex of the same digest.
		assertEquals(Hex.toHexString(sha), CTUtil.newUniqueId(DATA, "SHA-256"));
		assertEquals(Base64.toBase64String(sha), CTUtil.newUniqueIdB64(DATA, "SHA-256"));
		assertEquals(Hex.toHexString(sha).toUpperCase(), CTUtil.getHexString(sha));
		assertEquals(Hex.toHexString(sha), CTUtil.bytes2Hex(sha));
	}
}
