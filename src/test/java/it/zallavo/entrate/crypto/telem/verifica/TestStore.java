package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.TestPki;
import it.zallavo.entrate.crypto.telem.CTConfig;
import it.zallavo.entrate.crypto.telem.CTUtil;
import it.zallavo.entrate.crypto.telem.SignVer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x509.KeyUsage;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: one verification environment per JVM (settings, signed CA store, policy file) and
 * a plain HTTP server on 127.0.0.1 serving CRLs.
 */
public final class TestStore {

	public static final String PWD = "storepwd";
	public static File dir;
	public static TestPki.Cert ca;
	public static X509Certificate caCert;
	static HttpServer http;
	static final Map<String, byte[]> served = new ConcurrentHashMap<>();
	public static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	/** Loads the settings (defaults, then extra lines) and makes the store key and the CA. */
	public static void loadEnv(String extra) throws Exception {
		dir = Files.createTempDirectory("verifica").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> CTUtil.deleteDirectory(dir)));
		new File(dir, "CertStore/CRL").mkdirs();
		TestPki.Cert storeKey = new TestPki.Cert("C=IT,CN=Chiave del certstore").ku(KeyUsage.nonRepudiation);
		TestPki.p12(new File(dir, "storekey.p12"), PWD, storeKey.keys.getPrivate(), storeKey.build());
		File settings = TestPki.write(new File(dir, "verifica.properties"),
				"CERTSSTORE=" + new File(dir, "CertStore").getPath() + "\nCERTSTOREKEY=" + new File(dir, "storekey.p12").getPath()
				+ "\nPOLICY_FIRMA=VER_TEST\nPOLICY_MARCA=\nCERTIFICATECHECK=1\nENABLECRLCHECK=1\nFORMATCHECK=1\n"
				+ "USECRLPROXY=0\nCRL_CACHE=0\nCRL_HASHING=0\nCONNECTION_TIMEOUT=5\nREAD_TIMEOUT=5\n" + extra);
		initEnv.loadEnv(settings.getPath());
		ca = new TestPki.Cert("C=IT,O=Test,CN=CA di prova").ca();
		caCert = ca.build();
		CTConfig.initialize(TestPki.write(new File(dir, "ct.properties"), "KEYUSAGEALLOWED=1\nSIGNASCADES=1\n").getPath());
	}

	/** Adds the certificates to the store folder and saves its signed index. */
	public static CertsStore addCa(String folder, X509Certificate... cas) throws Exception {
		CertsStore cs = new CertsStore(folder);
		cs.init();
		cs.loadCA(PWD);
		for (X509Certificate c : cas) {
			File f = TestPki.write(new File(dir, "ca" + c.getSerialNumber() + ".cer"), c.getEncoded());
			if (cs.addFile(f.getPath(), "0") != 0) {
				throw new IllegalStateException("addFile " + f);
			}
		}
		cs.Save("0", PWD);
		return cs;
	}

	/** Writes the policy file and loads the stores it names. */
	public static void loadVerifyEnv(String policies) throws Exception {
		initEnv.loadVerifyEnv(PWD, TestPki.write(new File(dir, "policy.properties"), policies).getPath());
	}

	/** Serves data at http://127.0.0.1:port/path and returns that URL. */
	public static String serve(String path, byte[] data) throws Exception {
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", ex -> {
				String p = ex.getRequestURI().getPath();
				hits.computeIfAbsent(p, k -> new AtomicInteger()).incrementAndGet();
				byte[] body = served.get(p);
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					try (OutputStream os = ex.getResponseBody()) {
						os.write(body);
					}
				}
				ex.close();
			});
			http.start();
		}
		served.put(path, data);
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/** Starts the gateway stand-in of stubs/ on a free port of 127.0.0.1 and returns the port. */
	public static int startGateway() throws Exception {
		String java = ProcessHandle.current().info().command().orElse("java");
		Process p = new ProcessBuilder(java, "stubs/CrlGateway.java", "0").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("ready ")) {
			throw new IllegalStateException("gateway: " + line);
		}
		new Thread(() -> out.lines().forEach(System.out::println)).start();
		return Integer.parseInt(line.substring(6).trim());
	}

	/** A CAdES file signed with SignVer by the key and certificate given. */
	public static File sign(String name, byte[] content, X509Certificate cert, PrivateKey key) throws Exception {
		File ks = TestPki.p12(new File(dir, name + ".p12"), "pwd", key, cert);
		File in = TestPki.write(new File(dir, name), content);
		File p7m = new File(dir, name + ".p7m");
		new SignVer().streamSign(in.getPath(), p7m.getPath(), true, ks.getPath(), "pwd");
		return p7m;
	}

	/** Verifies signed bytes with the policies and rules given (CRL and certificate checks on). */
	public static RisultatiVerifica verify(byte[] p7m, String policy, String policyMarca, int timestampMustBePresent,
			boolean formatcheck, int signingTimeMustBePresent) throws Exception {
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		verifier.streamDesecure(new ByteArrayInputStream(p7m), new ByteArrayOutputStream(), pila, policy, policyMarca, null, 909,
				true, true, timestampMustBePresent, formatcheck, signingTimeMustBePresent, null, null, true, false);
		RisultatiVerifica r = pila.topRisultati()[0];
		if (!pila.vuota() || pila.topRisultati() != null) {
			throw new IllegalStateException("stack not empty");
		}
		return r;
	}

	/** The revocation code of a file signed by cert, checking that it is the only error. */
	public static int crlCode(X509Certificate cert, PrivateKey key) throws Exception {
		byte[] p7m = Files.readAllBytes(sign("rev" + cert.getSerialNumber() + ".txt", "contenuto".getBytes(), cert, key).toPath());
		RisultatiVerifica r = verify(p7m, "VER_TEST", null, 3, false, 2);
		int code = r.getVerifyChecks().getCRLCodeCheck();
		if (r.getVerifyChecks().checksWithErrors() != (code == 0 ? 0 : 1)) {
			throw new IllegalStateException("other errors than revocation");
		}
		return code;
	}

	/** Verifies a signed file with the settings and returns the nested errors. */
	public static PilaErroriVerifica verify(File p7m, PilaRisultatiVerifica pila) throws Exception {
		verifier.streamDesecure(p7m.getPath(), new File(dir, p7m.getName() + ".out").getPath(), pila);
		PilaErroriVerifica errori = new PilaErroriVerifica();
		VerifyUtils.getNestedVerifyResults(pila.copia(), errori);
		return errori;
	}
}
