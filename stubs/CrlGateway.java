// Stand-in for the CRL and OCSP gateway of the telematic services (the maker's own server, which
// cannot be had here). A small working replacement on 127.0.0.1, in one file, run with
//     java stubs/CrlGateway.java <port>
// GET  <any path>?uri=<url-encoded CDP>&hostname=<host>  fetches the CRL at uri (http or ldap) and
//      answers its bytes, 404 when the fetch fails;
// POST <any path>?uri=<url-encoded OCSP URL>&hostname=<host>  forwards the DER request body to the
//      responder at uri and answers the responder's reply, 404 when it cannot be reached.
// It prints "ready <port>" once it listens.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

public class CrlGateway {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", CrlGateway::handle);
		server.start();
		System.out.println("ready " + server.getAddress().getPort());
	}

	static void handle(HttpExchange ex) {
		byte[] answer = null;
		try {
			String uri = query(ex.getRequestURI().getRawQuery(), "uri");
			if ("POST".equals(ex.getRequestMethod())) {
				answer = post(uri, ex.getRequestBody().readAllBytes());
			} else {
				answer = uri.toLowerCase().startsWith("ldap") ? ldap(uri) : get(uri);
			}
		} catch (Exception e) {
			System.out.println("fetch failed: " + e);
			answer = null;
		}
		try (OutputStream os = ex.getResponseBody()) {
			ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
			if (answer != null) {
				os.write(answer);
			}
		} catch (Exception e) {
			System.out.println("answer failed: " + e);
		}
	}

	static String query(String q, String name) throws Exception {
		for (String p : q.split("&")) {
			if (p.startsWith(name + "=")) {
				return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
			}
		}
		throw new IllegalArgumentException("missing " + name);
	}

	static byte[] get(String uri) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static byte[] post(String uri, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/ocsp-request");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body);
		}
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** ldap://host:port/<DN>[?attribute]: the CRL attribute of that entry. */
	static byte[] ldap(String uri) throws Exception {
		URI u = new URI(uri.replace(" ", "%20"));
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + u.getHost() + ":" + (u.getPort() < 0 ? 389 : u.getPort()));
		InitialDirContext ctx = new InitialDirContext(env);
		try {
			Attribute a = ctx.getAttributes(u.getPath().substring(1), new String[] {"certificateRevocationList;binary"})
					.get("certificateRevocationList;binary");
			return a == null ? null : (byte[]) a.get();
		} finally {
			ctx.close();
		}
	}
}
