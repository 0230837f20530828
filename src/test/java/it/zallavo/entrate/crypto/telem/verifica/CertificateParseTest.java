/*
 * Tests CertificateParse against DN strings and against certificates and a CRL built with TestPki.
 * DN lookup is checked on the same name written in BouncyCastle style and in JDK style, by upper
 * or lower case name, alias or numeric OID. The second test builds a CA and a leaf that carries
 * key usage, an OCSP URL, two certificate policies and three QC statements. It then checks key
 * identifiers, the fingerprint, policy IDs and notices, QC data, key usage names, CA detection,
 * and the issuing distribution point and AKI of a CRL. The CA certificate, lacking those
 * extensions, serves for the null, empty and -1 cases.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import static org.junit.jupiter.api.Assertions.*;

import it.zallavo.entrate.crypto.TestPki;

import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CertificateParseTest {

	@Test
	void readsDnPartsFromBcAndJdkStrings() {
		// The same DN in two syntaxes: comma escaped with a backslash in the first, and in the
		// second quoted, with the attribute order reversed and the numeric attribute given an
		// "OID." prefix.
		String bc = "C=IT,O=A\\, B,2.5.4.13=X,SERIALNUMBER=TINIT-ABC,CN=Y";
		String jdk = "CN=Y, OID.2.5.4.13=X, O=\"A, B\", C=IT";
		for (String dn : new String[] {bc, jdk}) {
			assertEquals("IT", CertificateParse.getPartFromDN(dn, "C"));
			// Attribute names match whatever their case, here "cn" for CN.
			assertEquals("Y", CertificateParse.getPartFromDN(dn, "cn"));
			assertEquals("A, B", CertificateParse.getPartFromDN(dn, "O"));
			assertEquals("X", CertificateParse.getPartFromDN(dn, "description"));
			assertEquals("X", CertificateParse.getPartFromDN(dn, "2.5.4.13"));
			// An attribute absent from the DN gives null.
			assertNull(CertificateParse.getPartFromDN(dn, "GivenName"));
		}
		// Only the first string has SERIALNUMBER.
		assertEquals("TINIT-ABC", CertificateParse.getPartFromDN(bc, "serialnumber"));
		assertNull(CertificateParse.getPartFromDN("CN=Y", "C"));
		// A null DN gives null rather than an exception.
		assertNull(CertificateParse.getPartFromDN(null, "C"));
	}

	@Test
	void readsIdentifiersPoliciesAndQcStatements() throws Exception {
		TestPki.Cert ca = new TestPki.Cert("C=IT,O=Test,CN=CA").ca();
		X509Certificate caCert = ca.build();
		// Policy 1.3.76.99.1 has a CPS URI qualifier and a user notice holding explicit text and
		// no notice reference; 1.3.76.99.0 below has no qualifiers.
		PolicyInformation pi = new PolicyInformation(new ASN1ObjectIdentifier("1.3.76.99.1"), new DERSequence(new PolicyQualifierInfo[] {
				new PolicyQualifierInfo("http://127.0.0.1/cps"),
				new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
						new org.bouncycastle.asn1.x509.UserNotice((NoticeReference) null, new DisplayText("Avviso")))}));
		// The leaf adds certificatePolicies and qCStatements through ext, so they follow the
		// built-in extensions.
		X509Certificate c = new TestPki.Cert("C=IT,SURNAME=Rossi,GIVENNAME=Mario,CN=Mario Rossi")
				.ku(KeyUsage.nonRepudiation | KeyUsage.digitalSignature).issuedBy(caCert, ca.keys.getPrivate())
				.ocsp("http://127.0.0.1:8888/ocsp")
				.ext(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation[] {
						new PolicyInformation(new ASN1ObjectIdentifier("1.3.76.99.0")), pi}))
				.ext(Extension.qCStatements, false, new DERSequence(new QCStatement[] {
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod, new ASN1Integer(20)),
						new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType,
								new DERSequence(ETSIQCObjectIdentifiers.id_etsi_qct_esign))}))
				.build();

		// Holds because TestPki derives the leaf's AKI and the CA's SKI from the same CA public
		// key.
		assertEquals(CertificateParse.getSubjectKeyIdAsString(caCert), CertificateParse.getAuthorityKeyIdAsString(c));
		// CertificateUtils and CertificateParse must return the same raw AKI bytes.
		assertArrayEquals(CertificateUtils.getAuthorityKeyId(c), CertificateParse.getAuthorityKeyId(c));
		assertNull(CertificateParse.getSubjectKeyIdAsString(null));
		// The expected fingerprint is the lowercase hex SHA-1 of the whole DER encoding, since
		// Hex.toHexString writes lowercase.
		assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(c.getEncoded())),
				CertificateParse.getFingerprintAsString(c));
		assertEquals("Mario", CertificateParse.getPartFromDN(c, BCStyle.GIVENNAME));
		assertEquals("Rossi", CertificateParse.getPartFromDN(c.getSubjectDN().toString(), "SurName"));
		// With the DNprops keyword map, the RFC 2253 form shows SURNAME by name.
		assertTrue(c.getSubjectX500Principal().getName("RFC2253", CertificateParse.DNprops).contains("SURNAME=Rossi"));

		// IDs come back in the order they appear in the certificate.
		assertArrayEquals(new String[] {"1.3.76.99.0", "1.3.76.99.1"}, CertificateParse.getCertificatePolicyId(c));
		String[] oid = new String[1];
		// oid works as an in/out slot: with a null entry the first policy carrying a notice is
		// used and its OID is written back.
		assertEquals("Avviso", CertificateParse.getCertificatePolicyUserNotice(c, oid));
		assertEquals("1.3.76.99.1", oid[0]);
		// An entry naming a policy that has no user notice gives null.
		assertNull(CertificateParse.getCertificatePolicyUserNotice(c, new String[] {"1.3.76.99.0"}));
		// Here the third argument picks the policy, so the "x" entry in the array does not stop
		// the notice being found.
		assertEquals("Avviso", CertificateParse.getCertificatePolicySPIDNotice(c, new String[] {"x"}, "1.3.76.99.1"));
		// An empty-string entry still finds the CPS URI of the only policy that has one.
		assertEquals("http://127.0.0.1/cps", CertificateParse.getCertificatePolicyCPURI(c, new String[] {""}));
		// A certificate without policies gives null, not an empty array.
		assertNull(CertificateParse.getCertificatePolicyId(caCert));

		assertEquals(3, CertificateParse.getQcStatementIds(c).size());
		// Reads 20 from the RetentionPeriod statement's ASN1Integer.
		assertEquals(20, CertificateParse.getQcStatementRetentionLimit(c));
		assertEquals(List.of(ETSIQCObjectIdentifiers.id_etsi_qct_esign.getId()), CertificateParse.getQCTypesIdList(c));
		// The CA has no QC statements: the retention limit is -1 and the ID list is empty rather
		// than null.
		assertEquals(-1, CertificateParse.getQcStatementRetentionLimit(caCert));
		assertTrue(CertificateParse.getQcStatementIds(caCert).isEmpty());
		// The names come in KeyUsage bit order, digitalSignature first, whatever order the flags
		// were ORed in.
		assertArrayEquals(new String[] {"digitalSignature", "nonRepudiation"}, CertificateParse.getKeyUsage(c));
		assertEquals("http://127.0.0.1:8888/ocsp", CertificateParse.getAuthorityInformationAccessOcspUrl(c));
		assertNull(CertificateParse.getAuthorityInformationAccessOcspUrl(caCert));
		assertTrue(CertificateParse.isCA(caCert));
		// The leaf has no basicConstraints, so it is not a CA.
		assertFalse(CertificateParse.isCA(c));

		// The issuing distribution point is critical, holds a full-name URI and has both "only
		// contains" flags false; next update is one day ahead.
		X509CRL crl = TestPki.crl(caCert, ca.keys.getPrivate(), 86400000L, new Extension(Extension.issuingDistributionPoint, true,
				new IssuingDistributionPoint(new DistributionPointName(new GeneralNames(
						new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ca.crl"))), false, false)
						.getEncoded()));
		assertEquals("http://127.0.0.1/ca.crl", CertificateParse.getIDP(crl));
		assertEquals(CertificateParse.getSubjectKeyIdAsString(caCert), CertificateParse.getAuthorityKeyIdAsString(crl));
		// A CRL with no revoked entries and only the AKI and IDP extensions gives null.
		assertNull(CertificateParse.getExpiredCertsOnCRL(crl));
	}
}
