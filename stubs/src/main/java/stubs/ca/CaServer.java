/*
 * STAND-IN for the CA's registration-authority services that the CA portal drivers call, over HTTPS on 127.0.0.1
 * (JDK HttpsServer), the RA operator authenticated by his TLS client certificate (the drivers' PKCS12 "KeyStore"):
 *  - REST "Sellatec 2" (PortalSellatec2Driver, "baseUrl" = getRestUrl()): users, users/{id}, certs, certs/{id},
 *    certs/{id}/fields, certs/{id}/info, ca/requestHcrp, ca/request/{id}, ca/retrieve, ca/suspend, ca/resume, ca/revoke;
 *  - SOAP "Aruba" (PortalArubaDriver, ODRUTILS/CAURL/CAURL2/LCMURL = getSoapUrl()): getOdrInfo, GetDatiTitolareFromIDP,
 *    richiesta TRASMISSIONE_PRATICHE, scaricaCert4, lcmrequest.
 * Users, practices and certificates are kept in memory; certificates are issued for real (BouncyCastle 1.46) from the
 * CSR received, signed by the stand-in's own test CA, which also signs its TLS certificate (getCaCertificate(): the
 * clients' trust store). A client whose certificate was not given to addOperator gets 401; setAvailable(false) puts the
 * CA in maintenance (503 to every call); failPage(n, status) makes the REST certificate search answer status to its page n.
 * Run alone: java -cp "target/classes:target/lib/*" stubs.ca.CaServer port operator-certificate-file...
 */
