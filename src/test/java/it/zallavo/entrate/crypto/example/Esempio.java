/*
 * Runs a complete sign-and-verify round in a new temporary directory and prints the error count
 * and the extracted text. CryptoUtil makes a root certificate with its keystore, then the root
 * issues a nonRepudiation signer certificate, which goes into its own keystore. SignVer makes an
 * attached CAdES .p7m of a small file. A CertsStore holding the root is built and saved, and
 * verifier extracts the content while collecting results that VerifyUtils flattens into errors.
 * The steps depend on one another through the files in that directory and the two configurations
 * loaded along the way.
 */
package it.zallavo.entrate.crypto.example;

import it.zallavo.entrate.crypto.CryptoUtil;
import it.zallavo.entrate.crypto.data.KeyStoreData;
import it.zallavo.entrate.crypto.data.X509Data;
import it.zallavo.entrate.crypto.telem.CTConfig;
import it.zallavo.entrate.crypto.telem.SignVer;
import it.zallavo.entrate.crypto.telem.verifica.CertsStore;
import it.zallavo.entrate.crypto.telem.verifica.PilaErroriVerifica;
import it.zallavo.entrate.crypto.telem.verifica.PilaRisultatiVerifica;
import it.zallavo.entrate.crypto.telem.verifica.VerifyUtils;
import it.zallavo.entrate.crypto.telem.verifica.initEnv;
import it.zallavo.entrate.crypto.telem.verifica.verifier;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** README example: a root certificate, a CAdES signature made with it, and its verification. */
public class Esempio {

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("esempio").toFile();
		// One password serves every keystore and the certificate store below.
		String pwd = "segreta";

		// 1. root certificate (PEM) and its key in a PKCS#12 keystore
		X509Data x509 = new X509Data();
		x509.setCertificateIssuer("C=IT,O=Esempio,CN=Root di esempio");
		x509.setCertificateFile(dir + "/root.pem");
		KeyStoreData ks = new KeyStoreData();
		ks.setKsFile(dir + "/root.p12");
		ks.setKsAlias("root");
		ks.setKsPwd(pwd);
		ks.setKsType("PKCS12");
		CryptoUtil cu = new CryptoUtil();
		// Later steps read back root.p12 under alias "root" and the PEM file at
		// getCertificateFile, so this call has to leave both files in dir.
		X509Certificate root = cu.generateRootCertificate(x509, ks);

		// 2. a signer certificate issued by the root (nonRepudiation), in its own keystore
		KeyPair kp = cu.generateKeyPair(2048);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		// Issuer name is taken from the root certificate, and the validity is copied from it so
		// the signer never outlasts the root; the serial is fixed at 10.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(root, BigInteger.TEN, root.getNotBefore(),
				root.getNotAfter(), new X500Principal("CN=Mario Rossi,O=Esempio,C=IT"), kp.getPublic());
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(root));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		X509Certificate firmatario = new JcaX509CertificateConverter().getCertificate(b.build(
				new JcaContentSignerBuilder("SHA256withRSA").build(cu.getPKFromKS(ks.getKsFile(), "root", pwd))));
		// The signer keystore holds exactly one key entry, alias "firma", which is what the
		// signing step uses.
		cu.importKeyIntoKeystore(kp.getPrivate(), pwd, dir + "/firmatario.p12", firmatario, "firma", "PKCS12");

		// 3. CAdES signature of a file with the one key of that keystore
		Files.write(new File(dir, "contratto.txt").toPath(), "Contratto di esempio".getBytes());
		Files.write(new File(dir, "firma.properties").toPath(), "SIGNASCADES=1\n".getBytes());
		// Loaded before streamSign so the signing runs with SIGNASCADES=1 in place.
		CTConfig.initialize(dir + "/firma.properties");
		// true produces an attached signature with the content embedded in the .p7m, as
		// SignVerTest checks.
		new SignVer().streamSign(dir + "/contratto.txt", dir + "/contratto.txt.p7m", true, dir + "/firmatario.p12", pwd);

		// 4. trusted store holding the root (its index signed with the signer's key), then verification
		Files.write(new File(dir, "verifica.properties").toPath(), ("CERTSSTORE=" + dir + "/CertStore\nCERTSTOREKEY="
				+ dir + "/firmatario.p12\nCERTIFICATECHECK=1\nENABLECRLCHECK=0\nFORMATCHECK=1\nPOLICY_FIRMA=VER_ESEMPIO\n").getBytes());
		// The policy names ESEMPIO, the same name given to the CertsStore below.
		Files.write(new File(dir, "policy.properties").toPath(), "VER_ESEMPIO=CERTIFICATOBASE,ESEMPIO\n".getBytes());
		initEnv.loadEnv(dir + "/verifica.properties");
		CertsStore store = new CertsStore("ESEMPIO");
		// Called in this order: init, loadCA with the password, addFile, then Save, all before
		// loadVerifyEnv reads the saved store.
		store.init();
		store.loadCA(pwd);
		store.addFile(x509.getCertificateFile(), "0");
		store.Save("0", pwd);
		// Runs only after the store has been saved to disk.
		initEnv.loadVerifyEnv(pwd, dir + "/policy.properties");

		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
		// Writes the extracted content to a new file and fills risultati with the outcome of each
		// check.
		verifier.streamDesecure(dir + "/contratto.txt.p7m", dir + "/contratto-estratto.txt", risultati);
		PilaErroriVerifica errori = new PilaErroriVerifica();
		VerifyUtils.getNestedVerifyResults(risultati, errori);
		// Returns the number of errors it prints.
		int n = VerifyUtils.printNestedErrors(errori);
		System.out.println("Errori: " + n + ", contenuto estratto: "
				+ new String(Files.readAllBytes(new File(dir, "contratto-estratto.txt").toPath())));
	}
}
