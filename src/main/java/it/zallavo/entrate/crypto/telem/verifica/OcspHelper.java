/*
 * Checks a certificate's revocation status over OCSP by building a request for its serial number
 * and issuer, sending it through an HTTP gateway configured in parameters, and validating and
 * reading the reply. The constructor stores the serial and issuer. Each network call stores the
 * request nonce in m_nonce and the parsed reply in m_response, and the verification and status
 * methods read both, so a reply must be fetched before any of them runs. checkCertificateStatus
 * drives the sequence: fetch, pick the responder certificate, check nonce, signature, validity and
 * chain, check key usage, then map the single response to a code. Failures mostly come back as int
 * codes from parameters rather than exceptions, and revocation details are kept in data_revoca and
 * sospeso.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Instances keep state between calls: m_response, m_nonce, data_revoca and sospeso all carry over
 * from one check to the next unless overwritten.
 */
@SuppressWarnings("restriction")
public class OcspHelper {

	/**
	 * Serial number of the certificate being checked; together with m_issuerCert it identifies the
	 * certificate both in the request and when matching responses.
	 */
	BigInteger m_serialNumber;
	/**
	 * Issuer of the checked certificate. It is hashed into the CertificateID, used as the signer
	 * when the reply carries no certificates, and exempted from the key usage check.
	 */
	X509Certificate m_issuerCert;
	/**
	 * DER encoding of the whole nonce extension of the last sent request, compared byte for byte
	 * with the reply's nonce extension in verifyResponseWithRootCert; null before any request is
	 * sent.
	 */
	byte[] m_nonce;
	/**
	 * Last parsed reply. Only sendHttpRequest (via sendRequest) and getOCSPResponseFromGatway set
	 * it, and every verification and status method reads it.
	 */
	OCSPResp m_response;

	/**
	 * Extended key usage identifier that a delegated responder certificate must list for
	 * checkOCSPResponse to accept it.
	 */
	private static final String OID_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";
	/**
	 * Revocation time from the last answer that getCertificateStatus judged REVOKED or SOSPESO; it
	 * stays null otherwise.
	 */
	Date data_revoca = null;
	/**
	 * Set to true when a revocation carries reason code 6. The shown code never resets it, so on a
	 * reused helper it stays true for later calls.
	 */
	boolean sospeso=false;

	public enum CertificateStatus {
		Good, Revoked, Unknown
	}

	/**
	 * Values returned by getCertificateStatus; checkCertificateStatus maps each one to a code from
	 * parameters.
	 */
	public static final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;
	public static final int SOSPESO = 3;

	public boolean isSospeso() {
		return sospeso;
	}

	public Date getDataRevoca() {
		return data_revoca;
	}
	
	public void setDataRevoca(Date dataRevoca){
		this.data_revoca=dataRevoca;
	}

	/**
	 * A non-static inner class, so each instance is tied to an OcspHelper. sendRequest throws it
	 * when the responder URL is not plain http.
	 */
	class OcspHelperException extends Exception {

		public OcspHelperException(String msg) {
			super(msg);
		}

	}

	/**
	 * Only the serial number is kept from certData, while the issuer is kept whole because the
	 * request needs hashes of its name and key.
	 */
	public OcspHelper(byte[] certData, byte[] issuerData)
			throws CertificateException, OCSPException, IOException {
		m_serialNumber = makeX509Cert(certData).getSerialNumber();
		m_issuerCert = makeX509Cert(issuerData);
	}

	/**
	 * Leaves m_serialNumber and m_issuerCert null; the methods that build requests or
	 * CertificateIDs read both fields.
	 */
	public OcspHelper() {

	}

