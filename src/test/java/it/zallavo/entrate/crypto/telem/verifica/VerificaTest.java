/*
 * Runs end-to-end signature verification against the environment that TestStore builds. That
 * environment holds a test CA trusted in store TEST and a German CA in store DE, with CRLs served
 * over local HTTP. A policy file maps each VER_ name to a profile and a store. setUp runs once, so
 * all tests share the signers, the CRL and the stores; tests that damage store files restore them
 * before they finish. Results are checked as numeric codes on the checks object and through the
 * nested error lists.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VerificaTest {

	/**
	 * These are set once in setUp and reused by every test.
	 */
	static TestPki.Cert signer, revoked, deCa, german;
	static X509Certificate signerCert, revokedCert, germanCert;
	static X509CRL crl;
	static final byte[] CONTENT = "documento firmato".getBytes();
	/**
	 * setUp turns each profile into a policy "VER_<profile>=<profile>,TEST", so every profile is
	 * checked against the TEST store.
	 */
	static final String[] PROFILES = {"SIGILLOQUALIFICATO", "CNS", "CNSLIKE", "CIE", "BASESSLCLIENT", "CLIENTOTELLO",
			"BADGEENTRATE", "ENTRATE", "DOGANE", "DIGITPA", "GENERICO", "MARCA"};

	/**
	 * Builds a nonRepudiation end-entity certificate signed by the given CA. It carries the
	 * QcCompliance and QcSSCD statements, one certificate policy and a CRL distribution point on
	 * the local server. The path is registered with an empty body only to get its URL; serve
	 * replaces the stored bytes on every call, so the body stays empty until that path is served
	 * again.
	 */
	static TestPki.Cert person(String dn, TestPki.Cert ca, X509Certificate caCert, String crl) throws Exception {
		return new TestPki.Cert(dn).ku(KeyUsage.nonRepudiation).issuedBy(caCert, ca.keys.getPrivate())
				.cdp(TestStore.serve(crl, new byte[0]))
				.ext(Extension.qCStatements, false, new DERSequence(new QCStatement[] {
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)}))
				.ext(Extension.certificatePolicies, false, new CertificatePolicies(
						new PolicyInformation(new ASN1ObjectIdentifier("1.3.76.99.1"))));
	}

	@BeforeAll
	static void setUp() throws Exception {
		TestStore.loadEnv("");
		// The SERIALNUMBER "TINIT-RSSMRA80A01H501U" is what the EU profile reads back as the
		// signer id "RSSMRA80A01H501U".
		String it = "C=IT,SURNAME=Rossi,GIVENNAME=Mario,SERIALNUMBER=TINIT-RSSMRA80A01H501U,CN=";
		signer = person(it + "Mario Rossi", TestStore.ca, TestStore.caCert, "/ca.crl");
		signerCert = signer.build();
		revoked = person(it + "Revocato", TestStore.ca, TestStore.caCert, "/ca.crl");
		revokedCert = revoked.build();
		// The CRL lists only the revoked signer's serial, so the same file tells a good signer
		// from a revoked one.
		crl = TestPki.crl(TestStore.caCert, TestStore.ca.keys.getPrivate(), 86400000L, null, revokedCert.getSerialNumber());
		// This replaces the empty body that person registered at /ca.crl with the real CRL.
		TestStore.serve("/ca.crl", crl.getEncoded());
		TestStore.addCa("TEST", TestStore.caCert);
		deCa = new TestPki.Cert("C=DE,O=Test,CN=DE CA").ca();
		X509Certificate deCaCert = deCa.build();
		// The German signer chains to a CA that is present only in store DE, and its CRL lists no
		// serials.
		german = person("C=DE,SERIALNUMBER=IDCDE-123,CN=Hans Muster", deCa, deCaCert, "/de.crl");
		germanCert = german.build();
		TestStore.serve("/de.crl", TestPki.crl(deCaCert, deCa.keys.getPrivate(), 86400000L, null).getEncoded());
		TestStore.addCa("DE", deCaCert);
		// Each line has the form NAME=PROFILE,STORE.
		StringBuilder policies = new StringBuilder("VER_TEST=CERTIFICATOBASE,TEST\nVER_EU=FIRMAEUROPEA,TEST\nVER_DE=FIRMAEUROPEA,DE\n");
		for (String profile : PROFILES) {
			policies.append("VER_").append(profile).append('=').append(profile).append(",TEST\n");
		}
		// Loading from a policy file that does not exist must throw; this is checked before the
		// real load.
		assertThrows(Exception.class, () -> CertStorePool.load(TestStore.PWD, new File(TestStore.dir, "manca").getPath(), false));
		TestStore.loadVerifyEnv(policies.toString());
	}

	/**
	 * No timestamp policy is given, the timestamp rule is fixed at 3 and format checking is on;
	 * only the signing-time rule varies between tests.
	 */
	static RisultatiVerifica verify(byte[] p7m, String policy, int signingTimeMustBePresent) throws Exception {
		return TestStore.verify(p7m, policy, null, 3, true, signingTimeMustBePresent);
	}

	@Test
	void goodFileVerifiesWithNoErrorsAndIsExtracted() throws Exception {
		// The file-based verify writes the extracted content next to the input as
		// "doc.txt.p7m.out".
		File p7m = TestStore.sign("doc.txt", CONTENT, signerCert, signer.keys.getPrivate());
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		PilaErroriVerifica errori = TestStore.verify(p7m, pila);
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(TestStore.dir, "doc.txt.p7m.out").toPath()));
		// readTop reads the results without popping them, unlike topRisultati in TestStore.verify,
		// which must leave the stack empty.
		RisultatiVerifica r = pila.readTop()[0];
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
		assertEquals("CERTIFICATOBASE", r.getTipoCertificato());
		Errors e = errori.topErrori()[0];
		assertEquals(0, e.getNumErrori());
		assertTrue(errori.vuota());
		// A second verification with a fresh stack yields no nested errors, so printNestedErrors
		// returns 0.
		assertEquals(0, VerifyUtils.printNestedErrors(TestStore.verify(p7m, new PilaRisultatiVerifica())));

		RisultatiVerifica eu = verify(Files.readAllBytes(p7m.toPath()), "VER_EU", 1);
		assertEquals(0, eu.getVerifyChecks().checksWithErrors(), () -> describe(eu));
		assertEquals("FIRMAEUROPEA", eu.getTipoCertificato());
		assertEquals("RSSMRA80A01H501U", eu.getSignerId());
	}

	@Test
	void everyProfileChecksTheSigner() throws Exception {
		byte[] p7m = Files.readAllBytes(TestStore.sign("profili.txt", CONTENT, signerCert, signer.keys.getPrivate()).toPath());
		// The same signature passes trust and integrity under every profile, and each result
		// reports the profile that was applied.
		for (String profile : PROFILES) {
			RisultatiVerifica r = verify(p7m, "VER_" + profile, 2);
			assertEquals(0, r.getVerifyChecks().getSignerTrustCodeCheck(), profile);
			assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCodeCheck(), profile);
			assertEquals(profile, r.getTipoCertificato());
		}
		// Only some profiles add their own checks: ENTRATE reports 150 for this signer's identity,
		// and BASESSLCLIENT reports 151 because the signer has no extended key usage.
		assertEquals(150, ((VerifyChecks) verify(p7m, "VER_ENTRATE", 2).getVerifyChecks()).getIDCodeCheck());
		assertEquals(151, verify(p7m, "VER_BASESSLCLIENT", 2).getVerifyChecks().getExtendedKeyUsageCodeCheck());
		// Adding serverAuth and clientAuth clears the 151 raised by BASESSLCLIENT.
		TestPki.Cert client = person("C=IT,CN=Client", TestStore.ca, TestStore.caCert, "/ca.crl").ext(Extension.extendedKeyUsage,
				false, new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
		p7m = Files.readAllBytes(TestStore.sign("client.txt", CONTENT, client.build(), client.keys.getPrivate()).toPath());
		assertEquals(0, verify(p7m, "VER_BASESSLCLIENT", 2).getVerifyChecks().getExtendedKeyUsageCodeCheck());
		TestPki.Cert noUsage = person("C=IT,CN=Senza uso", TestStore.ca, TestStore.caCert, "/ca.crl").ku(-1);
		// This is signed through cms rather than SignVer, and the test expects integrity to pass
		// for a certificate built with ku(-1).
		assertEquals(0, verify(cms(noUsage.keys.getPrivate(), noUsage.build()), "VER_TEST", 2).getVerifyChecks().getSignatureIntegrityCodeCheck());
	}

	@Test
	void certPathIsSortedAndValidatedToday() throws Exception {
		TestPki.Cert a = new TestPki.Cert("C=IT,CN=CA A").ca();
		TestPki.Cert b = new TestPki.Cert("C=IT,CN=CA B").ca();
		// a and b each issue a certificate for the other, which makes a cycle. The preemptive
		// timeout turns an endless loop in sortCerts into a failure.
		X509Certificate aByB = a.issuedBy(b.build(), b.keys.getPrivate()).build();
		X509Certificate bByA = b.issuedBy(aByB, a.keys.getPrivate()).build();
		X509Certificate user = new TestPki.Cert("C=IT,CN=Utente").issuedBy(aByB, a.keys.getPrivate()).build();
		// These one-element arrays are out parameters that sortCerts can fill.
		X509Certificate[] last = new X509Certificate[1], first = new X509Certificate[1];
		List<?> sorted = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
				() -> CertPathVerifier.sortCerts(new java.util.ArrayList<>(List.of(bByA, aByB)), user, last, first));
		// The sort starts with aByB, the issuer of user, and follows with bByA.
		assertEquals(List.of(aByB, bByA), sorted);

		X509Certificate today = new TestPki.Cert("C=IT,CN=Oggi").issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate()).build();
		// A certificate issued now by the trusted CA must validate when checked at the present
		// time.
		assertNotNull(CertPathVerifier.verifyCertificate(CertPathVerifier.getCertPath(List.of(today), null), null, TestStore.caCert));
	}

	@Test
	void changedContentByteFailsIntegrity() throws Exception {
		byte[] p7m = Files.readAllBytes(TestStore.sign("doc2.txt", CONTENT, signerCert, signer.keys.getPrivate()).toPath());
		// indexOf locates the encapsulated content, and XOR 1 flips that byte's lowest bit, for
		// example 'd' (0x64) becomes 'e' (0x65). The signature then no longer matches, which gives
		// integrity 400 and the related format code 402.
		int at = TestPki.indexOf(p7m, CONTENT);
		p7m[at] ^= 1;
		RisultatiVerifica r = verify(p7m, "VER_TEST", 2);
		assertEquals(400, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
		assertEquals(402, r.getVerifyChecks().getOtherFormatCodeCheck());
		Errors e = VerifyUtils.getNestedVerifyResults(r);
		assertTrue(e.getNumErrori() > 0);
		assertTrue(Arrays.asList(e.getCodiciErroriFormato()).contains(400), () -> Arrays.toString(e.getCodiciErroriFormato()));
	}

	@Test
	void revokedSignerAndUntrustedCaAreReported() throws Exception {
		File p7m = TestStore.sign("rev.txt", CONTENT, revokedCert, revoked.keys.getPrivate());
		RisultatiVerifica r = verify(Files.readAllBytes(p7m.toPath()), "VER_TEST", 2);
		// Revocation is the only failing check, so checksWithErrors is exactly 1.
		assertEquals(111, r.getVerifyChecks().getCRLCodeCheck());
		assertEquals(1, r.getVerifyChecks().checksWithErrors());
		Errors e = VerifyUtils.getNestedVerifyResults(r);
		assertTrue(Arrays.asList(e.getCodiciErroriCertificato()).contains(111));
		assertTrue(Arrays.asList(e.getErroriCertificato()).toString().contains("revocato"));
		// Code 109 is the CA-revoked message and 111 the end-entity one;
		// revokedIntermediateIsFound expects 109.
		assertEquals("Certificato della CA revocato", ReadErrors.getMessage(109, false));
		assertEquals("Certificato revocato", CTMsgUtil.getMessage(111));

		TestPki.Cert other = new TestPki.Cert("C=IT,CN=Altra CA").ca();
		X509Certificate otherCa = other.build();
		TestPki.Cert stranger = new TestPki.Cert("C=IT,CN=Estraneo").ku(KeyUsage.nonRepudiation)
				.issuedBy(otherCa, other.keys.getPrivate());
		p7m = TestStore.sign("stranger.txt", CONTENT, stranger.build(), stranger.keys.getPrivate());
		r = verify(Files.readAllBytes(p7m.toPath()), "VER_TEST", 2);
		// The signer chains to a CA that is in no store, which gives the trust code 89.
		assertEquals(89, r.getVerifyChecks().getSignerTrustCodeCheck());
	}

	/** Signed by german with a signingCertificate (v1) attribute of these ESSCertIDs and no signing time. */
	static byte[] cadesV1(ESSCertID... ids) throws Exception {
		// The signed attributes are the defaults plus the v1 signingCertificate built from the
		// given ESSCertIDs, with signingTime removed afterwards. The content is encapsulated
		// because generate is passed true.
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		JcaSignerInfoGeneratorBuilder b = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
		Attribute v1 = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, new DERSet(
				SigningCertificate.getInstance(new DERSequence(new DERSequence(ids)))));
		b.setSignedAttributeGenerator(params -> new org.bouncycastle.cms.DefaultSignedAttributeTableGenerator(
				new AttributeTable(v1)).getAttributes(params).remove(CMSAttributes.signingTime));
		g.addSignerInfoGenerator(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(german.keys.getPrivate()), germanCert));
		g.addCertificates(new JcaCertStore(List.of(germanCert)));
		return g.generate(new CMSProcessableByteArray(CONTENT), true).getEncoded();
	}

	@Test
	void cadesV1WithoutRequiredSigningTime() throws Exception {
		// A v1 ESSCertID holds the SHA-1 hash of the whole encoded certificate.
		ESSCertID own = new ESSCertID(MessageDigest.getInstance("SHA-1").digest(germanCert.getEncoded()));
		byte[] p7m = cadesV1(own);
		// With signing time rule 1, the missing signingTime gives code 316 and a signing-time
		// check value of 1.
		VerifyChecks vc = (VerifyChecks) verify(p7m, "VER_DE", 1).getVerifyChecks();
		assertEquals(316, vc.getSigningTimeCodeCheck());
		assertEquals(1, vc.getSigningTimeCheck());
		RisultatiVerifica r = verify(p7m, "VER_DE", 1);
		Errors e = VerifyUtils.getNestedVerifyResults(r);
		assertEquals(902, r.getVerifyChecks().getIsCadesCodeCheck());
		assertEquals(1, r.getVerifyChecks().checksWithWarnings());
		// The nested error summary must count the same warnings and errors as the checks object.
		assertEquals(r.getVerifyChecks().checksWithWarnings(), e.getNumWarnings());
		assertEquals(r.getVerifyChecks().checksWithErrors(), e.getNumErrori());
		// With rule 2 the missing signingTime is not reported, and the single matching ESSCertID
		// passes.
		vc = (VerifyChecks) verify(p7m, "VER_DE", 2).getVerifyChecks();
		assertEquals(0, vc.getSigningTimeCodeCheck());
		assertEquals(0, vc.getSigningCertCodeCheck());

		// The first ESSCertID now hashes a different certificate, which gives code 320 even though
		// the signer's own id follows.
		byte[] other = cadesV1(new ESSCertID(MessageDigest.getInstance("SHA-1").digest(signerCert.getEncoded())), own);
		assertEquals(320, verify(other, "VER_DE", 2).getVerifyChecks().getSigningCertCodeCheck());
	}

	@Test
	void countersignatureIsNestedAndPemIsRead() throws Exception {
		byte[] p7m = Files.readAllBytes(TestStore.sign("cs.txt", CONTENT, signerCert, signer.keys.getPrivate()).toPath());
		CMSSignedData sd = new CMSSignedData(p7m);
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(revoked.keys.getPrivate()), revokedCert));
		// The revoked certificate countersigns the existing signer, and its certificate is added
		// to the set so that it can be found.
		si = SignerInformation.addCounterSigners(si, g.generateCounterSigners(si));
		sd = CMSSignedData.replaceSigners(sd, new SignerInformationStore(si));
		sd = CMSSignedData.replaceCertificatesAndCRLs(sd, new JcaCertStore(List.of(signerCert, revokedCert)), null, null);

		RisultatiVerifica r = verify(sd.getEncoded(), "VER_TEST", 2);
		// The outer result has no errors while the countersigner carries 111, so a countersigner's
		// revocation does not count in the outer checks.
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
		RisultatiVerifica[] counter = r.getListCounterSigners();
		assertEquals(1, counter.length);
		assertTrue(counter[0].getCounterSignature());
		assertEquals(111, counter[0].getVerifyChecks().getCRLCodeCheck());
		Errors e = VerifyUtils.getNestedVerifyResults(r);
		assertEquals(1, e.getListCounterSigners().length);

		// PEM armour and bare Base64 must both decode to the same DER as the raw bytes, and text
		// that is neither must raise MalformedDataException.
		String pem = "-----BEGIN PKCS7-----\n" + Base64.toBase64String(p7m) + "\n-----END PKCS7-----\n";
		assertArrayEquals(new CMSSignedData(p7m).getEncoded(),
				verifier.getCMSSigneDataDERFormat(new ByteArrayInputStream(pem.getBytes()), true).getEncoded());
		assertArrayEquals(new CMSSignedData(p7m).getEncoded(), verifier.getCMSSigneDataDERFormat(
				new ByteArrayInputStream(Base64.encode(p7m)), true).getEncoded());
		assertThrows(MalformedDataException.class, () -> verifier.getCMSSigneDataDERFormat(
				new ByteArrayInputStream("non una firma".getBytes()), true));
	}

	/** CONTENT signed by key, the first certificate's, with all the certificates carried along. */
	static byte[] cms(java.security.PrivateKey key, X509Certificate... certs) throws Exception {
		// The signer is certs[0] and all certificates are carried, so a chain with its
		// intermediates can be passed in order from leaf to CA.
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), certs[0]));
		g.addCertificates(new JcaCertStore(List.of(certs)));
		return g.generate(new CMSProcessableByteArray(CONTENT), true).getEncoded();
	}

	@Test
	void revokedIntermediateIsFound() throws Exception {
		// The chain is test CA → sub1 → sub2 → leaf. Serving the CA's CRL again at /ca.crl gives
		// sub1 a list that does not name it.
		TestPki.Cert sub1 = new TestPki.Cert("C=IT,O=Test,CN=Sub 1").ca().issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate())
				.cdp(TestStore.serve("/ca.crl", crl.getEncoded()));
		X509Certificate sub1Cert = sub1.build();
		TestPki.Cert sub2 = new TestPki.Cert("C=IT,O=Test,CN=Sub 2").ca().issuedBy(sub1Cert, sub1.keys.getPrivate())
				.cdp(TestStore.serve("/sub1.crl", new byte[0]));
		X509Certificate sub2Cert = sub2.build();
		// sub1's CRL revokes sub2, so the leaf itself is valid while an intermediate is revoked;
		// that gives 109, not 111.
		TestStore.serve("/sub1.crl", TestPki.crl(sub1Cert, sub1.keys.getPrivate(), 86400000L, null, sub2Cert.getSerialNumber()).getEncoded());
		TestPki.Cert leaf = new TestPki.Cert("C=IT,CN=Foglia").ku(KeyUsage.nonRepudiation).issuedBy(sub2Cert, sub2.keys.getPrivate())
				.cdp(TestStore.serve("/sub2.crl", TestPki.crl(sub2Cert, sub2.keys.getPrivate(), 86400000L, null).getEncoded()));
		RisultatiVerifica r = verify(cms(leaf.keys.getPrivate(), leaf.build(), sub2Cert, sub1Cert), "VER_TEST", 2);
		assertEquals(109, r.getVerifyChecks().getCRLCodeCheck(), () -> describe(r));
	}

	@Test
	void validatesACertificateWithTheCallersCrl() throws Exception {
		RisultatiVerifica r = new RisultatiVerifica();
		// eseguiControlli returns 0 even for a revoked certificate; the revocation is recorded in
		// r as 111.
		assertEquals(0, new ValidaCertificato(revokedCert, "VER_TEST", new java.util.Date(), true).eseguiControlli(r, crl));
		assertEquals(111, r.getVerifyChecks().getCRLCodeCheck());
		r = new RisultatiVerifica();
		new ValidaCertificato(signerCert, "VER_TEST", new java.util.Date(), true)
				.eseguiControlli(r, new FileInputStream(TestPki.write(new File(TestStore.dir, "c.crl"), crl.getEncoded())));
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
		assertEquals(0, r.getVerifyChecks().getCRLCodeCheck());

		r = new RisultatiVerifica();
		// Checking at a time 120000 ms (two minutes) earlier is expected not to yield 111. The
		// test also checks that the Date passed in is not changed.
		java.util.Date before = new java.util.Date(System.currentTimeMillis() - 120000L);
		long time = before.getTime();
		new ValidaCertificato(revokedCert, "VER_TEST", before, true).eseguiControlli(r, crl);
		assertNotEquals(111, r.getVerifyChecks().getCRLCodeCheck());
		assertEquals(time, before.getTime());
	}

	@Test
	void storeAddsSavesChecksAndRemoves() throws Exception {
		TestPki.Cert other = new TestPki.Cert("C=IT,CN=CA da rimuovere").ca();
		X509Certificate otherCa = other.build();
		TestStore.addCa("ALTRA", otherCa);
		String id = CertificateUtils.getCertificateId(otherCa, 911);
		CertsStore cs = new CertsStore("ALTRA");
		assertEquals(0, cs.loadCA(TestStore.PWD));
		assertTrue(cs.getSelfSignedCertificates("0").contains(otherCa));
		// An id that the store does not hold, here the real id with "0" appended, fails the
		// integrity check with 1.
		assertEquals(0, cs.checkIntegrityOne(id));
		assertEquals(1, cs.checkIntegrityOne(id + "0"));
		assertEquals(0, CertsStore.checkIntegrityAll());
		assertEquals(0, new CertsStore("TEST").checkIntegrityCartella());
		File cer = new File(TestStore.dir, "CertStore/CA/TEST/" + CertificateUtils.getCertificateId(TestStore.caCert, 911) + ".cer");
		byte[] good = Files.readAllBytes(cer.toPath());
		// Putting another certificate's bytes in TEST's file makes the folder check fail. The good
		// bytes are written back because the other tests share this store.
		Files.write(cer.toPath(), otherCa.getEncoded());
		assertEquals(1, new CertsStore("TEST").checkIntegrityCartella());
		Files.write(cer.toPath(), good);

		File index = new File(TestStore.dir, "CertStore/CA/ALTRA/index");
		byte[] saved = Files.readAllBytes(index.toPath());
		byte[] changed = saved.clone();
		// Flipping the index's last bit breaks its signature, so loadCA returns 1; the saved index
		// is then restored.
		changed[changed.length - 1] ^= 1;
		Files.write(index.toPath(), changed);
		assertEquals(1, new CertsStore("ALTRA").loadCA(TestStore.PWD));
		Files.write(index.toPath(), saved);

		assertEquals(0, cs.removeOne(id, "0"));
		assertFalse(new File(TestStore.dir, "CertStore/CA/ALTRA/" + id + ".cer").exists());
		assertEquals(1, cs.checkIntegrityOne(id));
		// A second removal of the same id fails with 1.
		assertEquals(1, cs.removeOne(id, "0"));

		CertsStore.loadFirma();
		new File(TestStore.dir, "CertStore/FIRMA").mkdir();
		File none = TestPki.write(new File(TestStore.dir, "senza.cer"), new TestPki.Cert("C=IT,CN=Senza uso").build().getEncoded());
		// With type "2" (the FIRMA folder), a certificate with no key usage is refused with 919,
		// while the signer's certificate is accepted and indexed.
		assertEquals(919, cs.addFile(none.getPath(), "2"));
		assertEquals(0, cs.addFile(TestPki.write(new File(TestStore.dir, "firma.cer"), signerCert.getEncoded()).getPath(), "2"));
		String fid = CertificateUtils.getCertificateId(signerCert, 911);
		assertNotNull(CertsStoreUtils.getIndexFirma().getValue(fid));
		assertEquals(0, cs.removeOne(fid, "2"));
		assertNull(CertsStoreUtils.getIndexFirma().getValue(fid));
	}

	@Test
	void reloadReadsTheStoresAgain() throws Exception {
		X509Certificate newCaCert = new TestPki.Cert("C=IT,O=Test,CN=CA aggiunta").ca().build();
		TestStore.addCa("TEST", newCaCert);
		// The third argument, true, makes the pool read the stores again, so the certificate just
		// added to TEST becomes visible.
		CertStorePool.load(TestStore.PWD, new File(TestStore.dir, "policy.properties").getPath(), true);
		assertNotNull(CertStorePool.getCertStore("TEST").getIndex().getValue(CertificateUtils.getCertificateId(newCaCert, 911)));
	}

	/**
	 * Builds an assertion message from the nested error code arrays. It returns the exception's
	 * text instead of throwing, so a failing assertion still reports something.
	 */
	static String describe(RisultatiVerifica r) {
		try {
			Errors e = VerifyUtils.getNestedVerifyResults(r);
			return Arrays.toString(e.getCodiciErroriCertificato()) + Arrays.toString(e.getCodiciErroriFormatoCertificato())
					+ Arrays.toString(e.getCodiciErroriFormato());
		} catch (Exception ex) {
			return ex.toString();
		}
	}
}
