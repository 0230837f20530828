package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;

/**Questa classe contiene tutti i risultati dei vari controlli che vengono 
 * eseguiti su una firma.
 */

public abstract class Risultati {

	/**
	 * The text "NULL" marks an unset DN here, not a Java null; reset restores the same text for
	 * Tipo and CartellaCertStore.
	 */
	protected String SignerDN= "NULL"; 
	protected String IssuerDN= "NULL";
	protected X509Certificate SignerCert=null; 
	protected X509Certificate IssuerCert=null;
	protected Date SignerInitValidity=null; 
	protected Date SignerEndValidity=null; 
	protected Date IssuerEndValidity=null; 
	protected Date IssuerInitValidity=null;

	protected Checks errors=null;

	protected String crl =null;
	protected String message ="";
	protected int id =1;
	protected byte[] signature = null;

	protected String Tipo = "NULL";
	protected String TipoKU="";
	protected String keyUsage="";
	
	private int  keylen =0; // dimensione delle chiavi

	private boolean   trovato_signing_time = false; // il tag nel cms indica il signing time

	protected String CartellaCertStore = "NULL";
	protected Date SigningTime = null; 
	protected String KeyUsages ="" ;
	protected Date revocationDate =null;

	protected String CertificatePolicyURI ="";

	protected int SignatureFormat = parameters.UNKNOWN_SIGNATURE_FORMAT;

	private String DIGEST_ALGORITHM_OID =""; 

	private String DIGEST_ALGORITHM ="" ;

	protected Date verificarispettoa = null;

	/**
	 * Read once when each instance is built, so later changes to PAR_ENABLECRLCHECK do not affect
	 * existing objects. setCrlCheckRequired overrides it.
	 */
	protected boolean  crl_check_required = parameters.PAR_ENABLECRLCHECK.equals("1")? true:false; // indica se il check della crl e' obbligatorio

	private String  nonConfomeAProfili = "";


	private String   normativa ="";

	// Repository di certificati associata alla firma
	protected Store certstore = null;
	
	// Informazioni sul signer della busta
	private SignerInformation signer = null;

	public boolean getTrovatoSigningTime() {return trovato_signing_time;}
	
	public void setTrovato_signing_time(boolean trovato_signing_time) {this.trovato_signing_time = trovato_signing_time;}
	
	public int getKeylen() {return keylen;}

	public void setKeylen(int keylen) {this.keylen = keylen;}

	/**
	 * Computed once and cached. An empty result counts as not yet computed, so a certificate with
	 * no usage bits is parsed again on every call. SignerCert must be set. A certificate with no
	 * key usage extension gives "".
	 */
	public String getKeyUsage()
	{
		if (keyUsage.equals("")) {
			//prendiamo solo certificati di user
			boolean [] flags = SignerCert.getKeyUsage();
			
			keyUsage = flags == null ? "" : getKU(flags);
		}
		return keyUsage;
	}

	public void setKeyUsage(String keyUsage) {
		this.keyUsage = keyUsage;
	}

	public void setSignerInformation(SignerInformation _signer) {signer = _signer;}
	
	public SignerInformation getSignerInformation() {return signer;}
	
	public Store getCertstore() {return certstore;}

	public void setCertstore(Store certstore) { this.certstore = certstore;}

	public String getNormativa() { return normativa;}

	public void setNormativa(String normativa) {this.normativa = normativa;}

	/**
	 * Only these fields are restored. Certificates, DNs, dates, digest data, keylen, signer and
	 * profile list keep their values when the object is reused. errors is cleared in place, not
	 * replaced.
	 */
	public void reset()
	{
		if (errors!= null)
			errors.reset();

		crl =null;
		message ="";
		id =1;

		Tipo = "NULL";
		CartellaCertStore = "NULL";


		KeyUsages ="" ;
		revocationDate =null;
		CertificatePolicyURI ="";
	}

	public Date getSigningTime()
	{
		return SigningTime;
	}

	/**
	 * Cached like getKeyUsage. "NULL" means the parser found nothing. After an exception the value
	 * stays empty, so the next call tries again.
	 */
	public String getKeyUsages()
	{
		if (KeyUsages.equals("")) {
			KeyUsages = "";
			try
			{
				String [] arr = CertificateParse.getKeyUsage(SignerCert);
				if (arr != null) {
					// Empty entries are skipped and the rest are joined with one space, e.g.
					// {"digitalSignature","","nonRepudiation"} gives "digitalSignature
					// nonRepudiation".
					for (int k=0;k<arr.length;k++) {
						if (k==arr.length-1)
							KeyUsages += arr[k];
						else
						if (!arr[k].equals(""))
							KeyUsages += arr[k] +" ";
					}
				}
				else
					KeyUsages = "NULL";
			}
			catch(Exception e)
			{
				KeyUsages = "";
			}

		}
		return KeyUsages;
	}
	
