package it.zallavo.entrate.crypto.telem.verifica;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Gestione di tutti gli esiti della verifica di una firma/controfirma (verifica del singolo signerinfo) relativo ad un file firmato
 * 
 *
 */

public class RisultatiVerifica extends Risultati
{
	/** Indica se la firma è una controfirma (dunque se esiste almeno una firma sopra) */
	private boolean isCounterSignature=false;
	/** Indica se il signingTime deve essere presente obbligatoriamente per la firma */
	private int SigningTimeMustBePresent=0; 
	/** Codice fiscale del firmatario */
	private String SignerID="NULL";
	/** Tag CN (common name) del Subject nel certificato del firmatario. */
	private String CN="";
	/** dato di anagrafica : Nome */
	private String Nome="NULL";
	/** dato di anagrafica : Cognome */
	private String Cognome="NULL";
	/** Lista delle eventuali controfirme alla firma */
	private RisultatiVerifica[] listCounterSigners=null;
	/** Risultati della verifica del contenuto della marca temporale (se presente) associata alla firma (CAdES o PAdES) */
	private RisultatiVerificaMarca risultatiVerificaMarca=null;
	
	/** Indica se il certificatore ha sottoscritto la dichiarazione per firmare con QC */
	private boolean QcCompliance=false;
	
	/** Indica il limite di valore entro il quale il certificatore è responsabile dei danni causati a terzi affidatisi alle informazioni riportate sul certificato qualificato */
	private String QcLimitValue="";
	
	/** Indica il periodo di conservazione delle informazioni posseduto dal certificatore, espresso in numero di anni, dopo la data di scadenza del certificato */
	private String QcRetentionPeriod="";
	
	/** Indica se il certificatore abbia o meno richiesto alla CA di mantenere registrato in un approved archive il certificato generato */
	private boolean QcRetention=false;
	
	/** Indica se il certificatore impiega metodologie aggiuntive per garantire che i dati sensibili di attivazione della chiave privata relativa al certificato qualificato non siano comunque deducibili dalla chiave pubblica contenuta nel certificato qualificato. La metodologia aggiuntiva deve essere specificata mediante un idQualifier */
	private boolean QcPlus=false;
	
	/** Indica se il certificatore ha dichiarato di utilizzare una machinery di generazione della chiave affidabile e una secure key storage medium per la generazione della chiave privata associata al certificato qualificato */
	private boolean Qcp=false;
	
	/** Indica se la chiave privata correlata al certificato qualificato è memorizzata in un secure signature-creation device */
	private boolean Qcsscd=false;
	
	/** Indica il tipo di certificato qualificato */
	private String Qctype="";
	
	/** Indica il tipo di certificato qualificato id-etsi-qct-esign */
	private boolean QctEsign=false;
		
	public boolean isQctEsign() {
		return QctEsign;
	}

	public void setQctEsign(boolean qctEsign) {
		QctEsign = qctEsign;
	}

	/**
	 *Dati di anagrafica : data di nascita
	 */
	private String dateOfBirth="";
	/**
	 *Dati di anagrafica : EORI
	 */
	private String Eori=null;
	/**
	 *Dati di anagrafica : Titolo
	 */
	private String Title=null;
	
	private UserNotice userNotice=null;

	private String stato="";
	
	private ArrayList intermediateCerts=null;
	
	private X509Certificate last_cert_in_certpath=null;
	
	private X509Certificate first_cert_in_certpath = null;
	private boolean firmaverificata = false;
	private int tipoverifica = 0;
	private boolean ispdf = false;

	private ArrayList br =null;
	private ArrayList urilist=null;
	
	public boolean isQcPlus() {
		return QcPlus;
	}

	public void setQcPlus(boolean qcPlus) {
		QcPlus = qcPlus;
	}

	public boolean isQcp() {
		return Qcp;
	}

	public void setQcp(boolean qcP) {
		Qcp = qcP;
	}

	public boolean isQcRetention() {
		return QcRetention;
	}

	public void setQcRetention(boolean qcRetention) {
		QcRetention = qcRetention;
	}

	public ArrayList getUrilist() {
		return urilist;
	}

	public void setUrilist(ArrayList urilist) {
		this.urilist = urilist;
	}

	/**
	 * ritorna l'ArrayList con i byte range per la verifica firme pdf
	 */
	public ArrayList getByteRange()
	{
		// Byte ranges used to verify PDF signatures; null until setByteRange is called.
		return br;
	}

	/**
	 * imposta un ArrayList con i byte range per la verifica firme pdf
	 * @param br
	 */
	public void setByteRange(ArrayList br)
	{
		this.br=br;
	}
	
	public boolean isFirmaverificata() {
		return firmaverificata;
	}

	public void setFirmaverificata(boolean firmaverificata) {
		this.firmaverificata = firmaverificata;
	}

