package it.zallavo.entrate.crypto.telem.verifica;

import java.util.Date;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Gestione risultati verifica su TimeStampToken
 * 
 *
 */
public class RisultatiVerificaMarca extends Risultati {

	private String CartellaCertStore="";
	private String DOCUMENTO="";
	private String DIGEST_IMPRINT_ALGORITHM_OID="";
	private String DIGEST_IMPRINT_ALGORITHM="";
	private String nomenodo="";
	private TimeStampToken tsToken=null;
	private SignerInformation signerInformation=null;

	private Date data_marca=null;
	
	private byte[] impronta =null;
	
	/**
	 * The array is returned and stored by reference with no copy, so changes made by a caller show
	 * through here.
	 */
	public byte[] getImpronta() {
		return impronta;
	}

	public void setImpronta(byte[] impronta) {
		this.impronta = impronta;
	}

	public Date getDataMarca() {
		return data_marca;
	}

	public void setDataMarca(Date data_certificata) {
		this.data_marca = data_certificata;
	}

	/**
	 * ritorna il signerinformation relativo alla firma CMS/PKCS7 di cui la marca temporale fa parte
	 */
	@Override
	public SignerInformation getSignerInformation() {
		return signerInformation;
	}

	/**
	 * setta il signerinformation relativo alla firma CMS/PKCS7 di cui la marca temporale fa parte
	 * @param signer
	 */
	@Override
	public void setSignerInformation(SignerInformation signer) {
		signerInformation=signer;
	}
	
	

	public TimeStampToken getTsToken() {
		return tsToken;
	}

	public void setTsToken(TimeStampToken tsToken) {
		this.tsToken = tsToken;
	}

	/**
	 * Timestamp checks use VerifyChecksMarca instead of VerifyChecks; reset() relies on this
	 * instance being present.
	 */
	public RisultatiVerificaMarca() {
		errors = new VerifyChecksMarca();
	}

	@Override
	public void reset() {
		// Only the certstore folder and the node name are cleared. Token, signer information,
		// date, imprint, document and algorithm fields keep their values.
		super.reset();
		errors.reset();
		CartellaCertStore="";
		nomenodo="";
		
	}

	/**
	 * ritorna gli errori prodotti dalla verifica di una marca temporale
	 * 
	 */
	@Override
	public Checks getVerifyChecks() {
		return errors;
	}
	
	/**
	 * setta la cartella contentente il certstore
	 * @param _cartelladocumenti
	 */
	@Override
	public void setCartellaCertStore(String _cartelladocumenti) {
		CartellaCertStore=_cartelladocumenti;
	}
	
	/**
	 * setta il nome del documento firmato
	 * @param doc
	 */
	public void setDocumento(String doc) {
		DOCUMENTO=doc;
	}
		
	/**
	 * ritorna l'oid che indica l'algoritmo per il calcolo dell'impronta del contenuto della marca
	 */
	public String getImprintAlgorithmOid() {
		return DIGEST_IMPRINT_ALGORITHM_OID;
	}

	/**
	 * ritorna il nome dell'algoritmo per il calcolo dell'impronta del contenuto della marca (espresso in formato leggibile)
	 */
	public String getImprintAlgorithm() {
		return DIGEST_IMPRINT_ALGORITHM;
	}

	/**
	 * ritorna la cartella contentente il certstore
	 */
	@Override
	public String getCartellaCertStore() {
		return CartellaCertStore;
	}

	/**
	 * ritorna il nome del documento firmato
	 */
	public String getDocumento() {
		return DOCUMENTO;
	}

	
	/**
	 * imposta l'oid che indica l'algoritmo per il calcolo dell'impronta del contenuto della marca
	 * @param algorithm_oid
	 */
	public void setImprintAlgorithmOid(String algorithm_oid) {
		DIGEST_IMPRINT_ALGORITHM_OID=algorithm_oid;
	}

	/**
	 * imposta il nome dell'algoritmo per il calcolo dell'impronta del contenuto della marca (espresso in formato leggibile)
	 * @param algorithm
	 */
	public void setImprintAlgorithm(String algorithm) {
		DIGEST_IMPRINT_ALGORITHM=algorithm;
	}
	
	@Override
	public String toString()
	{
		// nomenodo is private and is only ever set to "" or "marca" in this class, so toString()
		// always yields "marca" and stores it on the first call.
		if (nomenodo.equals(""))
			this.nomenodo="marca";
		
		return nomenodo;
	}

}
