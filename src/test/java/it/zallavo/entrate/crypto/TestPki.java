/*
 * Builds throwaway PKI material for tests: RSA key pairs, X.509 certificates through the chained
 * Cert builder, CRLs and PKCS#12 keystore files, plus helpers for byte search, capture of standard
 * output and temporary files. A Cert only collects settings until build signs them into a
 * certificate. A chain is made by building a CA Cert first and passing its certificate and private
 * key to issuedBy on the next Cert. The static block installs BouncyCastle once, and key
 * generation, signing and keystore creation all ask for the "BC" provider by name.
 */
package it.zallavo.entrate.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test helper: keys, certificates, CRLs and keystores made at run time with BouncyCastle. */
public final class TestPki {

	static {
		// Must run before any getInstance(..., "BC") below; without the provider those calls fail
		// with NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Seeded from the clock and pre-incremented by every new Cert, so certificates made in one run
	 * get distinct serial numbers unless serial(long) overrides them.
	 */
	private static long serial = System.currentTimeMillis();

	/**
	 * Makes a fresh 2048-bit RSA pair on each call; Cert(String) calls it, so every Cert built
	 * without explicit keys has its own key.
	 */
	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A certificate being built: self-signed unless issuedBy is called. */
	public static final class Cert {
		/**
		 * Kept as a DN string and parsed by X500Name in build, so it must be valid DN syntax such
		 * as "C=IT,CN=CA".
		 */
		final String subject;
		public final KeyPair keys;
		X509Certificate issuer;
		PrivateKey issuerKey;
		boolean ca;
		/**
		 * A value of -1 means no KeyUsage extension is written; any value of zero or more adds it
		 * as critical.
		 */
		int keyUsage = -1;
		/**
		 * Validity defaults to one day before to 365 days after the moment the Cert is created,
		 * not the moment build runs.
		 */
		Date from = new Date(System.currentTimeMillis() - 86400000L);
		Date to = new Date(System.currentTimeMillis() + 365L * 86400000L);
		String sigAlg = "SHA256withRSA";
		/**
		 * Taken when the Cert is constructed, so a later serial(long) still uses up one counter
		 * value.
		 */
		BigInteger sn = BigInteger.valueOf(++serial);
		final List<String> cdp = new ArrayList<>();
		String ocsp;
		KeyPurposeId eku;
		/**
		 * Each entry is {oid, Boolean critical, value}; build casts the three slots back in this
		 * order.
		 */
		final List<Object[]> exts = new ArrayList<>();

		public Cert(String subject) throws Exception {
			this(subject, rsa());
		}

		public Cert(String subject, KeyPair keys) {
			this.subject = subject;
			this.keys = keys;
		}

		/**
		 * Sets keyUsage too, so call order matters: ku after ca replaces keyCertSign|cRLSign, and
		 * ca after ku discards the earlier ku.
		 */
		public Cert ca() { ca = true; keyUsage = KeyUsage.keyCertSign | KeyUsage.cRLSign; return this; }
		public Cert ku(int ku) { keyUsage = ku; return this; }
		/**
		 * Without this call the certificate is self-signed with its own key and its own subject as
		 * issuer.
		 */
		public Cert issuedBy(X509Certificate c, PrivateKey k) { issuer = c; issuerKey = k; return this; }
		public Cert valid(Date f, Date t) { from = f; to = t; return this; }
		public Cert sigAlg(String a) { sigAlg = a; return this; }
		/**
		 * Replaces the counter-based serial, so two Certs given the same value share a serial
		 * number.
		 */
		public Cert serial(long s) { sn = BigInteger.valueOf(s); return this; }
		/**
		 * May be called several times; each URL becomes its own distribution point.
		 */
		public Cert cdp(String url) { cdp.add(url); return this; }
		public Cert ocsp(String url) { ocsp = url; return this; }
		public Cert eku(KeyPurposeId p) { eku = p; return this; }
		/**
		 * Custom extensions are written after all built-in ones.
		 */
		public Cert ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
			exts.add(new Object[] {oid, critical, value});
			return this;
		}

		/**
		 * Can be called more than once; each call signs again with the same serial, validity and
		 * keys.
		 */
		public X509Certificate build() throws Exception {
			JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
			// The issuer DN is copied from the encoded subject of the issuer certificate, so it
			// matches that subject byte for byte rather than being parsed again from a string.
			X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, sn, from, to,
					new X500Name(subject), keys.getPublic());
			b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(keys.getPublic()));
			// The authority key identifier comes from the signing certificate's public key. A
			// child certificate's AKI therefore equals the SKI of its issuer, since both are
			// computed by JcaX509ExtensionUtils from the same key.
			PublicKey akiKey = issuer == null ? keys.getPublic() : issuer.getPublicKey();
			b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(akiKey));
			if (ca) {
				// Marked critical with cA true and no path length limit.
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			}
			if (keyUsage >= 0) {
				b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			}
			// Each URL goes into a separate DistributionPoint holding only a full-name URI, with
			// no reasons and no CRL issuer.
			if (!cdp.isEmpty()) {
				DistributionPoint[] dps = new DistributionPoint[cdp.size()];
				for (int i = 0; i < dps.length; i++) {
					dps[i] = new DistributionPoint(new DistributionPointName(
							new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, cdp.get(i)))), null, null);
				}
				b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(dps));
			}
			if (ocsp != null) {
				b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
						new AccessDescription(AccessDescription.id_ad_ocsp,
								new GeneralName(GeneralName.uniformResourceIdentifier, ocsp))));
			}
			if (eku != null) {
				// Only one purpose can be set, and it is always critical.
				b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
			}
			for (Object[] e : exts) {
				b.addExtension((ASN1ObjectIdentifier) e[0], (Boolean) e[1], (ASN1Encodable) e[2]);
			}
			// The signing key must suit sigAlg; with the default SHA256withRSA, an issuer key that
			// is not RSA makes the signer build fail.
			PrivateKey signer = issuerKey == null ? keys.getPrivate() : issuerKey;
			return new JcaX509CertificateConverter().setProvider("BC")
					.getCertificate(b.build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(signer)));
		}
	}

	/** A CRL of the CA, revoking the given serials; next update in a day unless negative. */
	public static X509CRL crl(X509Certificate ca, PrivateKey caKey, long nextUpdateMs, Extension extra,
			BigInteger... revoked) throws Exception {
		// thisUpdate is one hour before now and each revocation date is one minute before now, so
		// both are already past when the CRL is checked.
		Date now = new Date();
		X509v2CRLBuilder b = new JcaX509v2CRLBuilder(ca.getSubjectX500Principal(), new Date(now.getTime() - 3600000L));
		// No guard on the sign: 86400000 puts next update one day ahead, while a negative value
		// such as -1000 puts it one second in the past and gives an already stale CRL.
		b.setNextUpdate(new Date(now.getTime() + nextUpdateMs));
		for (BigInteger r : revoked) {
			// Reason code 0 is written for every entry; an empty revoked list gives a CRL with no
			// entries.
			b.addCRLEntry(r, new Date(now.getTime() - 60000L), 0);
		}
		// Computed from the CA public key the same way Cert.build computes its SKI, so the CRL's
		// AKI matches the CA certificate.
		b.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.getPublicKey()));
		if (extra != null) {
			b.addExtension(extra);
		}
		return new JcaX509CRLConverter().setProvider("BC")
				.getCRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(caKey)));
	}

	/** A PKCS#12 file holding one key entry per pair (alias "k0", "k1", ...), key password = store password. */
	public static File p12(File f, String pwd, Object... keyAndCert) throws Exception {
		// load(null, null) makes an empty store in memory; the file is written only by store below
		// and is overwritten if it exists.
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		// Arguments come in (PrivateKey, X509Certificate) pairs: i = 0 gives alias "k0" and i = 2
		// gives "k1". An odd count fails with ArrayIndexOutOfBoundsException and a wrong type with
		// ClassCastException. Each chain holds just the one certificate.
		for (int i = 0; i < keyAndCert.length; i += 2) {
			ks.setKeyEntry("k" + i / 2, (PrivateKey) keyAndCert[i], pwd.toCharArray(),
					new X509Certificate[] {(X509Certificate) keyAndCert[i + 1]});
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, pwd.toCharArray());
		}
		return f;
	}

	/** Where b first stands in a, or -1. */
	public static int indexOf(byte[] a, byte[] b) {
		// Naive scan that copies every window of length b; an empty b matches at 0, and a b longer
		// than a returns -1 without entering the loop.
		for (int i = 0; i + b.length <= a.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(a, i, i + b.length), b)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Like Runnable but allows checked exceptions, so test lambdas can call methods that throw.
	 */
	public interface Action {
		void run() throws Exception;
	}

	/** What the action prints on standard output. */
	public static String stdout(Action a) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Auto-flush is on so println output reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			a.run();
		} finally {
			// Restored in finally so a failing action does not leave System.out redirected for
			// later tests.
			System.setOut(old);
		}
		// Decoded with the platform default charset.
		return out.toString();
	}

	public static void deleteTree(File f) {
		// listFiles returns null for plain files, so recursion stops there. Children are deleted
		// before the parent because File.delete cannot remove a directory that still has entries;
		// failures are ignored.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	public static File write(File f, byte[] data) throws Exception {
		// Creates or truncates the file.
		Files.write(f.toPath(), data);
		return f;
	}

	public static File write(File f, String text) throws Exception {
		// Always encodes as UTF-8, whatever the platform default is.
		return write(f, text.getBytes("UTF-8"));
	}
}
