/*
 * Finds and downloads certificate revocation lists. GetCRLDP and GetCRLDP2 read the CRL
 * distribution points extension of a certificate and keep only names whose text starts with http
 * or ldap. getCRL hands off to getCRLFromGatway, which asks a gateway servlet for the list and
 * checks that the list's issuer matches the expected issuer by comparing SHA1-based ids.
 * getCRLFromProxy instead fetches straight from the decoded URI and saves the list under the cert
 * store's CRL folder, then adds it to the CRL index. Both download methods return the list through
 * a one-element array and an int status where 0 means success, and both apply setTimeOutConnection
 * before reading.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class GestoreCRL
{
	
	/**
	 * Because the field is static final, host, port and path are read once when the class is
	 * initialized; later changes to those parameters do not affect the gateway URL.
	 */
	final static String getCRLs = "http://" + parameters.PAR_PROXYCRLHOST + ":" + parameters.PAR_PROXYCRLPORT + "/" + parameters.PAR_PROXYCRLURL;
	
	/**
	 * Restituisce le url per scaricare la crl
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	static public String[] GetCRLDP(final X509Certificate cert) throws Exception
	{
		// Extract CRL distribution points from certificate (if present).
		byte[] extBytes = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		// A certificate without the extension yields null rather than an empty array, so callers
		// must handle null before using the length.
		if (extBytes == null) 
		{
			CTLog.log5("Estensione CDP non presente per " + cert.getSubjectDN());
			return null;
		}
		Vector<String> urls = new Vector<String>();
		try 
		{
			// getExtensionValue returns the value still wrapped in an OCTET STRING;
			// fromExtensionValue unwraps it so CRLDistPoint can parse the inner sequence.
			CRLDistPoint cdp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extBytes));
			int dpCount = cdp.getDistributionPoints().length;

			for (int i=0; i<dpCount; i++) 
			{
		        // The cast only works when the distribution point is a full name; any other form
		        // throws, and the catch below then makes the whole method return null.
		        GeneralNames generalNames = (GeneralNames)cdp.getDistributionPoints()[i].getDistributionPoint().getName();
		        GeneralName[] names = generalNames.getNames();
		        int nameCount = names.length;
		 
		        for (int j=0; j<nameCount; j++) 
		        {
		            String s = names[j].getName().toString();
		            s = java.net.URLDecoder.decode(s, "UTF-8");
		            if (s.toLowerCase().startsWith("http") || s.toLowerCase().startsWith("ldap")) 
		            	urls.add(s);
		        }
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return null;
		}
		// When no name passes the filter, the result is a zero-length array, not null.
		return urls.toArray(new String[0]);
	}
	
	/**
	 * Restituisce i nomi dei punti di distribuzione della crl
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	static public Object[] GetCRLDP2(final X509Certificate cert) throws Exception
	{
		// Extract CRL distribution points from certificate (if present).
		byte[] extBytes = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (extBytes == null) 
		{
			CTLog.log5("Estensione CDP non presente per " + cert.getSubjectDN());
			return null;
		}
		Vector<X500Name> names = new Vector<X500Name>();
		try 
		{
			CRLDistPoint cdp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extBytes));
			int dpCount = cdp.getDistributionPoints().length;

			for (int i=0; i<dpCount; i++) 
			{
		        GeneralNames generalNames = (GeneralNames)cdp.getDistributionPoints()[i].getDistributionPoint().getName();
		        GeneralName[] gns = generalNames.getNames();
		        int nameCount = gns.length;
		 		X500Name name = null;
		        for (int j=0; j<nameCount; j++) 
		        {
		        	// Each name is converted to an X500Name and kept only if its string form
		        	// starts with http or ldap. A conversion failure ends the method with null
		        	// through the catch.
		        	name = X500Name.getInstance(gns[j].getName());
		            String s = name.toString();
		            if (s.toLowerCase().startsWith("http") || s.toLowerCase().startsWith("ldap")) 
		            	names.add(name);
		        }
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return null;
		}
		return names.toArray();
	}
	
	static public X509CRL	getCRLFromDB(final String id, final Object from)
	{
		X509CRL crl = null;
		return(crl);
	}
	
	
	/**
	 * Each timeout is set only when its parameter is nonzero, and parameters are in seconds: a
	 * value of 30 becomes 30000 ms. If the setter cannot be found, the connection keeps its
	 * default and only a log line is written. Other reflection failures from invoke propagate to
	 * the caller.
	 */
	static public void setTimeOutConnection(HttpURLConnection connection) throws Exception
	{
		Method meth = null;
		
		if (parameters.PAR_CONNECTION_TIMEOUT != 0)
		{
			try
			{
				Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
				clazz.getMethods();
				
				meth = clazz.getMethod("setConnectTimeout", new Class[]{int.class});
				meth.invoke(connection, new Integer(parameters.PAR_CONNECTION_TIMEOUT * 1000));
			}
			catch (NoSuchMethodException ex)
			{
				CTLog.log3("Non e' stato possibile impostare il timeout sulla connessione con il valore " + parameters.PAR_CONNECTION_TIMEOUT);
			}
			catch (NullPointerException ex) { ex.printStackTrace(); }
			catch (SecurityException ex) { ex.printStackTrace(); }
			
		}
		
	
		if (parameters.PAR_READ_TIMEOUT != 0)
		{
			try
			{
				Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
				Class<?> params[] = { int.class };
				meth = clazz.getMethod("setReadTimeout", params);
				meth.invoke(connection, new Integer(parameters.PAR_READ_TIMEOUT * 1000));
			}
			catch (NoSuchMethodException ex)
			{
				CTLog.log3("Non e' stato possibile impostare il timeout sulla read della connessione con il valore " + parameters.PAR_READ_TIMEOUT);
			}
			catch (NullPointerException ex) { ex.printStackTrace(); }
			catch (SecurityException ex) { ex.printStackTrace(); }
		}
		
	}

	/**
	 * invoca una servlet situata su un gateway
	 * @param uri
	 * @return
	 */
	static public int getCRLFromGatway(final String uri, final String issuer, X509CRL crl[])
	{
		URL 				crlurl;
		
		
		// A null URI returns MISSING_CDP without any network access.
		if (uri == null)
			return(parameters.MISSING_CDP);
		
		String id = null;
		try
		{
			// The id hashes the issuer text followed by the URI. The same formula is applied at
			// the check below to the downloaded list's issuer, so the issuer argument must match
			// the string form X500Name gives for the match to succeed.
			id = CTUtil.newUniqueId(issuer + uri, "SHA1");
		}
		catch (Exception ex) 
		{
			CTLog.log1(" - Errore lettura nome crl: " + ex.getMessage());
			return(parameters.MISSING_CDP);
		}
		
		crlurl = null;
		String			hostname = "sconosciuto";
		String			uridecoded = "";
		int 			code = HttpURLConnection.HTTP_OK;
		
		try
		{
			try
			{
				// The local host name is sent to the gateway. If it cannot be resolved, the
				// placeholder value is sent and the download still goes ahead.
				InetAddress addr = InetAddress.getLocalHost();
				
				hostname = addr.getHostName();
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
				CTLog.log1("Host sconosciuto: " + e.getMessage());
			}
			
			// Decoding first and then encoding sends the URI as one query parameter without
			// encoding it twice. urlgw2 keeps the raw form and is only used for the log.
			uridecoded = java.net.URLDecoder.decode(uri, "UTF-8");
			String urlgw = getCRLs + "?uri=" + java.net.URLEncoder.encode(uridecoded, "UTF-8") + "&hostname=" + hostname;
			String urlgw2 = getCRLs + "?uri=" + uridecoded + "&hostname=" + hostname;
			CTLog.log3("Richiesto lo scarico della crl " + id + "=====> " + urlgw2);
			
			crlurl = new URL(urlgw);
			
			HttpURLConnection connection = (HttpURLConnection)crlurl.openConnection();
			
			setTimeOutConnection(connection);
		    
			InputStream stream = null;
		    // getResponseCode sends the request, and only 404 gets its own status. For other error
		    // codes getInputStream throws, which the outer generic catch turns into CRL_NULL. A
		    // timeout at this point also ends in CRL_NULL, not CRLGW_TIMEOUT.
		    code = connection.getResponseCode();
	
		    if (code == HttpURLConnection.HTTP_NOT_FOUND)
		    {
		    	CTLog.log2("Errore 404 di scarico della crl " + uri);
		    	return(parameters.CRLGW_CRL_ERROR);
		    }
		
			try
			{
				stream = connection.getInputStream();
				crl[0] = CRLUtils.makeX509CRL(stream);
				
				X500Name xname = X500Name.getInstance(crl[0].getIssuerX500Principal().getEncoded());
				String issuer2 = xname.toString();

				String id_to_compare = CTUtil.newUniqueId(issuer2 + uri, "SHA1");
				
				if (!id.equals(id_to_compare))
				{
					CTLog.log3("Crl firmata da una Certification Authority che non ha firmato il certificato: crl firma da: " + issuer2 + ", certificato firmato da: " + issuer);
					// The list is cleared so the caller never receives one issued by a different
					// authority.
					crl[0] = null;
					return(parameters.CRL_ISSUER_NOT_MATCHED);
				}
			}
			catch (SocketTimeoutException ex)
			{
				 // Only a timeout while reading the list body maps to CRLGW_TIMEOUT.
				 return(parameters.CRLGW_TIMEOUT);
			}
			finally
			{
				try { if (stream != null) stream.close(); } catch (Exception e){}
			}
				
			try
			{
				if (crl[0] != null)
				{
					CTLog.log3("==" + id + "=====>  CRL DOWNLOAD OK " + uridecoded);
				}
				else
				{
					CTLog.log2("Errore di scarico della crl " + uridecoded + ": null");
					return(parameters.CRL_NULL);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				CTLog.log1("Errore di add crl nel certstore: " + ex.getMessage());
				return(parameters.CRL_NULL);
			}
		}
		catch (UnknownHostException e)
		{
			CTLog.log1("Host sconosciuto: " + e.getMessage());
			return(parameters.CRLGW_UNKNOWN_HOST);
		}
		catch (java.net.NoRouteToHostException ex)
		{
			CTLog.log1("Host " + parameters.PAR_PROXYCRLHOST + " non raggiungibile o porta sconosciuta: " + ex.getMessage());
			return(parameters.CRLGW_UNREACHABLE_HOST);
		}
		catch (java.net.ConnectException ex)
		{
			CTLog.log1("Servizio " + parameters.PAR_PROXYCRLHOST + " non contattabile: " + ex.getMessage());
			return(parameters.CRLGW_CONNECT_EXCEPTION);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CTLog.log2(" - Errore durante lo scarico della crl: " + e.getMessage());
			return(parameters.CRL_NULL);
		}
		catch (Throwable t)
		{
			// Errors that are not Exceptions also end in CRL_NULL. The log includes the last HTTP
			// code seen, which is still HTTP_OK if no response arrived.
			t.printStackTrace();
			CTLog.log1(" - Errore durante lo scarico della crl: " + t.getMessage() + " ," + t.getCause() + " http code: " + code);
			return(parameters.CRL_NULL);
		}
		return(0);
	}
	
	
	/**
	 * Every failure returns 1. The connection goes to the decoded URI itself, not to the gateway
	 * host named in the log messages.
	 */
	static public int getCRLFromProxy(final String uri, final String id, X509CRL crl[])
	{
		URL 				crlurl;
		
		if (uri == null)
			return(1);
		
		crlurl = null;
		
		try
		{
			String	uridecoded = java.net.URLDecoder.decode(uri, "UTF-8");
			
			String urlgw = java.net.URLEncoder.encode(uridecoded, "UTF-8");
			CTLog.log2("==========> " + uridecoded);
			
			
			crlurl = new URL(uridecoded);

			HttpURLConnection connection = (HttpURLConnection)crlurl.openConnection();
			// The Proxy-Authorization header is added only when the flag equals "1" and both user
			// and credentials are non-null.
			if (parameters.PAR_PROXYAUTHORIZATION.equals("1") && parameters.PAR_PROXYUSER != null && parameters.PAR_AUTH != null)
				connection.setRequestProperty("Proxy-Authorization", parameters.PAR_AUTH);
						
			setTimeOutConnection(connection);
			
			InputStream stream = null;
		    
			try
			{
				// Read or parse failures are ignored here, so crl[0] keeps whatever value it held
				// before the call and the null check below decides the outcome.
				stream = connection.getInputStream();
				crl[0] = CRLUtils.makeX509CRL(stream);
			}
			catch (Exception ex)		
			{
			} 
			finally
			{
				try
				{
					if (stream != null)
						stream.close();
				}
				catch (Exception ex2)
				{}
			}
			
			try
			{
				if (crl[0] != null)
				{
					// mkdir creates only the last folder, so PAR_CERTSSTORE must already exist.
					// The file name matches the path that getValidCRLFromCache reads.
					String cartella = parameters.PAR_CERTSSTORE + "/CRL";
					File f = new File(cartella);
					if (!f.exists())
						f.mkdir();
					f = new File(cartella + "/" + id + ".crl");
					FileOutputStream os = new FileOutputStream(f);
					try {
					os.write(crl[0].getEncoded());
					} finally {
					os.close();
					}
					CTLog.log3("==========> CRL DOWNLOAD OK - ID CRL: (" + id + ")");
					IndexTable crlindex = CertsStore.getIndexCRL();
					Date scadenza = crl[0].getNextUpdate();
					// The index maps the id to the encoded URI and the list's next-update date.
					// CertsStore.saveCRL is called only after this entry has been added.
					crlindex.addValues(id, new Object[]{urlgw, scadenza});
					CertsStore.saveCRL();
				}
				else
				{
					CTLog.log1("crl " + uri + " null");
					return(1);
				}
			}
			catch (Exception ex)
			{
				CTLog.log1("Errore di add crl nel certstore: " + ex.getMessage());
				return(1);
			}
		}
		catch (UnknownHostException e)
		{
			CTLog.log1("Host " + parameters.PAR_PROXYCRLHOST + " sconosciuto");
			return(1);
		}
		catch (java.net.NoRouteToHostException ex)
		{
			CTLog.log1("Host " + parameters.PAR_PROXYCRLHOST + " non raggiungibile o porta sconosciuta");
			return(1);	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CTLog.log1("Errore durante lo scarico della crl: " + e.getMessage());
			return(1);
		}
		
		return(0);
	}

	/**
	 * Scarica la crl attraverso il gateway.
	 * @param uri
	 * @param issuer
	 * @param crl
	 * @return
	 */
	static public int getCRL(final String uri, final String issuer, X509CRL crl[])
	{
		int iret = 0;
			
		// getCRL always uses the gateway path; getCRLFromProxy is never called from here.
		iret = getCRLFromGatway(uri, issuer, crl);
		
		return(iret);
	}
}
