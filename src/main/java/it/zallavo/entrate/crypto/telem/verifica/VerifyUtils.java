/*
 * Turns the per-signer results of a signature check into Errors objects that hold parallel arrays
 * of messages and integer codes for certificate errors, certificate format errors, CAdES format
 * errors and warnings. Results come either one by one or from a PilaRisultatiVerifica of nested
 * signature levels, and each level's signers, their countersigners and their timestamps are walked
 * recursively. One family of methods appends Errors to a flat Vector and adds only those with a
 * non-empty list. The other family returns an Errors tree in which countersigners and the
 * timestamp hang off their signer. A checker object chosen by reflection from the certificate type
 * supplies the lists, and the print methods walk the same shapes and log them.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.lang.reflect.Constructor;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds only static methods and no fields; the synchronized ones lock on VerifyUtils.class, while
 * the unsynchronized overloads do not take that lock.
 */
public class VerifyUtils {
	
	/**
	 * Certificate analysis is on only when the global setting is exactly the string "1"; any other
	 * value runs the same walk with analysis off.
	 */
	public static synchronized void getVerifyResults(PilaRisultatiVerifica pilaRisultati, Vector errori) throws Exception {
		if(parameters.PAR_CERTIFICATECHECK.equals("1"))
			getVerifyResults(pilaRisultati, errori, true);
		else
			getVerifyResults(pilaRisultati, errori, false);
	}
		
