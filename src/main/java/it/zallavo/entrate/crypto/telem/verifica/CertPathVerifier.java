/*
 * Assembles and checks X.509 certificate chains with the PKIX algorithms of the "BC" provider,
 * with revocation checking off throughout. One path builds a chain: the store's self-signed
 * certificates become trust anchors, and the builder searches the given intermediates for a route
 * to the target. The other validates a ready CertPath against a single root. getIntermediateCerts
 * collects non-self-signed CA certificates from a Store or list. sortCerts then orders them upward
 * from the user certificate's issuer, returning the first and last CA through one-element arrays.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Store;

public class CertPathVerifier {

    /**
     * The self-signed certificates for "0" become the anchors. The builder overload adds
     * certificate to intermediateCerts, so the caller's set is changed.
     */
    public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate certificate,Set intermediateCerts,CertsStore cs,
            Date data)
        throws CertPathBuilderException, GeneralSecurityException,
            InvalidAlgorithmParameterException, IOException
    {
        Set trustedRootCerts = null;

        trustedRootCerts = cs.getSelfSignedCertificates("0");

    	  
        PKIXCertPathBuilderResult verifiedCertChain =
            verifyCertificate(certificate, trustedRootCerts, intermediateCerts,data);

        return verifiedCertChain;
    }
    
    /**
     * Self-signed means the signature verifies with the certificate's own public key. Signature or
     * key mismatches give false, while algorithm, provider and encoding exceptions propagate.
     */
    private static boolean isSelfSigned(X509Certificate cert) throws CertificateException,
    NoSuchAlgorithmException, NoSuchProviderException {
	    try {
	        // Try to verify certificate signature with its own public key
	        PublicKey key = cert.getPublicKey();
	        cert.verify(key);
	        return true;
	    } catch (SignatureException sigEx) {
	        // Invalid signature --> not self-signed
	        return false;
	    } catch (InvalidKeyException keyEx) {
	        // Invalid key --> not self-signed
	        return false;
	    }
	}

    public static ArrayList getCertPathList (Store cs,X509Certificate[] lastCert,X509Certificate[] firstCert,X509Certificate user_cert)throws Exception {
        ArrayList certchain = getIntermediateCerts(cs,lastCert,firstCert,user_cert);
        return certchain;
    }

    public static ArrayList getCertPathList (List certificati,X509Certificate[] lastCert,X509Certificate[] firstCert,X509Certificate user_cert)throws Exception {
        ArrayList certchain = getIntermediateCerts(certificati,lastCert,firstCert,user_cert);
        return certchain;
    }

    public static CertPath getCertPath (List<? extends Certificate> certchain ,X509Certificate []rootCert)throws Exception{
        CertPath cp = null;
        // The path keeps list order, and PKIX validation expects the target certificate first and
        // the certificates nearest the root last.
        cp=CertificateFactory.getInstance("X.509", "BC").generateCertPath(certchain);
        return cp;
    }

    public static ArrayList getIntermediateCerts (Store cs,X509Certificate[] lastCert,X509Certificate[] firstCert,X509Certificate user_cert)
        throws CertStoreException, CertificateException,
        NoSuchAlgorithmException, NoSuchProviderException, IOException
    {

    	// A null selector makes the Bouncy Castle Store return every certificate it holds.
    	Collection<?> coll = cs.getMatches(null);
    	ArrayList list = new ArrayList(coll);
    	
    	return getIntermediateCerts(list, lastCert, firstCert, user_cert);

    }

    public static ArrayList getIntermediateCerts (List list,X509Certificate[] lastCert,X509Certificate[] firstCert,X509Certificate user_cert)
    	    throws CertStoreException, CertificateException,
    	        NoSuchAlgorithmException, NoSuchProviderException, IOException
    	    {
    	        ArrayList<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();

    	        
    	        Iterator it1 = list.iterator();
    	        
    	        X509Certificate cert = null;
    	        while (it1.hasNext())
    	        {
    	        	// Each entry is re-encoded and parsed again by makeX509Cert, whether it is a
    	        	// holder or an X509Certificate. Any other element type fails with
    	        	// ClassCastException.
    	        	Object o = it1.next();
                	if (o instanceof X509CertificateHolder){
                		X509CertificateHolder certHolder = (X509CertificateHolder)o;
                		cert = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
                	}
                	else{
                		cert = CertificateUtils.makeX509Cert(((X509Certificate)o).getEncoded());
                	}
    	        	// Self-signed CAs are logged and dropped here, so sortCerts sees only CA
    	        	// certificates that are not roots.
    	        	if (CertificateParse.isCA (cert))	     {
    	                if (isSelfSigned(cert)){
    	                	CTLog.log4("Scartato il certificato perche' root: "+cert.getSubjectDN());
    	                	continue;
    	                }

    	                if (CertificateParse.isCA (cert))
    	                    intermediateCerts.add(cert);
    	               }

    	        }
    	       // sortCerts needs at least one element, so with no intermediates the empty list
    	       // returns and lastCert/firstCert stay as the caller left them.
    	       if (intermediateCerts.size()>0){
    	    	   intermediateCerts = sortCerts(intermediateCerts,user_cert,lastCert,firstCert);
    	       }

    	        return  intermediateCerts;
    	    }

    public static PKIXCertPathValidatorResult verifyCertificate(
            CertPath cp,Date data_verifica,X509Certificate rootCert)
        throws java.security.NoSuchAlgorithmException, NoSuchProviderException,
        InvalidAlgorithmParameterException, CertPathValidatorException {
        PKIXCertPathValidatorResult result = null;

        Set<TrustAnchor> trust = new HashSet<TrustAnchor>();
    	trust.add(new TrustAnchor(rootCert, null));

     // Only rootCert is trusted, with no name constraints. Revocation is off, so this call does
     // not detect revoked certificates.
     CertPathValidator cpv = CertPathValidator.getInstance("PKIX", "BC");
     PKIXParameters param = new  PKIXParameters(trust);

     // la data corrente e' usata quando non e' indicata una data di verifica
     java.util.Date data_rif = new java.util.Date();
     // A null data_verifica means validation at the current time; otherwise every validity period
     // is checked at the given instant. A failed check throws CertPathValidatorException instead
     // of returning null.
     if (data_verifica==null)
    	 data_rif = new java.util.Date();
     else
    	 data_rif = data_verifica;
     param.setDate(data_rif);

     param.setRevocationEnabled(false);
     result =(PKIXCertPathValidatorResult)cpv.validate(cp, param);
        result.getPolicyTree();
        result.getPublicKey();

        return result;
    }
    public static PKIXCertPathBuilderResult verifyCertificate(
            X509Certificate cert,Set trustedRootCerts,
            Set<X509Certificate> intermediateCerts,Date dataverifica)
        throws GeneralSecurityException, CertPathBuilderException,
            InvalidAlgorithmParameterException, IOException
    { // Create the selector that specifies the starting certificate
       // The target is matched by issuer and serial number alone. setCertificateValid(null) drops
       // any date constraint from the match, leaving dates to setDate below.
       X509CertSelector selector = new X509CertSelector();
       selector.setSerialNumber(cert.getSerialNumber());
       selector.setIssuer(cert.getIssuerX500Principal().getEncoded());
       selector.setCertificateValid(null);

         // Create the trust anchors (set of root CA certificates)
       Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

       for (Iterator i = trustedRootCerts.iterator(); i.hasNext(); ) {
          X509Certificate trustedRootCert = (X509Certificate)i.next();

          
    	   trustAnchors.add(new TrustAnchor(trustedRootCert, null));
       }


       // The target joins the intermediates so the builder's CertStore can find it through the
       // selector; this mutates the caller's set.
       intermediateCerts.add(cert);
       CollectionCertStoreParameters params = new CollectionCertStoreParameters(intermediateCerts);
       CertStore store = CertStore.getInstance("Collection", params);

       PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors,selector);

       pkixParams.setRevocationEnabled(false);
       pkixParams.addCertStore(store);
       // A null dataverifica makes PKIXParameters use the current time. If no chain reaches an
       // anchor, build throws CertPathBuilderException.
       pkixParams.setDate(dataverifica);

       CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");

       PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
           builder.build(pkixParams);
       return result;
    }
    
    /**
     * Ordina le CA partendo dall'emittente del certificato utente e risalendo
     * la catena; in lastCert e firstCert restituisce l'ultima e la prima CA trovate
     */
    
    public static ArrayList sortCerts(ArrayList <X509Certificate>certs,X509Certificate user_cert,X509Certificate[] lastCert,X509Certificate[] firstCert)
    {
    	// firstCert stays null in the long path when no certificate has user_cert's issuer as
    	// subject.
    	firstCert[0] = null;
    	// With one CA the list returns unchanged and that CA is both first and last, without
    	// checking that it issued user_cert. An empty list throws here.
    	if (certs.size()<2){
    		lastCert[0] = certs.get(0);
    		firstCert[0] = certs.get(0);
    		return certs;
    	}
        java.security.Principal issuer_dn;
        X509Certificate cert,firstcert_orig;
        ArrayList <X509Certificate> retList = new ArrayList<X509Certificate>(certs.size());

        firstcert_orig = user_cert;

        issuer_dn = firstcert_orig.getIssuerX500Principal();
        boolean stop = false;
        int len = certs.size();
        int count =0;
        // Each round finds the certificate whose subject equals the current issuer DN, appends it
        // and moves on to its issuer; a round with no match ends the loop. Suppose the user
        // certificate's issuer is SubCA, SubCA's issuer is Inter, and Inter's is a dropped root.
        // Then [Inter, SubCA, Other] gives [SubCA, Inter], and Other is omitted.
        while(!stop)
        {
        	boolean trovato = false;
        	for(int j=0;j<len;j++)
        	{
        		cert = certs.get(j);

                // una CA gia' nella lista chiude la catena (certificazione incrociata)
                if(!issuer_dn.equals(cert.getSubjectX500Principal()) || retList.contains(cert))
                {
                	trovato = false;
                    continue;
                }
                    // Skipping certificates already added keeps the loop finite: each round adds a
                    // new one, so there are at most len+1 rounds.
                    retList.add(cert);

                    issuer_dn = cert.getIssuerX500Principal();

                    lastCert[0]=cert;
                    trovato = true;
                    // count numbers the rounds, so firstCert is the direct issuer of user_cert.
                    // lastCert is overwritten each round and ends as the topmost CA found.
                    if (count==0)
                        firstCert[0]=cert;
                    break;
                }
            count++;
            if (!trovato){
            	stop = true;
            }
        }
        stampaListaOrdinata(retList);
        return retList;
    }
    
    /**
     * Logs each CA subject with its zero-based position at level 5.
     */
    public static void stampaListaOrdinata (ArrayList<X509Certificate> list){
    	for (int j=0;j<list.size();j++) {
    		CTLog.log5 ("CA "+j+" nel certpath : "+list.get(j).getSubjectX500Principal().getName());
    	}
    }
}