	public X509Certificate getFirst_cert_in_certpath() {
		return first_cert_in_certpath;
	}

	public void setFirst_cert_in_certpath(X509Certificate first_cert_in_certpath) {
		this.first_cert_in_certpath = first_cert_in_certpath;
	}

	/**
	 * The base-class error holder is created here so that reset() and getVerifyChecks() have an
	 * object to work on. reset() calls errors.reset(), so errors must never be null, including
	 * after setVerifyChecks.
	 */
	public RisultatiVerifica() {
		errors = new VerifyChecks();
	}

	/**
	 * Puts the signer's name and id back to the "NULL" placeholder that toString() tests for. The
	 * qualified-certificate strings, EORI, title and state go back to empty strings.
	 */
	@Override
	public void reset() {
		super.reset();
		errors.reset();
		
		SignerID="NULL";
		Nome="NULL";
		Cognome="NULL";
		QcCompliance=false;
		QcLimitValue="";
		QcRetentionPeriod="";
		Qcsscd=false;
		
		QctEsign=false;
		dateOfBirth="";
		// Eori and Title start as null but become "" after reset, matching how their setters treat
		// null.
		Eori="";
		Title="";
		userNotice=null;
		stato="";
		
	}

	/**
	 * attribuisce un intero che rappresenta l'id della verifica
	 * @param num
	 */
	public void setId(int num) {
		id=num;
	}

	/**
	 * imposta il titolo
	 * 
	 * @param title
	 *            una stringa contenente il titolo.
	 */
	public void setTitle(String title) {
		// A null title is stored as "", so getTitle() can return null only before any setTitle or
		// reset call.
		if (title==null)
			Title = "";
		else
			Title = title;
	}
	
	public void setCertPath(ArrayList set) {
		intermediateCerts=set;
	}
	
	
	public void setLastPathCert(X509Certificate cert) {
		last_cert_in_certpath=cert;
	}
	
	public void setUserNotice(UserNotice un) {
		userNotice=un ;
	}

	/**
	 * imposta il flag relativo al signing time nella firma (vedi getSigningTimeMustBePresent)
	 * 
	 * @param flag
	 */
	public void setSigningTimeMustBePresent(int flag) {
		// Stored without a range check; the codes 0 to 3 are described on
		// getSigningTimeMustBePresent.
		SigningTimeMustBePresent = flag;
	}

	/**
	 * imposta l'id EORI
	 * 
	 * @param text
	 *            una stringa contenente EORI.
	 */
	public void setEori(String text) {
		// Same null-to-empty rule as setTitle.
		if (text==null) Eori="";
		else Eori = text;
	}

	/**
	 * imposta se la firma è una controfirma (true)
	 * 
	 * @param flag
	 *            true se la firma è una controfirma.
	 */
	public void setCounterSignature(boolean flag) {
		isCounterSignature = flag;
	}

	/**
	 * imposta l'id del firmatario
	 * 
	 */
	public void setSignerId(String signercf) {
		// A null id is accepted here; toString() turns it into "NULL" before comparing.
		SignerID = signercf;
	}

	/**
	 * imposta il CN del Subject dal certificato con cui è stata firmata la firma
	 * 
	 */
	public void setCN(String cn) {
		CN = cn;
	}

	
	/**
	 * imposta gli errori prodotti dalla verifica di una firma
	 * 
	 */
	public void setVerifyChecks(VerifyChecks checks) {
		errors= checks;
	}

	/**
	 * imposta le controfirme tramite un array di risultativerifica relativi a controfirme
	 * @param res
	 */
	public void setListCounterSigners(RisultatiVerifica[] res) {
		// Each element holds the results for one countersignature. The field stays null when none
		// was set, so callers must check it before iterating.
		listCounterSigners=res;
	}
	
	/**
	 * attribuisce il valore QCCompliance
	 * @param compliance
	 */
	public void setQcCompliance(boolean compliance) {
		QcCompliance=compliance;
	}

	/**
	 * attribuisce il valore QcLimitValue
	 * @param limit
	 */
	public void setQcLimitValue(String limit) {
		QcLimitValue=limit;
	}

	/**
	 * attribuisce il valore QCRetentionPeriod
	 * @param retention
	 */
	public void setQcRetentionPeriod(String retention) {
		QcRetentionPeriod=retention;
	}

	/**
	 * attribuisce il valore QcSSCD
	 * @param sscd
	 */
	public void setQcsscd(boolean sscd) {
		Qcsscd=sscd;
	}

	/**
	 * set del campo QcType (eIDAS)
	 * @param qc
	 */
	public void setQctype(String qc) {
		Qctype=qc;
	}
	
	/**
	 * attribuisce il dato anagrafico givename
	 * @param nome
	 */
	public void setGivenName(String nome) {
		Nome=nome;
	}