	public static synchronized void getVerifyResults(PilaRisultatiVerifica pilaRisultati, Vector errori, boolean analisicertificato) throws Exception {
		// The level count is read once before the loop, and topRisultati is then called that many
		// times; each level's signer array is processed whole, and every result is appended to the
		// same errori vector.
		int i, firmeannidate = pilaRisultati.numeroElementi();
		RisultatiVerifica[] ri = null;
		for(i=0; i< firmeannidate; i++) {
			ri = pilaRisultati.topRisultati();
			getVerifyResults(ri, errori, analisicertificato);
		}
	}
	
	
	public static synchronized void getNestedVerifyResults(PilaRisultatiVerifica pilaRisultati, PilaErroriVerifica errori) throws Exception {
		if(parameters.PAR_CERTIFICATECHECK.equals("1"))
			getNestedVerifyResults(pilaRisultati, errori, true);
		else
			getNestedVerifyResults(pilaRisultati, errori, false);
	}
	
	
	public static synchronized void getNestedVerifyResults(PilaRisultatiVerifica pilaRisultati, PilaErroriVerifica errori, boolean analisicertificato) throws Exception {
		// Works like the flat variant above, but builds one Errors tree array per level and pushes
		// it onto errori in the order the levels are read.
		int i, firmeannidate = pilaRisultati.numeroElementi();
		Errors[] errors = null;
		RisultatiVerifica[] ri = null;
		for(i=0; i< firmeannidate; i++) {
			ri = pilaRisultati.topRisultati();
			errors = getNestedVerifyResults(ri, analisicertificato);
			errori.pushErrori(errors);
		}
	}
		
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 * NON THREAD SAFE
	 */
	public static void getVerifyResults(Risultati risultati, Vector errori) throws Exception {
		// With the flag resolved, this goes to the three-argument Risultati overload, which also
		// walks a timestamp result after the signer itself.
		if(parameters.PAR_CERTIFICATECHECK.equals("1"))
			getVerifyResults(risultati, errori, true);
		else
			getVerifyResults(risultati, errori, false);
	}
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 * THREAD SAFE
	 */
	public static synchronized Errors getVerifyResults(Risultati risultati, boolean analisicertificato) throws Exception {
		// Returns an Errors for every input, even one with no errors, because the internal builder
		// always creates it.
		return getVerifyResults_internal(risultati, analisicertificato);
	}
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 * NON THREAD SAFE
	 */
	public static void getVerifyResultsNoSync(Risultati risultati, Vector errori, boolean analisicertificato) throws Exception {
		// Calls the vector builder directly, so, unlike the three-argument overload, a timestamp
		// attached to a RisultatiVerifica is not examined here.
		getVerifyResults_internal(risultati, errori, analisicertificato);
	}
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 * NON THREAD SAFE
	 */
	public static void getVerifyResults_internal(Risultati risultati, Vector<Errors> errori, boolean analisicertificato) throws Exception {
		Vector[] certErrors = new Vector[2];
		Vector[] formatErrors = new Vector[2];
		Vector[] formatWarnings = new Vector[2];
		Errors err = null;
		
		// The label for the Errors is the signer id for a RisultatiVerifica and the signer DN
		// otherwise.
		String id = "";
		if(risultati instanceof RisultatiVerifica)
			id = ((RisultatiVerifica)risultati).getSignerId();
		else
			id = risultati.getSignerDN();
		// For example, a signer id of "NULL" or "" is replaced by getSignerDN(), so the label
		// falls back to the DN whenever no usable id exists.
		if(id == null || id.equals("NULL") || id.equals(""))
			id = risultati.getSignerDN();
		int numerr = 0;
		int numwarn = 0;
		numerr = risultati.getVerifyChecks().checksWithErrors();	
		// May be null when the certificate type cannot be turned into a checker class; every list
		// lookup below is guarded by that null check.
		Certificato certificato = getCertificato(risultati, risultati.getCrlCheckRequired());
		err = new Errors(id);
		if(numerr == 0)
			CTLog.log5("\n*****VERIFICA DI " + id + " TERMINATA SENZA ERRORI*****");
		else {			
			if(numerr == 1)
				CTLog.log5("*****VERIFICA DI " + id + " TERMINATA CON 1 ERRORE*****");
			else
				CTLog.log5("*****VERIFICA DI " + id + " TERMINATA CON " + numerr + " ERRORI*****");		
			// The counters are set only when non-zero, so an Errors with no failed checks keeps
			// whatever default its constructor gives.
			err.setNumErrori(numerr);
		}
		numwarn = risultati.getVerifyChecks().checksWithWarnings();		
		if(numwarn == 0)
			CTLog.log5("*****VERIFICA DI " + id + " TERMINATA SENZA WARNING*****");
		else {
			CTLog.log5("*****VERIFICA DI " + id + " TERMINATA CON " + numwarn + " WARNING*****");
			err.setNumWarnings(numwarn);
		}
		// Decides whether err is appended at the end: it becomes true only when some message list
		// is non-empty. For example, numerr = 2 with every list empty leaves it false, and nothing
		// is added.
		boolean trovato_errore = false;		
		
		if(certificato != null) {	
			
			//ERRORI
			int size = 0;
			// When analysis is off, the certificate errors and certificate format errors are
			// skipped entirely, but CAdES format errors and both warning lists are still
			// collected.
			if(analisicertificato) {
				certErrors = certificato.getErrors(risultati);

				//Errori di formato certificato
				formatErrors = certificato.getCertificateFormatErrors(risultati);

				// Each returned pair holds messages in slot 0 and integer codes in slot 1, kept in
				// the same order, so index j of one matches index j of the other.
				size = formatErrors[0].size();	
				if(size > 0) {
					trovato_errore = true;
					// The setter is called twice with an Object[] variable, first backed by a
					// String[] of messages and then by an Integer[] of codes.
					Object[] messages = formatErrors[0].toArray(new String[0]);				
					err.setErroriFormatoCertificato(messages);
					Object[] codes = (formatErrors[1].toArray(new Integer[0]));
					err.setErroriFormatoCertificato(codes);
				}
				// Certificate format errors are merged into the certificate error lists as well,
				// so the certificate list below holds both kinds, while the format-only list was
				// stored separately just above.
				certErrors[0].addAll(formatErrors[0]);
				certErrors[1].addAll(formatErrors[1]);
				size = certErrors[0].size();					
				if(size > 0) {
					trovato_errore = true;
					Object[] messages = certErrors[0].toArray(new String[0]);
					err.setErroriCertificato(messages);
					Object[] codes = (certErrors[1].toArray(new Integer[0]));
					err.setErroriCertificato(codes);
				}
			}	

			//Errori di formato CAdES
			formatErrors = certificato.getFormatErrors(risultati);	
			// CAdES format errors are collected whether or not certificate analysis is enabled.
			size = formatErrors[0].size();	
			if(size > 0) {
				trovato_errore = true;
				Object[] messages = formatErrors[0].toArray(new String[0]);				
				err.setErroriFormato(messages);
				Object[] codes = (formatErrors[1].toArray(new Integer[0]));
				err.setErroriFormato(codes);
			}			

		}
		else {
			// Reached when no checker could be built; the Errors still carries the counters but no
			// message lists.
			CTLog.log3("Non \u00ef\u00bf\u00bd possibile leggere gli errori perche' non e' noti il tipo del certificato");
		}
		
		//WARNINGS
		if(certificato != null) {
			//warning del certificato
			formatWarnings = certificato.getCertificateFormatWarnings(risultati);
			// Warnings also set trovato_errore, so a signer with only warnings is still added to
			// the vector.
			if(formatWarnings[0].size() > 0) {
				trovato_errore = true;
				Object[] messages = formatWarnings[0].toArray(new String[0]);
				err.setCertificateFormatWarnings(messages);
				Object[] codes = (formatWarnings[1].toArray(new Integer[0]));
				err.setCertificateFormatWarnings(codes);
			}

			//warning di formato CADES
			formatWarnings = certificato.getFormatWarnings(risultati);
			if(formatWarnings[0].size() > 0) {
				trovato_errore = true;
				Object[] messages = formatWarnings[0].toArray(new String[0]);
				err.setFormatWarnings(messages);
				Object[] codes = (formatWarnings[1].toArray(new Integer[0]));
				err.setFormatWarnings(codes);
			}
			
		}
		
		// Only signers with at least one non-empty message or warning list reach the caller's
		// vector.
		if(trovato_errore) {
			errori.add(err);
		}
		
	}
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 */
	public static Errors getVerifyResults_internal(Risultati risultati, boolean analisicertificato) throws Exception {
		Vector[] certErrors = new Vector[2];
		Vector[] formatErrors = new Vector[2];
		Vector[] formatWarnings = new Vector[2];
		Errors err = null;
		
		String id = "";
		if(risultati instanceof RisultatiVerifica)
			id = ((RisultatiVerifica)risultati).getSignerId();
		else
			id = risultati.getSignerDN();
		// Same label rule as the vector builder: the signer id, falling back to the DN when it is
		// null, "NULL" or empty.
		if(id == null || id.equals("NULL") || id.equals(""))
			id = risultati.getSignerDN();
		err = new Errors(id);
		// The returned tree carries the signer certificate itself, which the vector builder does
		// not set.
		err.setCertificato(risultati.getSignerCert());
		int numerr = 0;
		int numwarn = 0;
		numerr = risultati.getVerifyChecks().checksWithErrors();	
		Certificato certificato = getCertificato(risultati, risultati.getCrlCheckRequired());
		if(numerr == 0)
			CTLog.log3("\n*****VERIFICA DI " + id + " TERMINATA SENZA ERRORI*****");
		else {			
			if(numerr == 1)
				CTLog.log5("*****VERIFICA DI " + id + " TERMINATA CON 1 ERRORE*****");
			else
				CTLog.log5("*****VERIFICA DI " + id + " TERMINATA CON " + numerr + " ERRORI*****");		
			err.setNumErrori(numerr);
		}
		numwarn = risultati.getVerifyChecks().checksWithWarnings();		
		if(numwarn == 0)
			CTLog.log5("*****VERIFICA DI " + id + " TERMINATA SENZA WARNING*****");
		else {
			CTLog.log5("*****VERIFICA DI " + id + " TERMINATA CON " + numwarn + " WARNING*****");
			err.setNumWarnings(numwarn);
		}
		
		if(certificato != null) {	
			
			//ERRORI
			int size = 0;
			if(analisicertificato) {
				certErrors = certificato.getErrors(risultati);

				//Errori di formato certificato
				formatErrors = certificato.getCertificateFormatErrors(risultati);

				size = formatErrors[0].size();	
				if(size > 0) {
					Object[] messages = formatErrors[0].toArray(new String[0]);				
					err.setErroriFormatoCertificato(messages);
					Object[] codes = (formatErrors[1].toArray(new Integer[0]));
					err.setErroriFormatoCertificato(codes);
				}
				// As in the vector builder, the certificate list ends up holding both certificate
				// errors and certificate format errors.
				certErrors[0].addAll(formatErrors[0]);
				certErrors[1].addAll(formatErrors[1]);
				size = certErrors[0].size();					
				if(size > 0) {
					Object[] messages = certErrors[0].toArray(new String[0]);				
					err.setErroriCertificato(messages);
					Object[] codes = (certErrors[1].toArray(new Integer[0]));
					err.setErroriCertificato(codes);
				}
			}	

			//Errori di formato CAdES
			formatErrors = certificato.getFormatErrors(risultati);	
			size = formatErrors[0].size();	
			if(size > 0) {
				Object[] messages = formatErrors[0].toArray(new String[0]);				
				err.setErroriFormato(messages);
				Object[] codes = (formatErrors[1].toArray(new Integer[0]));
				err.setErroriFormato(codes);
			}			
			// The timestamp is examined only when a checker exists for the signer, because this
			// block sits inside the certificato null check.
			if(risultati instanceof RisultatiVerifica) {
				RisultatiVerificaMarca ris_marca = ((RisultatiVerifica)risultati).getRisultatiVerificaMarca();
				if(ris_marca != null) {
					Vector<Errors> vmarca = new Vector<>();
					// This overload reads the global certificate-check setting and ignores
					// analisicertificato; it also adds the timestamp's own timestamp, if one
					// exists, to vmarca.
					getVerifyResults(ris_marca, vmarca);
					// Only the first collected Errors is attached; if the timestamp produced no
					// non-empty list, vmarca is empty and no marca errors are set.
					if(vmarca.iterator().hasNext()) {
						err.setErroriMarca(vmarca.iterator().next());
					}
				}
			}

		}
		else {
			CTLog.log3("Non \u00ef\u00bf\u00bd possibile leggere gli errori perche' non e' noti il tipo del certificato");
		}
		
		//WARNINGS
		if(certificato != null) {
			//warning del certificato
			formatWarnings = certificato.getCertificateFormatWarnings(risultati);
			if(formatWarnings[0].size() > 0) {
				Object[] messages = formatWarnings[0].toArray(new String[0]);
				err.setCertificateFormatWarnings(messages);
				Object[] codes = (formatWarnings[1].toArray(new Integer[0]));
				err.setCertificateFormatWarnings(codes);
			}

			//warning di formato CADES
			formatWarnings = certificato.getFormatWarnings(risultati);
			if(formatWarnings[0].size() > 0) {
				Object[] messages = formatWarnings[0].toArray(new String[0]);
				err.setFormatWarnings(messages);
				Object[] codes = (formatWarnings[1].toArray(new Integer[0]));
				err.setFormatWarnings(codes);
			}
			
		}
	
		// Always non-null, even when every count and list is empty.
		return err;
	}
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 */
	public static void getVerifyResults(RisultatiVerifica[] risultati, Vector errori, boolean analisicertificato) throws Exception {
		// Walks depth first: each signer, then its timestamp, then its countersigners recursively,
		// all appended to one flat vector in that order.
		for(int j=0; j<risultati.length; j++) {
			getVerifyResults(risultati[j], errori, analisicertificato);
			//Controfirme
			RisultatiVerifica[] counterSigners = risultati[j].getListCounterSigners();
			// Signers with no countersigners return null here, which ends the recursion for that
			// branch.
			if(counterSigners != null) {				
				getVerifyResults(counterSigners, errori, analisicertificato);
			}
		}
	}		
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 */
	public static void getVerifyResults(Risultati risultati, Vector errori, boolean analisicertificato) throws Exception {
		// The signer is handled before its timestamp, so its entry precedes the timestamp entry in
		// errori.
		getVerifyResults_internal(risultati, errori, analisicertificato);
		RisultatiVerificaMarca marca = null;
		if(risultati instanceof RisultatiVerifica) {
			marca = ((RisultatiVerifica)risultati).getRisultatiVerificaMarca();
			if(marca != null) {
				getVerifyResults(marca, errori, analisicertificato);
			}
		}
	}		
	
	
	/**
	 * ritorna il risultato della verifica a partire dai risultati della verifica
	 */
	public static Errors[] getNestedVerifyResults(RisultatiVerifica[] risultati) throws Exception {
		// Resolves the global flag and returns one Errors per top-level signer, in input order.
		if(parameters.PAR_CERTIFICATECHECK.equals("1"))
			return getNestedVerifyResults(risultati, true);
		else
			return getNestedVerifyResults(risultati, false);
	}
	