package stubs.ca;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class CaServer {

	/** certificates in a page of the REST certificate search */
	static final int PAGE = 2;

	private final HttpsServer server;
	private final KeyPair ca;
	private final X509Certificate caCert;
	private final Set<X509Certificate> operators = new CopyOnWriteArraySet<X509Certificate>();
	private volatile boolean available = true;
	private volatile int failingPage = -1, failingStatus;
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private int lastId = 0;
	private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	private final Map<String, Map<String, String>> practices = new HashMap<String, Map<String, String>>();
	private final List<Cert> certs = new ArrayList<Cert>();
	private final Set<PublicKey> usedKeys = new HashSet<PublicKey>();

	/** a certificate authorized (AUT) and then issued (ISS, PUB), suspended (SUS) or revoked (REV) */
	static class Cert {
		String id, userId, authword, status, reference, revocationCode, reason, invalidityDate, publicationDate;
		boolean publication;
		JsonObject fields;
		X509Certificate x509;
	}

	/** an answer other than 200: HTTP status, the CA's error code and message */
	static class CaError extends Exception {
		final int status, code;

		CaError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public CaServer(int port) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		ca = kpg.generateKeyPair();
		caCert = issue(new X509Name("CN=Test CA stand-in,O=Stand-in,C=IT"), ca.getPublic(), 3650, "root");
		KeyPair tls = kpg.generateKeyPair();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", tls.getPrivate(), new char[0], new Certificate[] { issue(new X509Name("CN=127.0.0.1,O=Stand-in,C=IT"), tls.getPublic(), 3650, "tls"), caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		// any client certificate is taken in the handshake; each request then checks it is an operator's
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters p) {
				SSLParameters sp = ctx.getDefaultSSLParameters();
				sp.setWantClientAuth(true);
				p.setSSLParameters(sp);
			}
		});
		server.createContext("/ra/", ex -> handle(ex, false));
		server.createContext("/soap", ex -> handle(ex, true));
		server.start();
	}

	public String getRestUrl() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/ra/";
	}

	public String getSoapUrl() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/soap";
	}

	/** the root of the TLS and of the issued certificates */
	public X509Certificate getCaCertificate() {
		return caCert;
	}

	public void addOperator(X509Certificate cert) {
		operators.add(cert);
	}

	public void removeOperator(X509Certificate cert) {
		operators.remove(cert);
	}

	/** false: in maintenance, every call answers 503 */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** the REST certificate search answers status (a CA error) to the requests of its page pageNumber; -1: to none */
	public void failPage(int pageNumber, int status) {
		failingPage = pageNumber;
		failingStatus = status;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex, boolean soap) {
		int status = 200;
		String answer;
		try {
			if (!available) {
				ex.getResponseHeaders().add("Retry-After", "60");
				throw new CaError(503, 503, "CA in manutenzione");
			}
			X509Certificate operator = null;
			try {
				operator = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
			} catch (javax.net.ssl.SSLPeerUnverifiedException e) {
				// no client certificate
			}
			if (operator == null || !operators.contains(operator)) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"RA\"");
				throw new CaError(401, 401, "Operatore non autorizzato");
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			if (soap) {
				answer = soap(body, operator);
			} else {
				String path = ex.getRequestURI().getPath().substring("/ra/".length());
				answer = rest(ex.getRequestMethod(), path.split("/"), query(ex.getRequestURI().getRawQuery()),
						new String(body, StandardCharsets.UTF_8));
			}
		} catch (CaError e) {
			status = e.status;
			JsonObject err = new JsonObject();
			err.addProperty("errorCode", e.code);
			err.addProperty("message", e.getMessage());
			answer = soap ? "<Fault><faultstring>" + e.getMessage() + "</faultstring></Fault>" : gson.toJson(err);
		} catch (Exception e) {
			status = 500;
			answer = soap ? "<Fault><faultstring>" + e + "</faultstring></Fault>" : gson.toJson(String.valueOf(e));
		}
		try {
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", soap ? "text/xml; charset=utf-8" : "application/json;charset=utf-8");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			// the client went away
		}
		ex.close();
	}

	// ---------------------------------------------------------------- REST (Sellatec 2)

	private String rest(String method, String[] p, Map<String, String> q, String body) throws Exception {
		String call = method + " " + (p[0].equals("ca") && p.length > 1 ? "ca/" + p[1] : p[0] + (p.length > 1 ? "/{id}" : "") + (p.length > 2 ? "/" + p[2] : ""));
		switch (call) {
			case "GET users":
				JsonArray found = new JsonArray();
				for (JsonObject u : users.values()) {
					if (matches(u, q, "userId") && matches(u, q, "fiscalnumber") && matches(u, q, "hcrp") && matches(u, q, "country")) {
						found.add(u);
					}
				}
				return page(found, -1);
			case "POST users":
				JsonObject u = gson.fromJson(body, JsonObject.class);
				if (!u.has("fiscalnumber")) {
					throw new CaError(400, 14001, "fiscalnumber mancante");
				}
				u.addProperty("userId", String.valueOf(++lastId));
				users.put(u.get("userId").getAsString(), u);
				return gson.toJson(u.get("userId").getAsString());
			case "GET users/{id}":
				return gson.toJson(user(p[1]));
			case "PUT users/{id}":
				JsonObject stored = user(p[1]);
				for (Map.Entry<String, JsonElement> e : gson.fromJson(body, JsonObject.class).entrySet()) {
					if (!e.getKey().equals("userId")) {
						stored.add(e.getKey(), e.getValue());
					}
				}
				return gson.toJson(p[1]);
			case "GET certs":
				if (q.get("pageNumber") != null && Integer.parseInt(q.get("pageNumber")) == failingPage) {
					throw new CaError(failingStatus, failingStatus, "Pagina " + failingPage + " non disponibile");
				}
				JsonArray list = new JsonArray();
				for (Cert c : certs) {
					if ((q.get("serialNumber") != null && c.x509 != null && c.x509.getSerialNumber().equals(new BigInteger(q.get("serialNumber"), 16)))
							|| (c.userId.equals(q.get("userId")) && (q.get("authword") == null || c.authword.equals(q.get("authword"))))) {
						list.add(info(c, false));
					}
				}
				return page(list, q.get("pageNumber") == null ? -1 : Integer.parseInt(q.get("pageNumber")));
			case "POST certs":
				JsonObject fields = gson.fromJson(body, JsonObject.class);
				if (!fields.has("userId") || !users.containsKey(fields.get("userId").getAsString())) {
					throw new CaError(404, 14101, "Utente non trovato");
				}
				if (!fields.has("authword")) {
					throw new CaError(400, 14102, "authword mancante");
				}
				Cert c = new Cert();
				c.id = String.valueOf(++lastId);
				c.userId = fields.get("userId").getAsString();
				c.authword = fields.get("authword").getAsString();
				c.publication = fields.has("publication") && fields.get("publication").getAsBoolean();
				c.status = "AUT";
				c.fields = fields;
				certs.add(c);
				return gson.toJson(c.id);
			case "DELETE certs/{id}":
				Cert del = cert(p[1]);
				if (!del.status.equals("AUT")) {
					throw new CaError(400, 14103, "Solo un certificato autorizzato si cancella");
				}
				certs.remove(del);
				return gson.toJson(del.id);
			case "GET certs/{id}/fields":
				return gson.toJson(cert(p[1]).fields);
			case "GET certs/{id}/info":
				return gson.toJson(info(cert(p[1]), false));
			case "GET ca/requestHcrp":
				for (Cert a : certs) {
					JsonObject owner = users.get(a.userId);
					if (a.status.equals("AUT") && a.authword.equals(q.get("authword")) && q.get("fiscalnumber").equals(text(owner, "fiscalnumber"))
							&& q.get("hcrp").equals(text(owner, "hcrp"))) {
						return gson.toJson(emit(a, q));
					}
				}
				throw new CaError(400, 14201, "Nessun certificato autorizzato per authword, fiscalnumber e hcrp");
			case "GET ca/request":
				Cert r = cert(p.length > 2 ? p[2] : "");
				if (!r.status.equals("AUT")) {
					throw new CaError(400, 14202, "Certificato non autorizzato");
				}
				return gson.toJson(emit(r, q));
			case "GET ca/retrieve":
				for (Cert i : certs) {
					if (q.get("referenceNumber").equals(i.reference) && i.userId.equals(q.get("userId")) && i.authword.equals(q.get("authword"))) {
						return gson.toJson(info(i, true));
					}
				}
				throw new CaError(404, 14301, "Certificato non trovato");
			case "GET ca/suspend":
			case "GET ca/resume":
			case "GET ca/revoke":
				for (Cert l : certs) {
					if (l.userId.equals(q.get("userId")) && l.authword.equals(q.get("authword")) && q.get("revocationCode").equals(l.revocationCode)) {
						lcm(l, p[1].equals("suspend") ? "S" : p[1].equals("resume") ? "A" : "R", q.get("reason"));
						return gson.toJson(l.status);
					}
				}
				throw new CaError(404, 14301, "Certificato non trovato");
			default:
				throw new CaError(404, 14000, "Servizio inesistente: " + call);
		}
	}

	private static boolean matches(JsonObject o, Map<String, String> q, String name) {
		return q.get(name) == null || q.get(name).equals(text(o, name));
	}

	private static String text(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	/** the page pageNumber (all when -1) of the found elements, with the next page or -1 after the last */
	private String page(JsonArray all, int pageNumber) {
		JsonArray elements = new JsonArray();
		int from = Math.max(pageNumber, 0) * PAGE;
		int to = pageNumber < 0 ? all.size() : Math.min(all.size(), from + PAGE);
		for (int i = from; i < to; i++) {
			elements.add(all.get(i));
		}
		JsonObject res = new JsonObject();
		res.add("elements", elements);
		res.addProperty("nextPage", to < all.size() ? pageNumber + 1 : -1);
		return gson.toJson(res);
	}

	private JsonObject user(String id) throws CaError {
		JsonObject u = users.get(id);
		if (u == null) {
			throw new CaError(404, 14101, "Utente non trovato");
		}
		return u;
	}

	private Cert cert(String id) throws CaError {
		for (Cert c : certs) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		throw new CaError(404, 14301, "Certificato non trovato");
	}

	/** issues the authorized certificate a for the key of the pkcs10 sent; its subject is made of the authorized fields */
	private String emit(Cert a, Map<String, String> q) throws Exception {
		JsonObject owner = users.get(a.userId);
		Vector<Object> oids = new Vector<Object>();
		Vector<Object> values = new Vector<Object>();
		Object[][] rdn = { { X509Name.C, text(a.fields, "orgCountry") }, { X509Name.O, text(a.fields, "orgName") }, { X509Name.OU, text(a.fields, "orgUnit1") },
				{ X509Name.CN, text(a.fields, "subjectCN") }, { X509Name.SERIALNUMBER, text(owner, "country") + ":" + text(owner, "fiscalnumber") },
				{ X509Name.SURNAME, text(owner, "lastname") }, { X509Name.GIVENNAME, text(owner, "firstname") } };
		for (Object[] r : rdn) {
			if (r[1] != null && !r[1].toString().isEmpty()) {
				oids.add(r[0]);
				values.add(r[1]);
			}
		}
		Date notAfter = q.get("notAfter") == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").parse(q.get("notAfter"));
		a.x509 = issue(q.get("pkcs10"), new X509Name(oids, values), notAfter);
		a.status = a.publication ? "PUB" : "ISS";
		a.reference = String.valueOf(++lastId);
		a.revocationCode = String.valueOf(10000000 + random.nextInt(90000000));
		a.publicationDate = date(new Date());
		return a.reference;
	}

	private JsonObject info(Cert c, boolean withCertificate) throws Exception {
		JsonObject o = new JsonObject();
		o.addProperty("certificateId", c.id);
		o.addProperty("authword", c.authword);
		o.addProperty("status", c.status);
		o.addProperty("referenceNumber", c.reference);
		o.addProperty("publicationDate", c.publicationDate);
		o.addProperty("invalidityDate", c.invalidityDate);
		o.addProperty("reason", c.reason);
		if (c.x509 != null) {
			o.addProperty("serialNumber", c.x509.getSerialNumber().toString(16));
			o.addProperty("subjectDn", c.x509.getSubjectX500Principal().getName());
			o.addProperty("notBefore", date(c.x509.getNotBefore()));
			o.addProperty("notAfter", date(c.x509.getNotAfter()));
		}
		if (withCertificate) {
			o.addProperty("eeCertificate", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(c.x509.getEncoded()) + "\n-----END CERTIFICATE-----");
			o.addProperty("revocationCode", c.revocationCode);
		}
		return o;
	}

	private static String date(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(d);
	}

	// ---------------------------------------------------------------- SOAP (Aruba)

	private String soap(byte[] body, X509Certificate operator) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document req = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		String result;
		if (element(req, "getOdrInfo") != null) {
			result = "<getOdrInfoResponse xmlns=\"http://circuitodiemissione.ralvanex.it/Service3\"><getOdrInfoResult><operatore>"
					+ xml(operator.getSubjectX500Principal().getName()) + "</operatore></getOdrInfoResult></getOdrInfoResponse>";
		} else if (element(req, "GetDatiTitolareFromIDP") != null) {
			Map<String, String> p = practices.get(value(req, "IDPratica"));
			StringBuilder dati = new StringBuilder();
			if (p != null) {
				// the names of this service for the data sent as TRASMISSIONE_PRATICHE
				String[][] names = { { "cf", "cf" }, { "nome", "nome" }, { "cognome", "cognome" }, { "data_nascita", "dataNascita" },
						{ "comune_nascita", "comuneNascita" }, { "comune_residenza", "comuneResidenza" }, { "cittadinanza", "nazione" },
						{ "email", "email" }, { "numero_cellulare", "numero_cellulare" }, { "organizzazione", "organizzazione" }, { "grado", "grado" },
						{ "unitaorganizzativa1", "unitaorganizzativa1" } };
				dati.append("<caDatiTitolare><idpraticacustomers>").append(value(req, "IDPratica")).append("</idpraticacustomers>");
				for (String[] n : names) {
					dati.append('<').append(n[1]).append('>').append(xml(p.get(n[0]))).append("</").append(n[1]).append('>');
				}
				dati.append("</caDatiTitolare>");
			}
			result = "<GetDatiTitolareFromIDPResponse xmlns=\"http://circuitodiemissione.ralvanex.it/Service2\"><GetDatiTitolareFromIDPResult>" + dati
					+ "</GetDatiTitolareFromIDPResult></GetDatiTitolareFromIDPResponse>";
		} else if (element(req, "richiesta") != null && "TRASMISSIONE_PRATICHE".equals(element(req, "richiesta").getAttribute("tipo"))) {
			Map<String, String> p = new HashMap<String, String>();
			NodeList dati = element(req, "dati_titolare").getChildNodes();
			for (int i = 0; i < dati.getLength(); i++) {
				if (dati.item(i).getNodeType() == Node.ELEMENT_NODE) {
					p.put(dati.item(i).getLocalName(), dati.item(i).getTextContent());
				}
			}
			String id = String.valueOf(++lastId);
			practices.put(id, p);
			result = "<risposta xmlns=\"http://circuitodiemissione.ralvanex.it/schemas\"><pratiche_elaborate><pratica_elaborata id_pratica=\"" + id
					+ "\" esito=\"OK\"/></pratiche_elaborate></risposta>";
		} else if (element(req, "scaricaCert4") != null) {
			result = "<scaricaCert4Response xmlns=\"http://circuitodiemissione.ralvanex.it/Service2\"><scaricaCert4Result>" + scaricaCert(req)
					+ "</scaricaCert4Result></scaricaCert4Response>";
		} else if (element(req, "lcmrequest") != null) {
			String outcome = "Certificato non trovato";
			for (Cert c : certs) {
				String profile = c.authword.contains("-") ? c.authword.split("-")[1] : c.authword;
				if (c.x509 != null && c.x509.getSerialNumber().toString(16).equalsIgnoreCase(value(req, "seriale")) && profile.equals(value(req, "id_ca"))) {
					try {
						lcm(c, value(req, "operazione"), null);
						outcome = "OK";
					} catch (CaError e) {
						outcome = e.getMessage();
					}
				}
			}
			result = "<lcmrequestResponse xmlns=\"http://circuitodiemissione.ralvanex.it/lcmfe/taslcm\"><lcmrequestResult>" + xml(outcome)
					+ "</lcmrequestResult></lcmrequestResponse>";
		} else {
			throw new CaError(500, 500, "Operazione SOAP sconosciuta");
		}
		String env = req.getDocumentElement().getNamespaceURI();
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + env + "\"><soap:Body>" + result + "</soap:Body></soap:Envelope>";
	}

	/** RICHIESTA_EMISSIONE_CERTIFICATI: a certificate with the pkcs10's subject and key, valid duratagg days */
	private String scaricaCert(Document req) {
		try {
			Cert c = new Cert();
			c.id = String.valueOf(++lastId);
			c.userId = value(req, "cf");
			c.authword = element(req, "certificato").getAttribute("tipo");
			String days = value(req, "duratagg");
			c.x509 = issue(value(req, "pkcs10"), null, days == null ? null : new Date(System.currentTimeMillis() + Long.parseLong(days) * 86400000L));
			c.status = "ISS";
			c.revocationCode = value(req, "codrevoca") != null ? value(req, "codrevoca") : String.valueOf(10000000 + random.nextInt(90000000));
			certs.add(c);
			return "<Cod_errore>0000</Cod_errore><Desc_errore/><Certificato>" + Base64.getEncoder().encodeToString(c.x509.getEncoded())
					+ "</Certificato><Codiceutente>" + c.revocationCode + "</Codiceutente>";
		} catch (Exception e) {
			return "<Cod_errore>" + (e instanceof CaError ? ((CaError) e).code : 1) + "</Cod_errore><Desc_errore>" + xml(e.getMessage()) + "</Desc_errore>";
		}
	}

	private static Element element(Document d, String localName) {
		NodeList l = d.getElementsByTagNameNS("*", localName);
		return l.getLength() > 0 ? (Element) l.item(0) : null;
	}

	private static String value(Document d, String localName) {
		Element e = element(d, localName);
		return e == null || e.getTextContent().isEmpty() ? null : e.getTextContent();
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- certificates

	/** S suspends an issued certificate, A resumes a suspended one, R revokes one not revoked */
	private static void lcm(Cert c, String op, String reason) throws CaError {
		boolean valid = c.status.equals("ISS") || c.status.equals("PUB");
		if ("S".equals(op) && valid) {
			c.status = "SUS";
		} else if ("A".equals(op) && c.status.equals("SUS")) {
			c.status = c.publication ? "PUB" : "ISS";
		} else if ("R".equals(op) && (valid || c.status.equals("SUS"))) {
			c.status = "REV";
			c.reason = reason;
		} else {
			throw new CaError(400, 14401, "Operazione " + op + " non ammessa su un certificato in stato " + c.status);
		}
		c.invalidityDate = c.status.equals("SUS") || c.status.equals("REV") ? date(new Date()) : null;
	}

	/** a certificate for the key of the pkcs10 (base64), with subject (the pkcs10's when null), until notAfter (3 years when null) */
	private X509Certificate issue(String pkcs10, X509Name subject, Date notAfter) throws Exception {
		PKCS10CertificationRequest csr;
		try {
			csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(pkcs10));
			if (!csr.verify()) {
				throw new IllegalArgumentException("firma non valida");
			}
		} catch (Exception e) {
			throw new CaError(400, 14501, "PKCS10 non valido: " + e.getMessage());
		}
		PublicKey key = csr.getPublicKey();
		if (usedKeys.contains(key)) {
			throw new CaError(400, 14507, "Le chiavi del PKCS10 sono gia' in uso");
		}
		X509Certificate cert = issue(subject != null ? subject : csr.getCertificationRequestInfo().getSubject(), key,
				notAfter == null ? 1095 : (notAfter.getTime() - System.currentTimeMillis()) / 86400000L, "user");
		usedKeys.add(key);
		return cert;
	}

	/** kind: "root" (self-signed CA), "tls" (the server's, for 127.0.0.1) or "user" (non-repudiation) */
	private X509Certificate issue(X509Name subject, PublicKey key, long days, String kind) throws Exception {
		boolean root = kind.equals("root");
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(new BigInteger(63, random));
		if (root) {
			g.setIssuerDN(subject);
		} else {
			g.setIssuerDN(caCert.getSubjectX500Principal());
		}
		g.setSubjectDN(subject);
		g.setNotBefore(new Date());
		g.setNotAfter(new Date(System.currentTimeMillis() + days * 86400000L));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (root) {
			g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		} else if (kind.equals("tls")) {
			g.addExtension(X509Extensions.SubjectAlternativeName, false, new DERSequence(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		} else {
			g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		}
		return g.generate(ca.getPrivate(), "BC");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	public static void main(String[] args) throws Exception {
		CaServer s = new CaServer(Integer.parseInt(args[0]));
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (int i = 1; i < args.length; i++) {
			try (FileInputStream in = new FileInputStream(args[i])) {
				s.addOperator((X509Certificate) cf.generateCertificate(in));
			}
		}
		System.out.println("CA stand-in: REST " + s.getRestUrl() + " SOAP " + s.getSoapUrl() + "\nTrust this root:\n-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(s.getCaCertificate().getEncoded()) + "\n-----END CERTIFICATE-----");
	}
}
