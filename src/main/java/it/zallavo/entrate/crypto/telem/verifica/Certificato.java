/*
 * Validates an X.509 signer certificate for a signature checker and turns each outcome into coded
 * checks and readable messages. Trust lookup starts in trovaCA, which asks the CertsStore for
 * candidate issuers and keeps the first one whose validity window covers the reference date.
 * trovaCAValida then checks that issuer's signature on cert directly. The certpath variant instead
 * runs path validation against that anchor and checks each intermediate's revocation through
 * readStatus, which uses a CRL and falls back to OCSP when no distribution point exists. Every
 * step writes into the Checks object of the shared Risultati and overwrites earlier values, so the
 * checks must run before the getErrors family reads those codes back as paired message and code
 * vectors.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public abstract class Certificato
{
    /**
     * Defaults to true. Only the (String, Boolean) constructor copies crl_check into it; the
     * certificate constructor leaves it at true. CRLCheckenbled exposes it, and none of the
     * revocation methods below read it.
     */
    protected boolean CRLCHECKENABLE             = true;
    /**
     * This is the certificate under validation. trovaCAValida, checkCertificateTrust, the certpath
     * check and verificaIntegrita all act on it. verificaIntegrita treats null as a missing signer
     * certificate.
     */
    protected X509Certificate cert               = null;
    protected X509Certificate cert_authority     = null;
    protected String policy;
    /**
     * Store of CA certificates and CRL access, resolved per folder through CertsStore.getInstance.
     * trovaCA answers CA_NOT_TRUSTED when it is null, and certificateStatus hands it to
     * GestioneAccessoCRL for CRL retrieval.
     */
    protected CertsStore certsstore              = null;
    /**
     * Folder name of the store. Besides selecting the store, it is written into trust-anchor log
     * paths. On success it is copied into the results by setCartellaCertStore.
     */
    protected String cartella                    = null;
    protected String tipo                        = "";
    /**
     * Identifier set through setId and printed in trovaCA's not-found log lines. The certpath
     * method computes its own local of the same name and does not read this field.
     */
    protected String hex                         = "";
    /**
     * Set only by trovaCAValida, and only after the issuer signature check passes. It holds the id
     * string that trovaCA built, including every serial it appended.
     */
    private String issuer_id                     = "";
    /**
     * Country part of the issuer DN, normalised to "" when the DN has none. checkCertificateTrust
     * fills it from the CA subject when it is still empty. It is inserted into the anchor path
     * logged by trovaCA.
     */
    protected String country                     = "";

    public abstract String leggiIDSigner() ;
    public abstract boolean KUCheck(Risultati r) throws Exception;
    public abstract void Check(Risultati r) throws Exception;

    public Certificato() {}

    /**
     * Binds the certificate, resolves the store for the folder and extracts the issuer country.
     * crl_check is not stored here, so CRLCHECKENABLE stays true. cert must be non-null because
     * its issuer DN is read at once.
     */
    public Certificato(X509Certificate certif,String _cartella,Boolean crl_check) throws Exception
    {
        cert        = certif;
        cartella    = _cartella;
        certsstore  = CertsStore.getInstance(_cartella);
        // getPartFromDN can return null when there is no C attribute. The null is turned into ""
        // just below, so later concatenation and the equals test in checkCertificateTrust always
        // see a string.
        country     = CertificateParse.getPartFromDN(cert.getIssuerDN().toString(),"C");
        
        if (country == null)
            country = "";
    }

    /**
     * Stores the identifier used in log lines. The no-argument method named setId on the next line
     * is the matching getter and returns hex.
     */
    public void setId(String _hex) { hex=_hex; }
    public String setId() { return hex;}


    /**
     * Builds an instance without a certificate and honours crl_check. cert stays null here, so
     * verificaIntegrita records a missing certificate, and trovaCAValida or readInfo callers need
     * cert set first.
     */
    public Certificato(String _cartella,Boolean crl_check) throws Exception
    {
        cartella            = _cartella;

        CRLCHECKENABLE      = crl_check;
        certsstore          = CertsStore.getInstance(_cartella);
    }

    /**
     * Returns true when CertificateParse finds an AuthorityKeyIdentifier and false when it returns
     * null. readInfo maps the result to the AKI check and its AUTHORITY_KEY_IDENTIFIER_NOT_FOUND
     * code.
     */
    public static boolean getAKI(X509Certificate certificato) throws Exception
    {
        boolean flag = true;


        byte[] aki = CertificateParse.getAuthorityKeyId(certificato);
        if (aki == null)
        {
            flag = false;
        }

        return flag;
    }


    public CertsStore getCertstore() { return certsstore; }

    public X509Certificate getCertificato() {return cert;}

    public boolean CRLCheckenbled() {return CRLCHECKENABLE;}

    /**
     * Re-resolves certsstore from the cartella field. After the no-argument constructor, cartella
     * is still null at this point unless it was assigned.
     */
    public void init() throws Exception { certsstore = CertsStore.getInstance(cartella); }


    /**
     * Only the store is replaced. The cartella field keeps its old value, and that field is the
     * one used by the log messages and by setCartellaCertStore.
     */
    public void setCartella(String cartella) throws Exception
    {
        certsstore = CertsStore.getInstance(cartella);

    }


    /**
     * Resolves every folder that CertStorePool lists for policy pol into a store, in the pool's
     * order. It returns null when getCartelle returns null, and an empty array when the list is
     * empty.
     */
    public static CertsStore[] getCertStores(String pol) throws Exception
    {
        CertsStore[] certsstores = null;
        String[] dirs = CertStorePool.getCartelle(pol);

        if (dirs == null) return null;

        int len = dirs.length;

        certsstores = new CertsStore[len];

        for (int i=0;i<len;i++)
        {
            certsstores[i] = CertsStore.getInstance(dirs[i]);
        }



        return certsstores;
    }

    /**
     * Cerca nel certstore le CA emittenti del certificato e valuta se almeno una e' temporalmente valida.
     * @param risultati Riferimento al contenitore dei risultati
     * @param certtovalidate il certificato da validare
     * @param id_cert l'id della CA, a cui viene aggiunto il seriale della CA esaminata
     * @return 0 se trovata una CA valida, 89 se non trovata, altrimenti il codice di scadenza dell'ultima CA esaminata
     */
    public int trovaCA(Risultati risultati,X509Certificate certtovalidate,String[] id_cert) throws Exception
    {
        // Starts at 1, but every path below overwrites it: a non-empty list runs the loop at least
        // once, and the other branches set CA_NOT_TRUSTED. So 1 is never returned.
        int iret = 1;
        ArrayList<X509Certificate> listaCertificato = null;

        if (certsstore !=null)
        {
            // viene ricercato un certificato di CA valida nel certstore a partire dall'issuerdn del certificato da validare
            listaCertificato = CertificateUtils.getCACertificate(certtovalidate,certsstore,id_cert);

            if (listaCertificato != null)
            {
                int count = listaCertificato.size();

                if (count != 0)
                {
                    // Candidates are tried in list order, and the loop stops at the first one
                    // valid at the reference date. If none is valid, iret keeps the expiry code of
                    // the last candidate tried, because each failure overwrites it.
                    Iterator iterator = listaCertificato.iterator();

                    while(iterator.hasNext())
                    {
                        X509Certificate certca = (X509Certificate) iterator.next();
                        BigInteger ser = certca.getSerialNumber();
                        String serial = ser.toString(16);

                        // Appends the hex serial of every CA examined, not only the accepted one.
                        // For example, id "X" with a failing CA of serial 255 and an accepted CA
                        // of serial 4096 leaves "X-ff-1000", which trovaCAValida stores as
                        // issuer_id.
                        id_cert[0] = id_cert[0] + "-" +serial;

                        // checkCAExpiration also writes the issuer validity dates and the signer
                        // trust flags into risultati. After the loop, those values describe the
                        // last CA examined.
                        int ret = checkCAExpiration(certca,risultati);

                        if (ret == 0)
                        {
                            // The two branches only avoid a doubled slash between cartella and
                            // country in the logged anchor path. cartella must be non-null once a
                            // candidate list is found, since endsWith is called on it.
                            if (cartella.endsWith("/"))
                                CTLog.log3("Il trust anchor "+parameters.PAR_CERTSSTORE+"/CA/"+cartella+country+"/"+id_cert[0]+" e' VALIDO");
                            else
                                CTLog.log3("Il trust anchor "+parameters.PAR_CERTSSTORE+"/CA/"+cartella+"/"+country+"/"+id_cert[0]+" e' VALIDO");

                            // The chosen anchor is published through the results. trovaCAValida
                            // and the certpath check read it back with getIssuerCert rather than
                            // receiving it as a return value.
                            risultati.setIssuerCert(certca);
                            iret = 0;
                            break;
                        }
                        else
                        {
                            iret = ret;
                            if (cartella.endsWith("/"))
                                CTLog.log3("Il trust anchor "+parameters.PAR_CERTSSTORE+"/CA/"+cartella+country+"/"+id_cert[0]+" NON E' VALIDO");
                            else
                                CTLog.log3("Il trust anchor "+parameters.PAR_CERTSSTORE+"/CA/"+cartella+"/"+country+"/"+id_cert[0]+" NON E' VALIDO");
                        }
                    }
                }
                else {iret = parameters.CA_NOT_TRUSTED; CTLog.log3("La lista delle CA che rispondono ai criteri e' vuota");}
            }
            else // CA NON TROVATA
            {
                CTLog.log3("trust anchor non trovato per "+hex);
                iret = parameters.CA_NOT_TRUSTED;
            }
        }
        else // CA NON TROVATA
        {
            CTLog.log3("trust anchor non trovato per "+hex+": certstore null");
            iret = parameters.CA_NOT_TRUSTED;
        }

        CTLog.log6("=========Fine ricerca di una CA Attendibile");

        return iret;
    }

    /**
     * Validates cert through the intermediates in lista_certs_subca up to an anchor found for
     * lastintermediatecertAuthority, then checks the revocation status of each intermediate.
     * Returns 0 when all pass, otherwise a trust, path or revocation code, mirrored in the signer
     * trust and CRL checks.
     */
    public int trovaCAValidaNelCertPathEValidaCert(Risultati risultati,ArrayList<?> lista_certs_subca,X509Certificate lastintermediatecertAuthority) throws Exception
    {
        Checks vc = null;
        vc = risultati.getVerifyChecks();
        int iret = 0;
        String id_cert[] = new String[1];
        // Local subject key id of cert, used only in log lines. It shadows the hex field, so log
        // output here differs from trovaCA's.
        String hex = CertificateParse.getSubjectKeyIdAsString(cert);

        RisultatiVerifica ris = (RisultatiVerifica) risultati;

        if (risultati instanceof RisultatiVerifica)
        {
            if (lastintermediatecertAuthority != null)
            {
                X509Certificate certAuthority = null;

                // viene ricercato un certificato di CA valida nel certstore a partire dall'ultima subca del certpath

                iret = trovaCA(risultati,lastintermediatecertAuthority,id_cert);

                CTLog.log6("=========Eseguito controllo dell'attendibilita' dell'ultima subca del certpath");

                // On failure, the specific code from trovaCA (no store, no candidate, or CA out of
                // its validity window) is stored as the trust code, and the path is not validated.
                if (iret !=0) // CA non trovata o non valida
                {

                    vc = ris.getVerifyChecks();
                    vc.setSignerTrustCheck(1);
                    vc.setSignerTrustCodeCheck(iret);
                }


                else // CA trovata
                { // valida certificate path
                    certAuthority = risultati.getIssuerCert();
                    // Reset to 1 so that only a completed path validation sets it to 0. Each catch
                    // below then replaces it with its own code.
                    iret = 1;

                    try
                    {
                        // The CA found in the store is the only anchor. The intermediates go in as
                        // an unordered set, and validation runs at the date from
                        // getVerificaRispettoA rather than at the current time.
                        Set<X509Certificate> trustAnchors = new HashSet<X509Certificate>();
                        trustAnchors.add(certAuthority);
                        Set intcerts =  new HashSet<>(lista_certs_subca);

                        CertPathVerifier.verifyCertificate(cert,trustAnchors,intcerts,risultati.getVerificaRispettoA());

                        iret = 0;

                        CTLog.log3("Validazione certpath verifica della firma del certificato OK per "+hex);

                        CTLog.log6("=========Eseguita la validazione della firma dei certificati nel certpath");

                    }
                    catch (NoSuchAlgorithmException e2){iret = parameters.CERTIFICATE_NOT_TRUSTED;CTLog.log3("ERRORE validazione certpath("+cartella+"): "+e2.getMessage()+" "+e2.getCause());}
                    catch (NoSuchProviderException e){iret = parameters.CERTIFICATE_NOT_TRUSTED;CTLog.log3("ERRORE validazione certpath("+cartella+") per "+hex+": "+e.getMessage()+" "+e.getCause());}
                    catch (InvalidAlgorithmParameterException e2){iret = parameters.CERTIFICATE_NOT_TRUSTED;CTLog.log3("ERRORE validazione certpath("+cartella+") per "+hex+": "+e2.getMessage()+" "+e2.getCause());}
                    catch (CertPathValidatorException e2)
                    {
                        iret = parameters.CERTIFICATE_NOT_TRUSTED;
                        CTLog.log3("ERRORE validazione certpath ("+cartella+") per "+hex+": "+e2.getMessage()+" "+e2.getCause());
                    }
                    catch (CertPathBuilderException e2)
                    {
                        // A path-building failure returns 1 at once and skips the flag updates
                        // below. The signer trust check therefore keeps the 0 that
                        // checkCAExpiration wrote for the accepted anchor.
                        e2.printStackTrace();
                        CTLog.log6("=========Eseguito controllo della firma del certificato e delle subca nel certpath ad eccezione della CA trovata nel CertStore");
                        return 1;
                    }

                    catch(Exception e2)
                    {
                        // Any other exception is reported as CERTIFICATE_NOT_TRUSTED and not
                        // propagated, so the caller always receives a code from this block.
                        e2.printStackTrace();
                        iret = parameters.CERTIFICATE_NOT_TRUSTED;
                        CTLog.log3("Altri errori("+cartella+") per "+hex+": "+e2.getMessage()+" "+e2.getCause());
                    }

                    if (iret !=0) // errore
                    {

                        vc = ris.getVerifyChecks();
                        vc.setSignerTrustCheck(1);
                        vc.setSignerTrustCodeCheck(iret);
                    }
                    else
                    {

                        vc = risultati.getVerifyChecks();
                        vc.setSignerTrustCheck(0);
                        vc.setSignerTrustCodeCheck(0);
                        // The store folder is recorded only after the path validates. A later
                        // revoked intermediate still leaves it set.
                        ris.setCartellaCertStore(cartella);

                        int size = lista_certs_subca.size();
                        // Every certificate in this loop is an intermediate CA, so readStatus maps
                        // a revocation to the CA-revoked code and never to the hold code.
                        boolean is_ca = true;

                        for (int i = 0 ;i < size;i++ )
                        {
                            X509Certificate subca_son = (X509Certificate) lista_certs_subca.get(i);

                            CTLog.log3("Richiesta la validazione dello stato di revoca del certificato della subca "+(i+1)+" "+subca_son.getSubjectDN());

                            // The code treats element i+1 as the issuer of element i, and the
                            // store anchor as the issuer of the last element. For a list [A, B], A
                            // is checked against B, and B against the anchor.
                            if (i == size-1)
                                this.readStatus(subca_son,certAuthority,risultati,null,is_ca);

                            else
                            {

                                X509Certificate subca_father = (X509Certificate) lista_certs_subca.get(i+1);

                                this.readStatus(subca_son,subca_father,risultati,null,is_ca);
                            }
                            // una subca revocata interrompe la validazione del certpath
                            if (vc.getCRLCodeCheck() != 0)
                            {
                                // readStatus resets the CRL code before each check, so a nonzero
                                // value belongs to this intermediate. The vc code is read instead
                                // of readStatus's return value because the OCSP outcome is stored
                                // only there. The loop stops at the first failure, leaving later
                                // intermediates unchecked.
                                iret = vc.getCRLCodeCheck();
                                break;
                            }
                        }

                        CTLog.log6("=========Eseguito controllo dello stato di revoca delle subca nel certpath ad eccezione della CA trovata nel CertStore");
                    }
                }
            }
            else
            {
                // la chain dei certificati e' rotta vuota
                iret = parameters.LAST_CA_NOT_FOUND;
                // Without a last intermediate, no anchor can be searched. The check is marked
                // failed with LAST_CA_NOT_FOUND and no store lookup happens.
                ris.getVerifyChecks().setSignerTrustCodeCheck(iret);
                ris.getVerifyChecks().setSignerTrustCheck(1);
            }
        }

        CTLog.log6("=========Fine validazione del certpath");

        return iret;
    }




    public String getIssuer_id() {
        return issuer_id;
    }



    public void setIssuer_id(String issuer_id) {
        this.issuer_id = issuer_id;
    }



    /**
     * Entry point that takes the chain and its last element from a RisultatiVerifica. Any other
     * results type is logged and answered with 1, without touching the checks.
     */
    public int trovaCAValidaNelCertPathEValidaCert(Risultati risultati) throws Exception
    {
        int iret = 1;
        RisultatiVerifica ris = null;

        if (risultati instanceof RisultatiVerifica)
        {

            ris  = (RisultatiVerifica) risultati;

            X509Certificate lastintermediatecertAuthority = ris.getLastPathCert();

            ArrayList certpath = ris.getCertPath();

            iret = this.trovaCAValidaNelCertPathEValidaCert(risultati,certpath,lastintermediatecertAuthority);
        }
        else
        {
            CTLog.log3("ERRORE di validazione del CertPath: atteso un oggetto di tipo RisultatiVerifica");
        }


        return iret;
    }




    /**
     * Valuta se la CA rispetta il criterio attendibilita'. Se si' valuta se la CA e' scaduta o no e la verifica della firma della CA sul certificato di USER.
     * @param data la data di riferimento
     */
    public int trovaCAValida(Risultati risultati,Date data) throws Exception
    {
        Checks vc = risultati.getVerifyChecks();
        int iret = 0;
        RisultatiVerifica verifica = null;
        RisultatiVerificaMarca marca = null;

        // Only the signature and timestamp results types are accepted; anything else returns 1
        // with no checks set. The typed locals only gate the type, and the work below goes through
        // risultati.
        if (risultati instanceof RisultatiVerifica)
        {
            verifica = (RisultatiVerifica) risultati;
        }
        else if (risultati instanceof RisultatiVerificaMarca)
        {
            marca = (RisultatiVerificaMarca) risultati;
        }
        else
        {
            return 1;
        }

        // One-element holder that trovaCA extends with serials. On full success, its content
        // becomes issuer_id.
        String id_cert[] = new String[1];

        X509Certificate certAuthority = null;

        // viene ricercato un certificato di CA valida nel certstore a partire dall'issuerdn del certificato da validare
        iret = trovaCA(risultati,cert,id_cert);

        // The stored trust code is always CA_NOT_TRUSTED here, even when trovaCA returned a CA
        // expiry code. The method's return value keeps the specific code.
        if (iret !=0) // CA non trovata o non valida
        {
            vc.setSignerTrustCheck(1);
            vc.setSignerTrustCodeCheck(parameters.CA_NOT_TRUSTED);
        }
        else if (iret == 0)
        { // CA trovata
            certAuthority = risultati.getIssuerCert();
            // valida firma certificato
            iret = this.checkCertificateTrust(certAuthority,risultati,id_cert);
            Risultati ris = null;
            ris = risultati;

            if (iret !=0) // errore
            {
                vc = ris.getVerifyChecks();
                vc.setSignerTrustCheck(1);
                vc.setSignerTrustCodeCheck(iret);
            }
            else
            {
                vc.setSignerTrustCheck(0);
                vc.setSignerTrustCodeCheck(0);
                ris.setCartellaCertStore(cartella);
                // issuer_id changes only when both the anchor lookup and the signature check
                // succeed; failures leave the previous value.
                issuer_id = id_cert[0];
            }
        }

        CTLog.log6("=========Eseguito il controllo della firma del certificato");

        return iret;
    }


    /**
     * Builds a comma-separated list of the KeyUsage names whose flag is set, in bit order 0 to 8
     * as defined for the X.509 KeyUsage extension. Flags true at indices 0 and 2 give
     * "digitalSignature,keyEncipherment", and all false give "". The array needs at least 9
     * elements.
     */
    public static String getKU(boolean flags[])
    {
        String Tipo = "";
        if (flags[0] == true)
        {
            // The empty-string test decides whether a comma separator is needed. The same test
            // repeats for each of the nine bits, so names keep bit order.
            if (Tipo.equals(""))
                Tipo = "digitalSignature";
            else
                Tipo = Tipo+",digitalSignature";

        }

        if (flags[1] == true)
        {
            if (Tipo.equals(""))
                Tipo = "nonRepudiation";
            else
                Tipo = Tipo+",nonRepudiation";

        }
        if (flags[2] == true)
        {
            if (Tipo.equals(""))
                Tipo = "keyEncipherment";
            else
                Tipo = Tipo+",keyEncipherment";
        }
        if (flags[3] == true)
        {
            if (Tipo.equals(""))
                Tipo = "dataEncipherment";
            else
                Tipo = Tipo+",dataEncipherment";

        }
        if (flags[4] == true)
        {
            if (Tipo.equals(""))
                Tipo = "keyAgreement";
            else
                Tipo = Tipo+",keyAgreement";

        }
        if (flags[5] == true)
        {
            if (Tipo.equals(""))
                Tipo = "keyCertSign";
            else
                Tipo = Tipo+",keyCertSign";

        }
        if (flags[6] == true)
        {
            if (Tipo.equals(""))
                Tipo = "cRLSign";
            else
                Tipo = Tipo+",cRLSign";

        }
        if (flags[7] == true)
        {
            if (Tipo.equals(""))
                Tipo = "encipherOnly";
            else
                Tipo = Tipo+",encipherOnly";

        }
        if (flags[8] == true)
        {
            if (Tipo.equals(""))
                Tipo = "decipherOnly";
            else
                Tipo = Tipo+",decipherOnly";

        }

        return Tipo;
    }

    /**
     * Controlla la validita' temporale del certificato, la presenza dell'AuthorityKeyIdentifier e ne legge il keyusage.
     * @param risultati Riferimento al contenitore dei risultati di FIRMAVERIFICA
     * @param certificato Certificato di FIRMA in formato X509Certificate
     */
    public static void readInfo(Risultati risultati,X509Certificate certificato) throws Exception
    {

        Checks vc = null;
        vc = risultati.getVerifyChecks();
        // Holds the same instant as notAfter and is used as the upper bound of the validity
        // window.
        Date validita = new Date();


        validita.setTime(certificato.getNotAfter().getTime());

        // controllo sulla scadenza temporale
        Date verificarispettoA = risultati.getVerificaRispettoA();

        // notBefore is tested first, so a date before the window reports not-yet-valid. before and
        // after are strict, so a reference date exactly equal to either bound counts as valid.
        if (verificarispettoA.before(certificato.getNotBefore()))
        {
            vc.setCertificateValidityCodeCheck(parameters.CERTIFICATE_NOT_YET_VALID);
            vc.setCertificateValidityCheck(1);
        }
        else if (verificarispettoA.after(validita))
        {
            vc.setCertificateValidityCheck(1);
            vc.setCertificateValidityCodeCheck(parameters.CERTIFICATE_EXPIRED);
        }
        else
        {
            vc.setCertificateValidityCheck(0);
            vc.setCertificateValidityCodeCheck(0);
        }

        Date data_cert_end_val = certificato.getNotAfter();
        // Both validity bounds are stored whatever the outcome. getErrors appends the end date to
        // the expired message, and getErrorsIfCertNotTrusted appends the start date for
        // not-yet-valid.
        risultati.setSignerEndValidity(data_cert_end_val);
        risultati.setSignerInitValidity(certificato.getNotBefore());

        CTLog.log6("=========Eseguito il controllo della scadenza del certificato");

        boolean ret = getAKI(certificato);
        //check authoritykeyidenfifier
        if (ret) // ok
        {
            vc.setAuthorityKeyIdentifierCheck(0);
            vc.setAuthorityKeyIdentifierCodeCheck(0);
        }
        else
        {
            vc.setAuthorityKeyIdentifierCheck(1);
            vc.setAuthorityKeyIdentifierCodeCheck(parameters.AUTHORITY_KEY_IDENTIFIER_NOT_FOUND);
        }

        CTLog.log6("=========Eseguito il controllo sulla presenza dell'AKI nel certificato");

        boolean flags[] = certificato.getKeyUsage();

        // getKeyUsage returns null when the extension is absent, and that case is stored as "".
        // Only the names are recorded here; the key usage code check is left to other code.
        String Tipo = flags == null ? "" : getKU(flags);


        risultati.setKeyUsage(Tipo);
    }


    /**
     * Controlla lo stato di revoca del certificato
     * @param certificato Certificato di FIRMA in formato X509Certificate
     * @param risultati Riferimento al contenitore dei risultati di FIRMAVERIFICA
     */
    public int readStatus(X509Certificate certificato,X509Certificate certificato_padre,Risultati risultati,X509CRL crl,boolean is_ca) throws Exception
    {
        X509CRLEntry entry = null;
        Checks vc = null;
        vc = risultati.getVerifyChecks();
        int iret = 1;


        // Revocation is judged at the reference date held in the results, so a certificate revoked
        // after the signing date can still pass.
        Date data = risultati.getVerificaRispettoA(); // data di riferimento di validazione

        //controllo sulla revoca
        {
            // The CRL check is reset to passing before each evaluation. This is what lets the
            // certpath loop read vc after every call and attribute a nonzero code to the
            // certificate just checked.
            vc.setCRLCheck(0);
            vc.setCRLCodeCheck(0);

            // One-element array used as an output parameter, so that a CRL fetched by
            // certificateStatus is available for the serial lookup below.
            X509CRL[] crl_new = new X509CRL[1];

            // With no CRL given, one is fetched and then checked for the expired-certificate
            // extension. With a CRL given, only the extension check runs.
            if (crl == null)
            {
                iret = this.certificateStatus(certificato,certificato_padre,risultati,data,crl_new,is_ca);

            }
            else
            {
                iret = certificateStatus(certificato,certificato_padre,crl,risultati,data);
                crl_new[0] = crl;
            }

            boolean res = true;

            // Only a CRL that passed those steps is searched for the serial. Any other code goes
            // to the OCSP or error branch below.
            if (iret == 0)
            {
                try
                {
                    // A failure while looking up the entry returns CRL_PARSING_ERROR at once. The
                    // CRL check then keeps the 0 set above, so only the return value carries the
                    // error.
                    entry = crl_new[0].getRevokedCertificate(certificato.getSerialNumber());
                    res = (entry == null ? false : true);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    CTLog.log2("ERRORE CRL: "+e.getMessage()+", "+crl_new[0].getIssuerDN()+" "+risultati.getCrlsString()+" crl size: "+crl_new[0].getEncoded().length);

                    return parameters.CRL_PARSING_ERROR;
                }

                if (res )
                {
                    // il certificato e' presente nella CRL
                    if (entry == null)
                    {
                        iret = 1;
                        CTLog.log2("ERRORE lettura entry crl: NULL");

                        return iret;
                    }

                        boolean is_sospeso = false;

                        if (entry.hasExtensions()) // motivo della revoca
                        {
                            int reason = 0;

                            byte [] ext = entry.getExtensionValue("2.5.29.21");

                            if (ext != null)
                            {
                                DEROctetString temp = (DEROctetString) ASN1Primitive.fromByteArray(ext);

                                byte data_temp [] =  temp.getOctets();

                                ASN1Enumerated temp2 = (ASN1Enumerated) ASN1Primitive.fromByteArray(data_temp);

                                BigInteger big2 = temp2.getValue();
                                // The values follow the standard CRLReason list. Code 6,
                                // certificateHold, is the only one that changes the outcome; the
                                // others are only logged.
                                int c = big2.intValue();

                                switch(c)
                                {
                                case 1:
                                    CTLog.log3("Revocation Reason code: keyCompromise(1)");
                                    break;
                                case 2:
                                    CTLog.log3("Revocation Reason code: CACompromise(2)");
                                    break;
                                case 3:
                                    CTLog.log3("Revocation Reason code: affiliationChanged(3)");
                                    break;
                                case 4:
                                    CTLog.log3("Revocation Reason code: superseded(4)");
                                    break;
                                case 5:
                                    CTLog.log3("Revocation Reason code: cessationOfOperation(5)");
                                    break;
                                case 6:
                                    is_sospeso = true;
                                    CTLog.log3 ("Revocation Reason code: sospeso(6)");
                                    break;

                                case 8:
                                    CTLog.log3("Revocation Reason code: removeFromCRL(8)");
                                    break;
                                case 0:
                                    CTLog.log3("Revocation Reason code: "+reason+" unspecified(0)");
                                    break;

                                default:
                                    CTLog.log3("Revocation Reason code: non specificato(7)");
                                    break;
                                }
                            }
                        }


                        Date datarev = entry.getRevocationDate();
                        risultati.setRevocationDate(entry.getRevocationDate());

                        // Revocation counts only when the reference date is strictly after the
                        // revocation date. A signature checked at a date before or equal to the
                        // revocation leaves the certificate good, with iret 0.
                        if (data.after(datarev))
                        {
                            // data di riferimento successiva alla data di revoca
                            if (is_ca)
                                iret = parameters.CERTIFICATE_CA_REVOKED;
                            else
                            {
                                // An end-entity certificate on hold gets CERTIFICATE_HOLD instead
                                // of CERTIFICATE_REVOKED. A CA is reported as CA-revoked whatever
                                // the reason.
                                iret = parameters.CERTIFICATE_REVOKED;

                                if (is_sospeso)
                                    iret = parameters.CERTIFICATE_HOLD;
                            }
                        }
                        else
                        {
                            iret = 0;
                        }

                        if (iret !=0)
                        {
                            vc.setCRLCheck(1);
                            vc.setCRLCodeCheck(iret);
                        }
                        else
                        {
                            vc.setCRLCheck(0);
                            vc.setCRLCodeCheck(0);
                        }
                }
                else
                {
                    vc.setCRLCheck(0); // valore 0 anche perche' la CRL e' ok, ma non e' presente il certificato in CRL
                    vc.setCRLCodeCheck(0);
                }

                CTLog.log6("=========Eseguito il controllo dello stato di revoca sulla CRL");
            }
            else
            {
                // ocsp
                if (iret == parameters.MISSING_CDP)
                {
                    // ocsp
                    OcspHelper helper = new OcspHelper(certificato.getEncoded(),certificato_padre.getEncoded());

                    // OCSP is tried only when the certificate has no CRL distribution point.
                    // certificato_padre must be non-null, since its encoding is passed to the
                    // helper.
                    int ret = helper.checkCertificateStatus(certificato,certificato_padre);

                    // In this branch, only the GOOD outcome changes iret. For the other outcomes
                    // the method still returns MISSING_CDP and the real status lives in the CRL
                    // check, which is why callers read vc.
                    switch(ret)
                    {
                    case(parameters.CERTIFICATE_OCSP_HOLD): // sospeso
                    case(parameters.CERTIFICATE_OCSP_REVOKED): // revocato o sospeso
                    {
                        vc.setCRLCheck(1);
                        boolean sospeso = helper.isSospeso();


                        if (is_ca)
                        {
                            vc.setCRLCodeCheck(parameters.CERTIFICATE_CA_REVOKED);
                        }
                        else
                        {
                            if (sospeso)
                                vc.setCRLCodeCheck(parameters.CERTIFICATE_HOLD);
                            else
                                vc.setCRLCodeCheck(parameters.CERTIFICATE_REVOKED);
                        }

                        // The OCSP revocation time is stored so the error messages can append it,
                        // just like the CRL entry date above.
                        risultati.setRevocationDate(helper.getDataRevoca());
                        break;
                    }
                    case(parameters.CERTIFICATE_OCSP_GOOD): // certificato valido
                    {
                        vc.setCRLCheck(0);
                        vc.setCRLCodeCheck(0);
                        iret = 0;
                        break;
                    }

                    case(parameters.MISSING_OCSP_URL):
                    {
                        // In this branch iret is always MISSING_CDP, so for a CA the inner test
                        // fails and nothing is flagged, leaving the CRL check at 0. An end-entity
                        // certificate with neither a distribution point nor an OCSP URL is flagged
                        // with MISSING_CDP.
                        if (is_ca)
                        {
                            if (iret != parameters.MISSING_CDP)
                            {
                                vc.setCRLCheck(1);
                                vc.setCRLCodeCheck(iret);
                            }
                        }
                        else
                        {
                            vc.setCRLCheck(1);
                            vc.setCRLCodeCheck(iret);
                        }
                        break;
                    }
                    default: // codici di errore
                    {
                        // Any other OCSP result, such as a responder or network error code, is
                        // stored as it is in the CRL code check.
                        vc.setCRLCheck(1);
                        vc.setCRLCodeCheck(ret);
                        break;
                    }
                    }
                }
                else
                {
                    // CRL failures other than a missing distribution point, such as an expired or
                    // untrusted CRL, are recorded with no OCSP fallback.
                    vc.setCRLCheck(1);
                    vc.setCRLCodeCheck(iret);
                }

                CTLog.log6("=========Eseguito il controllo dello stato di revoca sull'OCSP responder");
            }

            CTLog.log6("=========Fine controllo dello stato di revoca del certificato");
        }

        return iret;
    }



    /**
     * Controlla la scadenza del certificato della CA
     * @param certAuthority Certificato della CA in formato X509Certificate
     * @param risultati Riferimento al contenitore dei risultati di FIRMAVERIFICA
     * @return 0 se valida, 87 se non ancora valida, 88 se scaduta
     */
    public int  checkCAExpiration(X509Certificate certAuthority,Risultati risultati) throws Exception
    {
        // The issuer validity bounds are written on every call, so in trovaCA's loop they end up
        // describing the last CA examined rather than the accepted one.
        risultati.setIssuerEndValidity(certAuthority.getNotAfter());
        risultati.setIssuerInitValidity(certAuthority.getNotBefore());

        int iret = 0;
        Date verificarispettoa = risultati.getVerificaRispettoA();

        // Uses the same strict comparisons as readInfo. The trust flags are set here too, so an
        // accepted CA leaves signer trust at 0 until a later step overwrites it.
        if (verificarispettoa.before(certAuthority.getNotBefore()))
        {
            risultati.getVerifyChecks().setSignerTrustCheck(1);
            risultati.getVerifyChecks().setSignerTrustCodeCheck(parameters.CA_CERTIFICATE_NOT_YET_VALID);
            iret = parameters.CA_CERTIFICATE_NOT_YET_VALID;
            CTLog.log3("Certificato di CA non ancora valido");
        }
        else if (verificarispettoa.after(certAuthority.getNotAfter()))
        {
            risultati.getVerifyChecks().setSignerTrustCheck(1);
            risultati.getVerifyChecks().setSignerTrustCodeCheck(parameters.CA_CERTIFICATE_EXPIRED);
            CTLog.log3("Certificato di CA scaduto");
            iret = parameters.CA_CERTIFICATE_EXPIRED;
        }
        else
        {
            risultati.getVerifyChecks().setSignerTrustCheck(0);
            risultati.getVerifyChecks().setSignerTrustCodeCheck(0);
            iret = 0;
        }

        CTLog.log6("=========Eseguito il controllo della scadenza temporale della CA");

        return iret;
    }

    /**
     * Controlla la verifica della CA sul certificato di FIRMA.
     * @param certAuthority Certificato della CA in formato X509Certificate
     * @param risultati Riferimento al contenitore dei risultati di FIRMAVERIFICA
     * @return 0 se ha superato il controllo, 84 altrimenti
     */
    public int checkCertificateTrust(X509Certificate certAuthority,Object risultati,String id_cert[]) throws Exception
    {
        int iret = 0;
        Risultati ris = null;
        // risultati must really be a Risultati despite the Object parameter. The cast sits outside
        // the try, so a wrong type throws instead of becoming an integrity code.
        ris = (Risultati) risultati;

        try
        {
            // Throws on a signature that does not verify with the CA key. The catch below maps any
            // exception from this block to CERTIFICATE_INTEGRITY_FAIL.
            cert.verify(certAuthority.getPublicKey());

            ris.setIssuerCert(certAuthority);

            if (country != null)
            {
                // A null country stays null, and only "" is replaced. For example, an issuer DN
                // without C takes the C of the CA subject, which later appears in trovaCA's anchor
                // log path.
                if (country.equals(""))
                    country = CertificateParse.getPartFromDN(certAuthority.getSubjectDN().toString(),"C");
            }

            iret = 0;
            // id_cert[0] holds the id string built by trovaCA, including the serials it appended.
            CTLog.log3("certificato validato da "+cartella+"/"+id_cert[0]+", country: "+country);

        }
        catch(Exception e)
        {
            CTLog.log3("ERRORE verifica integrita' del certificato "+cert.getSubjectDN()+": "+e.getMessage());

            iret = parameters.CERTIFICATE_INTEGRITY_FAIL;
        }


        return iret;
    }


    /**
     * Recupera la CRL del certificato e ne valuta lo stato di revoca.
     * @param cert Certificato di FIRMA in formato X509Certificate
     * @param datarif Data di riferimento per l'operazione
     * @return 0 se ok, altrimenti il codice di errore
     */

    public int certificateStatus(X509Certificate cert,X509Certificate certificato_padre,Risultati risultati,Date datarif,X509CRL[] crl,boolean is_ca) throws Exception
    {
        int iret = 0;
        // Output holder for the CRL name chosen by GestioneAccessoCRL.
        String crlname[] = new String[1];

        // On success, getCRL fills crl[0] and crlname[0]. Any nonzero code is returned unchanged
        // to readStatus.
        iret = GestioneAccessoCRL.getCRL(cert,certificato_padre,crl,certsstore,crlname,is_ca);

        if (iret == 0)
        {
            // The name is recorded so that readStatus can include it when a CRL entry lookup
            // fails.
            risultati.setCrlsString(crlname[0]);
            iret = this.certificateStatus(cert,certificato_padre,crl[0],risultati,datarif);
        }
        else if (iret == parameters.MISSING_CDP)
        {
            // MISSING_CDP goes back to readStatus, which then tries OCSP. The warning is logged
            // only for CA certificates.
            if (is_ca)
            {
                CTLog.log3("Warning: problemi scarico crl della CA - "+cert.getSubjectDN()+", "+getMessage(iret));
            }
        }

        return iret;
    }



    /**
     * Valuta se lo stato di revoca di un certificato oggi scaduto e' determinabile tramite l'estensione ExpiredCertsOnCRL della CRL.
     * @param cert Certificato di FIRMA in formato X509Certificate
     * @param crl La CRL in formato X509CRL
     * @param datarif Data di riferimento per l'operazione
     * @return 0 se ok, 113 se l'estensione non e' presente, 112 se l'estensione riporta una data successiva a quella di riferimento
     */
    public int certificateStatus(X509Certificate cert, X509Certificate certificato_padre,X509CRL crl,Risultati risultati,Date datarif) throws Exception
    {
        int iret = 0;
        


//		verifico estensione cert scaduti
        {
            // Date from the CRL's ExpiredCertsOnCRL extension, or null when the extension is
            // absent.
            Date certexpiredoncrl_from = CertificateParse.getExpiredCertsOnCRL(crl);
            Date oggi = new Date();

            // Expiry is judged against the current clock, not datarif. A certificate still valid
            // today passes this step without the extension, whatever the reference date.
            boolean scaduto_oggi = oggi.after(cert.getNotAfter());

            // Example: for a certificate that expired last month and a CRL whose extension is
            // dated D, a datarif before D gives CRL_EXPIREDCERTSONCRL_EXT_ERROR, and a datarif on
            // or after D gives 0. The serial itself is looked up by readStatus afterwards.
            if (scaduto_oggi)
            {
                if (certexpiredoncrl_from == null)
                {
                    iret = parameters.CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR; // stato di revoca non determinabile
                    CTLog.log2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL non presente nella crl");
                }
                else if (datarif.before(certexpiredoncrl_from))
                {
                    iret = parameters.CRL_EXPIREDCERTSONCRL_EXT_ERROR;
                    CTLog.log2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL riporta una data successiva a quella della verifica");
                }

                CTLog.log6("=========Eseguito il controllo estensione ExpiredCertsOnCRL nella crl per valutare stato revoca del certificato scaduto ad oggi");
            }
        }

        return iret;
    }

    /**
     * Resistuisce i messaggi e codici di errore formali.
     * @param risultati Riferimento al contenitore dei risultati di FIRMAVERIFICA
     * @return rappresenta un'array di Vector. Il primo Vector conterra' i messaggi di controllo non superato, il secondo Vector i codici di errore relativi
     * @throws Exception
     */
    public Vector[] getFormatErrors(Risultati risultati) throws Exception
    {
        // Only the signature integrity code is examined, so at most one message and code pair is
        // added.
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        String err = "";

        if (!risultati.getTipoCertificato().equals("NULL"))
        {
            CTLog.log5("Tipo Certificato: "+risultati.getTipoCertificato());
        }

        Checks vc = risultati.getVerifyChecks();

        int code = risultati.getVerifyChecks().getSignatureIntegrityCodeCheck();

        switch(code)
        {
        case 0: {CTLog.log5("Firma integra");break;}

        // Unknown integrity states are only logged and never reported as errors.
        case (parameters.UNKNOWN):
        case (parameters.UNKNOWN_SIGNATURE_INTEGRITY):
        {
            CTLog.log5(getMessage(code));
            break;
        }
        case (parameters.DATA_NOT_IN_CMS):
        {
            err = getMessage(code);
            break;
        }

        case (parameters.SIGNATURE_INTEGRITY_CHECK_FAILED): // firma non integra
        {

            // For a failed integrity check, the other-format code picks the message. A code of 0
            // uses the integrity message, SIGNATURE_INTEGRITY_FORMAT_ERRORS uses the exception
            // text stored by verificaIntegrita, and unknown codes are only logged.
            int code2 = vc.getOtherFormatCodeCheck();
            switch(code2)
            {
            case 0: {err = getMessage(code); break;}
            case parameters.UNKNOWN:
            case parameters.UNKNOWN_OTHERFORMATERROR:
            {
                CTLog.log2("Integrita': "+getMessage(code));
                break;
            }
            case (parameters.SIGNATURE_INTEGRITY_FORMAT_ERRORS): // eccezione durante la verifica della firma
            {
                err = "Integrita' non valutabile: "+vc.getOtherFormatMessageCheck();
                break;
            }
            }
            CTLog.log2("ERRORE verifica altri controlli formato non gestito: "+code);

            break;
        }
        case (parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT): // certificato assente
        {
            err = getMessage(code);
            break;
        }
        // verificaIntegrita sets this code when the standard check fails but backward verification
        // succeeds.
        case (parameters.SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES): // firma verificata solo in modalita' backward
        {
            err = getMessage(code);
            break;
        }

        // Unhandled codes are still reported, with whatever text getMessage returns for them.
        default:
        {
            CTLog.log2("ERRORE verifica integrita' non gestito: "+code);
            err = getMessage(code);
            break;
        }
        }

        // Only a non-empty message is added, so cases that are only logged leave both vectors
        // empty.
        if (!err.equals(""))
        {
            CTLog.log2("------Errore integrita': "+err);

            v[0].add(err);
            v[1].add(new Integer(code));
        }

        return v;
    }


    /**
     * Reports the stored other-format message as a warning. This happens only when the signature
     * is intact (integrity check 0), the other-format check is 1 and its code is positive;
     * otherwise both vectors stay empty.
     */
    public Vector[] getFormatWarnings(Risultati risultati) throws Exception
    {
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        String warn = "";


        Checks vc = risultati.getVerifyChecks();
        int code = risultati.getVerifyChecks().getOtherFormatCheck();
        int integra = risultati.getVerifyChecks().getSignatureIntegrityCheck();

        if ( (integra == 0) && (code == 1))
        {
            int code2 = risultati.getVerifyChecks().getOtherFormatCodeCheck();
            if (code2 > 0)
            {
                warn = "Attenzione: "+vc.getOtherFormatMessageCheck();

                if (!warn.equals(""))
                {
                    CTLog.log2("------"+warn);

                    v[0].add(warn);
                    v[1].add(new Integer(code2));
                }
            }
        }

        return v;
    }


    /**
     * Always returns two empty parallel vectors. The method is not final, so a subclass can
     * replace it.
     */
    public Vector[] getCertificateFormatWarnings(Risultati risultati) throws Exception
    {
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();

        return v;
    }


    /**
     * Gives the same validity and signer trust reporting as getErrors, but is static, has no
     * revocation section, and reports only when PAR_CERTIFICATE_MAIN_CHECKS is "1". Otherwise it
     * only logs the signer details and returns empty vectors.
     */
    public static Vector[] getErrorsIfCertNotTrusted(Risultati risultati) throws Exception
    {
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();

        
        CTLog.log4("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());

        
        int code = 0;

        
        CTLog.log5("Titolare: "+risultati.getSignerDN());
        CTLog.log5("Issuer: "+risultati.getIssuerDN());
        CTLog.log5("Seriale del certificato: "+risultati.getSerialCert());
        CTLog.log5("Normativa: "+risultati.getNormativa());

        if (risultati instanceof RisultatiVerifica)
            CTLog.log5("Ruolo: "+((RisultatiVerifica) risultati).getTitle());


        String err = "";


        code = risultati.getVerifyChecks().getCertificateValidityCodeCheck();

        if (parameters.PAR_CERTIFICATE_MAIN_CHECKS.equals("1"))
        {

            switch(code)
            {
            case 0: {CTLog.log5("Certificato valido"); break;}
            case parameters.UNKNOWN: case(parameters.UNKNOWN_CERTIFICATE_EXPIRATION): {CTLog.log5(getMessage(code));break;}
            // Unlike getErrors, the not-yet-valid message here includes the start date from
            // readInfo.
            case (parameters.CERTIFICATE_NOT_YET_VALID) : {err = getMessage(code)+". Inizio validita' "+risultati.getSignerInitValidity();break;}
            case (parameters.CERTIFICATE_EXPIRED) : {err = getMessage(code)+". Scaduto il "+risultati.getSignerEndValidity();break;}

            default:
            {
                CTLog.log2("ERRORE scadenza del certificato del firmatario non gestito: "+code);
                break;
            }
            }

            if (!err.equals(""))
            {
                v[0].add(err);
                v[1].add(new Integer(code));
                CTLog.log2("------"+err);
            }


            // err is reset so the validity message is not added a second time under the trust
            // code.
            err = "";

            code = risultati.getVerifyChecks().getSignerTrustCodeCheck();

            switch(code)
            {
            case 0: {CTLog.log5("Certificato attendibile");break;}
            // A bare 1 in the trust code gets the CERTIFICATE_NOT_TRUSTED message, but v[1]
            // records 1 as its code.
            case 1: {err = getMessage(parameters.CERTIFICATE_NOT_TRUSTED);break;}


            case (parameters.UNKNOWN):case parameters.UNKNOWN_CERTIFICATE_TRUST_STATE: {CTLog.log5(getMessage(code));break;}

            case (parameters.CA_CERTIFICATE_NOT_YET_VALID):
            case (parameters.CA_CERTIFICATE_EXPIRED): {err = getMessage(code);break;}

            case (parameters.CERTIFICATE_NOT_TRUSTED):
            case (parameters.CERTIFICATE_INTEGRITY_FAIL): {err = getMessage(code);break;}

            case (parameters.CA_NOT_TRUSTED): {err = getMessage(code);break;}

            case (parameters.LAST_CA_NOT_FOUND): {err = getMessage(code);break;}

            // This code is reported only for signature results; a timestamp results object passes
            // through silently.
            case (parameters.NO_COMPLIANT_PROFILE_FOUND) :
            {
                // in ingresso potrebbe arrivare anche il RisultatiVerificaMarca
                if (risultati instanceof RisultatiVerifica)
                {
                    err = getMessage(code);
                }
                break;
            }

            default:
            {
                CTLog.log2("ERRORE attendibilita' del certificato del firmatario non gestito: "+code);
                break;
            }
            }


            if (!err.equals(""))
            {
                v[0].add(err);
                v[1].add(new Integer(code));

                CTLog.log2("------"+err);
            }
        }

        return v;
    }

    /**
     * Checks the AuthorityKeyIdentifier code, then the key usage code, adding at most one message
     * and code pair for each.
     */
    public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception
    {
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();

        String err = "";

        // controllo formati
        Checks vc = risultati.getVerifyChecks();
        int code = 0;

        // AuthorityKeyIdentifier codeCheck
        code = vc.getAuthorityKeyIdentifierCodeCheck();


        err = "";

        switch(code)
        {
        case (0): {CTLog.log5("AuthorityKeyIdentifier presente");break;}


        case (parameters.UNKNOWN):
        // Unknown AKI states are logged at level 2 and not reported.
        case (parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER): {CTLog.log2(getMessage(code));break;}

        case (parameters.AUTHORITY_KEY_IDENTIFIER_NOT_FOUND): {err = getMessage(code);break;}

        default:
        {
            CTLog.log2("ERRORE su AuthorityKeyIdentifier non gestito: "+code);
            break;
        }
        }

        if (!err.equals(""))
        {
            CTLog.log2("------"+err);

            v[0].add(err);
            v[1].add(new Integer(code));
        }

        err = "";

        // keyusage code check
        code = risultati.getVerifyChecks().getKeyUsageCodeCheck();
        String kus = "";

        switch(code)
        {
        case (0): {CTLog.log5("Keyusage corretto");break;}

        case (parameters.UNKNOWN):
        case (parameters.UNKNOWN_KEY_USAGE): {CTLog.log2(getMessage(code));break;}

        case (parameters.KEY_USAGE_NOT_VALID):
        {
            // The message carries the key usage names stored in the results, so the reader sees
            // which usages were found.
            kus = risultati.getKeyUsages();
            err = getMessage(code)+": "+kus;
            break;
        }
        case (parameters.KEY_USAGE_FLAGS_NOT_EXPECTED):
        {
            kus = risultati.getKeyUsages();

            // A null usage list produces the fixed text "keyusage non impostato" in place of the
            // coded message.
            if (kus != null)
            {
                err = getMessage(code)+": "+kus;
            }
            else
            {
                err = "keyusage non impostato";
            }

            break;
        }
        case (parameters.KEY_USAGE_NULL): {err = getMessage(code);break;}

        default:
        {
            CTLog.log2("ERRORE su keyusage non gestito: "+code);
            break;
        }
        }

        if (!err.equals(""))
        {
            CTLog.log2("------"+err);

            v[0].add(err);
            v[1].add(new Integer(code));
        }


        return v;
    }


    /**
     * Collects up to three message and code pairs, from validity, signer trust and revocation in
     * that order. It reports whatever PAR_CERTIFICATE_MAIN_CHECKS says, and codes that are only
     * logged do not appear.
     */
    public Vector[] getErrors(Risultati risultati) throws Exception
    {
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        // contiene i codici/messaggi di errore

        Checks vc = risultati.getVerifyChecks();
        int code = 0;

        CTLog.log5("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());

        String serial = risultati.getSerialCert();


        CTLog.log5("Titolare: "+risultati.getSignerDN());
        CTLog.log5("Issuer: "+risultati.getIssuerDN());
        CTLog.log5("Seriale del certificato: "+serial);



        CTLog.log5("Normativa: "+risultati.getNormativa());

        if (risultati instanceof RisultatiVerifica)
            CTLog.log5("Ruolo: "+((RisultatiVerifica) risultati).getTitle());


        String err = "";


        code = risultati.getVerifyChecks().getCertificateValidityCodeCheck();

        switch(code)
        {
        case 0: {CTLog.log5("Certificato valido"); break;}

        case parameters.UNKNOWN: case parameters.UNKNOWN_CERTIFICATE_EXPIRATION: {CTLog.log2(getMessage(code));break;}

        // Unlike getErrorsIfCertNotTrusted, this message does not add the start date.
        case(parameters.CERTIFICATE_NOT_YET_VALID): {err = getMessage(code);break;}


        case(parameters.CERTIFICATE_EXPIRED): {err = getMessage(code)+". Scaduto il "+risultati.getSignerEndValidity();break;}

        default:
        {
            CTLog.log2("ERRORE scadenza del certificato del firmatario non gestito: "+code);
            break;
        }
        }

        if (!err.equals(""))
        {
            v[0].add(err);
            v[1].add(new Integer(code));

            CTLog.log2("------"+err);
        }

        // Reset between sections, so each section adds its own message or none.
        err = "";

        code = risultati.getVerifyChecks().getSignerTrustCodeCheck();

        // Here a bare 1 falls to the default branch and is only logged, unlike in
        // getErrorsIfCertNotTrusted.
        switch(code)
        {
        case 0: {CTLog.log5("Certificato attendibile");break;}


        case parameters.UNKNOWN:
        case (parameters.UNKNOWN_CERTIFICATE_TRUST_STATE): {CTLog.log2(getMessage(code));break;}


        case (parameters.CERTIFICATE_NOT_TRUSTED): {err = getMessage(code);break;}

        case(parameters.CERTIFICATE_INTEGRITY_FAIL): {err = getMessage(code);break;}


        case(parameters.CA_CERTIFICATE_NOT_YET_VALID): {err = getMessage(code);break;}
        case(parameters.CA_CERTIFICATE_EXPIRED): {err = getMessage(code);break;}

        case (parameters.CA_NOT_TRUSTED): {err = getMessage(code);break;}
        case (parameters.LAST_CA_NOT_FOUND): {err = getMessage(code);break;}

        case (parameters.NO_COMPLIANT_PROFILE_FOUND) :
        {
            // in ingresso potrebbe arrivare anche il RisultatiVerificaMarca
            if (risultati instanceof RisultatiVerifica)
            {
                err = getMessage(code);
            }
            break;
        }

        default:
        {
            CTLog.log2("ERRORE verifica attendibilita' del certificato del firmatario non gestito: "+code);
            break;
        }

        }

        if (!err.equals(""))
        {
            v[0].add(err);
            v[1].add(new Integer(code));

            CTLog.log2("------"+err);
        }

        err = "";

        // This code comes from readStatus and may reflect either a CRL or an OCSP result.
        code = vc.getCRLCodeCheck();


        switch(code)
        {
        case(0): {CTLog.log5("Certificato attivo");break;}
        case parameters.UNKNOWN:
        case (parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS): {CTLog.log2(getMessage(code));break;}


        case(parameters.CA_CERTIFICATE_NOT_YET_VALID): {err = getMessage(code);break;}
        case(parameters.CA_CERTIFICATE_EXPIRED): {err = getMessage(code);break;}
        case(parameters.CERTIFICATE_STATUS_OCSP_UNKNOWN): {err = getMessage(code);break;}
        // CERTIFICATE_FIRMA_VERIFICATA is only logged and not reported as an error.
        case(parameters.CERTIFICATE_FIRMA_VERIFICATA): {CTLog.log3(getMessage(code));break;}
        // Revoked and hold messages append the date stored by readStatus from the CRL entry or the
        // OCSP response.
        case(parameters.CERTIFICATE_CA_REVOKED): {err = getMessage(code)+". Revocato il "+risultati.getRevocationDate();break;}

        case (parameters.CERTIFICATE_HOLD): {err = getMessage(code)+". Sospeso il "+risultati.getRevocationDate();break;}
        case (parameters.CERTIFICATE_REVOKED): {err = getMessage(code)+". Revocato il "+risultati.getRevocationDate();break;}

        case(parameters.CRL_EXPIREDCERTSONCRL_EXT_ERROR): {err = getMessage(code);break;}
        case(parameters.CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR): {err = getMessage(code);break;}
        case(parameters.CRL_NOT_YET_VALID): {err = getMessage(code);break;}

        case(parameters.UNDEFINED_SIGNING_TIME): {err = getMessage(code);break;}
        case (parameters.CRL_EXPIRED): {err = getMessage(code);break;}

        case (parameters.CRL_NOT_TRUSTED): {err = getMessage(code);break;}

        case(parameters.CRL_ISSUER_NOT_TRUSTED): {err = getMessage(code);break;}
        case(parameters.CRL_NULL): {err = getMessage(code);break;}
        case(parameters.CRL_PARSING_ERROR): {err = getMessage(code);break;}

        case(parameters.MISSING_CDP): {err = getMessage(code);break;}

        case(parameters.CRLGW_TIMEOUT): {err = getMessage(code);break;}
        case(parameters.CRLGW_UNKNOWN_HOST): {err = getMessage(code);break;}
        case(parameters.CRLGW_CONNECT_EXCEPTION): {err = getMessage(code);break;}
        case(parameters.CRLGW_CRL_ERROR): {err = getMessage(code);break;}
        case(parameters.CRL_ISSUER_NOT_MATCHED): {err = getMessage(code);break;}
        case(parameters.OCSP_ERR): {err = getMessage(code);break;}
        case(parameters.OCSP_CRLGW_ERR): {err = getMessage(code);break;}
        case(parameters.OCSP_RESPONSE_ERR): {err = getMessage(code);break;}
        case(parameters.CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED): {err = getMessage(code);break;}
        case(parameters.OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED): {err = getMessage(code);break;}

        case(parameters.ERR_SOCKET_CONNECTION_TIMEOUT): {err = getMessage(code);break;}
        case(parameters.ERR_SOCKET_READ_TIMEOUT): {err = getMessage(code);break;}

        default:
        {
            CTLog.log2("ERRORE verifica stato di revoca del certificato del firmatario non gestito: "+code);
            break;
        }

        }

        if (!err.equals(""))
        {
            CTLog.log2("------"+err);
            v[0].add(err);
            v[1].add(new Integer(code));
        }

        return v;
    }


    /**
     * Verifica l'integrita' della firma del SignerInformation con la chiave pubblica del certificato.<BR>
     * Se la verifica standard fallisce viene tentata la verifica in modalita' backward.
     */
    public void verificaIntegrita(Risultati risultati) throws Exception
    {
        // Only signature results are verified; any other type is left untouched and nothing is
        // logged.
        if (risultati instanceof RisultatiVerifica)
        {
            SignerInformation signer = ((RisultatiVerifica) risultati).getSignerInformation();
            VerifyChecks vc = (VerifyChecks) ((RisultatiVerifica) risultati).getVerifyChecks();
            int cms_data_present = vc.getDataInsideCMSCheck();

            boolean res = true;

            if (cert != null)
            {

                // Integrity is checked only when the DataInsideCMS check is 0. Otherwise the
                // integrity checks keep their previous values.
                if (cms_data_present == 0)
                {
                    // The other-format flags are reset before verifying, so a stale message cannot
                    // leak into getFormatWarnings.
                    risultati.getVerifyChecks().setOtherFormatCheck(0);
                    risultati.getVerifyChecks().setOtherFormatMessageCheck("");
                    risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
                    // Records whether backward verification succeeded. It stays false when the
                    // standard check passes or an exception interrupts it.
                    boolean back = false;

                    try
                    {
                        JcaSimpleSignerInfoVerifierBuilder verifier = new JcaSimpleSignerInfoVerifierBuilder();

                        // The verifier uses cert's public key, so cert must be the certificate
                        // matching this SignerInformation.
                        SignerInformationVerifier siv = verifier.build(cert.getPublicKey());


                        res = signer.verify(siv);

                        // Backward mode is tried only when the standard check returns false. An
                        // exception from the standard check skips it.
                        if (!res)
                        {
                            // verifica in modalita' backward
                            BackwardSignerInformation si = new BackwardSignerInformation(signer);
                            // The builder is reused to make a fresh verifier for the wrapped
                            // signer.
                            back = si.verify(verifier.build(cert.getPublicKey()));

                        }
                    }
                    catch(CMSSignerDigestMismatchException cmse)
                    {
                        // CMSSignerDigestMismatchException is a subclass of CMSException, so this
                        // catch must stay before the general one. Both store the exception text as
                        // an other-format error, which getFormatErrors reads back.
                        CTLog.log3("ERRORE durante la verifica della firma: "+cmse.getMessage());
                        ((VerifyChecks) risultati.getVerifyChecks()).setOtherFormatCheck(1);
                        ((VerifyChecks) risultati.getVerifyChecks()).setOtherFormatMessageCheck(cmse.getMessage());
                        ((VerifyChecks) risultati.getVerifyChecks()).setOtherFormatCodeCheck(parameters.SIGNATURE_INTEGRITY_FORMAT_ERRORS);
                        res = false;
                    }	catch(CMSException e)
                    {
                        res = false;
                        CTLog.log4("ERRORE durante la verifica della firma: "+e.getMessage());
                        ((VerifyChecks) risultati.getVerifyChecks()).setOtherFormatCheck(1);
                        ((VerifyChecks) risultati.getVerifyChecks()).setOtherFormatMessageCheck(e.getMessage());
                        ((VerifyChecks) risultati.getVerifyChecks()).setOtherFormatCodeCheck(parameters.SIGNATURE_INTEGRITY_FORMAT_ERRORS);
                    }


                    // Backward success alone still counts as failure, but with a different code.
                    // res false and back true give SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES,
                    // while res false and back false give SIGNATURE_INTEGRITY_CHECK_FAILED.
                    if (res)
                    {
                        risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
                        risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
                    }
                    else
                    {
                        risultati.getVerifyChecks().setSignatureIntegrityCheck(1);

                        if (back)
                            risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES);
                        else
                            risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
                    }
                } // datainsidecheck 0
            } // if cert != null
            else
            {
                // Without a certificate, no verification is attempted and the signature is marked
                // failed with the no-certificate code.
                risultati.getVerifyChecks().setSignatureIntegrityCheck(1);

                risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT);
            }

            CTLog.log6("=========Fine verifica integrita' della firma del SignerInformation nella classe FIRMABASE");
        }
    }

    /**
     * Empty here, so calling it has no effect unless a subclass overrides it.
     */
    public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception
    {
    }

    
   	/**
   	 * Same as getMessage(i, false).
   	 */
   	public  static String getMessage(int i)
	{
		
		return getMessage(i,false);
	}
   	
   	public  static String getMessage(int i,boolean print)
	{
		// Message text for a code comes from ReadErrors, and print is passed through unchanged.
		return ReadErrors.getMessage(i,print);
	}
}
