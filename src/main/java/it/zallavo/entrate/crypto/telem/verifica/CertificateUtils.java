package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Static helpers for loading, identifying and checking X.509 certificates. Most decoding goes
 * through the BC provider.
 */
public class CertificateUtils {

  /**
   * True se il provider BouncyCastle e' gia' stato installato.
   */
  private static boolean isInstalled = false;

  /**
   * Costruttore vuoto.
   */
  public CertificateUtils() {
  }

  public static void main(String[] args) {
    CertificateUtils c = new CertificateUtils();
  }

  /**
   * Installa il provider BouncyCastle se non e' ancora stato installato.
   */
  public static synchronized void installBCProvider() {
    if (!isInstalled) {
      // addProvider returns -1 when a provider with the same name is already installed. In that
      // case "BC" is removed and this instance is added again. isInstalled becomes true even if
      // the retry also fails.
      if (Security.addProvider(new BouncyCastleProvider()) < 0) {
        removeBCProvider();
        if (Security.addProvider(new BouncyCastleProvider()) < 0) {
          CTLog.log2("Cannot even install BC provider again!");
        }
      }
      isInstalled = true;

      Provider[] provs = Security.getProviders();
      for (int i = 0; i < provs.length; i++) {
        CTLog.log3("Provider " + i + ": " + provs[i].getName());
      }
    }
  }

  private static synchronized void removeBCProvider() {
    Security.removeProvider("BC");
  }


  /**
   * Metodo che genera il signerid a partire da un certificato.
   *
   * @param cert Certificato
   * @return SignerI dell'autore
   */
  public static SignerId getSignerId(X509Certificate cert) throws Exception {


    // Issuer DN and serial number together identify the signer, as CMS SignerId expects.
    X500Name name = new X500Name(cert.getIssuerDN().getName());
    SignerId sid = new SignerId(name, cert.getSerialNumber());
    return sid;
  }

  /**
   * Carica i certificati dai file indicati.
   *
   * @param pathcerts Lista di certificati
   * @return array di certificati
   */
  public static X509Certificate[] mkCertificates(String[] pathcerts) throws Exception {
    // Missing or unreadable files leave null slots in the result. The method throws only when no
    // file yields a certificate, which includes an empty input array.
    int len = pathcerts.length;
    X509Certificate[] certificates = new X509Certificate[len];
    File fdtemp1 = null;
    boolean trovato = false;
    for (int i = 0; i < len; i++) {
      fdtemp1 = new File(pathcerts[i]);
      if (fdtemp1.exists()) {
        // This is null only when the file bytes cannot be read. Content that fails to decode
        // throws out of this method.
        certificates[i] = makeX509Cert(pathcerts[i]);
        if (certificates[i] == null) {
          CTLog.log2("ERROR: " + pathcerts[i] + " isn't a certificate");
        } else {
          trovato = true;
        }
      }
    }
    if (!trovato) {
      throw new Exception("Impossibile trovare i certificati specificati");
    }
    return certificates;
  }

  /**
   * Metodo che effettua il check nel basic constraint se il issuer e' una CA.<cert.getBasicConstraints()>
   *
   * @param cert Certificato da validare
   * @return boolean
   */
  public static boolean isCA(X509Certificate cert) {
    // getBasicConstraints returns -1 for a non-CA certificate and the path length constraint
    // otherwise.
    int ret = cert.getBasicConstraints();
    if (ret < 0) {
      return false;
    }
    return true;
  }

  /**
   * Controlla che un certificato sia scaduto.
   *
   * @param cert Certificato
   * @return 0 valido <br/>83 scaduto <br/>82 non ancora valido
   */
  public static int isValidOn(Date date, X509Certificate cert) {
    try {
      // Uses the same codes as IsCertvalid: 83 for expired and 82 for not yet valid.
      // checkCertificateExpiration uses 87 and 88 instead.
      cert.checkValidity(date);
    } catch (CertificateExpiredException e) {
      return parameters.CERTIFICATE_EXPIRED;
    } catch (CertificateNotYetValidException e) {
      return parameters.CERTIFICATE_NOT_YET_VALID;
    }
    return 0;
  }

  /**
   * Controlla se la data passata come parametro e' precedente alla data di notafter e posteriore alla data di notbefore nel certificato
   *
   * @param certificato       certificato
   * @param verificarispettoa data
   * @return iret 0 se valido, 87 se non ancora attivo, 88 se scaduto.
   */
  public int checkCertificateExpiration(X509Certificate certificato, Date verificarispettoa) throws Exception { // $JL-EXC$
    int iret = 0;
    // Both bounds are inclusive: a date equal to notBefore or notAfter counts as valid.
    if (verificarispettoa.before(certificato.getNotBefore())) {
      iret = parameters.CA_CERTIFICATE_NOT_YET_VALID;
      CTLog.log3("Certificato di CA non ancora valido"); // $JL-SYNC$
    } else {
      if (verificarispettoa.after(certificato.getNotAfter())) {
        CTLog.log3("Certificato di CA scaduto"); // $JL-SYNC$
        iret = parameters.CA_CERTIFICATE_EXPIRED; // Scaduto
      } else {
        iret = 0;
      }
    }
    return iret;
  }