	/**
	 * Index i follows the X.509 key usage bit order, 0 to 8, so flags needs at least nine entries
	 * or indexing throws. For example, true at 0 and 1 only gives
	 * "digitalSignature,nonRepudiation", and no set bits give "".
	 */
	public static String getKU(boolean [] flags)
	{
		String Tipo = "";
		
		if (flags[0]) {
			if (Tipo.equals(""))
				Tipo = "digitalSignature";
			else
				Tipo += ",digitalSignature";
		}
		if (flags[1])
		{
			if (Tipo.equals(""))
				Tipo = "nonRepudiation";
			else
				Tipo+=",nonRepudiation";
		}
		if (flags[2])
		{
			if (Tipo.equals(""))
				Tipo = "keyEncipherment";
			else
				Tipo+=",keyEncipherment";
		}
		if (flags[3])
		{
			if (Tipo.equals(""))
				Tipo = "dataEncipherment";
			else
				Tipo+=",dataEncipherment";
		}
		if (flags[4])
		{
			if (Tipo.equals(""))
				Tipo = "keyAgreement";
			else
				Tipo+=",keyAgreement";
		}
		if (flags[5])
		{
			if (Tipo.equals(""))
				Tipo = "keyCertSign";
			else
				Tipo+=",keyCertSign";
		}
		if (flags[6])
		{
			if (Tipo.equals(""))
				Tipo = "cRLSign";
			else
				Tipo+=",cRLSign";
		}
		if (flags[7])
		{
			if (Tipo.equals(""))
				Tipo = "encipherOnly";
			else
				Tipo+=",encipherOnly";
		}
		if (flags[8])
		{
			if (Tipo.equals(""))
				Tipo = "decipherOnly";
			else
				Tipo+=",decipherOnly";
		}
		return Tipo;
	}

	public int getSignatureFormat() {
		return SignatureFormat;
	}

	public String getIssuerDN()
	{
		return this.IssuerDN;
	}

	/**
	 * Hex of the serial's two's-complement bytes, so a serial with the top bit set gains a leading
	 * zero byte: 128 becomes bytes 0x00 0x80. Returns null after logging when no signer
	 * certificate is set.
	 */
	public String getSerialCert() {
		if (SignerCert != null)
			return CTUtil.bytes2Hex(SignerCert.getSerialNumber().toByteArray());
		else
		{
			CTLog.log3("Il certificato e' null");
			return null;
		}
	}

	public String getCertificatePolicyURI() {
		return CertificatePolicyURI;
	}

	public Date getSignerInitValidity() {
		return SignerInitValidity;
	}

	/** Torna la data di validita' iniziale del certificato Issuer **/
	public Date getIssuerInitValidity()
	{
		return IssuerInitValidity;
	}

	public X509Certificate getIssuerCert()
	{
		return IssuerCert;
	}	

	/** Torna il certificato del firmatario. **/
	public X509Certificate getUserCert()
	{
		return SignerCert;
	}
	
	/** Torna il certificato del firmatario. **/
	public X509Certificate getSignerCert()
	{
		return SignerCert;
	}	

	public Date getSignerEndValidity()
	{
		return SignerEndValidity;
	}	

	/** Torna la data di validita' finale del certificato Issuer **/
	public Date getIssuerEndValidity()
	{
		return IssuerEndValidity;
	}	

	/** Torna il valore di directory del certstore dove e' stato trovato il certificato Issuer **/
	public String getCartellaCertStore()
	{
		return CartellaCertStore;
	}

	/** Torna il DN presente nel certificato di firma **/
	public String getSignerDN()
	{
		return SignerDN;
	}

	public Checks getVerifyChecks()
	{
		return errors;
	}

	/**
	 * @return Ritorna il tipo di certificato utilizzato
	 */						
	public String getTipoCertificato()
	{
		return Tipo;
	}