	/**
	 * attribuisce il dato anagrafico dateofbirth
	 * @param date
	 */
	public void setSubjectDirectoryDateOfBirth(String date) {
		dateOfBirth=date;
	}

	/**
	 * attribuisce il dato anagrafico surname
	 * @param cognome
	 */
	public void setSurname(String cognome) {
		Cognome=cognome;
	}

	/**
	 * imposta lo stato
	 * @param _stato
	 */
	public void setStato(String _stato) {
		stato=_stato;
	}

	/**
	 * imposta il riferimento ai risultati della verifica del contenuto della marca temporale (se presente) associata alla firma (CAdES o PAdES)
	 */
	public void setRisultatiVerificaMarca(RisultatiVerificaMarca rv) {
		risultatiVerificaMarca=rv;
	}
	
	/**
	 * imposta il tipo di verifica eseguita
	 */
	public void setTipoVerifica(int _tipoverifica) {
		tipoverifica = _tipoverifica;
	}
	
	/**
	 * setta se la firma è in formato PDF oppure no
	 * @param _ispdf
	 */
	public void setIsPdf(boolean _ispdf) {
		ispdf = _ispdf;
	}

	/**
	 * ritorna i certificati intermedi del certpath
	 */
	public ArrayList getCertPath()
	{
		return intermediateCerts;
	}

	/**
	 * ritorna l'ultimo certificato del certpath
	 */
	public X509Certificate getLastPathCert()
	{
		return last_cert_in_certpath;
	}

	/**
	 * ritorna il flag relativo al signing time nella firma <br>
	 * <br> 0 se il signing time non doveva essere presente e non era presente<br>
	 * <br>1 se il signing time deve essere presente ed era presente<br>
	 * <br>2 se il signing time non deve essere presente ma era presente<br>
	 * <br>3 se il signing time deve essere presente ma non era presente<br>
	 */
	public int getSigningTimeMustBePresent() {
		return SigningTimeMustBePresent;
	}

	public String getStato() {
		return stato;
	}
	public RisultatiVerificaMarca getRisultatiVerificaMarca() {
		return risultatiVerificaMarca;
	}

	public String getTitle() {
		return Title;
	}

	public String getEori() {
		return Eori;

	}
	
	public UserNotice getUserNotice() {
		return userNotice;
	}
	
	public boolean getCounterSignature() {
		return isCounterSignature;
	}
	
	/**
	 * Alias of getSignerId; both return the same field.
	 */
	@Deprecated
	public String getSignerCF()
	{
		return getSignerId();
	}
	
	public String getSignerId() {
		return SignerID;
	}

	public String getCN() {
		return CN;
	}

	public String getGivenName() {
		return Nome;
	}

	public String getSurname() {
		return Cognome;
	}
		
	@Override
	public Checks getVerifyChecks() {
		return errors;
	}
	
	public String getSubjectDirectoryDateOfBirth() {
		return dateOfBirth;
	}
	
	/**
	 * Null when setListCounterSigners was never called.
	 */
	public RisultatiVerifica[] getListCounterSigners() {
		return listCounterSigners;
	}
		
	public boolean getQcCompliance() {
		return QcCompliance;
	}
	

	public String getQcLimitValue() {
		return QcLimitValue;
	}

	public String getQcRetentionPeriod() {
		return QcRetentionPeriod;
	}
	
	public boolean getQcsscd() {
		return Qcsscd;
	}
	
	public String getQctype() {
		return Qctype;
	}


	public String getSigner() {
		return SignerDN;
	}

	public int getTipoVerifica() {
		return tipoverifica;
	}

	
	/**
	 * indica se la firma è in formato PDF oppure no
	 */
	public boolean getIsPdf() {
		return ispdf;
	}

	/**
	 * Priority: a non-empty message comes first, then given name and surname. If both names are
	 * the "NULL" placeholder, the signer id is used, and if that is also "NULL", the base-class
	 * DN. Example: Nome "NULL", Cognome "NULL", SignerID "ABC" gives "ABC".
	 */
	@Override
	public String toString() {
		if (message.equals("")) {
			
			// Writes the placeholder back into the fields, so after toString() the getters return
			// "NULL" instead of null.
			if (Nome==null) Nome="NULL";
			if (Cognome==null) Cognome="NULL";
			if (SignerID==null) SignerID="NULL";

			// Falls back to the id or DN only when both names are the placeholder.
			if (Nome.equals("NULL") && Cognome.equals("NULL")) {
				if (SignerID.equals("NULL")) {
					return SignerDN;
				} else
					return SignerID;
			} else
				return Nome + " " + Cognome;
		} else
			return message;
		
	}

	public void setMessage(String ret) {
		message=ret;
	}

	/**
	 * ritorna un intero che rappresenta l'id dell'oggetto
	 */
	public int getId() 
	{
		return id;
	}
	
}
