/*
 * Reads fields and extensions from X.509 certificates and CRLs with the BouncyCastle ASN.1
 * classes. Most extension readers go through ext, which fetches the raw extension bytes, unwraps
 * them and returns null when the extension is absent or does not parse; each public method then
 * reads the result through its own BouncyCastle type. Policy qualifiers are found through
 * findQualifier, QC statements through qcStatements, and URIs through firstUri. DN strings are
 * split by getPartFromDN, which normalizes every attribute name with attrOid so that a short name
 * and its OID compare as equal.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTUtil;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Lettura dei campi e delle estensioni di certificati e CRL. I metodi restituiscono null quando il
 * campo manca o non e' leggibile.
 */
public class CertificateParse {

	/** Keywords for X500Principal.getName(RFC2253, DNprops) of the attributes RFC 2253 does not name. */
	public static final Map<String, String> DNprops = new HashMap<String, String>();
	static {
		// Each key is an attribute OID and each value the keyword printed in its place when the
		// map is passed to X500Principal.getName(RFC2253, map); without an entry, RFC 2253 output
		// shows such an attribute as the dotted OID with a hex-encoded value.
		DNprops.put("2.5.4.5", "SERIALNUMBER");
		DNprops.put("2.5.4.42", "GIVENNAME");
		DNprops.put("2.5.4.4", "SURNAME");
		DNprops.put("2.5.4.12", "T");
		DNprops.put("2.5.4.13", "DESCRIPTION");
		DNprops.put("2.5.4.97", "ORGANIZATIONIDENTIFIER");
		DNprops.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
	}

