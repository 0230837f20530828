/*
 * Prints CRL status through CTLog. One overload parses every file in a folder as a CRL; the other
 * walks the CertsStore CRL index, with an optional case-insensitive substring filter. Each entry
 * is reported as EXPIRED when the current time is after its next-update date, and as VALID
 * otherwise, followed by that date.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Iterator;

public class CRL {

 	public static void printInfo(String[] args, String dir) throws Exception {
		File 		 fd = new File(dir);
		String[] 	 filenames = fd.list();
		String 		 filename = null;
		// File.list returns null when dir is not a directory, which makes this line throw a
		// NullPointerException.
		int		 	 count = filenames.length;

		if (count == 0) CTLog.log2("Nessuna crl presente nella cartella " + dir);
		
		for (int j = 0; j < count; j++) {
			filename = dir + File.separator + filenames[j];
			X509CRL crl = CRLUtils.makeX509CRL(CTUtil.getBytesFromFile(filename));
			Date scadenza = crl.getNextUpdate();	
			Date  oggi = new Date();
			CTLog.log2("--------------->CRL " + crl.getIssuerDN().getName());
				
			if (oggi.after(scadenza)) CTLog.log2("                EXPIRED");
			else CTLog.log2("                VALID");
			
			CTLog.log2("                EXPIRATION DATE: " + scadenza);
			
		}
	}
	
	public static void printInfo(String args) {
		IndexTable crlindex = CertsStore.getIndexCRL();
		String filter = null;
		if (args == null) filter = "";
		else filter = args;

		// Each index value is an Object array: element 0 is the text matched against filter and
		// printed, and element 1 is the expiry Date. A null args becomes an empty filter, which
		// matches every entry because indexOf of an empty string is 0.
		Iterator<String>	it1 = crlindex.getValues();
		String key = null;
		
		Object[] s = null;
		
		while (it1.hasNext()) {
			key = it1.next();
            s = crlindex.getValue(key);
            
            if (((String) s[0]).toLowerCase().indexOf(filter.toLowerCase()) == -1) continue;
            
			Date  oggi = new Date();
			CTLog.log2("--------------->CRL " + key);
				
			CTLog.log2("                " + (String) s[0]);
			if (oggi.after((Date) s[1])) CTLog.log2("                EXPIRED");
			else CTLog.log2("                VALID");
			
			CTLog.log2("                EXPIRATION DATE: " + (Date) s[1]);
		}
	}

}
