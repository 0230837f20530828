/*
 * Tests OCSP status checks against a real openssl ocsp responder run as a child process on a free
 * port. setUp issues three user certificates, writes an index marking them good, revoked and held,
 * starts the responder and then rebuilds each certificate with the responder's actual URL. Tests
 * read statuses through TestStore by signing and verifying, through OcspHelper directly and
 * through OcspHelper.main; statusThrough starts further responders to try the rules on the
 * responder's own certificate.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OcspTest {

	static String url;
	static X509Certificate good, revoked, held;
	static TestPki.Cert goodKeys, revokedKeys, heldKeys;

	/**
	 * Writes any PEM-encodable object, certificate or key, to a file in the test directory and
	 * returns the file.
	 */
	static File pem(String name, Object o) throws Exception {
		File f = new File(TestStore.dir, name);
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(f))) {
			w.writeObject(o);
		}
		return f;
	}

	/** Debian's openssl ocsp as the responder, on 127.0.0.1, with an index of good, revoked and held serials. */
	static String startResponder(TestPki.Cert signer, X509Certificate signerCert, String index, String... extra) throws Exception {
		// Names come from the signer serial and the index hash, so responders started by different
		// calls keep separate files; ca.pem is shared and rewritten with the same content.
		String n = signerCert.getSerialNumber() + "-" + index.hashCode();
		File idx = TestPki.write(new File(TestStore.dir, "index" + n + ".txt"), index);
		List<String> cmd = new ArrayList<>(List.of("openssl", "ocsp", "-index", idx.getPath(),
				"-CA", pem("ca.pem", TestStore.caCert).getPath(), "-rsigner", pem("resp" + n + ".pem", signerCert).getPath(),
				"-rkey", pem("resp" + n + ".key", signer.keys.getPrivate()).getPath(), "-port", "0", "-ignore_err"));
		cmd.addAll(List.of(extra));
		// Errors are merged into the output, so the first line read is the responder's listening
		// message; the port is the digits after the last colon that a space follows. A background
		// thread then keeps echoing the rest of the output.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The hook ends the responder when the JVM exits, since nothing else stops it.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine();
		new Thread(() -> out.lines().forEach(System.out::println)).start();
		return "http://127.0.0.1:" + line.replaceAll(".*:(\\d+) .*", "$1");
	}

	static TestPki.Cert user(String cn, String ocsp) throws Exception {
		return new TestPki.Cert("C=IT,CN=" + cn).ku(KeyUsage.nonRepudiation)
				.issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate()).ocsp(ocsp);
	}

	/**
	 * Builds one tab-separated line of the openssl CA index: status, expiry as UTC yyMMddHHmmss
	 * plus Z, revocation field, upper-case hex serial, "unknown" and a subject. With revocation
	 * null the field is empty; otherwise it is one hour ago followed by the suffix, e.g.
	 * ",certificateHold".
	 */
	static String line(String status, X509Certificate c, String revocation) {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return status + "\t" + f.format(c.getNotAfter()) + "\t" + (revocation == null ? "" : f.format(new Date(
				System.currentTimeMillis() - 3600000L)) + revocation) + "\t" + c.getSerialNumber().toString(16).toUpperCase()
				+ "\tunknown\t/CN=" + c.getSerialNumber() + "\n";
	}

	@BeforeAll
	static void setUp() throws Exception {
		int gw = TestStore.startGateway();
		TestStore.loadEnv("PROXYCRLHOST=127.0.0.1\nPROXYCRLPORT=" + gw + "\nPROXYOCSPURL=ocspproxy/ocspproxy\n");
		TestStore.addCa("TEST", TestStore.caCert);
		TestStore.loadVerifyEnv("VER_TEST=CERTIFICATOBASE,TEST\n");
		TestPki.Cert responder = new TestPki.Cert("C=IT,CN=OCSP responder").ku(KeyUsage.digitalSignature)
				.eku(KeyPurposeId.id_kp_OCSPSigning).issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate());
		X509Certificate responderCert = responder.build();
		// Port 0 is a placeholder, replaced when the certificates are rebuilt below with the real
		// URL.
		String port = "http://127.0.0.1:0";
		goodKeys = user("Valido", port);
		revokedKeys = user("Revocato", port);
		heldKeys = user("Sospeso", port);
		// the URL is known once the responder listens: serials are fixed, so the index can be written first
		X509Certificate g = goodKeys.build(), r = revokedKeys.build(), h = heldKeys.build();
		// The revoked entry has an empty reason suffix and the held one certificateHold.
		url = startResponder(responder, responderCert, line("V", g, null) + line("R", r, "") + line("R", h, ",certificateHold"));
		good = goodKeys.ocsp(url).build();
		revoked = revokedKeys.ocsp(url).build();
		held = heldKeys.ocsp(url).build();
	}

	@Test
	void signedFilesGetTheirStatusFromTheResponder() throws Exception {
		// Through signing and verification, good gives 0, revoked 111 and held 110.
		assertEquals(0, TestStore.crlCode(good, goodKeys.keys.getPrivate()));
		assertEquals(111, TestStore.crlCode(revoked, revokedKeys.keys.getPrivate()));
		assertEquals(110, TestStore.crlCode(held, heldKeys.keys.getPrivate()));
	}

	@Test
	void checkCertificateStatusDirectly() throws Exception {
		// Called directly, good yields 105, and revoked yields 104 with a revocation date and no
		// suspension.
		assertEquals(105, new OcspHelper(good.getEncoded(), TestStore.caCert.getEncoded()).checkCertificateStatus(good, TestStore.caCert));
		OcspHelper h = new OcspHelper(revoked.getEncoded(), TestStore.caCert.getEncoded());
		assertEquals(104, h.checkCertificateStatus(revoked, TestStore.caCert));
		assertFalse(h.isSospeso());
		assertNotNull(h.getDataRevoca());

		X509Certificate otherCa = new TestPki.Cert("C=IT,CN=Altra CA").ca().build();
		// An issuer the responder does not serve gives 209; a certificate with no OCSP URL gives
		// 127.
		assertEquals(209, new OcspHelper(good.getEncoded(), otherCa.getEncoded()).checkCertificateStatus(good, otherCa));
		X509Certificate noUrl = new TestPki.Cert("C=IT,CN=Senza OCSP").issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate()).build();
		assertEquals(127, new OcspHelper(noUrl.getEncoded(), TestStore.caCert.getEncoded()).checkCertificateStatus(noUrl, TestStore.caCert));
	}

	/** The status read for a good certificate whose responder signs with signer (extra: more openssl options). */
	static int statusThrough(TestPki.Cert signer, X509Certificate signerCert, String... extra) throws Exception {
		TestPki.Cert u = user("Altro responder", "http://127.0.0.1:0");
		String at = startResponder(signer, signerCert, line("V", u.build(), null), extra);
		X509Certificate c = u.ocsp(at).build();
		return new OcspHelper(c.getEncoded(), TestStore.caCert.getEncoded()).checkCertificateStatus(c, TestStore.caCert);
	}

	@Test
	void responderCertificateRules() throws Exception {
		// The CA key itself signs the responses and -resp_no_certs leaves its certificate out; the
		// status is still good (105).
		assertEquals(105, statusThrough(TestStore.ca, TestStore.caCert, "-resp_no_certs"));
		// An extended key usage listing OCSP signing among other purposes is accepted.
		TestPki.Cert second = new TestPki.Cert("C=IT,CN=OCSP secondo").ku(KeyUsage.digitalSignature)
				.ext(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] {
						KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_OCSPSigning}))
				.issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate());
		assertEquals(105, statusThrough(second, second.build()));
		TestPki.Cert expired = new TestPki.Cert("C=IT,CN=OCSP scaduto").ku(KeyUsage.digitalSignature)
				.eku(KeyPurposeId.id_kp_OCSPSigning).issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate())
				.valid(new Date(System.currentTimeMillis() - 3 * 86400000L), new Date(System.currentTimeMillis() - 86400000L));
		// A responder certificate that expired a day ago makes the status 209, the same code as
		// the wrong issuer.
		assertEquals(209, statusThrough(expired, expired.build()));
	}

	@Test
	void commandLineChecksAStatus() throws Exception {
		File cert = TestPki.write(new File(TestStore.dir, "good.cer"), good.getEncoded());
		File issuer = TestPki.write(new File(TestStore.dir, "issuer.cer"), TestStore.caCert.getEncoded());
		// main takes the settings file, the certificate and its issuer, and prints the status in
		// words.
		String out = TestPki.stdout(() -> OcspHelper.main(
				new String[] {new File(TestStore.dir, "verifica.properties").getPath(), cert.getPath(), issuer.getPath()}));
		assertTrue(out.contains("Stato del certificato verificato via ocsp: GOOD"), out);
	}
}