	/**
	 * CertificateFactory accepts DER or PEM input, and the cast holds because an X.509 factory
	 * returns X509Certificate objects.
	 */
	private static X509Certificate makeX509Cert(byte[] data)
			throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream is = new ByteArrayInputStream(data);
		return (X509Certificate) cf.generateCertificate(is);
	}

	/**
	 * Expects three arguments. args[0] goes to initEnv.loadEnv, and args[1] and args[2] are read
	 * by CertificateUtils.makeX509Cert as the certificate and its issuer. The BouncyCastle
	 * provider is installed first because later conversions ask for provider "BC". The returned
	 * status code is discarded, so only the log shows the outcome.
	 */
	public static void main(String args[]) throws Exception {
		new initEnv();
		initEnv.loadEnv(args[0]);
		CTLog.log3("parametro 1: " + args[0]);
		CTLog.log3("parametro 2: " + args[1]);
		CTLog.log3("parametro 3: " + args[2]);
		CertificateUtils.installBCProvider();
		X509Certificate cert = CertificateUtils.makeX509Cert(args[1]);
		X509Certificate issuer = CertificateUtils.makeX509Cert(args[2]);

		OcspHelper helper = new OcspHelper(cert.getEncoded(), issuer
				.getEncoded());
		helper.checkCertificateStatus(cert, issuer);

	}

	/**
	 * Returns a code from parameters, not one of the local GOOD..SOSPESO values. The steps must
	 * run in this order because each one reads the m_response stored by sendRequestGW. The cert
	 * argument supplies only the responder URL; the certificate actually queried is the one whose
	 * serial was given to the constructor.
	 */
	public int checkCertificateStatus(X509Certificate cert,
			X509Certificate issuer) throws OperatorCreationException,
			OCSPException, IOException, OcspHelperException,
			CertificateException, NoSuchProviderException, CertException, OCSPValidationException {
		int ret = 0;
		String responderUrl = CertificateParse
				.getAuthorityInformationAccessOcspUrl(cert);
		if (responderUrl != null) {

			// SHA-1 is used for the CertificateID both when building the request and when matching
			// the reply in getCertificateStatus. If the two used different algorithms,
			// findResponse would find nothing and the result would be UNKNOWN.
			AlgorithmIdentifier alg = CertificateID.HASH_SHA1;
			CTLog.log3("Sto contattando OCSP Responder: " + responderUrl);
			// A non-zero value here is either a gateway failure code or a mapped OCSP response
			// status. Both later blocks are then skipped, and the value is returned unchanged at
			// the end.
			ret = sendRequestGW(responderUrl, alg);
			X509Certificate respondercert = null;
			if (ret == 0) {
				respondercert = getOCSPResponderCert();
				if (respondercert == null) {
					CTLog.log3("Non e' stato possibile verificare la risposta del server OCSP: responder certificate non presente");
					return parameters.OCSP_ERR;
				} else {
					// rootCert for the chain check is the issuer argument, not m_issuerCert.
					int tmp = verifyResponseWithRootCert(respondercert, issuer);
					boolean esci = false;
					switch (tmp) {
					// verifyResponseWithRootCert returns 0 on success, which equals GOOD, so only
					// that case lets the flow continue. The two named failure codes and any other
					// value are returned as they are.
					case GOOD:
						break;
					case parameters.OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED:
						esci = true;
						break;
					case parameters.CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED:
						esci = true;
						break;
					default:
						CTLog.log3("Errore OCSP unknown: " + tmp);
						esci = true;
						break;
					}

					if (esci)
						return tmp;
				}
			}
			if (ret == 0) {
				// checkOCSPResponse returns 0 for the issuer itself or for a certificate listing
				// the OCSP signing usage. It returns 1 when the usage list is missing or empty,
				// and that becomes OCSP_ERR here.
				ret = checkOCSPResponse(respondercert);
				if (ret != 0) {
					CTLog.log2("certificato OCSP response non adeguato");
					return parameters.OCSP_ERR;
				}

				int status = getCertificateStatus(alg);
				switch (status) {
				case GOOD:
					CTLog.log4("Stato del certificato verificato via ocsp: GOOD");
					ret = parameters.CERTIFICATE_OCSP_GOOD; // good
					return ret;
				case REVOKED:
					CTLog.log3("Stato del certificato verificato via ocsp: REVOKED");
					ret = parameters.CERTIFICATE_OCSP_REVOKED; // revoked
					return ret;

				case UNKNOWN:
					CTLog.log3("Stato del certificato verificato via ocsp: UNKNOWN");
					ret = parameters.CERTIFICATE_STATUS_OCSP_UNKNOWN; // unknown
					return ret;

				case SOSPESO:
					CTLog.log3("Stato del certificato verificato via ocsp: SOSPESO");
					ret = parameters.CERTIFICATE_OCSP_HOLD; // sospeso
					return ret;
				// Reached only if getCertificateStatus returns a value outside 0..3; the code is
				// then returned after the switch.
				default:
					CTLog.log3("Stato del certificato verificato via ocsp: *UNKNOWN*");
					ret = parameters.CERTIFICATE_STATUS_OCSP_UNKNOWN;
					break;

				}
			}

		} else {
			CTLog.log3("ERRORE lettura uri OCSP responder");
			return parameters.MISSING_OCSP_URL;
		}
		return ret;
	}

	/**
	 * The nonce is the current time in milliseconds as a minimal two's complement byte array; for
	 * example, 1000 gives bytes 03 E8. It is wrapped in an OCTET STRING, and that encoding (04 02
	 * 03 E8) becomes the extension value, which Extension wraps again as its own octet string. The
	 * extension is marked non-critical, so a responder may ignore it.
	 */
	private static Extensions nonceExtensions() throws IOException {

		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

		Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString((new DEROctetString(nonce.toByteArray()))
						.getEncoded()));
		Extensions exts = new Extensions(new Extension[] { ext });

		return exts;
	}

	/**
	 * Builds an unsigned request holding one CertificateID (the issuer's name and key hashed with
	 * alg, plus the serial) and a nonce created anew on each call.
	 */
	static OCSPReq generateRequest(X509Certificate issuerCert,
			BigInteger serialNumber, AlgorithmIdentifier alg)
			throws OCSPException, CertificateEncodingException,
			OperatorCreationException, IOException {
		OCSPReqBuilder builder = new OCSPReqBuilder();

		DigestCalculatorProvider calc = new JcaDigestCalculatorProviderBuilder()
				.build();

		CertificateID id = new CertificateID(calc.get(alg),
				new JcaX509CertificateHolder(issuerCert), serialNumber);
		builder.setRequestExtensions(nonceExtensions());
		builder.addRequest(id);

		OCSPReq request = builder.build();

		return request;
	}

	/**
	 * Linear search by CertificateID.equals. It returns the first match, or null when nothing
	 * matches or the array is empty.
	 */
	static SingleResp findResponse(SingleResp[] responses, CertificateID certID) {
		for (int i = 0; i != responses.length; i++) {
			if (responses[i].getCertID().equals(certID)) {
				return responses[i];
			}
		}
		return null;
	}

	/**
	 * Walks the certificates carried in the reply as a chain: each must verify under the next
	 * one's key, and the last under rootCert's key. With two certificates, certs[0] is checked
	 * against certs[1] and certs[1] against rootCert. Any exception, including a bad signature or
	 * a conversion failure, yields false.
	 */
	private boolean verifyChain(BasicOCSPResp basicResponse,
			X509Certificate rootCert) throws OCSPException {
		int len = basicResponse.getCerts().length;
		if (len == 0)
			return true; // firmata dalla CA emittente, gia' verificata con la sua chiave
		assert basicResponse.getCerts().length > 0;

		X509CertificateHolder certHolder = null;
		X509CertificateHolder issuerHolder = null;
		X509Certificate issuer = null;
		X509Certificate cert = null;
		try {

			// Stopping at len - 1 keeps i + 1 inside the array; the final certificate is checked
			// after the loop against rootCert.
			for (int i = 0; i < len - 1; i++) {
				certHolder = basicResponse.getCerts()[i];
				issuerHolder = basicResponse.getCerts()[i + 1];
				issuer = new JcaX509CertificateConverter().setProvider("BC")
						.getCertificate(issuerHolder);
				cert = new JcaX509CertificateConverter().setProvider("BC")
						.getCertificate(certHolder);

				cert.verify(issuer.getPublicKey());
				CTLog.log4("Eseguita la verifica della firma del certificato del Responder: "
						+ cert.getSubjectDN());
			}
			certHolder = basicResponse.getCerts()[len - 1];
			cert = new JcaX509CertificateConverter().setProvider("BC")
					.getCertificate(certHolder);
			cert.verify(rootCert.getPublicKey());

			return true;
		} catch (Exception e) {
			CTLog.log4("Fallita verifica della firma del certificato "
					+ cert.getSubjectDN() + ": " + e.getMessage());
			return false;
		}

	}

	/**
	 * verifyResponseWithRootCert checks the reply's signature with the key of the certificate
	 * returned here, so it relies on the signer being first in the array.
	 */
	public X509Certificate getOCSPResponderCert() throws OCSPException,
			CertificateException, OperatorCreationException, IOException {
		BasicOCSPResp basicResponse = (BasicOCSPResp) m_response
				.getResponseObject();
		X509Certificate certocspresponder = null;
		// qui tengo sempre il primo elemento della catena che è quello relativo
		// al responder

		X509CertificateHolder[] certHolder = basicResponse.getCerts();
		// senza certificati la risposta e' firmata dalla CA emittente
		if (certHolder.length == 0)
			return m_issuerCert;
		certocspresponder = new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(certHolder[0]);
		return certocspresponder;

	}

	public int checkOCSPResponse(X509Certificate certocspresponder)
			throws OCSPException, CertificateException,
			OperatorCreationException, IOException {
		int ret = 0;
		BasicOCSPResp basicResponse = (BasicOCSPResp) m_response
				.getResponseObject();
		boolean trovato = false;

		// verifico extended key usage
		List<String> list = certocspresponder.getExtendedKeyUsage();
		// la CA emittente firma le proprie risposte senza EKU
		if (certocspresponder.equals(m_issuerCert))
			return 0;
		// A non-null list with entries yields 0 or OCSP_ERR directly. A null or empty list falls
		// through with trovato false and returns 1.
		if (list != null) {
			int count = list.size();
			if (count > 0) {
				if (!list.contains(OID_OCSP_SIGNING)) {
					CTLog.log3("EKU OCSP Signing non presente, trovato: "
							+ list);
					return parameters.OCSP_ERR;
				} else {
					trovato = true;
					CTLog.log3("controllo EKU OCSP Signing eseguito: OK");
					return 0;
				}
			}
		} else
			trovato = false;
		if (!trovato)
			ret = 1;

		return ret;
	}

	/**
	 * Rebuilds the CertificateID from alg, m_issuerCert and m_serialNumber, as the request did,
	 * and looks it up among the reply's single responses. A missing entry, a nextUpdate in the
	 * past or an UnknownStatus give UNKNOWN. A RevokedStatus gives SOSPESO or REVOKED, and any
	 * other status gives GOOD.
	 */
	public int getCertificateStatus(AlgorithmIdentifier alg)
			throws OCSPException, OcspHelperException,
			CertificateEncodingException, OperatorCreationException {
		BasicOCSPResp basicResponse = (BasicOCSPResp) m_response
				.getResponseObject();

		CertificateID id = new CertificateID(
				(new JcaDigestCalculatorProviderBuilder()).build().get(alg),
				new JcaX509CertificateHolder(m_issuerCert), m_serialNumber);

		SingleResp response = findResponse(basicResponse.getResponses(), id);

		if (response == null) {
			return UNKNOWN;
		}

		Date nextUpdate = response.getNextUpdate();
		// A reply with a null nextUpdate skips this freshness check.
		if (nextUpdate != null && nextUpdate.before(new Date())) {
			CTLog.log3("Risposta OCSP non piu' valida, nextUpdate: " + nextUpdate);
			return UNKNOWN;
		}

		Object status = response.getCertStatus();
		if (status instanceof RevokedStatus) {
			// Stored before the reason is examined, so data_revoca is set for both REVOKED and
			// SOSPESO.
			data_revoca = ((RevokedStatus) status).getRevocationTime();
			// When the response carries no reason, 0 is used; that takes the unspecified branch
			// and returns REVOKED.
			int reason = ((RevokedStatus) status).hasRevocationReason() ? ((RevokedStatus) status).getRevocationReason() : 0;
			switch (reason) {
			case 0:
				CTLog.log3("Revocation Reason code: " + reason + " unspecified(0)");
				break;
			case 1:
				CTLog.log3("Revocation Reason code: keyCompromise(1)");
				break;
			case 2:
				CTLog.log3("Revocation Reason code: cACompromise(2)");
				break;
			case 3:
				CTLog.log3("Revocation Reason code: affiliationChanged(3)");
				break;
			case 4:
				CTLog.log3("Revocation Reason code: superseded(4)");
				break;
			case 5:
				CTLog.log3("Revocation Reason code: cessationOfOperation(5)");
				break;
			case 6:
				// Only reason 6 marks the certificate as suspended; every other code only changes
				// the log line.
				sospeso = true;
				CTLog.log3("Revocation Reason code: sospeso(6)");
				break;
			case 8:
				CTLog.log3("Revocation Reason code: removeFromCRL(8)");
				break;
			default:
				CTLog.log3("Revocation Reason code: non specificato(7)");
			}
			if (sospeso)
				return SOSPESO;
			else
				return REVOKED;
		} else if (status instanceof UnknownStatus) {
			return UNKNOWN;
		}

		return GOOD;
	}

	/**
	 * Posts the DER request straight to the responder, bypassing the gateway, and parses the body
	 * returned by getContent as an OCSP reply. It first records the request's nonce extension in
	 * m_nonce so verifyResponseWithRootCert can compare it.
	 */
	private OCSPResp sendHttpRequest(URL url, OCSPReq req) throws OCSPException,
			IOException {
		m_nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getEncoded();

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Content-Type", "application/ocsp-request");
		con.setRequestProperty("Accept", "application/ocsp-response");
		con.setDoOutput(true);

		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(
				con.getOutputStream()));

		os.write(req.getEncoded());
		os.flush();
		os.close();
		InputStream in = (InputStream) con.getContent();

		return new OCSPResp(in);
	}

	/**
	 * Only the exact protocol string "http" is handled. Every response status is merely logged, so
	 * the caller must inspect m_response to learn whether the exchange succeeded.
	 */
	public void sendRequest(String responderUrl, OCSPReq req)
			throws OCSPException, IOException, OcspHelperException {
		URL url = new URL(responderUrl);
		String protocol = url.getProtocol();
		if (protocol.equals("http")) {
			m_response = sendHttpRequest(url, req);
			int ocspRespStatus = m_response.getStatus();
			switch (ocspRespStatus) {
			case OCSPResponseStatus.MALFORMED_REQUEST:
				CTLog.log3("OCSPResponseStatus : MALFORMED_REQUEST ("
						+ ocspRespStatus + ")");
				return;
			case OCSPResponseStatus.SIG_REQUIRED:
				CTLog.log3("OCSPResponseStatus : SIG_REQUIRED ("
						+ ocspRespStatus + ")");
				return;
			case OCSPResponseStatus.TRY_LATER:
				CTLog.log3("OCSPResponseStatus : TRY_LATER (" + ocspRespStatus
						+ ")");
				return;
			case OCSPResponseStatus.UNAUTHORIZED:
				CTLog.log3("OCSPResponseStatus : UNAUTHORIZED ("
						+ ocspRespStatus + ")");
				return;
			case OCSPResponseStatus.SUCCESSFUL:
				CTLog.log3("OCSPResponseStatus : SUCCESSFUL");
				return;
			case OCSPResponseStatus.INTERNAL_ERROR:
				CTLog.log3("OCSPResponseStatus : INTERNAL_ERROR ("
						+ ocspRespStatus + ")");
				return;
			default:
				CTLog.log3("OCSPResponseStatus : undefined (" + ocspRespStatus
						+ ")");
				return;
			}

		} else {
			throw new OcspHelperException("Protocol " + protocol
					+ " not supported");
		}
	}

	/**
	 * Only logs the status of a reply already in hand; m_response is left unchanged.
	 */
	public void sendRequest(OCSPResp respo) throws OCSPException, IOException,
			OcspHelperException {
		int ocspRespStatus = respo.getStatus();
		switch (ocspRespStatus) {
		case OCSPResponseStatus.MALFORMED_REQUEST:
			CTLog.log3("OCSPResponseStatus : MALFORMED_REQUEST ("
					+ ocspRespStatus + ")");
			return;
		case OCSPResponseStatus.SIG_REQUIRED:
			CTLog.log3("OCSPResponseStatus : SIG_REQUIRED (" + ocspRespStatus
					+ ")");
			return;
		case OCSPResponseStatus.TRY_LATER:
			CTLog.log3("OCSPResponseStatus : TRY_LATER (" + ocspRespStatus
					+ ")");
			return;
		case OCSPResponseStatus.UNAUTHORIZED:
			CTLog.log3("OCSPResponseStatus : UNAUTHORIZED (" + ocspRespStatus
					+ ")");
			return;
		case OCSPResponseStatus.SUCCESSFUL:
			CTLog.log3("OCSPResponseStatus : SUCCESSFUL");
			return;
		case OCSPResponseStatus.INTERNAL_ERROR:
			CTLog.log3("OCSPResponseStatus : INTERNAL_ERROR (" + ocspRespStatus
					+ ")");
			return;
		default:
			CTLog.log3("OCSPResponseStatus : undefined (" + ocspRespStatus
					+ ")");
			return;
		}

	}

	/**
	 * Direct counterpart of sendRequestGW that bypasses the gateway. It returns 0 whatever the
	 * response status was, leaving status handling to the caller.
	 */
	public int sendRequest(String responderUrl, AlgorithmIdentifier alg)
			throws OCSPException, IOException, OcspHelperException,
			CertificateEncodingException, OperatorCreationException {

		OCSPReq req = generateRequest(m_issuerCert, m_serialNumber, alg);


		sendRequest(responderUrl, req);
		return 0;

	}

	/**
	 * Writes the DER request to a fixed local file path, replacing any earlier copy.
	 */
	public void salvaRequest(OCSPReq req) throws IOException {
		FileOutputStream fos = new FileOutputStream(
				"D:\\Progetti\\test\\ocsp\\ocsp.req");
		fos.write(req.getEncoded());
		fos.close();
		CTLog.log3("Scritta richiesta ocsp");

	}

	/**
	 * Writes the DER reply to a fixed local file path, replacing any earlier copy.
	 */
	public void salvaResponse(OCSPResp res) throws IOException {
		FileOutputStream fos = new FileOutputStream(
				"D:\\Progetti\\test\\ocsp\\ocsp.risposta");
		fos.write(res.getEncoded());
		fos.close();
		CTLog.log3("Scritta risposta ocsp");

	}

	/**
	 * Builds a request and sends it through the gateway. A gateway failure code is returned
	 * unchanged, while after a completed exchange the OCSP response status is mapped to a
	 * parameters code. SUCCESSFUL and any undefined status leave ret at 0, and only then does
	 * checkCertificateStatus go on to verify the reply.
	 */
	public int sendRequestGW(String responderUrl, AlgorithmIdentifier alg)
			throws OCSPException, IOException, OcspHelperException,
			CertificateEncodingException, OperatorCreationException {
		OCSPReq req = generateRequest(m_issuerCert, m_serialNumber, alg);
		int ret = getOCSPResponseFromGatway(responderUrl, req);
		if (ret == 0) {

			int ocspRespStatus = m_response.getStatus();
			switch (ocspRespStatus) {
			case OCSPResponseStatus.MALFORMED_REQUEST:
				CTLog.log3("OCSPResponseStatus : MALFORMED_REQUEST ("
						+ ocspRespStatus + ")");
				ret = parameters.OCSP_MALFORMED_REQUEST; // "Richiesta non riconosciuta dall'OCSP
				// responder"
				break;
			case OCSPResponseStatus.SIG_REQUIRED:
				CTLog.log3("OCSPResponseStatus : SIG_REQUIRED ("
						+ ocspRespStatus + ")");
				ret = parameters.OCSP_SIG_REQUIRED; // "OCSP responder: firma della richiesta non
				// riconosciuta"
				break;
			case OCSPResponseStatus.TRY_LATER:
				CTLog.log3("OCSPResponseStatus : TRY_LATER (" + ocspRespStatus
						+ ")");
				ret = parameters.OCSP_TRY_LATER; // "OCSP responder: servizio non al momento
				// disponibile"
				break;
			case OCSPResponseStatus.UNAUTHORIZED:
				CTLog.log3("OCSPResponseStatus : UNAUTHORIZED ("
						+ ocspRespStatus + ")");
				ret = parameters.OCSP_UNAUTHORIZED; // "OCSP responder: request unauthorized"
				break;
			case OCSPResponseStatus.SUCCESSFUL:
				CTLog.log3("OCSPResponseStatus : SUCCESSFUL (" + ocspRespStatus
						+ ")");
				break;
			case OCSPResponseStatus.INTERNAL_ERROR:
				CTLog.log3("OCSPResponseStatus : INTERNAL_ERROR ("
						+ ocspRespStatus + ")");
				ret = parameters.OCSP_INTERNAL_ERROR; // "Errore interno da parte dell'OCSP responder"
				break;
			default:
				CTLog.log3("OCSPResponseStatus : undefined (" + ocspRespStatus
						+ ")");
			}
		}
		return ret;
	}

	@SuppressWarnings("unused")
	public void printOCSPRequest(OCSPReq req) {
		CTLog.log3("req.hasExtensions(): " + req.hasExtensions());
		CTLog.log3("req.isSigned(): " + req.isSigned());
	}

	@SuppressWarnings("unused")
	public int verifyResponseWithRootCert(X509Certificate respondercert,
			X509Certificate rootCert) throws CertificateException,
			NoSuchProviderException, OCSPException, OcspHelperException,
			IOException, OperatorCreationException, CertException, OCSPValidationException {
		int ret = 0;
		BasicOCSPResp basicResponse = (BasicOCSPResp) m_response
				.getResponseObject();

		Extension ext = basicResponse
				.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

		// The nonce comparison runs only when both the request and the reply carry one; if either
		// lacks it, the check is skipped and the signature check still runs. A mismatch is
		// reported with the same code as a bad signature.
		if (m_nonce != null) {
			if (ext != null) {
				byte[] respNonce = ext.getEncoded();
				if (!Arrays.equals(m_nonce, respNonce)) {
					// Nonce verification failure
					CTLog.log4("Eseguita verifica del nonce: KO");
					ret = parameters.OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED;
					return ret;
				} else {
					CTLog.log4("Eseguita verifica del nonce: OK");
					ret = 0;
				}
			} else
				CTLog.log4("Nonce non presente nella risposta");
		} else
			CTLog.log4("Nonce non presente nella richiesta");
		// The signature is checked with the key of the certificate chosen by getOCSPResponderCert.
		if (!basicResponse
				.isSignatureValid(new JcaContentVerifierProviderBuilder()
						.setProvider("BC").build(respondercert))) {
			CTLog.log3("verifica integrita' OCSP response " + "fallita");
			ret = parameters.OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED;
			return ret;
		}
		CTLog.log4("Eseguita verifica integrita' OCSP: OK");
		try {
			// The responder certificate must be valid at producedAt, the time the reply was
			// signed, rather than at the current time.
			respondercert.checkValidity(basicResponse.getProducedAt());
		} catch (CertificateException e) {
			CTLog.log3("Certificato del responder OCSP non valido: " + e.getMessage());
			return parameters.CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED;
		}
		// verifyChain returns true when the reply carries no certificates; in that case the
		// signature has already been checked with m_issuerCert's key.
		if (!verifyChain(basicResponse, rootCert)) {
			return parameters.CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED;
		}
		return ret;
	}

	public byte[] getResponseData() throws IOException {
		return m_response.getEncoded();
	}

	public OCSPResp getResponse() throws IOException {
		return m_response;
	}

	/**
	 * Reads the Authority Information Access extension. getExtensionValue returns an OCTET STRING
	 * wrapping the DER, so it is parsed twice before the access descriptions are walked. The first
	 * matching entry is returned, with its implicitly tagged location read as raw bytes and
	 * decoded as ISO-8859-1. Any failure, including a missing extension (null bytes make the
	 * stream constructor throw), ends in the empty catch and returns null.
	 */
	public static String getOcspUrl(X509Certificate cert) {
		try {
			byte[] bytes = cert
					.getExtensionValue(Extension.authorityInfoAccess.getId());
			ASN1InputStream ais = new ASN1InputStream(
					new ByteArrayInputStream(bytes));
			ASN1OctetString octs = (ASN1OctetString) ais.readObject();
			ais = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
			ASN1Primitive obj = ais.readObject();
			@SuppressWarnings("deprecation")
			ASN1Sequence accessDescriptions = (ASN1Sequence) obj;
			for (int i = 0; i < accessDescriptions.size(); i++) {
				@SuppressWarnings("deprecation")
				ASN1Sequence accessDescription = (ASN1Sequence) accessDescriptions
						.getObjectAt(i);
				// access method id-ad-ocsp
				if (accessDescription.getObjectAt(0).toString().equals("1.3.6.1.5.5.7.48.1")) {
					accessDescription.getObjectAt(1);
					DERTaggedObject taggedObject = (DERTaggedObject) accessDescription.getObjectAt(1);
					@SuppressWarnings("deprecation")
					ASN1OctetString asn1Obj=ASN1OctetString.getInstance(taggedObject, false);
					return new String(asn1Obj.getOctets(), "ISO-8859-1"); 
				}
					
			}

		} catch (Exception e) {
		}

		return null;
	}
	
	/**
	 * Sends the DER request as the body of an HTTP call to the gateway at
	 * PAR_PROXYCRLHOST:PAR_PROXYCRLPORT/PAR_PROXYOCSPURL, passing the real responder URI and this
	 * host's name as query parameters. It returns 0 and sets m_response on success, and otherwise
	 * a parameters error code. No exception leaves the method.
	 */
	public int getOCSPResponseFromGatway(String ocspuri, OCSPReq req) {
		String ocspproxy = "http://" + parameters.PAR_PROXYCRLHOST + ":"
				+ parameters.PAR_PROXYCRLPORT + "/"
				+ parameters.PAR_PROXYOCSPURL;
		OCSPResp resp = null;
		int ret = 0;
		// Sent as the hostname parameter when the local lookup fails.
		String hostname = "sconosciuto";
		String urlocspgw = "";
		String uridecoded = "";
		String urlocspgw2 = "";
		int code = HttpURLConnection.HTTP_OK;
		BufferedReader bufline=null;

		try {
			m_nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getEncoded();
			try {
				InetAddress addr = InetAddress.getLocalHost();
				// Get hostname
				hostname = addr.getHostName();

			} catch (UnknownHostException ex) {
				ex.printStackTrace();
				CTLog.log1("Host sconosciuto: " + ex.getMessage());
			}

			// Decoding first and then encoding makes an already percent-encoded URI and a plain
			// one produce the same query value; for example, both a%3Ab and a:b become a%3Ab.
			uridecoded = URLDecoder.decode(ocspuri, "UTF-8");

			urlocspgw = ocspproxy + "?uri="
					+ URLEncoder.encode(uridecoded, "UTF-8") + "&hostname="
					+ URLEncoder.encode(hostname, "UTF-8");
			// Unencoded copy used only for the log line, where it is easier to read than
			// urlocspgw.
			urlocspgw2 = ocspproxy + "?uri=" + uridecoded + "&hostname="
					+ hostname;

			CTLog.log3("Richiesta ocsp=====> " + urlocspgw2);

			URL ocspurl = new URL(urlocspgw);
			HttpURLConnection urlConn = (HttpURLConnection) ocspurl
					.openConnection();

			// Exceptions from the reflective calls reach the generic catch below and yield
			// OCSP_CRLGW_ERR.
			setTimeOutConnection(urlConn);

			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setAllowUserInteraction(false);

			// The request goes out as raw DER bytes with no base64 or other encoding.
			byte[] b64 = req.getEncoded();
			CTLog.log5("lunghezza richiesta OCSP: " + b64.length);
			OutputStream os = urlConn.getOutputStream();
			 
			os.write(b64);

			InputStream stream = null;

			try {
				// The response code is read only after getInputStream, which itself throws for an
				// HTTP error status. Such errors therefore usually reach the generic catch and
				// give OCSP_CRLGW_ERR, the same code as the 404 branch.
				stream = urlConn.getInputStream();
				code = urlConn.getResponseCode();
				if (code == HttpURLConnection.HTTP_NOT_FOUND) {
					CTLog.log2("Errore 404 di interrogazione ocsp "
							+ ocspuri);
					ret = parameters.OCSP_CRLGW_ERR;
					return ret;
				}
				resp = new OCSPResp(stream);
				if (resp != null) {
					m_response = resp;
					CTLog.log3("==========> OCSP RESPONSE DOWNLOAD OK");
					ret = 0;
				} else {
					CTLog.log3("==========> OCSP RESPONSE DOWNLOAD KO");
					ret = parameters.OCSP_RESPONSE_ERR;
				}

			} catch (SocketTimeoutException e) {
				// Only a timeout while reading the reply maps to CRLGW_TIMEOUT. A timeout while
				// connecting happens before this try, in getOutputStream, and ends in the generic
				// catch.
				ret = parameters.CRLGW_TIMEOUT;

			}

			finally {
				try {
					if (bufline != null)
						bufline.close();
				} catch (Exception e) {

				}
				// The request stream is closed whether the read succeeded, failed or returned
				// early on 404; errors on close are ignored.
				try {
					if (os != null)
						os.close();
				} catch (Exception e) {

				}
			}

		} catch (UnknownHostException e) {
			// The specific network exceptions are caught before Exception so each gets its own
			// code. The final Throwable catch also covers errors, so every path ends with a code.
			CTLog.log1("Host sconosciuto: " + e.getMessage());
			ret = parameters.CRLGW_UNKNOWN_HOST;
		} catch (NoRouteToHostException e) {
			CTLog.log1("Host " + parameters.PAR_PROXYCRLHOST
					+ " non raggiungibile o porta sconosciuta: "
					+ e.getMessage());
			ret = parameters.CRLGW_UNREACHABLE_HOST;
		} catch (ConnectException e1) {
			CTLog.log1("Servizio " + parameters.PAR_PROXYCRLHOST
					+ " non contattabile: " + e1.getMessage());
			ret = parameters.CRLGW_CONNECT_EXCEPTION;
		} catch (Exception e) {
			CTLog.log2(" - Errore lettura response ocsp: " + e.getMessage());
			ret = parameters.OCSP_CRLGW_ERR;
		} catch (Throwable e) {
			CTLog.log1(" - Errore lettura response ocsp: " + e.getMessage()
					+ " ," + e.getCause() + " http code: " + code);
			ret = parameters.OCSP_CRLGW_ERR;
		}
		return ret;
	}

	/**
	 * Fetches a reply by plain GET from the decoded uri itself and reports only whether it parsed:
	 * 0 when an OCSPResp was built, and 1 for a null uri or any failure. The parsed reply is not
	 * stored anywhere.
	 */
	public static int getOCSPResponseFromProxy2(String uri, String id) {
		if (uri == null)
			return 1;
		URL ocspurl = null;

		OCSPResp resp = null;

		int ret2 = 0;

		try {
			String uridecoded = URLDecoder.decode(uri, "UTF-8");

			CTLog.log2("==========> " + uridecoded);

			ocspurl = new URL(uridecoded);
			HttpURLConnection connection = (HttpURLConnection) ocspurl
					.openConnection();

			// The Proxy-Authorization header is added only when the flag is exactly "1" and both
			// the user and PAR_AUTH are non-null; PAR_AUTH is sent as stored.
			if (parameters.PAR_PROXYAUTHORIZATION.equals("1")
					&& parameters.PAR_PROXYUSER != null
					&& parameters.PAR_AUTH != null) {
				connection.setRequestProperty("Proxy-Authorization",
						parameters.PAR_AUTH);
			}

			setTimeOutConnection(connection);

			InputStream stream = null;
			try {

				stream = connection.getInputStream();

				// A read or parse failure here is swallowed and leaves resp null, which becomes
				// return code 1 below.
				resp = new OCSPResp(stream);

			} catch (Exception e) {
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (Exception e2) {
				}
			}

			try {
				if (resp != null) {
					CTLog.log3("==========> OCSP RESPONSE DOWNLOAD OK ");
					ret2 = 0;
				} else {
					CTLog.log1("ocsp response null");
					ret2 = 1;
				}
			} catch (Exception e2) {
				CTLog.log1("Errore lettura ocsp response");
				ret2 = 1;
			}

		} catch (UnknownHostException e) {
			CTLog.log1("Host " + parameters.PAR_PROXYCRLHOST
					+ " sconosciuto");
			ret2 = 1;
		} catch (NoRouteToHostException e) {
			CTLog.log1("Host " + parameters.PAR_PROXYCRLHOST
					+ " non raggiungibile o porta sconosciuta");
			ret2 = 1;
		} catch (Exception e) {
			e.printStackTrace();
			CTLog.log1("Errore durante lo scarico della ocsp response: "
					+ e.getMessage());
			ret2 = 1;
		}

		return ret2;
	}
	
	
	/**
	 * Timeouts in parameters are in seconds and are multiplied by 1000 for the millisecond
	 * setters; for example, 30 becomes 30000. Values above 2147483 overflow int. A missing method
	 * is only logged, but exceptions thrown by invoke, such as the wrapped
	 * IllegalArgumentException a negative timeout causes, reach the caller.
	 */
	public static void setTimeOutConnection(HttpURLConnection connection)
			throws Exception {
		// i timeout vengono impostati via reflection solo se diversi da zero
		Method meth = null;

		if (parameters.PAR_CONNECTION_TIMEOUT != 0) {
			try {
				Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
				Class<?>[] args = new Class<?>[1];
				args[0] = int.class;
				meth = clazz.getMethod("setConnectTimeout", args);

				meth.invoke(connection,
						new Integer(
								parameters.PAR_CONNECTION_TIMEOUT * 1000));
			} catch (NoSuchMethodException e) {
				CTLog.log3("Non e' stato possibile impostare il timeout sulla connessione con il valore "
						+ parameters.PAR_CONNECTION_TIMEOUT);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

		}
		if (parameters.PAR_READ_TIMEOUT!=0){
			try {
				Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
				Class<?>[] paramTypes = new Class<?>[1];
				paramTypes[0] = int.class;
				meth = clazz.getMethod("setReadTimeout", paramTypes);
				meth.invoke(connection,new Integer(parameters.PAR_READ_TIMEOUT * 1000));
			} catch (NoSuchMethodException e) {
				CTLog.log3("Non e' stato possibile impostare il timeout sulla read della connessione con il valore "
						+ parameters.PAR_READ_TIMEOUT);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

}
