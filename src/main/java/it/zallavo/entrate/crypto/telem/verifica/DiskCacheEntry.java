/*
 * Keeps the state of one CRL distribution point. It parses the distribution URL into protocol,
 * host, port and, for LDAP, filter and base DN. It downloads the CRL over HTTP, HTTPS or LDAP,
 * writes the CRL bytes to a cache file and tracks when the CRL becomes stale and when the next
 * download is due. The constructor runs setURL and builds the file path. refresh() dispatches on
 * the protocol to one of the getCRLwith methods, which set issuer, nextupdate, valida_da and
 * possibly errore. refresh() then derives expires and the expired state. Only non-transient fields
 * survive serialization, so inizializzaVariabiliTransienti rebuilds the rest. hostname, ip and
 * defaultExpirationInterval are static and shared by every instance.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.HttpsURLConnection;

public class DiskCacheEntry implements Serializable {
	private long scaduta_ultimo_refresh = 0L;
	private String protocollo;
	private String sito;
	private String porta; // di default 80, 443 o 389
	/**
	 * Filled only for ldap URLs by setURL: the text between the slash after the port and the first
	 * comma becomes _filtro, and the rest up to any '?' becomes _baseDN.
	 */
	private String _baseDN = null;
	private String _filtro = null;
	private String id = null;
	private String uriTotale = null;
	/**
	 * Milliseconds since the epoch, taken from the CRL's nextUpdate. It stays 0 until a download
	 * with a matching issuer succeeds, and scaduta() relies on that.
	 */
	private long nextupdate = 0L;
	private long in_blacklist_from = 0L;
	private String issuer;

	/**
	 * Read by refresh only when defaultExpirationInterval is 0, and added directly to the access
	 * time as milliseconds.
	 */
	private transient long refresh_interval = 0L;
	/**
	 * Absolute deadline in milliseconds for the next refresh. hasExpired treats any value up to 0
	 * as already expired.
	 */
	private transient long expires = 0L;
	/**
	 * Cache file written by the download methods and read by getCRL. A download whose issuer
	 * differs goes to this path plus "_ERR", so the previous good file is left in place.
	 */
	private transient String crlpath = null;
	/**
	 * Set to 0 by any download method when the CRL issuer differs from the stored one.
	 */
	private transient int scaricabile = 1;

	public static transient String hostname;
	private static transient String ip = "";

	/**
	 * refresh reads this as minutes, multiplying it by 60 * 1000 before adding it to the access
	 * time.
	 */
	private static transient long defaultExpirationInterval = 0L;

	/**
	 * Incremented when refresh catches an exception and when setURL fails to parse.
	 */
	private transient int num_subsequent_errors = 0;
	private transient int num_subsequent_scaduta = 0;

	// numero di refresh riusciti della crl
	private transient int num_acceduta = 0;

	// il flag scaduta viene cambiato in fase di refresh a seconda dell'ultimo aggiornamento
	private transient int scaduta = 0;

	// la data deriva dal thisUpdate della crl
	private transient long valida_da = 0L;

	private transient int num_access = 0;

	/**
	 * Status code of the last refresh. A download method may set it before refresh copies the
	 * method's return value, and a code set that way takes precedence.
	 */
	private transient int errore = 0;

	/**
	 * key serves both as the identity used by compareTo and as the cache file name, for example
	 * path_cache_crl "/cache" and key "abc" give "/cache/abc.crl".
	 */
	public DiskCacheEntry(String url, String path_cache_crl, String key) {
		id = key;
		setURL(url);
		crlpath = path_cache_crl + "/" + id + ".crl";
	}

	/**
	 * Rebuilds a URI from the parsed parts rather than returning uriTotale. LDAP joins filter and
	 * base DN with a comma. Protocols starting with "http" stop after port and slash, dropping the
	 * path. Any other protocol yields "". If setURL failed before protocollo was set, the call
	 * throws NullPointerException.
	 */
	public String getUriTotale(){
		String uritotale = "";
		if(protocollo.toLowerCase().equals("ldap")) {
			uritotale = protocollo + "//" + sito + ":" + porta + "/" + _filtro + "," + _baseDN;
		} else if (protocollo.toLowerCase().startsWith("http",0)) {
			uritotale = protocollo + "//" + sito + ":" + porta + "/";
		}

		return uritotale;
	}

	public static void setHostname(String host) {
		hostname = host;
	}

	/**
	 * Sets the static default for every instance. refresh treats the value as minutes.
	 */
	public static void setRefreshInterval(long interval) {
		defaultExpirationInterval = interval;
	}

	public static String getHostname() {
		return hostname;
	}

	public static String getIp() {
		return ip;
	}

	/**
	 * Restores transient fields after deserialization, when they hold Java defaults (0 or null)
	 * rather than their initializers. The path comes from parameters.PAR_CERTSSTORE plus "/CRL/",
	 * not the constructor argument. The static fields are reset for all instances. scaduta is set
	 * to 1 so the entry counts as expired until a refresh succeeds. expires is not touched here.
	 */
	public void inizializzaVariabiliTransienti() {
		crlpath = parameters.PAR_CERTSSTORE + "/CRL/" + id + ".crl";
		scaricabile = 1;
		hostname = "";
		ip = "";
		defaultExpirationInterval = 0;

		num_subsequent_errors = 0;
		num_subsequent_scaduta = 0;
		num_acceduta = 0;
		scaduta = 1;
		valida_da = 0;
		num_access = 0;
		errore = 0;

	}

	public String getSito() {
		return sito;
	}

	/**
	 * For a URL that set neither part, string concatenation yields "null,null".
	 */
	public String getBaseDn() {
		String temp = _filtro + "," + _baseDN;
		return temp;
	}

	public String getIssuer() {
		return issuer;
	}

	public int getNumAcceduta() {
		return num_acceduta;
	}

	public boolean scaduta() {
		// se il valore della nextupdate è zero, l'oggetto
		// non è ancora stato caricato, quindi si restituisce
		// il valore false
		if (nextupdate == 0)
			return false;

		if (nextupdate < (new Date().getTime()))
			return true;
		else
			return false;
	}

	public long getNextUpdate() {
		return nextupdate;
	}

	public long getValidaDa() {
		return valida_da;
	}

	/**
	 * Orders entries by comparing their id strings.
	 */
	public int compareTo(DiskCacheEntry _entry)	{
		int ret = id.compareTo(_entry.getId());
		return ret;
	}

	/**
	 * Returns 0 on success, otherwise an error code. Unknown protocols, a changed issuer and a
	 * non-CRL response return before num_acceduta, expires or the expired state change. A
	 * successful download of an already expired CRL returns ERR_CRL_EXPIRED.
	 */
	public int refresh() throws Exception {
		int ret = 0;
		errore = 0;

		CTLog.log2("Scarico della crl " + uriTotale + "(" + crlpath + ") in corso....");

		try {
			if (protocollo == null) {
				CTLog.log2("NON E' STATO POSSIBILE SCARICARE LA CRL " + id + ": protocollo: " + protocollo);
				errore = parameters.ERR_UNEXPECTED_PROTOCOL;
				return errore;
			}

			if (protocollo.compareTo("http") == 0)
				ret = getCRLwithHTTP();
			else if (protocollo.compareTo("https") == 0)
				ret = getCRLwithHTTPS();
			else if (protocollo.compareTo("ldap") == 0)
				ret = getCRLwithLDAP();
			else {
				errore = parameters.ERR_UNEXPECTED_PROTOCOL;
				return errore;
			}
			// the codes set while downloading (806, 119) win over the return value
			if (errore == 0)
				errore = ret;

			// Leaving here keeps the previous expires, so an issuer change or an unreadable
			// response does not push back the next attempt.
			if (errore == parameters.ERR_ISSUER_CHANGED || errore == parameters.CRL_NULL)
				return errore;

			long access = System.currentTimeMillis();
			num_acceduta++;

			// Example: with defaultExpirationInterval 60, expires becomes access + 60 * 60 * 1000
			// = access + 3,600,000 ms. With 0, refresh_interval is added as is.
			if (defaultExpirationInterval == 0)
				expires = access + refresh_interval;
			else
				expires = access + defaultExpirationInterval * 60 * 1000;

			// la nextupdate è espressa in millisecondi dalla
			// mezzanotte del 1/1/1970
			Date oggi = new Date(access);

			// If nextupdate equals the access instant exactly, neither branch runs and scaduta
			// keeps its previous value.
			if (oggi.before(new Date(nextupdate))) {
				scaduta = 0;
				num_subsequent_scaduta = 0;
				CTLog.log2("SCARICATA CRL " + uriTotale + "(" + id + ") VALIDA in scadenza il " + new Date(nextupdate) + " emessa da " + issuer);
				CTLog.log2("SCARICATA CRL " + uriTotale + "(" + id + ") VALIDA in scadenza il " + new Date(nextupdate) + " emessa da " + issuer);
			} else if (oggi.after(new Date(nextupdate))) {
				num_subsequent_scaduta++;
				CTLog.log2("Numero volte consecutive crl scaduta per la CVRL " + id + ": " + num_subsequent_scaduta);
				scaduta = 1;

				CTLog.log2("SCARICATA LA CRL " + uriTotale + " SCADUTA il " + new Date(nextupdate) + " - " + id);
				CTLog.log2("SCARICATA CRL " + uriTotale + " SCADUTA il " + new Date(nextupdate) + " - " + id);

				// Overrides any code already in errore.
				errore = parameters.ERR_CRL_EXPIRED;
			}
		} catch (Exception e) {
			// Any exception thrown by a download method lands here. A code the method already
			// recorded, such as the socket timeout code, is kept; otherwise ERR_GENERIC is used.
			num_subsequent_errors++;
			CTLog.log2("Numero attuale errori consecutivi per la CRL " + id + ": " + num_subsequent_errors);
			if (errore == 0)
				errore = parameters.ERR_GENERIC;
		}
		ret = errore;

		return ret;
	}

	private int getCRLwithHTTP() throws Exception {
		DataInputStream fin = null;
		int iret = 0;

		try {

			URL url = new URL(uriTotale);

			// setFollowRedirects is static, so this changes the default for every
			// HttpURLConnection in the JVM.
			HttpURLConnection.setFollowRedirects(true);

			HttpURLConnection crlConnect = (HttpURLConnection) url.openConnection();
			crlConnect.setReadTimeout(parameters.PAR_READ_TIMEOUT*1000);
			crlConnect.setConnectTimeout(parameters.PAR_CONNECTION_TIMEOUT*1000);
			boolean redirect = false;

			// normally, 3xx is redirect
			int status = crlConnect.getResponseCode();
			// Only one redirect level is handled by hand. Other non-200 statuses fall through to
			// getInputStream, which throws for error statuses, and the exception reaches refresh
			// as ERR_GENERIC.
			if (status != HttpURLConnection.HTTP_OK) {
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
						|| status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_SEE_OTHER
						|| status == 307
						|| status == 308)
					redirect = true;
			}

			if (redirect) {

				// get redirect url from "location" header field
				String newUrl = crlConnect.getHeaderField("Location");

				CTLog.log3(uriTotale + " - " + id + ": Richiesta Redirect a " + newUrl);
				// open the new connection again
				crlConnect = (HttpURLConnection) new URL(newUrl).openConnection();

			}

			fin = new DataInputStream(crlConnect.getInputStream());

			FileOutputStream fos = null;
			X509CRL crl = null;
			try {
				crl = CRLUtils.makeX509CRL(fin);
				// Returns 1 with CRL_NULL already in errore, so refresh keeps CRL_NULL and returns
				// early.
				if (crl == null) {
					errore = parameters.CRL_NULL;
					CTLog.log3("ERRORE: " + uriTotale + " - " + id + ": l'oggetto non e' una crl");
					return 1;
				}
				// The first successful download adopts the CRL's issuer. A later mismatch records
				// the new issuer and routes the bytes to the "_ERR" file without updating
				// nextupdate or valida_da.
				String issuer_nuovo = crl.getIssuerDN().toString();
				if (issuer == null)
					issuer = issuer_nuovo;
				if (!issuer.equalsIgnoreCase(issuer_nuovo)) {
					CTLog.log3("ATTENZIONE: l'issuer della crl " + id + " e' cambiato da " + issuer + " in " + issuer_nuovo + ". La crl sara' inserita in blacklist");
					scaricabile = 0;
					issuer = issuer_nuovo;
					fos = new FileOutputStream(crlpath + "_ERR");
					errore = parameters.ERR_ISSUER_CHANGED;
				} else {
					fos = new FileOutputStream(crlpath);

					// Dopo un refresh, valorizzo nextupdate e valida_da
					nextupdate = crl.getNextUpdate().getTime();
					valida_da = crl.getThisUpdate().getTime();
				}

			} catch (Exception e) {
				CTLog.log3("ERRORE: errore durante lo scarico della crl " + uriTotale + ": " + e.getMessage());
				throw e;
			}

			finally {
				// Runs whether or not the issuer matched, writing the re-encoded CRL to whichever
				// file was opened above.
				if (crl != null) {
					byte[] b = crl.getEncoded();
					fos.write(b);
				}

				try {
					if (fin != null)
						fin.close();

					if (fos != null)
						fos.close();
				} catch (IOException ioe) {
					CTLog.log3("ERRORE: chiusura degli stream");
					iret = 1;
				}
			}

		} catch (SocketTimeoutException e) {
			// Records the timeout code before rethrowing so refresh keeps it instead of
			// ERR_GENERIC.
			errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
			CTLog.log3("ERRORE: Scattato timeout sul socket per la crl " + uriTotale + " - " + id + ": " + e.getMessage());
			throw e;
		} catch (Exception io) {
			io.printStackTrace();
			CTLog.log3("ERRORE: Non e' stato possibile scaricare la crl " + uriTotale + " - " + id + ": " + io.getMessage());
			throw io;
		} finally {
			try {
				if (fin != null)
					fin.close();

			} catch (IOException ioe) {
				CTLog.log3("ERRORE: errore chiusura degli stream");
				iret = 1;
			}
		}

		return iret;
	}

	private int getCRLwithHTTPS() throws Exception {
		int iret = 0;
		DataInputStream fin = null;

		try {
			URL url = new URL(uriTotale);

			// The cast succeeds here because refresh calls this only when protocollo is exactly
			// "https".
			HttpsURLConnection crlConnect = (HttpsURLConnection) url.openConnection();

			crlConnect.setReadTimeout(parameters.PAR_READ_TIMEOUT*1000);
			crlConnect.setConnectTimeout(parameters.PAR_CONNECTION_TIMEOUT*1000);

			boolean redirect = false;

			// normally, 3xx is redirect
			int status = crlConnect.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
						|| status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_SEE_OTHER
						|| status == 307
						|| status == 308)
					redirect = true;
			}

			Object o = null;
			// The redirect target may be plain HTTP, so the new connection is checked before
			// reading it as HTTPS or HTTP.
			if (redirect) {

				// get redirect url from "location" header field
				String newUrl = crlConnect.getHeaderField("Location");

				o = new URL(newUrl).openConnection();

				if(o instanceof HttpsURLConnection) {
					crlConnect.setDoInput(true);
					crlConnect.setDoOutput(true);
					crlConnect.setUseCaches(false);
					crlConnect.setDefaultUseCaches(false);
					fin = new DataInputStream(((HttpsURLConnection)o).getInputStream());
				}else
					fin = new DataInputStream(((HttpURLConnection)o).getInputStream());

			} else
				fin = new DataInputStream(crlConnect.getInputStream());

			FileOutputStream fos = null;
			X509CRL crl = null;
			try {

				crl = CRLUtils.makeX509CRL(fin);

				if (crl == null) {

					errore = parameters.CRL_NULL;
					CTLog.log3("ERRORE: non e' stato possibile scaricare la crl " + uriTotale + " - " + id + ": l'oggetto non e' una crl");
					return 1;
				}
				String issuer_nuovo = crl.getIssuerDN().toString();
				if (issuer == null)
					issuer = issuer_nuovo;

				// Same issuer rule as the HTTP path: a mismatch marks the entry non-downloadable,
				// records the new issuer and writes to the "_ERR" file.
				if (!issuer.equalsIgnoreCase(issuer_nuovo)) {
					CTLog.log3("ATTENZIONE: l'issuer della crl " + id + " e' cambiato da " + issuer + " in " + issuer_nuovo + ". La crl sara' inserita in blacklist");
					scaricabile = 0;
					issuer = issuer_nuovo;
					fos = new FileOutputStream(crlpath + "_ERR");
					errore = parameters.ERR_ISSUER_CHANGED;

				} else {
					fos = new FileOutputStream(crlpath);

					// Dopo un refresh, valorizzo nextupdate e valida_da della crl
					nextupdate = crl.getNextUpdate().getTime();
					valida_da = crl.getThisUpdate().getTime();

				}
			} catch (Exception e) {
				e.printStackTrace();
				CTLog.log3("ERRORE: la crl " + uriTotale + " - " + id + " potrebbe essere corrotta " + uriTotale + ": " + e.getMessage());
				throw e;
			} finally {
				if (crl != null) {
					byte[] b = crl.getEncoded();
					fos.write(b);
				}

				try {
					if (fin != null)
						fin.close();

					if (fos != null)
						fos.close();

				} catch (IOException ioe) {
					CTLog.log3("ERRORE: errore chiusura degli stream");
				}
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
			CTLog.log3("ERRORE: non e' stato possibile scaricare la crl. " + uriTotale + " - " + id + " " + e.getMessage());
			throw e;
		} catch (Exception io) {
			io.printStackTrace();
			CTLog.log3("ERRORE: non e' stato possibile scaricare la crl " + uriTotale + " - " + id + ": " + io.getMessage());
			throw io;
		}

		finally {
			try {
				if (fin != null)
					fin.close();
			} catch (IOException ioe) {
				CTLog.log3("ERRORE: errore chiusura degli stream");
				iret = 1;
			}
		}

		return iret;
	}

	/**
	 * Uses the JNDI LDAP provider. Timeouts go into the environment as millisecond strings. Unlike
	 * the HTTP paths, the raw attribute bytes are written to disk instead of the re-encoded CRL.
	 */
	private int getCRLwithLDAP() throws Exception {
		int iret = 0;

		String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
		DirContext ctx = null;
		Attribute aval = null;


		// Create the initial directory context
		Hashtable<Object,Object> env = new Hashtable<Object,Object>();

		env.put("com.sun.jndi.ldap.connect.timeout", new Integer(parameters.PAR_CONNECTION_TIMEOUT*1000).toString());
		env.put("com.sun.jndi.ldap.read.timeout", new Integer(parameters.PAR_READ_TIMEOUT*1000).toString());

		env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
		// Spaces in the base DN become %20 in the provider URL. If _baseDN is null, myEncodeSpace
		// throws outside the try below and refresh reports ERR_GENERIC.
		String aaa  = "ldap://" + sito + ":" + porta + "/" + myEncodeSpace(_baseDN,
				" ",
				"%20");
		env.put(Context.PROVIDER_URL, aaa);

		byte[] b1;

		try {
			CTLog.log5("- porta: " + porta);
			CTLog.log5("- protocollo: " + protocollo);
			CTLog.log5("- id: " + id);
			CTLog.log5("- totalUri: " + uriTotale);
			CTLog.log5("- _baseDN: " + _baseDN);
			CTLog.log5("- _filtro: " + _filtro);

			ctx = new InitialDirContext(env);

			// Obtain the attributes associated with this DN
			Attributes avals = ctx.getAttributes(_filtro);

			aval = avals.get("certificateRevocationList;binary");

			if (aval != null) {
				b1 = (byte[]) aval.get();

				if (b1 == null || b1.length == 0) {
					CTLog.log3("non e' stato possibile scaricare la crl " + id + " " + uriTotale + " numero bytes 0");
					// Returns 1 without setting errore, so refresh takes 1 as the error code and
					// still updates expires.
					return 1;
				}
			} else {
				CTLog.log3("Non e' stato possibile scaricare la crl " + id + " " + uriTotale + ":  attributo certificateRevocationList non presente");
				return 1;
			}

		} catch (CommunicationException ce) {
			ce.printStackTrace();
			errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;

			CTLog.log3("Connection timeout per la crl " + uriTotale + ": " + ce.getMessage());

			throw ce;
		} catch (NamingException naex) {
			naex.printStackTrace();
			CTLog.log3("Read timeout per la crl " + uriTotale + ": " + naex.getMessage());

			throw naex;
		} catch (Exception e) {
			e.printStackTrace();
			CTLog.log3("Eccezione - porta: " + porta + " protocollo: " + protocollo + " id: " + id + "- totalUri: " + uriTotale + " _baseDN: " + _baseDN + " _filtro: " + _filtro + ": " + e.getMessage());

			throw e;
		} finally {
			if (ctx != null)
				ctx.close();
		}

		FileOutputStream fos = null;
		X509CRL crl1 = null;
		try {

			crl1 = CRLUtils.makeX509CRL(b1);
			if (crl1 == null) {
				CTLog.log3("Non e' stato possibile scaricare la crl " + uriTotale + " - " + id + ": l'oggetto non e' una crl");
				return 1;
			}

			String issuer_nuovo = crl1.getIssuerDN().toString();
			if (issuer == null)
				issuer = issuer_nuovo;
			if (!issuer.equalsIgnoreCase(issuer_nuovo)) {
				CTLog.log3("ATTENZIONE: l'issuer della crl " + id + " e' cambiato da " + issuer + " in " + issuer_nuovo + ". La crl sara' inserita in blacklist");
				scaricabile = 0;
				issuer = issuer_nuovo;
				fos = new FileOutputStream(crlpath + "_ERR");
				errore = parameters.ERR_ISSUER_CHANGED;
			} else {
				fos = new FileOutputStream(crlpath);
				nextupdate = crl1.getNextUpdate().getTime();
				valida_da = crl1.getThisUpdate().getTime();
			}
			// Runs for both the matching and the changed-issuer case, writing the bytes received
			// from LDAP.
			fos.write(b1);
		} catch (Exception e) {
			e.printStackTrace();
			CTLog.log3("La crl " + id + " e' corrotta " + uriTotale + ": " + e.getMessage());
			throw e;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ioe) {
				CTLog.log3("Errore chiusura degli stream");
				iret = 1;
			}
		}
		return iret;
	}

	public String getURL() {
		return uriTotale;
	}


	public String getId()
	{
		return id;
	}


	/**
	 * Replaces each occurrence of the first character of _strBase only, for example "o=A B" with "
	 * " and "%20" gives "o=A%20B".
	 */
	private String myEncodeSpace(String _stringToConvert,String _strBase,String  _strConversion)
	 {
		StringBuffer buffer=new StringBuffer();
		for(int x =0; x < _stringToConvert.length();x++)
		{
			char c=_stringToConvert.charAt(x);
			if (c==_strBase.charAt(0))
				buffer.append(_strConversion);
			else
				buffer.append(c);
		}
		return buffer.toString();
	 }

	public boolean setURL(String url)
	{
		try{
			int pos=0;
			uriTotale = url;
			protocollo = url.toLowerCase().substring(0,url.indexOf("://")).trim();
			pos = protocollo.length();

			char sep;
			char sep_porta;
			// porta di default in base al protocollo
			if (protocollo.equals("ldap"))
			{
				sep='/';
				porta="389";
			}

			else if (protocollo.equals("https"))
			{
				sep='/';
				porta="443";
			}
			else
			{
				sep='/';
				porta="80";
			}
			pos =pos+3;
			sep_porta = ':';
			// dopo "://" potrebbe trovare il simbolo di porta
			int ind;
			if(url.indexOf(sep_porta,pos) >0)
			{
				sito= url.substring(pos , url.indexOf(sep_porta,pos));
				pos=pos+sito.length()+1;
				ind = url.indexOf(sep,pos);
				if(ind >0)
				{
					porta = url.substring(pos, ind);
				}
				else
				{
					porta = url.substring(pos);
				}
				pos=pos+porta.length();
			}
			else
			{
				sito= url.substring(pos , url.indexOf(sep,pos));
				pos=pos+sito.length();
			}
			// in pos si trova lo slash che precede il resto dell'uri


			if(protocollo.equals("ldap"))
			{

				// Skips the slash at pos. An ldap URL without a comma after it leaves _filtro and
				// _baseDN unchanged.
				String uri = url.substring(++pos);
				int delta = uri.indexOf(',');
				if(delta>0)
				{
					_filtro = uri.substring(0,delta);
					_baseDN = uri.substring(delta+1);
					int ldap_sep_attr = _baseDN.indexOf('?');

					if(ldap_sep_attr > 0)
					{
						String appo = _baseDN.substring(0,ldap_sep_attr);
						_baseDN = appo;
					}
				}
			}
			return true;

		}
		catch(Exception e)
		{
			e.printStackTrace();
			CTLog.log2("ERRORE lettura URL: " + url);
			num_subsequent_errors++;

			return false;
		}

	}

	public long getExpirationTime() {
		return expires;
	}

	/**
	 * A time already in the past is replaced by now plus defaultExpirationInterval, added as
	 * milliseconds.
	 */
	public void setExpirationTime(long time) {
		expires = time;
		if (expires < System.currentTimeMillis())
				expires = System.currentTimeMillis() + defaultExpirationInterval;
	}

	/**
	 * Sets connect and read timeouts through reflection, silently skipping either one when the
	 * method is not found. Errors raised by invoke itself propagate to the caller.
	 */
	public static void setTimeOutConnection(HttpURLConnection connection) throws Exception {
		Method meth = null;
		try {
			Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
			Class[] args3 = { int.class }; // only for the connect
			meth = clazz.getMethod("setConnectTimeout", args3);
			meth.invoke(connection, new Integer(parameters.PAR_CONNECTION_TIMEOUT*1000));
		} catch (NoSuchMethodException nosuchmex) {
			// if exception is thrown there is no support for this
			// http connection property
		} catch (NullPointerException nullp) {
			nullp.printStackTrace();
		} catch (SecurityException nullp) {
			nullp.printStackTrace();
		}
		Class<?> clazz = null;
		try {
			clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
			Class[] paramTypes = { int.class }; // only for the read
			meth = clazz.getMethod("setReadTimeout", paramTypes);
			meth.invoke(connection, new Integer(parameters.PAR_READ_TIMEOUT*1000));
		} catch (NoSuchMethodException nosuchmex) {
			// if exception is thrown there is no support for this
			// http connection property
			CTLog.log2("Non e' stato possibile impostare il timeout sulla read della connessione con il valore " + parameters.PAR_CONNECTION_TIMEOUT);
		} catch (NullPointerException nullp) {
			nullp.printStackTrace();
		} catch (SecurityException nullp) {
			nullp.printStackTrace();
		}

	}

	public boolean hasExpired() {
		// An entry never refreshed, or freshly deserialized, has expires 0 and therefore counts as
		// expired.
		return expires <= 0 || expires < System.currentTimeMillis();
	}

	public byte[] getCRL() throws Exception {

		// Reads the main cache file, never the "_ERR" copy written when the issuer changed.
		byte[] b = CTUtil.getBytesFromFile(crlpath);
		return b;
	}


}