	public static Errors[] getNestedVerifyResults(RisultatiVerifica[] risultati, boolean analisicertificato) throws Exception {
		Errors err = null;
		// The output array has the same length and order as the input; each slot is filled by the
		// internal builder, which never returns null.
		Errors[] errors = new Errors[risultati.length];
		Errors[] errors_tmp = null;
		for(int j=0; j<risultati.length; j++) {
			err = getVerifyResults_internal(risultati[j], analisicertificato);			
			errors[j] = err;
			//Controfirme
			RisultatiVerifica[] counterSigners = risultati[j].getListCounterSigners();
			if(counterSigners != null) {				
				errors_tmp = getNestedVerifyResults(counterSigners, analisicertificato);
				// Countersigners become a child array on their signer's Errors, so the tree
				// mirrors the countersignature structure to any depth.
				errors[j].setListCounterSigners(errors_tmp);
			}
		}
		return errors;
	}		
	
	public static Errors getNestedVerifyResults(RisultatiVerifica risultati) throws Exception {
		if(parameters.PAR_CERTIFICATECHECK.equals("1"))
			return getNestedVerifyResults(risultati, true);
		else
			return getNestedVerifyResults(risultati, false);
	}
	
	public static Errors getNestedVerifyResults(RisultatiVerifica risultati, boolean analisicertificato) throws Exception {
		Errors err = null;
		Errors[] errors_tmp = null;
			// Builds the single-signer version of the tree: the signer's own Errors, with its
			// countersigners as a child array built by the array overload.
			err = getVerifyResults_internal(risultati, analisicertificato);			
			//Controfirme
			RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
			if(counterSigners != null) {				
				errors_tmp = getNestedVerifyResults(counterSigners, analisicertificato);
				err.setListCounterSigners(errors_tmp);
			}
		return err;
	}		
	
	
	public static Certificato getCertificato(Risultati risultati) {
		// Defaults to requiring a CRL check.
		return getCertificato(risultati, true);
	}

