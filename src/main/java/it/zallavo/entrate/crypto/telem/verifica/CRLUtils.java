/*
 * Builds X509CRL objects from streams, byte arrays or files and checks them against CA
 * certificates. The store-based checkCRLStatus runs in a fixed order. getIdCAFromCRL turns the CRL
 * into a lookup key, and CertsStore returns candidate CA certificates for it. The first candidate
 * valid at the current time verifies the signature, and only then is the thisUpdate/nextUpdate
 * window compared with now. Checks return 0 for a usable CRL and a code from parameters otherwise.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Hex;

public class CRLUtils 
{
  public CRLUtils() {

  }

  public static void main(String[] args) {
    new CRLUtils();
  }
  /**
   * Returns the authority key identifier extension as hex, or null when the CRL lacks it or
   * reading fails; failures are logged, not thrown. getExtensionValue yields the DER-encoded OCTET
   * STRING, so the hex includes its tag and length bytes.
   */
  public static String getKeyId(X509CRL crl) throws Exception
  { 
	  
	String id = null;
	try {
	     CertificateFactory.getInstance("X.509");
         byte[] authext=crl.getExtensionValue(Extension.authorityKeyIdentifier.getId());
         if (authext == null)
           return null;
	     id =new String(Hex.encode(authext));
	 }
     catch (Exception e)
     {CTLog.log2("ERROR reading crl key identifier of "+crl.getIssuerDN().toString());
     }
	 return id;
  }
  /**
   * The key is the CertificateParse string, a dash, then the issuer DN's hashCode in hex. Without
   * that string the key starts with the dash: a DN hashing to 0x1a2b gives "-1a2b". Negative
   * hashes print as eight hex digits, so -1 gives "ffffffff".
   */
  public static String getIdCAFromCRL(X509CRL crl) throws Exception{
	  String dn = crl.getIssuerDN().toString();
	  String hex=CertificateParse.getAuthorityKeyIdAsString(crl);
	  if (hex==null)
		  hex="-"+Integer.toHexString(dn.hashCode());
	  else hex=hex+"-"+Integer.toHexString(dn.hashCode());
	  return hex;
  }

  /**
     * Verifica la firma della crl con la CA indicata; in caso di firma non valida
     * prova anche con la chiave della subca, ma ritorna comunque errore
     */
  public static int checkCRLStatus (X509Certificate cert_subca, X509Certificate certAuthority,X509CRL crl, String crl_name, Date data, boolean is_subca)throws Exception{
	  int iret = 0;

	  // certAuthority e' la CA che ha emesso la crl
	  try {
		  // Success with the issuing CA returns 0 at once; the subca key is tried only when this
		  // throws SignatureException.
		  crl.verify(certAuthority.getPublicKey());
		  if (is_subca)
			  CTLog.log3 ("crl " + crl_name + " relativa alla subca " + cert_subca.getSubjectDN() + " validata dalla CA " + certAuthority.getSubjectDN());
		  else
			  CTLog.log3 ("crl " + crl_name + " validata dalla CA " + certAuthority.getSubjectDN());
		  return iret;
	  }
	  catch(SignatureException ex) {
		  CTLog.log2 ("Errore verifica firma crl " + crl_name + ", emessa da " + certAuthority.getIssuerDN() + " " + ex.getMessage());
		  try {

			  // Any exception from this second check is swallowed, so its outcome shows only in
			  // the log.
			  crl.verify(cert_subca.getPublicKey());
			  CTLog.log3 ("Crl " + crl_name + " relativa alla subca " + cert_subca.getSubjectDN() + " validata dalla CA " + cert_subca.getSubjectDN());

		  } catch (Exception e){}
		  return parameters.CRL_NOT_TRUSTED;
	  } catch(Exception e) {
		  e.printStackTrace();
		  CTLog.log2 ("Errore verifica firma crl " + crl_name);
		  return parameters.CRL_NOT_TRUSTED;
	  }
  }

   /**
  * Cerca nello store un trust anchor valido per la crl, ne verifica la firma
  * e controlla le date di validita' della crl
  * @return 0 se la crl e' valida, altrimenti il codice di errore
  */
   public static int checkCRLStatus (X509CRL crl, String crl_name,CertsStore cs,Date data,String stato) throws Exception {
	 int iret = 0;
	 X509Certificate certAuthority = null;
	 
	 ArrayList<X509Certificate> listaCertificato = null;
	 String cafilenamepart = null;

	 // Ricerca della CA giusta per verificare la crl
	 cafilenamepart = getIdCAFromCRL(crl);
	 // The second argument is always "0". A null list is treated like an empty one and ends in
	 // CRL_ISSUER_NOT_TRUSTED.
	 listaCertificato = cs.getCertificate(cafilenamepart, "0", stato);

	 if(listaCertificato!=null){
		  for(X509Certificate certca1 : listaCertificato)
		  {
		        BigInteger ser = certca1.getSerialNumber();
	       		 String serial = ser.toString(16);
	       		 // hexDN only feeds the log path: key "-1a2b" with serial 255 gives "-1a2b-ff".
	       		 String hexDN = cafilenamepart+"-"+serial;
	        	 CTLog.log4("Trovato trust anchor per la crl "+crl_name+": "+parameters.PAR_CERTSSTORE +"/CA/"+cs.getCartella()+"/"+hexDN);
	             // Validity is tested at the current time, not at data. The first valid candidate
	             // wins, so store order decides which key verifies the CRL.
	             if(CertificateUtils.isValidOn( new Date(), certca1 )==0)
	             {
	                 CTLog.log3("Il trust anchor "+parameters.PAR_CERTSSTORE +"/CA/"+cs.getCartella()+"/"+hexDN+" e' VALIDO");
	                 iret = 0;
	                 certAuthority = certca1;
	                 break;
	             }
	             else{
	                 CTLog.log3("Il trust anchor "+parameters.PAR_CERTSSTORE +"/CA/"+cs.getCartella()+"/"+hexDN+" NON E' VALIDO");
	             }
		  }

      }

     if(certAuthority==null)
	 {
         iret = parameters.CRL_ISSUER_NOT_TRUSTED;
	         return iret;
	 }
     try
     {
     	// Any verification failure, not only a bad signature, returns CRL_NOT_TRUSTED before the
     	// dates are examined.
     	crl.verify(certAuthority.getPublicKey());
     	CTLog.log3 ("crl " + crl_name + " integra");
     }
     catch(Exception e)
     {
    	e.printStackTrace();
         CTLog.log2("The public key of ca certificate doesn't verify signature for crl " + crl_name);
         return parameters.CRL_NOT_TRUSTED;
     }

     java.util.Date next_up = crl.getNextUpdate();
     java.util.Date updated = crl.getThisUpdate();
     java.util.Date oggi = new java.util.Date();

     // data is an output: its time becomes nextUpdate before the date checks, so the caller gets
     // it even for an expired CRL.
     if(data != null)
         data.setTime(next_up.getTime());

     // before and after are strict, so a current time exactly equal to thisUpdate or nextUpdate
     // counts as valid.
     if(oggi.before(updated))
     {
         iret = parameters.CRL_NOT_YET_VALID;
         CTLog.log2("Crl " + crl_name + " not yet valid");
     }
     else if(oggi.after(next_up))
     {
         iret = parameters.CRL_EXPIRED;
         CTLog.log2("Crl " + crl_name + " EXPIRED on " + next_up);
     }
     else
     {
     	iret = 0;
     }

     return iret;
  }
 // funzione che crea un oggetto x509crl dallo stream di byte crl
  public static X509CRL makeX509CRL (InputStream crl)throws Exception
  {
		CertificateFactory cf = null;


			   // "NOBC" in any letter case selects the default X.509 provider. Any other value
			   // requires the "BC" provider to be registered, or getInstance throws.
			   if (parameters.PAR_CRLTYPE.equalsIgnoreCase("NOBC")==true)
				    cf = CertificateFactory.getInstance("X.509");
			   else
		            cf = CertificateFactory.getInstance("X.509","BC");

		   X509CRL Crl = (X509CRL)cf.generateCRL(crl);

	      return Crl;
	}

	/**
	   * Funzione che rende un oggetto x509crl dall' array di byte di una crl
	   */
  public static X509CRL makeX509CRL (byte[] crl)throws Exception
  {
	  CertificateFactory cf = null;

	            // Unlike the stream overload, this one ignores PAR_CRLTYPE and always uses "BC".
	            cf = CertificateFactory.getInstance("X.509", "BC");


	   X509CRL Crl = (X509CRL)cf.generateCRL(new ByteArrayInputStream(crl));

      return Crl;

  }
	public static X509CRL makeX509CRL (String path_crl) throws Exception
	{
		X509CRL crl = null;
		File fd = null;
		FileInputStream fis = null;

		fd = new File(path_crl);

		// A missing path yields null; an existing file that is not a parseable CRL still throws.
		if(!fd.exists())
		{
		    return null;
		}

		fis = new FileInputStream(fd);

		// finally closes the stream whether parsing succeeds or throws.
		try {
			crl = makeX509CRL(fis);
		} finally {
			fis.close();
		}

		return crl;
	}

	  /**
	   * Funzione che rende un oggetto x509crl dal file crl_name nella cartella dir,
	   * null se il file non esiste
	   */
	  public static X509CRL getCRLByName(String crl_name,String dir) throws Exception
	  {
		  X509CRL crl = null;
			File fd = null;

			// For example, dir "crl" and name "ca1.crl" give "crl/ca1.crl".
			String path_crl = dir+"/"+crl_name;
			fd = new File(path_crl);

			if(!fd.exists())
			{
			    return null;
			}
	
			crl = makeX509CRL(path_crl);
	
			return crl;
	  }

}
