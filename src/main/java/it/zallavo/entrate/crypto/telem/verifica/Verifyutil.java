/*
 * Verifies CAdES signers and RFC 3161 time-stamps with Bouncy Castle and writes each outcome into
 * the result object it is given instead of returning it. LeggiRisultati verifies one signer
 * through LeggiRisultato and then recurses into every countersignature, so the results form a
 * tree. LeggiRisultato works out the signing time and the reference date, then finds the signer
 * certificate in the certificate store and builds its path. It may then check the embedded
 * time-stamp through verificaMarca and the certificate through ValidaCertificato, before the
 * integrity and format checks. Standalone time-stamps enter through the validaMarca overloads
 * (file path, stream or token), with getMarca decoding a stream. Check outcomes are stored as
 * codes, while a missing certificate, a rejected policy or a required but absent signing time
 * throw exceptions.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

@SuppressWarnings("deprecation")
public class Verifyutil {
	
	/**
	 * The signer itself is verified first, so an exception there stops the method before any
	 * countersignature is visited; all arguments except the external signing time are passed
	 * unchanged down the recursion.
	 */
	public static void LeggiRisultati(SignerInformation signer, RisultatiVerifica risultati, Store cs, Date data, int rif_date, String pol_firma, String pol_marca, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, int SigningTimeMustBePresent, Date signingtime) throws Exception {
		
		LeggiRisultato(signer, risultati, cs, data, rif_date, pol_firma, pol_marca, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, SigningTimeMustBePresent, signingtime);
		SignerInformationStore store = signer.getCounterSignatures();
		int sizeunsignedattributes = store.size();
		RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
		// The existing countersigner list is replaced only when this signer has countersignatures;
		// with none, whatever list the result object already held is left as it is.
		if (sizeunsignedattributes > 0) {
			counterSigners = new RisultatiVerifica[sizeunsignedattributes];
			risultati.setListCounterSigners(counterSigners);
		}
		
		//verifica ricorsiva di ciascuna controfirma
		Collection coll = store.getSigners();
		Iterator<SignerInformation> it1 = coll.iterator();
		SignerInformation countersignature = null;
		// Each countersignature gets its own result object, tagged with its position in the store
		// and the countersignature flag, and is verified recursively with null as the external
		// signing time, so it can only use the signing time embedded in its own attributes.
		for (int i = 0; i < sizeunsignedattributes; i++) {
			countersignature = it1.next();
			counterSigners[i] = new RisultatiVerifica();
			counterSigners[i].setSignerInformation(countersignature);
			counterSigners[i].setId(i);
			counterSigners[i].setCounterSignature(true);
			LeggiRisultati(countersignature, counterSigners[i], cs, data, rif_date, pol_firma, pol_marca, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, SigningTimeMustBePresent, null);
			counterSigners[i].setId(i);
		}
	}
	
	
	/**
	 * Precedence for the signing time: a non-null external signingtime overrides the embedded
	 * attribute, and only the embedded one sets the "found" flag. Precedence for the reference
	 * date: an explicit date wins; otherwise SIGNING_TIME mode uses the chosen signing time;
	 * otherwise the current time is used. Example: date null, rif_date SIGNING_TIME, no external
	 * value and no embedded attribute throws SigningTimeNotFoundException.
	 */
	public static void LeggiRisultato(SignerInformation signer, RisultatiVerifica risultati, Store cs, Date date, int rif_date, String pol_firma, String pol_marca, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, int SigningTimeMustBePresent, Date signingtime) throws Exception {
		Date signing_time = null;
		signing_time = CADESUtils.getSigningTime(signer);	

		//esegue una verifica in cui il signing time proviene da un'entita' esterna
		if (signingtime != null) {
			risultati.setSigningTime(signingtime);
			CTLog.log4("Signingtime impostato a: " + signingtime.toString());
			signing_time = signingtime;
		} else	
		if (signing_time != null) {
			risultati.setSigningTime(signing_time);
			risultati.setTrovato_signing_time(true);
		}
		
		X509Certificate cert = null;
		risultati.setSigningTimeMustBePresent(SigningTimeMustBePresent);
		
		Date datacorrente = null;
		
		if (date != null)
			datacorrente = date;
		else 
			if (rif_date == parameters.SIGNING_TIME) { //verifica rispetto al signing time
				if (signing_time == null) {
					throw new SigningTimeNotFoundException("Non e' stato possibile trovare il signingtime"); 
				}
				datacorrente = signing_time;
			}
			else
				datacorrente = new Date(); //verifica ora
		
		risultati.setVerificaRispettoA(datacorrente);
		
		cert = getSignerCertificate(signer, risultati, cs, formatcheck);
		
		if (cert != null) {
			
			risultati.setSignerCert(cert);
		
			ArrayList intermediateCerts = null;
			
			// One-element arrays act as output parameters that getCertPathList fills with the last
			// non-root certificate and the first certificate of the path.
			X509Certificate[] lastCertInChain_no_root = new X509Certificate[1];
			X509Certificate[] firstCert = new X509Certificate[1];

			intermediateCerts = CertPathVerifier.getCertPathList(cs, lastCertInChain_no_root, firstCert, cert);
			
			// Path details are stored only when at least one intermediate certificate was found;
			// with an empty list the result keeps its previous values.
			if (intermediateCerts.size() > 0) {
				risultati.setCertPath(intermediateCerts);
				risultati.setLastPathCert(lastCertInChain_no_root[0]); 
				risultati.setFirst_cert_in_certpath(firstCert[0]);
			}
			
			String hex = CertificateParse.getSubjectKeyIdAsString(cert);

			if (controlla_certificato) {
				//---- eseguire il controllo del tsa
				verificaMarca(risultati, timestamp_must_be_present, date, signer, pol_marca, check_crl,  controlla_certificato, formatcheck);
				
				// The signer certificate is validated against the reference date, and the signing
				// time is read back from the results, so it is the external value, the embedded
				// one, or whatever the object held before.
				ValidaCertificato valida = new ValidaCertificato(cert, pol_firma, datacorrente, risultati.getSigningTime(), check_crl);
				int ret = valida.eseguiControlli(risultati);
					if (ret == parameters.POL_NULL)
						throw new Exception("Policy "+pol_firma+" non corretta");
					int res = risultati.getVerifyChecks().getSignerTrustCodeCheck();
					// A trust code of 0, or one of the three listed tolerated codes, lets the
					// certificate-specific integrity and format checks run. Any other code only
					// marks the certificate as GENERICO and skips them.
					if (!(res == 0 || res == parameters.CA_CERTIFICATE_EXPIRED || res == parameters.CA_CERTIFICATE_NOT_YET_VALID || res == parameters.NO_COMPLIANT_PROFILE_FOUND)) {
						risultati.setTipoCertificato("GENERICO");
					}
					else {
						Certificato certificato = VerifyUtils.getCertificato(risultati, check_crl);
						certificato.verificaIntegrita(risultati);
						
						//controllo del formato
						if (formatcheck) {
							CTLog.log3("Richiesta la validazione del formato della busta relativa al certificato "+hex);
							certificato.verificaFormato(risultati, datacorrente);
						}
					}
			}
			else {
				// Without certificate validation the type is forced to GENERICO and the integrity
				// check still runs, but the format check is never done on this path.
				CTLog.log4 ("Verifica certificato "+hex+" non richiesta. Imposto il tipo certificato a GENERICO");
				risultati.setTipoCertificato("GENERICO");
				Certificato certificato = VerifyUtils.getCertificato(risultati, check_crl);
				certificato.verificaIntegrita(risultati);
			}
			
			return;
		}
		else {
			//---- ERRORE
			CTLog.log2("Non e' stato possibile individuare il certificato");
			throw new Exception("Non e' stato possibile individuare il certificato");	
		}
	}
	
		/**
		 * The signature value is stored in the results before the lookup, so it is recorded even
		 * when no certificate matches. Each match is re-encoded and parsed into a JDK
		 * X509Certificate. The result is null when the store has no match for the signer id, which
		 * LeggiRisultato turns into an exception.
		 */
		public static X509Certificate getSignerCertificate(SignerInformation signer, Risultati risultati, Store cs, boolean formatcheck) throws Exception {
			X509Certificate cert = null;
			
			risultati.getVerifyChecks();
			
			byte[] b = signer.getSignature();
			risultati.setSignature(b);
			
			SignerId id = signer.getSID();
			
			Collection coll = cs.getMatches(id);
			Iterator it1 = coll.iterator();
			
			//-- CHECK - certificato trovato
			// When several certificates match, the last one returned by the store is kept.
			while (it1.hasNext()) {
				Object o = it1.next();
				X509CertificateHolder certHolder = (X509CertificateHolder) o;
				cert = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
			}
	
			return cert;
		}

		/**
		 * Only this overload replaces a null policy with the default time-stamp policy; the stream
		 * and token overloads pass null on unchanged. try-with-resources closes the file even when
		 * decoding or validation throws.
		 */
		public static TimeStampToken validaMarca (String marca, RisultatiVerificaMarca risultati, String pol_marca, boolean formatcheck, boolean controlla_certificato, boolean crlcheck) throws Exception {
			if (pol_marca == null) pol_marca = parameters.PAR_POLICY_MARCA;
			
			File fd = new File (marca);
			try (FileInputStream fis = new FileInputStream(fd)) {
				return validaMarca (fis, risultati, pol_marca, formatcheck, controlla_certificato, crlcheck);
			}
		}
		
		public static TimeStampToken validaMarca (InputStream inresp, RisultatiVerificaMarca risultati, String pol_marca, boolean formatcheck, boolean controlla_certificato, boolean crlcheck) throws Exception {
			TimeStampToken tsToken = Verifyutil.getMarca(inresp);
			return validaMarca (tsToken, risultati, pol_marca, formatcheck, controlla_certificato, crlcheck);
		}
		
		/**
		 * Only the first signer info of the token is read, and next() throws if there is none. As
		 * with the signer lookup, the last matching certificate is kept when several share the
		 * signer id; with no match an exception is thrown.
		 */
		public static TimeStampToken validaMarca (TimeStampToken tsToken, RisultatiVerificaMarca risultati, String pol_marca, boolean formatcheck, boolean controlla_certificato, boolean crlcheck) throws Exception {
			//faccio getSignerID
			SignerId signer_id  = null;
			signer_id  = tsToken.getSID();
			
			Store certstore = tsToken.getCertificates();
			risultati.setCertstore(certstore);
		
			SignerInformation si = null;
			Collection<SignerInformation> coll2 = tsToken.toCMSSignedData().getSignerInfos().getSigners();
			//puo essere solo 1
			si = coll2.iterator().next();
			
			Collection coll = certstore.getMatches(signer_id);
			Iterator it1 = coll.iterator();
			
			//-- CHECK - certificato trovato
			int size = coll.size();
			if(size > 1)
				CTLog.log2("trovati piu certifiati con lo stesso signerid dentro la marca");
			X509Certificate certmarca = null;
			while (it1.hasNext()) {
				Object o = it1.next();
				X509CertificateHolder certHolder = (X509CertificateHolder) o;
				certmarca = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
			}
			if(certmarca == null)
				throw new Exception("Non e' stato possibile individuare il certificato");
			
			risultati.setSignerCert(certmarca);
			risultati.setSignerInformation(si);
			risultati.setTsToken(tsToken);
			
			TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
			Date datamarca = tsInfo.getGenTime();
			risultati.setDataMarca(datamarca);
			
			String hex = CertificateUtils.getCertificateId(certmarca, parameters.TIPO_SUBJECT_KEYID);
			if (controlla_certificato) {
				ValidaCertificato valida = null;
				//verifica del certificato della TSA rispetto alla data di marcatura
			    valida = new ValidaCertificato(certmarca, pol_marca, datamarca, null, crlcheck);
			    CTLog.log3 ("Richiesta la validazione del certificato di marcatura temporale "+hex+" rispetto alla data "+datamarca);
				int ret = valida.eseguiControlli(risultati);
					if (ret == parameters.POL_NULL)
						throw new Exception("Policy "+pol_marca+" non corretta");
					
					int res = risultati.getVerifyChecks().getSignerTrustCodeCheck();
					if (!(res == 0 || res == parameters.CA_CERTIFICATE_EXPIRED || res == parameters.CA_CERTIFICATE_NOT_YET_VALID || res == parameters.NO_COMPLIANT_PROFILE_FOUND)) {
						risultati.setTipoCertificato("MARCA");
					}
			}
			else {
				CTLog.log4 ("Verifica certificato non richiesta. Imposto il tipo certificato a MARCA");
				risultati.setTipoCertificato("MARCA");
			}
			
			// Integrity is checked whether or not certificate validation was requested. The format
			// check, when enabled, is also evaluated at the generation time.
			Certificato certificato = VerifyUtils.getCertificato(risultati, crlcheck);
			certificato.verificaIntegrita(risultati);
			//controllo del formato
			if (formatcheck) {
				CTLog.log3 ("Richiesta la validazione del formato della marca "+hex);
				certificato.verificaFormato(risultati, datamarca);
			}
		
			return tsToken;
		}
		
		/**
		 * Modes 0 to 2 set the check fields. Mode 0 flags a present token as not expected (check
		 * 1). Mode 1 flags a missing token as expected (check 1). Mode 2 accepts either case with
		 * check 0. Negative values fall to the default branch and the token is ignored. Values of
		 * 3 or more skip the whole block, so no time-stamp check field is written.
		 */
		public static void verificaMarca (RisultatiVerifica risultati, int timestamp_must_be_present, Date data, SignerInformation signer, String pol_marca, boolean check_crl, boolean controlla_certificato, boolean formatcheck) throws Exception {
			
			Date dataverifica = data;
			
//			se timestamp_must_be_present in (0,1,2) allora la validazione della marca e' richiesta
			if (timestamp_must_be_present < 3) {
				
				RisultatiVerificaMarca risultati_vm = new RisultatiVerificaMarca();
				TimeStampToken tsToken = CADESUtils.readTimestampToken(signer);
				
				boolean ignora_marca = tsToken == null; //in questo modo la marca viene ignorata se assente
				
				switch (timestamp_must_be_present) {
					case 0: if (tsToken != null) {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(1);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_EXPECTED);
							}
							else {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
							}
							break;
					case 1: if (tsToken == null) {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(1);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_EXPECTED);
							}
							else {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_FOUND);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
							}
							break;
					case 2: if (tsToken != null) {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.OPTIONAL_TIMESTAMP_FOUND);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
							}
							else {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
								ignora_marca = true;
							}
							break;
					case 3: ignora_marca = true;
							if (tsToken != null) {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_IGNORED);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
							}
							else {
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
								((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
							}
							((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
							break;
					default: ignora_marca = true; ((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_IGNORED);
							 ((VerifyChecks)risultati.getVerifyChecks()).setTimeStampInCadesCheck(0);
							 CTLog.log1("Errore di configurazione del parametro PAR_TIMESTAMP_MUST_BE_PRESENT. La marca se presente sara' ignorata.");
				}
				
				CTLog.log6("=========Eseguito il controllo sull'ammissibilita' della marca con eventuale lettura della data certificata");
				int code = ((VerifyChecks)risultati.getVerifyChecks()).getTimeStampInCadesCheck();
				
				//la marca e' ammessa e non deve essere ignorata
				if (code == 0 && tsToken != null && !ignora_marca) {	
					validaMarca(tsToken, risultati_vm, pol_marca, formatcheck, controlla_certificato, check_crl);
					//verifica se esiste una corrispondenza tra firma e marca
					verifier.verificaCorrispondenzaMarca(signer.getSignature(), risultati_vm, tsToken, false);	
					CTLog.log6("=========Eseguito il controllo sulla corrispondenza della marca)");
					risultati.setRisultatiVerificaMarca(risultati_vm);
					// The local verification date switches to the time-stamp generation time only
					// when the time-stamp result has no failed checks.
					int errori_marca = risultati_vm.getVerifyChecks().checksWithErrors();
					if (errori_marca > 0) {
						CTLog.log3("Attenzione: marca non valida. La verifica sara' eseguita rispetto alla data specificata");
					}
					else {
						CTLog.log3("Validazione della marca effettuata con successo");
						dataverifica = risultati_vm.getDataMarca();
						CTLog.log3("data certificata dalla marca temporale: "+dataverifica);
					}
				}
			}
				
		}
		
	/**
	 * Controlla se l'impronta della marca corrisponde all'impronta di un dato dato in input
	 * @param documento
	 * @param risultati
	 * @param tsToken
	 * @param is_hash
	 * @throws Exception
	 */
		public static void verificaCorrispondenzaMarca(byte[] documento, RisultatiVerificaMarca risultati, TimeStampToken tsToken, boolean is_hash) throws Exception {
			VerifyChecksMarca vc = ((VerifyChecksMarca)risultati.getVerifyChecks());
			byte[] impronta = null;
			
			//lettura del messaggio della marca
	        TimeStampTokenInfo tsInfo = null;
	        tsInfo = tsToken.getTimeStampInfo();
	        ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo.getMessageImprintAlgOID();
	        
			CMSSignedHelperNew helper = new CMSSignedHelperNew();
			String HashAlgorithm = helper.getDigestAlgName(ImprintDigestAlgOID.getId());

			MessageDigest msgdigest = null;
			msgdigest = MessageDigest.getInstance(HashAlgorithm);
	        byte[] digest = tsInfo.getMessageImprintDigest();
			
			if (is_hash) 
				impronta = documento;
			else {
				msgdigest.update(documento);
				impronta = msgdigest.digest();
			}
			
			boolean equal = true;
			if (!Arrays.areEqual(digest, impronta))
				equal = false;
			
			// A match sets both fields to 0; a mismatch sets the check to 1 with
			// DOCUMENT_CORRISPONDENCE_NOT_VERIFIED as the code.
			if (equal) {
				vc.setDocumentCorrespondenceCheck(0);
				vc.setDocumentCorrespondenceCodeCheck(0);
			} else {
				vc.setDocumentCorrespondenceCheck(1);
				vc.setDocumentCorrespondenceCodeCheck(parameters.DOCUMENT_CORRISPONDENCE_NOT_VERIFIED);
			}
		}
		
		/**
		 * The whole stream is read into memory first, so it can be parsed up to four times in a
		 * fixed order: a DER TimeStampResponse, a Base64 TimeStampResponse, a DER CMS
		 * TimeStampToken, then a Base64 CMS TimeStampToken. Each failure is logged. Only the last
		 * failure is wrapped in MalformedDataException.
		 */
		public static TimeStampToken getMarca(InputStream inresp) throws Exception {
			byte[] b = CTUtil.getBytesFromIs(inresp, 0);
			Base64 b64dec = new Base64();
			TimeStampResponse resp = null;
			TimeStampToken tsToken = null;
			byte[] buffer = null;
			try {
				resp = new TimeStampResponse(b);
				tsToken = resp.getTimeStampToken();
				// Reading the token info forces a failure when the response carries no token: the
				// call on a null token throws, and the next format is tried.
				TimeStampTokenInfo tstinfo = tsToken.getTimeStampInfo();
				System.out.println("Imprint Algorithm:     " + tstinfo.getMessageImprintAlgOID());
				System.out.println("Imprint Digest Length: " + tstinfo.getMessageImprintDigest().length);
				CTLog.log3 ("Letto TimeStampResponse in formato DER");
			} catch (Exception e1) {
				CTLog.log3 ("Non e' un TimeStampResponse in formato DER: "+e1.getMessage());
				try {
					buffer = b64dec.decode(b);
					resp = new TimeStampResponse(buffer);
					tsToken = resp.getTimeStampToken();
					tsToken.getTimeStampInfo();
					CTLog.log3 ("Letto TimeStampResponse in formato B64");
				} catch (Exception e2) {
					CTLog.log3 ("Non e' un TimeStampResponse in formato B64: "+e2.getMessage());
					try {
						tsToken = new TimeStampToken(new CMSSignedData(b));
						CTLog.log3 ("Letto TimeStampToken in formato DER");
					} catch (Exception e3) {
						CTLog.log3 ("Non e' un TimeStampToken in formato DER: "+e3.getMessage());
						try {
							buffer = b64dec.decode(b);
							tsToken = new TimeStampToken(new CMSSignedData(buffer));
							CTLog.log3 ("Letto TimeStampToken in formato B64");
						} catch (Exception e4) {
							CTLog.log3 ("Non e' un TimeStampToken in formato B64: "+e4.getMessage());
							throw new MalformedDataException("Formato marca temporale non riconosciuto", e4);
						}
					}
				}
			}

			return tsToken;
		}
		
		
}