	public static Certificato getCertificato(Risultati risultati, boolean crl_check_required) {
		// The checker is chosen by the result's certificate type string, not by inspecting the
		// certificate.
		X509Certificate cert = risultati.getSignerCert();		
		String tipo_cert = risultati.getTipoCertificato();
		return getCertificato(cert, tipo_cert, crl_check_required);
	}
	
	public static Certificato getCertificato(X509Certificate cert, String tipo_cert) {
		return getCertificato(cert, tipo_cert, true);
	}
	
	public static Certificato getCertificato(X509Certificate cert, String tipo_cert, boolean crl_check_required) {
		Certificato certificato = null;
		Class c = null;
		
		// A missing certificate is only logged; a checker can still be built, using the
		// constructor without a certificate.
		if(cert == null) {
			CTLog.log2("Certificato non presente nella struttura dati di ritorno");
		}
		// tipo_cert must be non-null, because this call sits outside the try block. A value equal
		// to "NULL" in any letter case selects the generic checker in the else branch.
		if(!tipo_cert.equalsIgnoreCase("NULL")) {
			Constructor ct = null;
			Object o = null;
			try {
				// The class name is the model package plus the type string verbatim, so the type
				// must exactly match a class name there.
				c = Class.forName("it.zallavo.entrate.crypto.telem.verifica.model." + tipo_cert);
				Class[] argClasses = null;
				// With a certificate, the constructor taking (X509Certificate, String, Boolean) is
				// used; without one, the one taking (String, Boolean). An empty string is passed
				// for the String argument either way.
				if(cert != null) {
					argClasses = new Class[]{X509Certificate.class, String.class, Boolean.class};
				}
				else 
					argClasses = new Class[]{String.class, Boolean.class};
				ct = c.getConstructor(argClasses);
				o = null;
				Boolean b = new Boolean(crl_check_required);
				if(cert != null)
					o = ct.newInstance(cert, "", b);
				else
					o = ct.newInstance("", b);
				certificato = (Certificato)o;
			}
			catch(Exception e) {
				// Any reflection or constructor failure is printed and swallowed, so the caller
				// receives null instead of an exception.
				e.printStackTrace();
			}
		}
		else {
			//certificato non riconosciuto
			//carico certificato generico
			Constructor ct = null;
			try {
				// The generic fallback always uses the three-argument constructor, passing cert
				// even when it is null.
				c = Class.forName("it.zallavo.entrate.crypto.telem.verifica.model.GENERICO");
				Class[] argClasses = new Class[]{X509Certificate.class, String.class, Boolean.class};
				ct = c.getConstructor(argClasses);
				Object o = ct.newInstance(cert, "", new Boolean(crl_check_required));
				certificato = (Certificato)o;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return certificato;
	}
	
	
	
	/**
	 * Stampa a schermo la lista degli errori associati a ciascun firmatario
	 */
	public static int printNestedErrors(PilaErroriVerifica pila) throws Exception { 
		// Prints message strings, and passes the format-check setting as the flag that controls
		// whether certificate errors are printed.
		return printNestedErrors(pila, parameters.ERROR_AS_STRING, parameters.PAR_FORMATCHECK.equals("1"));
	}

	/**
	 * Stampa a schermo la lista degli errori associati a ciascun firmatario
	 */
	public static int printNestedErrors(PilaErroriVerifica pila, int tipo_errore, boolean certificatecheck) throws Exception { 
		// The count is read once, and topErrori is called that many times; the total returned is
		// the sum over all levels.
		int num_firme_annidate = pila.numeroElementi();
		Errors[] errors = null;
		int count = 0;
		for(int i=0; i< num_firme_annidate; i++) {	
			errors = pila.topErrori();
			// The level header is logged only for a non-empty array, but the print call below runs
			// for every level.
			if(errors != null && errors.length > 0) {
				CTLog.log3("\nANALISI ERRORI FIRMA ANNIDATA " + (i+1));
			}
			// Levels are numbered from 1 in the log headers.
			count += printNestedErrors(errors, tipo_errore, certificatecheck);
		}	
		return count;
	}

	/**
	 * Stampa a schermo la lista degli errori associati a ciascun firmatario
	 */
	public static int printNestedErrors(Errors[] errori, int tipo, boolean certificatecheck) throws Exception {
		int count = 0;
		for(int j=0; j<errori.length; j++) {
			count += printNestedErrors(errori[j], tipo, certificatecheck);
		}
		return count;
	}
	
	
	/**
	 * Stampa a schermo la lista degli errori associati a ciascun firmatario
	 */
	public static int printNestedErrors(Errors errore, int tipo, boolean certificatecheck) throws Exception {
		int count = 0;
		// A null node adds nothing, which lets callers pass array slots or optional children
		// without checking them.
		if(errore == null){ 
			return count;
		}
		Errors[] errors = null;
		Integer[] lista_errori_i = null;
		String[] lista_errori_s = null;
		if(certificatecheck) {
			// The cast requires the stored codes to be an Integer[] at runtime; otherwise a
			// ClassCastException is thrown.
			lista_errori_i = (Integer[])errore.getCodiciErroriCertificato();
			lista_errori_s = errore.getErroriCertificato();
			// A list is printed and counted only when both its codes and its messages are present;
			// messages are indexed by code position, so the message array must be at least as long
			// as the code array.
			if(lista_errori_i != null && lista_errori_s != null) {
				// The count is the number of entries printed across the node and its subtree. For
				// example, 3 certificate codes, 2 format codes, no warnings and a timestamp with 1
				// format code give 3 + 2 + 0 + 1 = 6.
				count += lista_errori_i.length;
				CTLog.log3("\nERRORI CERTIFICATO PRESENTI: " + lista_errori_i.length);
				String cf = errore.getFirmatario();		
				CTLog.log3(cf + ": ");
				for(int j=0; j<lista_errori_i.length;j++){
					// The integer mode looks up the text for each code through ReadErrors;
					// otherwise the message stored beside that code is printed.
					if(tipo == parameters.ERROR_AS_INTEGER)
						System.out.print("                 " + getMessage(lista_errori_i[j].intValue()));
					else 
						System.out.print("                 " + lista_errori_s[j]);
					// Entries go out through System.out.print, while the separator after each one
					// goes through CTLog: a comma between entries and an empty line after the
					// last.
					if(j<lista_errori_i.length-1)
						CTLog.log3(", ");
					else 
						CTLog.log3("");
				}
			}
		}
		// Format errors are printed whatever certificatecheck says.
		lista_errori_i = errore.getCodiciErroriFormato();
		lista_errori_s = errore.getErroriFormato();
		if(lista_errori_i != null && lista_errori_s != null) {
			count += lista_errori_i.length;
			CTLog.log3("\nANALISI ERRORI FORMATO: " + lista_errori_i.length);
			String cf = errore.getFirmatario();		
			CTLog.log3(cf + ": ");
			for(int j=0; j<lista_errori_i.length;j++){
				if(tipo == parameters.ERROR_AS_INTEGER)
					System.out.print("                 " + getMessage(lista_errori_i[j].intValue()));
				else 
					System.out.print("                 " + lista_errori_s[j]);				
				if(j<lista_errori_i.length-1)
					CTLog.log3(", ");
				else 
					CTLog.log3("");
			}
		}
		lista_errori_i = errore.getCodiciWarnings();
		lista_errori_s = errore.getWarnings();
		if(lista_errori_i != null && lista_errori_s != null) {
			count += lista_errori_i.length;
			CTLog.log3("\nANALISI WARNING: " + lista_errori_i.length);
			String cf = errore.getFirmatario();		
			CTLog.log3(cf + ": ");
			for(int j=0; j<lista_errori_i.length;j++){
				if(tipo == parameters.ERROR_AS_INTEGER)
					System.out.print("                 " + getMessage(lista_errori_i[j].intValue()));
				else 
					System.out.print("                 " + lista_errori_s[j]);
				if(j<lista_errori_i.length-1)
					CTLog.log3(", ");
				else 
					CTLog.log3("");
			}
		}
		// The timestamp node is counted through the same recursion, so its entries add to this
		// node's total.
		Errors errori_marca = errore.getErroriMarca();
		if(errori_marca != null) {
			CTLog.log3("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
			count += printNestedErrors(errori_marca, tipo, certificatecheck);
		}
		// Countersigners recurse through the array overload, which sums each child's count.
		errors = errore.getListCounterSigners();
		if(errors != null) {
			CTLog.log3("\nANALISI ERRORI CONTROFIRME: ");
			count+=printNestedErrors(errors, tipo, certificatecheck);
		}
		return count;
	}
	
	
	/**
	 * Stampa a schermo la lista degli errori associati a ciascun firmatario
	 */
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception {
		Errors err = null;
		Vector errori = new Vector();
		// Fills the flat vector from the whole stack using the global certificate-check setting;
		// timestamp results already appear there as separate entries, right after their signer.
		getVerifyResults(risultati, errori);
		Iterator<Errors> it1 = errori.iterator();
		while(it1.hasNext()) {
			err = it1.next();
			printErrori(err);
			// Prints a marca subtree only when the Errors carries one.
			Errors errori_marca = err.getErroriMarca();
			if(errori_marca != null) {
				System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
				printErrori(errori_marca);
			}
		}
	}
	
	/**
	 * Stampa a schermo la lista degli errori associati a ciascun firmatario
	 */
	public static void printErrori(Errors err) throws Exception {
		// err must be non-null; every list here is printed through the code-to-message lookup, and
		// the stored message strings are never used.
		Integer[] lista_errori = (Integer[])err.getCodiciErroriCertificato();
		if(lista_errori != null) {
			CTLog.log3("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length);
			String cf = err.getFirmatario();		
			CTLog.log3(cf + ": ");
			for(int j=0; j<lista_errori.length;j++){
				// Each entry passes through getMessage(int), which asks ReadErrors with print set
				// to false.
				System.out.print("                 " + getMessage(lista_errori[j].intValue()));
				if(j<lista_errori.length-1)
					CTLog.log3(", ");
				else 
					CTLog.log3("");
			}
		}
		lista_errori = err.getCodiciErroriFormato();
		if(lista_errori != null) {
			CTLog.log3("\nERRORI FORMATO PRESENTI: " + lista_errori.length);
			String cf = err.getFirmatario();		
			CTLog.log3(cf + ": ");
			for(int j=0; j<lista_errori.length;j++){
				System.out.print("                 " + getMessage(lista_errori[j].intValue()));
				if(j<lista_errori.length-1)
					CTLog.log3(", ");
				else 
					CTLog.log3("");
			}
		}
		lista_errori = err.getCodiciWarnings();
		if(lista_errori != null) {
			CTLog.log3("\nWARNING PRESENTI: " + lista_errori.length);
			String cf = err.getFirmatario();		
			CTLog.log3(cf + ": ");
			for(int j=0; j<lista_errori.length;j++){
				System.out.print("                 " + getMessage(lista_errori[j].intValue()));
				if(j<lista_errori.length-1)
					CTLog.log3(", ");
				else 
					CTLog.log3("");
			}
		}
	}

	
	public static String getMessage(int i) {
		return getMessage(i, false);
	}
	
	/**
	 * Delegates entirely to ReadErrors; the print flag is forwarded unchanged.
	 */
	public static String getMessage(int i, boolean print) {
		return ReadErrors.getMessage(i, print);
	}

	
}