  /**
   * Controlla che il fingerprint del certificato passato come parametro corrisponda al fingerprint atteso.
   *
   * @param signer certificato
   * @return boolean
   */
  public static boolean ChekFingerprintSigner(X509Certificate signer) throws Exception {


    boolean iret = true;
    String fingerprint;

    try {
      // If the fingerprint cannot be computed, the check fails rather than throwing.
      fingerprint = CertificateParse.getFingerprintAsString(signer);
    } catch (Exception e) {
      return false;
    }

    // The fingerprint is compared as an exact string. Any difference in case or separators from
    // getFingerprintAsString makes the check fail.
    String s = "6b1103d8f8f8899b938c5e080053240a6b19fd21";
    CTLog.log2("fingerprint found: " + fingerprint);
    CTLog.log2("fingerprint to compare: " + s);
    if (fingerprint.equals(s)) {
      iret = true;
    } else {
      iret = false;
    }
    return iret;
  }


  /**
   * Mi restituisce il valore/la chiave che voglio utilizzare per recuperare il certificato.
   *
   * @param cert X509Certificate
   * @param tipo Chiave che voglio utilizzare {910: AuthorityKeyIdentifier, 911: SubjectKeyIdentifier}
   * @return String hexDN/codice utilizzato per recuperare certificato
   */

