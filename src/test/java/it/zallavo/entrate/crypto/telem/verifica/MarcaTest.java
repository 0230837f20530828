/*
 * Covers time-stamp tokens: reading them as raw or Base64 responses or bare tokens, validating
 * their signer against the TSA policy, matching them to a document or its digest, and finding one
 * embedded in a CAdES signature. setUp builds a TSA under the trusted CA, a second one under an
 * untrusted CA and a signer, all but the stranger pointing to a CRL served by TestStore, and
 * registers policies VER_TEST and VER_TSA. stamp is the shared token factory; it signs over the
 * SHA-256 of whatever bytes it receives, so a test stamps the signature value when it needs a
 * CAdES-T attribute.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarcaTest {

	static TestPki.Cert tsa, stranger, signer;
	static X509Certificate tsaCert, strangerCert, signerCert;
	static final byte[] DOC = "documento marcato".getBytes();

	@BeforeAll
	static void setUp() throws Exception {
		// POLICY_MARCA names VER_TSA, which loadVerifyEnv below defines as MARCA over the TSA
		// store.
		TestStore.loadEnv("POLICY_MARCA=VER_TSA\n");
		String crl = TestStore.serve("/ca.crl", TestPki.crl(TestStore.caCert, TestStore.ca.keys.getPrivate(), 86400000L, null).getEncoded());
		tsa = new TestPki.Cert("C=IT,O=Test,CN=TSA").ku(KeyUsage.digitalSignature).eku(KeyPurposeId.id_kp_timeStamping)
				.issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate()).cdp(crl);
		tsaCert = tsa.build();
		TestPki.Cert otherCa = new TestPki.Cert("C=IT,CN=CA non fidata").ca();
		stranger = new TestPki.Cert("C=IT,CN=TSA sconosciuta").ku(KeyUsage.digitalSignature).eku(KeyPurposeId.id_kp_timeStamping)
				.issuedBy(otherCa.build(), otherCa.keys.getPrivate());
		strangerCert = stranger.build();
		signer = new TestPki.Cert("C=IT,CN=Firmatario").ku(KeyUsage.nonRepudiation)
				.issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate()).cdp(crl);
		signerCert = signer.build();
		TestStore.addCa("TEST", TestStore.caCert);
		// The same CA is registered in both stores so the TSA and the signer each pass their own
		// policy.
		TestStore.addCa("TSA", TestStore.caCert);
		TestStore.loadVerifyEnv("VER_TEST=CERTIFICATOBASE,TEST\nVER_TSA=MARCA,TSA\n");
	}

	/**
	 * Produces a response whose token is signed with SHA256withRSA by the given key and
	 * certificate under a fixed policy OID, carries the signer certificate and answers a request
	 * with certReq set; serial is 1 and the time is now.
	 */
	static TimeStampResponse stamp(byte[] data, TestPki.Cert by, X509Certificate byCert) throws Exception {
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				by.keys.getPrivate(), byCert), new JcaDigestCalculatorProviderBuilder().build().get(
				new org.bouncycastle.asn1.x509.AlgorithmIdentifier(TSPAlgorithms.SHA256)), new ASN1ObjectIdentifier("1.3.76.99.9"));
		g.addCertificates(new JcaCertStore(List.of(byCert)));
		TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
		rg.setCertReq(true);
		return new TimeStampResponseGenerator(g, TSPAlgorithms.ALLOWED).generate(
				rg.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data)), BigInteger.ONE, new Date());
	}

	@Test
	void readsTokensInEveryEncoding() throws Exception {
		TimeStampResponse resp = stamp(DOC, tsa, tsaCert);
		byte[] token = resp.getTimeStampToken().getEncoded();
		// Four inputs, namely full response, its Base64, bare token and its Base64; each must
		// yield the same token bytes.
		for (byte[] in : new byte[][] {resp.getEncoded(), Base64.encode(resp.getEncoded()), token, Base64.encode(token)}) {
			assertArrayEquals(token, Verifyutil.getMarca(new ByteArrayInputStream(in)).getEncoded());
		}
		// Text in none of these forms raises MalformedDataException.
		assertThrows(MalformedDataException.class, () -> Verifyutil.getMarca(new ByteArrayInputStream("niente".getBytes())));
	}

	@Test
	void validatesTheTokenAndItsAuthority() throws Exception {
		TimeStampToken token = stamp(DOC, tsa, tsaCert).getTimeStampToken();
		RisultatiVerificaMarca r = new RisultatiVerificaMarca();
		// With a trusted TSA every check reports 0 and the certificate type taken from the policy
		// is MARCA.
		Verifyutil.validaMarca(new ByteArrayInputStream(token.getEncoded()), r, "VER_TSA", true, true, true);
		assertEquals(0, r.getVerifyChecks().getSignerTrustCodeCheck());
		assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
		assertEquals("MARCA", r.getTipoCertificato());
		assertEquals(token.getTimeStampInfo().getGenTime(), r.getDataMarca());
		assertEquals(tsaCert, r.getSignerCert());

		CMSSignedData sd = token.toCMSSignedData();
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		byte[] enc = sd.getEncoded();
		byte[] sig = si.getSignature();
		// Flips one bit ten bytes into the signature value inside the encoded token, so parsing
		// still succeeds but the signature fails: code 400 and integrity flag 1.
		int at = TestPki.indexOf(enc, sig);
		enc[at + 10] ^= 1;
		r = new RisultatiVerificaMarca();
		Verifyutil.validaMarca(new ByteArrayInputStream(enc), r, "VER_TSA", true, true, true);
		assertEquals(400, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
		assertEquals(1, r.getVerifyChecks().getSignatureIntegrityCheck());

		r = new RisultatiVerificaMarca();
		Verifyutil.validaMarca(stamp(DOC, stranger, strangerCert).getTimeStampToken(), r, "VER_TSA", true, true, true);
		assertEquals("MARCA", r.getTipoCertificato());
		// A TSA outside the TSA store gets trust code 89 while its signature is still found
		// intact.
		assertEquals(89, r.getVerifyChecks().getSignerTrustCodeCheck());
		assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCodeCheck());

		TestPki.Cert gone = new TestPki.Cert("C=IT,O=Test,CN=TSA revocata").ku(KeyUsage.digitalSignature)
				.eku(KeyPurposeId.id_kp_timeStamping).issuedBy(TestStore.caCert, TestStore.ca.keys.getPrivate())
				.cdp(TestStore.serve("/tsa.crl", new byte[0]));
		X509Certificate goneCert = gone.build();
		TestStore.serve("/tsa.crl", TestPki.crl(TestStore.caCert, TestStore.ca.keys.getPrivate(), 86400000L, null,
				goneCert.getSerialNumber()).getEncoded());
		RisultatiVerificaMarca revoked = new RisultatiVerificaMarca();
		Verifyutil.validaMarca(stamp(DOC, gone, goneCert).getTimeStampToken(), revoked, "VER_TSA", true, true, true);
		assertEquals(111, revoked.getVerifyChecks().getCRLCodeCheck());
		// The readable result lists certificate errors, one of which must mention the revocation
		// date.
		assertTrue(List.of(VerifyUtils.getVerifyResults(revoked, true).getErroriCertificato()).toString().contains("Revocato il"));
	}

	@Test
	void matchesTheTokenToItsDocument() throws Exception {
		TimeStampToken token = stamp(DOC, tsa, tsaCert).getTimeStampToken();
		RisultatiVerificaMarca r = new RisultatiVerificaMarca();
		// With the last argument false the first one is the document and gets hashed; with true it
		// is compared as a ready digest. 329 marks the mismatch in both modes, including a raw
		// document passed as a digest.
		verifier.verificaCorrispondenzaMarca(DOC, r, token, false);
		assertEquals(0, ((VerifyChecksMarca) r.getVerifyChecks()).getDocumentCorrespondenceCodeCheck());
		verifier.verificaCorrispondenzaMarca("altro".getBytes(), r, token, false);
		assertEquals(329, ((VerifyChecksMarca) r.getVerifyChecks()).getDocumentCorrespondenceCodeCheck());
		verifier.verificaCorrispondenzaMarca(MessageDigest.getInstance("SHA-256").digest(DOC), r, token, true);
		assertEquals(0, ((VerifyChecksMarca) r.getVerifyChecks()).getDocumentCorrespondenceCodeCheck());
		verifier.verificaCorrispondenzaMarca(DOC, r, token, true);
		assertEquals(329, ((VerifyChecksMarca) r.getVerifyChecks()).getDocumentCorrespondenceCodeCheck());
	}

	/**
	 * Verifies a p7m under VER_TEST with VER_TSA for time-stamps; the flag says whether a
	 * time-stamp is required, the other arguments stay fixed for these tests.
	 */
	static RisultatiVerifica verify(byte[] p7m, int timestampMustBePresent) throws Exception {
		return TestStore.verify(p7m, "VER_TEST", "VER_TSA", timestampMustBePresent, false, 2);
	}

	@Test
	void timeStampInsideACadesSignature() throws Exception {
		byte[] plain = Files.readAllBytes(TestStore.sign("t.txt", DOC, signerCert, signer.keys.getPrivate()).toPath());
		CMSSignedData sd = new CMSSignedData(plain);
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		// The token covers the signature value and is put in the signature-time-stamp unsigned
		// attribute, making a CAdES-T file.
		TimeStampToken token = stamp(si.getSignature(), tsa, tsaCert).getTimeStampToken();
		si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(new Attribute(
				PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token.toCMSSignedData().toASN1Structure()))));
		byte[] cadesT = CMSSignedData.replaceSigners(sd, new SignerInformationStore(si)).getEncoded();

		// Required and present gives 306 and no errors, and the nested result carries the token's
		// time.
		RisultatiVerifica r = verify(cadesT, 1);
		VerifyChecks vc = (VerifyChecks) r.getVerifyChecks();
		assertEquals(306, vc.getTimeStampInCadesCodeCheck());
		assertEquals(0, vc.checksWithErrors());
		RisultatiVerificaMarca m = r.getRisultatiVerificaMarca();
		assertEquals(0, m.getVerifyChecks().checksWithErrors());
		assertEquals(token.getTimeStampInfo().getGenTime(), m.getDataMarca());

		// The same file with the time-stamp not required gives 307 and counts as one error; a
		// plain signature when one is required gives 309, also one error.
		vc = (VerifyChecks) verify(cadesT, 0).getVerifyChecks();
		assertEquals(307, vc.getTimeStampInCadesCodeCheck());
		assertEquals(1, vc.checksWithErrors());
		vc = (VerifyChecks) verify(plain, 1).getVerifyChecks();
		assertEquals(309, vc.getTimeStampInCadesCodeCheck());
		assertEquals(1, vc.checksWithErrors());
	}
}