	/**
	 * @return Ritorna il tipo di certificato ricavato dal key usage del certificato di firma
	 */						
	@Deprecated
	public String getTipoKUCertificato()
	{
		// Order of tests matters: bits 0 and 1 together fall through to "firma EU", and bits 3 to
		// 6 are only looked at when bit 1 is clear. Each call overwrites TipoKU. SignerCert must
		// not be null.
		boolean[] flags = SignerCert.getKeyUsage();


		if (flags!= null)
		{
			if (flags[0] && !flags[1]) {
				TipoKU = "autenticazione";
				return TipoKU;
			}
			else
			if (flags[1] && !flags[0]) {
				TipoKU = "firma";
				return TipoKU;
			}
			else
			if (flags[1]) {
				TipoKU = "firma EU";
				return TipoKU;
			}
			else
			if (flags[3] && !flags[1] && !flags[0]) {
				TipoKU = "cifra";
				return TipoKU;
			}
			else
			if (flags[4] || flags[5] || flags[6]) {
				TipoKU = "CA";
				return TipoKU;
			}
			else {
				this.getKeyUsages();
				TipoKU = "ku";
			return TipoKU;
			}
		}
		else
			TipoKU = "null";

		return TipoKU;
	}
	
	public String getCrls()
	{
		return crl;	
	}

	public Date getRevocationDate() { return revocationDate;}

	/**
	 * 
	 * @return Ritorna la Stringa con l'OID dell'algoritmo di calcolo dell'impronta utilizzato
	 * 
	 */
	public String getDigestAlgorithmOid() {return DIGEST_ALGORITHM_OID;}


	/**
	 * 
	 * @return Ritorna la Stringa con l'ID dell'algoritmo di calcolo dell'impronta utilizzato
	 * 
	 */
	public String getDigestAlgorithm() {return DIGEST_ALGORITHM;}


	public String getCrlsString() {return crl;}

	public boolean getCrlCheckRequired() { return crl_check_required;}

	public Date getVerificaRispettoA() {return verificarispettoa;}

	public String getNonConformeAProfilo() {return nonConfomeAProfili;}

	public byte[] getSignature() {return signature;}

	/**
	 * Comma-joined list and duplicates are kept: adding "A" then "B" gives "A,B".
	 */
	public void addNonConformeAProfilo(String profilo) {
		if (nonConfomeAProfili.equals(""))
			nonConfomeAProfili =profilo;
		else
			nonConfomeAProfili+=","+profilo; }

	public void setCrlCheckRequired(boolean crl_check) {crl_check_required = crl_check;}

	public void setCertificatePolicyURI(String uri )
	{
		CertificatePolicyURI = uri;
	}

	public void setSignerEndValidity(Date signervalidity)
	{
		SignerEndValidity = signervalidity;
	}	
	/** Setta la data di termine di validita' del Certificato  **/
	public void setIssuerEndValidity(Date issuervalidity)
	{
		IssuerEndValidity = issuervalidity;
	}

	/** Setta la data di inizio di validita' del Certificato  **/
	public void setIssuerInitValidity(Date issuervalidity)
	{
		IssuerInitValidity = issuervalidity;
	}

	/** Setta la data di inizio di validita' del Certificato  **/
	public void setSignerInitValidity(Date signervalidity)
	{
		SignerInitValidity = signervalidity;
	}

	public void setSigningTime(Date _SigningTime)
	{
		SigningTime = _SigningTime;
	}

	public void setIssuerCert(X509Certificate issuer)
	{
		IssuerCert = issuer;
	}

	public void setSignerCert(X509Certificate signerCert)
	{
		SignerCert = signerCert;
	}

	public void setDigestAlgorithm(String algorithm)
	{	
		DIGEST_ALGORITHM = algorithm;
	}

	public void setDigestAlgorithmOid(String algorithm_oid)
	{	
		DIGEST_ALGORITHM_OID = algorithm_oid;
	}

	public void setSignerDN(String signerdn)
	{
		SignerDN = signerdn;
	}

	public void setIssuerDN(String issuer)
	{
		IssuerDN = issuer;
	}


	public void setTipoCertificato(String tipo)
	{
		Tipo = tipo;
	}

	@Deprecated
	public void setTipoKUCertificato(String tipo)
	{
		TipoKU = tipo;
	}

	public void setCartellaCertStore(String dir)
	{
		CartellaCertStore = dir;
	}

	public void setCrlsString(String _crl)
	{
		crl = _crl;
	}
	
	public void setRevocationDate(Date revocation)
	{
		revocationDate = revocation;
	}
	
	public void setSignatureFormat(int formato)
	{
		SignatureFormat = formato;
	}

	public void setVerificaRispettoA(Date data) {verificarispettoa = data;}

	public void setSignature(byte[] sign) {signature = sign;}

}