	/**
	 * Index i names bit i of the array from X509Certificate.getKeyUsage, so the order must not
	 * change; for example, index 5 is keyCertSign.
	 */
	private static final String[] KEY_USAGE_NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	/**
	 * Value of the attribute attr (a name such as "CN" or an OID) in a DN string printed by
	 * BouncyCastle ("C=IT,O=A\, B") or by the JDK ("CN=Y, OID.2.5.4.13=X, O="A, B"").
	 */
	public static String getPartFromDN(String dn, String attr) {
		// Null for a null DN or attribute, before any parsing.
		if (dn == null || attr == null) {
			return null;
		}
		// Both the wanted attribute and each part's name go through attrOid, so "cn" finds
		// "CN=..." and a name finds its OID form.
		String key = attrOid(attr);
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		// The loop runs one index past the end and feeds a virtual ',' there, so the last part is
		// checked like the others. Example: "C=IT,O=A\, B" with "O" keeps the escaped comma in the
		// part, and the virtual comma ends "O=A\, B", which unescape turns into "A, B".
		for (int i = 0; i <= dn.length(); i++) {
			char c = i < dn.length() ? dn.charAt(i) : ',';
			// A backslash and the character after it are copied together, so an escaped separator
			// never splits a part; unescape removes the backslash later.
			if (c == '\\' && i + 1 < dn.length()) {
				part.append(c).append(dn.charAt(++i));
			} else if (c == '"') {
				quoted = !quoted;
				part.append(c);
			} else if (!quoted && (c == ',' || c == ';' || c == '+')) {
				int eq = part.indexOf("=");
				// eq > 0 skips parts with no '=' or with an empty name; the leading space of JDK
				// output (", OID.2.5.4.13=X") is removed by the trim in attrOid.
				if (eq > 0 && key.equals(attrOid(part.substring(0, eq)))) {
					// The first matching attribute wins, and its value is trimmed before quotes
					// and escapes are removed.
					return unescape(part.substring(eq + 1).trim());
				}
				// Clears the buffer after each separator so the next attribute starts empty.
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return null;
	}

	/** The attribute as an OID string when known, else its upper-case name. */
	private static String attrOid(String attr) {
		String a = attr.trim();
		// Strips the "OID." prefix, in any case, that the JDK puts before attributes it has no
		// keyword for.
		if (a.regionMatches(true, 0, "OID.", 0, 4)) {
			a = a.substring(4);
		}
		// Text starting with a digit is taken as a dotted OID as it stands.
		if (a.length() > 0 && Character.isDigit(a.charAt(0))) {
			return a;
		}
		try {
			return BCStyle.INSTANCE.attrNameToOID(a).getId();
		} catch (Exception e) {
			// An unknown name makes the lookup throw, and the upper-case name is used instead, so
			// two unknown names still match regardless of case.
			return a.toUpperCase();
		}
	}

	private static String unescape(String v) {
		// Removes one pair of enclosing quotes; the length check keeps a lone '"' as it is.
		if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
			v = v.substring(1, v.length() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			// Drops a backslash and keeps the character after it; a trailing backslash is kept.
			if (c == '\\' && i + 1 < v.length()) {
				c = v.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** First value of the attribute oid in the subject, or null. */
	public static String getPartFromDN(X509Certificate cert, ASN1ObjectIdentifier oid) {
		// Parses the subject from its DER encoding; rdns[0] is the first RDN holding the type, and
		// getFirst takes its first attribute.
		RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(oid);
		if (rdns.length == 0) {
			return null;
		}
		return asString(rdns[0].getFirst().getValue());
	}

	private static String asString(ASN1Encodable v) {
		// ASN1String covers the DirectoryString types; any other type falls back to its ASN.1
		// toString.
		return v instanceof ASN1String ? ((ASN1String) v).getString() : v.toString();
	}

	/** Extension value of a certificate or CRL, decoded, or null. */
	private static ASN1Primitive ext(java.security.cert.X509Extension x, ASN1ObjectIdentifier oid) {
		// getExtensionValue returns the extension wrapped in an OCTET STRING, which
		// parseExtensionValue unwraps and decodes; a parse failure also gives null, so callers
		// cannot tell it apart from an absent extension.
		byte[] value = x == null ? null : x.getExtensionValue(oid.getId());
		if (value == null) {
			return null;
		}
		try {
			return JcaX509ExtensionUtils.parseExtensionValue(value);
		} catch (Exception e) {
			return null;
		}
	}

	private static String hex(byte[] b) {
		// Lower-case hex; null passes through, so a missing identifier stays null.
		return b == null ? null : Hex.toHexString(b);
	}

	public static String getSubjectDirectoryDateOfBirth(X509Certificate cert) {
		// Returns the GeneralizedTime text, as encoded, of the first value of the first
		// dateOfBirth attribute; getInstance throws, uncaught here, on a value of another type.
		ASN1Primitive sda = ext(cert, Extension.subjectDirectoryAttributes);
		if (sda == null) {
			return null;
		}
		for (Object o : SubjectDirectoryAttributes.getInstance(sda).getAttributes()) {
			Attribute a = Attribute.getInstance(o);
			if (BCStyle.DATE_OF_BIRTH.equals(a.getAttrType()) && a.getAttrValues().size() > 0) {
				return ASN1GeneralizedTime.getInstance(a.getAttrValues().getObjectAt(0)).getTimeString();
			}
		}
		return null;
	}

	/** Lower-case hex SHA-1 of the certificate's encoding. */
	public static String getFingerprintAsString(X509Certificate cert) {
		try {
			// Any exception, including one from getEncoded, gives null.
			return CTUtil.newUniqueId(cert.getEncoded(), "SHA1");
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] getAuthorityKeyId(X509Certificate cert) {
		return authorityKeyId(cert);
	}

	/** keyIdentifier of the AKI extension of a certificate or CRL, or null. */
	private static byte[] authorityKeyId(java.security.cert.X509Extension x) {
		ASN1Primitive aki = ext(x, Extension.authorityKeyIdentifier);
		// Shared by the certificate and CRL variants, since both implement X509Extension; the
		// keyIdentifier is optional in the extension, so null also comes back when only the issuer
		// and serial are present.
		return aki == null ? null : AuthorityKeyIdentifier.getInstance(aki).getKeyIdentifier();
	}

	public static String getAuthorityKeyIdAsString(X509Certificate cert) {
		return hex(getAuthorityKeyId(cert));
	}

	/**
	 * Same lower-case hex form as getSubjectKeyIdAsString, so the two strings can be compared
	 * directly.
	 */
	public static String getAuthorityKeyIdAsString(X509CRL crl) {
		return hex(authorityKeyId(crl));
	}

	public static String getSubjectKeyIdAsString(X509Certificate cert) {
		ASN1Primitive ski = ext(cert, Extension.subjectKeyIdentifier);
		return ski == null ? null : hex(SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier());
	}

	private static PolicyInformation[] policies(X509Certificate cert) {
		ASN1Primitive cp = ext(cert, Extension.certificatePolicies);
		return cp == null ? null : CertificatePolicies.getInstance(cp).getPolicyInformation();
	}

	/** The policy OIDs in order, or null without the extension. */
	public static String[] getCertificatePolicyId(X509Certificate cert) {
		PolicyInformation[] pi = policies(cert);
		if (pi == null) {
			return null;
		}
		// One entry per PolicyInformation, in extension order.
		String[] ids = new String[pi.length];
		for (int i = 0; i < pi.length; i++) {
			ids[i] = pi[i].getPolicyIdentifier().getId();
		}
		return ids;
	}

	public static String[] getCertificatePolicyInformation(X509Certificate cert) {
		// Returns the same result as getCertificatePolicyId.
		return getCertificatePolicyId(cert);
	}

	/**
	 * First qualifier of type qualifierId: of the policy oid[0] when set, else of any policy, whose
	 * OID is then written in oid[0].
	 */
	private static ASN1Encodable findQualifier(X509Certificate cert, String[] oid, ASN1ObjectIdentifier qualifierId) {
		PolicyInformation[] pi = policies(cert);
		if (pi == null) {
			return null;
		}
		// Any-policy mode when oid is null, empty or holds a null or empty first entry. Example:
		// {""} searches every policy and writes the OID of the policy that holds the qualifier
		// into oid[0]; {"1.2.3"} searches only that policy; null searches all but cannot report
		// which policy it found.
		boolean any = oid == null || oid.length == 0 || oid[0] == null || oid[0].length() == 0;
		for (PolicyInformation p : pi) {
			// Policies without qualifiers are skipped, so any mode moves on to the next policy.
			if ((any || p.getPolicyIdentifier().getId().equals(oid[0])) && p.getPolicyQualifiers() != null) {
				for (ASN1Encodable q : p.getPolicyQualifiers()) {
					PolicyQualifierInfo info = PolicyQualifierInfo.getInstance(q);
					// The first qualifier of the wanted type, in extension order, is returned.
					if (qualifierId.equals(info.getPolicyQualifierId())) {
						if (any && oid != null && oid.length > 0) {
							oid[0] = p.getPolicyIdentifier().getId();
						}
						return info.getQualifier();
					}
				}
			}
		}
		return null;
	}

	private static String explicitText(ASN1Encodable q) {
		if (q == null) {
			return null;
		}
		org.bouncycastle.asn1.x509.UserNotice un = org.bouncycastle.asn1.x509.UserNotice.getInstance(q);
		// explicitText is optional in a UserNotice, so a notice holding only a noticeRef gives
		// null.
		return un.getExplicitText() == null ? null : un.getExplicitText().getString();
	}

	public static String getCertificatePolicyUserNotice(X509Certificate cert, String[] oid) {
		return explicitText(findQualifier(cert, oid, PolicyQualifierId.id_qt_unotice));
	}

	public static String getCertificatePolicySPIDNotice(X509Certificate cert, String[] oid, String policyOid) {
		// Looks only in the policy policyOid, or in any policy when that is null or empty; the
		// array is built here, so the OID that was found is not passed back.
		return explicitText(findQualifier(cert, new String[] { policyOid }, PolicyQualifierId.id_qt_unotice));
	}

	public static String getCertificatePolicyCPURI(X509Certificate cert, String[] oid) {
		ASN1Encodable q = findQualifier(cert, oid, PolicyQualifierId.id_qt_cps);
		// The CPS qualifier is an IA5String, which asString turns into the URI text.
		return q == null ? null : asString(q);
	}

	private static List<QCStatement> qcStatements(X509Certificate cert) {
		// An empty list, not null, when the extension is absent, so the callers' loops simply run
		// zero times.
		List<QCStatement> list = new ArrayList<QCStatement>();
		ASN1Primitive qc = ext(cert, Extension.qCStatements);
		if (qc != null) {
			for (ASN1Encodable s : ASN1Sequence.getInstance(qc)) {
				list.add(QCStatement.getInstance(s));
			}
		}
		return list;
	}

	public static Collection<String> getQcStatementIds(X509Certificate cert) {
		List<String> ids = new ArrayList<String>();
		for (QCStatement s : qcStatements(cert)) {
			ids.add(s.getStatementId().getId());
		}
		return ids;
	}

	/** Years of QcRetentionPeriod, or -1. */
	public static int getQcStatementRetentionLimit(X509Certificate cert) {
		for (QCStatement s : qcStatements(cert)) {
			if (ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod.equals(s.getStatementId()) && s.getStatementInfo() != null) {
				// Only the first RetentionPeriod statement with info counts; intValueExact throws
				// ArithmeticException if the number does not fit in an int.
				return ASN1Integer.getInstance(s.getStatementInfo()).intValueExact();
			}
		}
		return -1;
	}

	public static List<String> getQCTypesIdList(X509Certificate cert) {
		List<String> ids = new ArrayList<String>();
		for (QCStatement s : qcStatements(cert)) {
			if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcType.equals(s.getStatementId()) && s.getStatementInfo() != null) {
				// QcType info is a SEQUENCE of OIDs; the types of every QcType statement are
				// collected in order.
				for (ASN1Encodable t : ASN1Sequence.getInstance(s.getStatementInfo())) {
					ids.add(ASN1ObjectIdentifier.getInstance(t).getId());
				}
			}
		}
		return ids;
	}

	/** Names of the key-usage bits set, or null without the extension. */
	public static String[] getKeyUsage(X509Certificate cert) {
		// Null only without the extension; an extension with no bits set gives an empty array.
		boolean[] ku = cert.getKeyUsage();
		if (ku == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		// Both bounds apply because the array may be longer than the nine named bits; bits past
		// the ninth are ignored.
		for (int i = 0; i < ku.length && i < KEY_USAGE_NAMES.length; i++) {
			if (ku[i]) {
				names.add(KEY_USAGE_NAMES[i]);
			}
		}
		return names.toArray(new String[0]);
	}

	/** First URI of the CRL's issuingDistributionPoint, or null. */
	public static String getIDP(X509CRL crl) {
		ASN1Primitive idp = ext(crl, Extension.issuingDistributionPoint);
		if (idp == null) {
			return null;
		}
		DistributionPointName dpn = IssuingDistributionPoint.getInstance(idp).getDistributionPoint();
		// Only the fullName form is read; a name relative to the CRL issuer gives null.
		if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
			return null;
		}
		return firstUri(GeneralNames.getInstance(dpn.getName()).getNames());
	}

	/**
	 * Varargs lets both the array from getNames and a single accessLocation be passed in.
	 */
	private static String firstUri(GeneralName... names) {
		for (GeneralName gn : names) {
			// Only URI names count; DNS, e-mail and directory names are skipped.
			if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
				return asString(gn.getName());
			}
		}
		return null;
	}

	public static Date getExpiredCertsOnCRL(X509CRL crl) {
		ASN1Primitive d = ext(crl, Extension.expiredCertsOnCRL);
		try {
			// The ParseException that getDate may throw is caught and turned into null.
			return d == null ? null : ASN1GeneralizedTime.getInstance(d).getDate();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAuthorityInformationAccessOcspUrl(X509Certificate cert) {
		ASN1Primitive aia = ext(cert, Extension.authorityInfoAccess);
		if (aia == null) {
			return null;
		}
		for (AccessDescription ad : AuthorityInformationAccess.getInstance(aia).getAccessDescriptions()) {
			// Only OCSP descriptions are read; caIssuers and other methods are skipped, and the
			// first one that has a URI wins.
			if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())) {
				String url = firstUri(ad.getAccessLocation());
				if (url != null) {
					return url;
				}
			}
		}
		return null;
	}

	public static boolean isCA(X509Certificate cert) {
		return CertificateUtils.isCA(cert);
	}
}