  public static String getCertificateId(X509Certificate cert, int tipo) throws Exception {
    String hexDN = null;
    String principal = cert.getIssuerDN().toString();
    String dn = "";
    try {
      //caso chiave=AuthorityKeyIdentifier
      if (tipo == parameters.TIPO_AUTHORITY_KEYID) {
        try {
          hexDN = CertificateParse.getAuthorityKeyIdAsString(cert);
          dn = (cert.getIssuerDN()).toString();
        } catch (Exception e) {
          e.printStackTrace();
        }
        //caso chiave=SubjectKeyIdentifier
      }  else if(tipo == parameters.TIPO_SUBJECT_KEYID) {
        try {
          hexDN = CertificateParse.getSubjectKeyIdAsString(cert);
          dn = (cert.getSubjectDN()).toString();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      CTLog.log1("ERROR: failed to import certificate " + dn + " to CertStore. Subject key id not present"); // $JL-SYNC$
    }
    // The id is built as keyId-dnHash, or "-dnHash" when there is no key id. A negative hash
    // prints as 8 hex digits, so -1 becomes "ffffffff". For example, key id "ab12" with hash 0x1f3
    // gives "ab12-1f3".
    if (hexDN == null) {
      hexDN = "-" + Integer.toHexString((dn.hashCode()));
    } else {
      String hash = Integer.toHexString(dn.hashCode());
      hexDN = hexDN + "-" + hash;
    }
    //se voglio l'id del certificato
    if (tipo == parameters.TIPO_SUBJECT_KEYID) {
      BigInteger ser = cert.getSerialNumber();
      /**
       * Serial Number in Base16.
       */
      String serial = ser.toString(16);
      hexDN = hexDN + "-" + serial;
    }
    return hexDN;
  }

  /**
   * Ottengo il certificato della CA del certificato passato.
   *
   * @param cert    Certificato di cui voglio l'autorita'
   * @param cs      certstores
   * @param id_cert se non null, riceve in [0] l'id usato per la ricerca
   * @return arraylist di X509Certicate
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static ArrayList<X509Certificate> getCACertificate(X509Certificate cert, CertsStore cs, String[] id_cert) {
    ArrayList listaCertificato = null;
    String principal = cert.getIssuerDN().toString();
    String hex;
    try {
      // This certificate's 910 id matches the first two parts of its CA's 911 id when the
      // authority key id equals the CA's subject key id and the DN strings are equal.
      hex = getCertificateId(cert, parameters.TIPO_AUTHORITY_KEYID);
    } catch (Exception e1) {
      e1.printStackTrace();
      return listaCertificato;
    }
    String cartella = cs.getCartella();
    // The country is upper-cased before the lookup. An issuer without C is searched with "".
    String stato = CertificateParse.getPartFromDN(cert.getIssuerDN().toString(), "C");
    try {
      if (stato != null) {
        listaCertificato = cs.getCertificate(hex, "0", stato.toUpperCase());
      } else {
        CTLog.log3("Il DN dell'issuer non presenta l'attributo country");
        listaCertificato = cs.getCertificate(hex, "0", "");
      }
    } catch (CertstoreException e) {
      e.printStackTrace();
      return listaCertificato;
    } catch (Exception e) {
      e.printStackTrace();
      return listaCertificato;
    }
    if (id_cert != null) {
      id_cert[0] = hex;
    }
    return listaCertificato;
  }

  /**
   * saveCertificate: <br/>.
   *
   * @param cert
   * @param filename
   */
  public static void saveCertificate(X509Certificate cert, String filename) throws Exception {
    FileOutputStream os = null;

    // Encoding and I/O failures end the method without an exception.
    try {
      byte buf[] = cert.getEncoded();

      os = new FileOutputStream(filename);
      os.write(buf);
      os.close();
    } catch (CertificateEncodingException e) {
    } catch (IOException e) {
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (Exception e) { // $JL-EXC$
      }
    }
  }

  /**
   * Controlla se un certificato e' scaduto o no
   */
  public static int IsCertvalid(X509Certificate cert) throws Exception {
    GregorianCalendar gc1 = new GregorianCalendar();
    Date data = cert.getNotAfter();
    gc1.setTime(data);
    Date oggi = new Date();

    // Checked against the current time, with inclusive bounds and the same codes as isValidOn.
    if (oggi.before(cert.getNotBefore())) {
      return parameters.CERTIFICATE_NOT_YET_VALID;
    }

    if (oggi.after(data)) {
      return parameters.CERTIFICATE_EXPIRED;
    }
    return 0;
  }

  /**
   * Restituisce un certificato di tipo java.security.cert.X509.
   */
  public static X509Certificate makeX509Cert(String certpath) throws IOException, java.security.cert.CertificateException, java.security.NoSuchProviderException {
    X509Certificate certificate = null;
    byte[] cert = CTUtil.getBytesFromFile(certpath);
    // Returns null only when the file cannot be read.
    if (cert == null) {
      CTLog.log3("Error while reading " + certpath);
      return null;
    }
    certificate = makeX509Cert(cert);
    return certificate;
  }

  /**
   * Decodifica un certificato in formato X.509.
   */
  public static X509Certificate makeX509Cert(byte[] cert)
      throws java.security.cert.CertificateException, java.security.NoSuchProviderException {

    X509Certificate certificate = null;
    // The BC provider must already be installed, or this throws NoSuchProviderException.
    CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
    try {
      certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
    } catch (Exception e) {
      /**
       * Il certificato potrebbe non essere in formato DER.
       */
      Base64 base64 = new Base64();
      // The retry treats the bytes as bare Base64 text. An exception from the retry propagates to
      // the caller.
      byte[] buffer = base64.decode(cert);
      certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));
    }
    if (certificate == null) {
      Base64 base64 = new Base64();
      byte[] buffer = base64.decode(cert);
      certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(buffer));
    }
    return certificate;
  }

  /**
   * Restituisce l'id dell'authority.
   */
  public static byte[] getAuthorityKeyId(X509Certificate cert) throws IOException {
    return CertificateParse.getAuthorityKeyId(cert);
  }


  /**
   * Metodo utilizzato per la lettura di un certificato dal file indicato.
   *
   * @param fileName local path of certificate file
   * @return X509Certificate, null se fileName e' null
   * @throws Exception
   */
  public static X509Certificate loadCertificate(String fileName) throws Exception { // $JL-EXC$
    byte[] certdata = null;
    X509Certificate cert = null;
    File certfile = null;

    try {
      // A null fileName returns null without an error.
      if (fileName != null) {
        certfile = new File(fileName);
        if (!certfile.exists()) {
          throw new Exception("Il file " + fileName + " non esiste");
        }
        certdata = CTUtil.getBytesFromFile(fileName);
        cert = makeX509Cert(certdata);
      }

    } catch (NoSuchProviderException ex) {
      throw ex;
    } catch (CertificateException cx) {
      throw cx;
    }
    return cert;
  }

  /**
   * Conversione certificato da bouncycastle.
   *
   * @param cert
   * @return X509Certificate
   */

  public static X509Certificate convert(X509Certificate cert) {
    try {
      byte[] encoded = cert.getEncoded();
      ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
      // Re-parses the encoding with the highest-priority X.509 provider, so the result is not tied
      // to BC classes. Encoding or parsing errors return null.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      return (X509Certificate) cf.generateCertificate(bis);
    } catch (CertificateEncodingException e) {
      return null;
    } catch (CertificateException e) {
      return null;
    }
  }

}
