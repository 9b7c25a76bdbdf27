/*
 * STAND-IN for the ARSS signature service that ARSSSignatureToken calls, over SOAP (namespace
 * http://arubasignservice.ralvanex.it/, at getSoapUrl()) and over REST (POST JSON to getRestUrl()/{operation},
 * the URL containing /rest/PellaVelService): listCert, auth_methods (REST authMethods), opensession, signhash,
 * sendCredential. The same users and keys as the gateway (RemoteSignUsers); the domain travels in typeOtpAuth.
 * signhash signs the base64 hash it is sent (its hashtype's DigestInfo) after the password and an open session
 * or the OTP. Listens on 127.0.0.1.
 * Run alone: java -cp "target/classes:target/lib/*" stubs.rs.ArssServer port user:domain:password:otp[:file.p12:pwd[:cns.cer]] ...
 */
package stubs.rs;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

import stubs.rs.RemoteSignUsers.User;

public class ArssServer {

	private static final String REST = "/rest/PellaVelService";
	private static final String SOAP = "/ArubaSignService/ArubaSignService";

	private final HttpServer server;
	private final RemoteSignUsers users;
	private final ObjectMapper json = new ObjectMapper();

	public ArssServer(int port, RemoteSignUsers users) throws Exception {
		this.users = users;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(SOAP, ex -> {
			String xml;
			int status = 200;
			try (InputStream in = ex.getRequestBody()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Node body = dbf.newDocumentBuilder().parse(in).getDocumentElement().getLastChild();
				while (!(body instanceof Element) || !name(body).equals("Body")) {
					body = body.getPreviousSibling();
				}
				Element op = firstElement(body.getFirstChild());
				Object answer = answer(name(op), toMap(op));
				xml = "<ns2:" + name(op) + "Response xmlns:ns2=\"http://arubasignservice.ralvanex.it/\"><return>" + toXml(answer)
						+ "</return></ns2:" + name(op) + "Response>";
			} catch (Exception e) {
				status = 500;
				xml = "<S:Fault><faultcode>S:Server</faultcode><faultstring>" + toXml(String.valueOf(e)) + "</faultstring></S:Fault>";
			}
			RemoteSignUsers.reply(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" ?><S:Envelope "
					+ "xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + xml + "</S:Body></S:Envelope>");
		});
		server.createContext(REST + "/", ex -> {
			String path = ex.getRequestURI().getPath();
			try (InputStream in = ex.getRequestBody()) {
				String op = path.substring(path.lastIndexOf('/') + 1).replace("authMethods", "auth_methods");
				Object answer = answer(op, RemoteSignUsers.map(json.readValue(in, Map.class)));
				boolean text = answer instanceof String;
				RemoteSignUsers.reply(ex, 200, text ? "text/plain; charset=utf-8" : "application/json", text ? (String) answer : json.writeValueAsString(answer));
			} catch (Exception e) {
				RemoteSignUsers.reply(ex, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	public String getSoapUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + SOAP;
	}

	public String getRestUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + REST;
	}

	public void stop() {
		server.stop(0);
	}

	private Object answer(String op, Map<String, Object> req) throws Exception {
		Map<String, Object> sign = RemoteSignUsers.map(req.containsKey("request") ? req.get("request") : req.get("SignHashRequest"));
		Map<String, Object> id = RemoteSignUsers.map(req.containsKey("identity") ? req.get("identity") : req.get("Identity"));
		id = sign != null ? RemoteSignUsers.map(sign.get("identity")) : id;
		User u = users.get(RemoteSignUsers.text(id, "user"));
		String code = users.check(id, op.equals("opensession"));
		boolean ok = RemoteSignUsers.OK.equals(code);
		switch (op) {
		case "listCert":
			return GatewayServer.fields("status", ok ? "OK" : "KO", "return_code", code,
					"app1", ok ? List.of(GatewayServer.fields("id", u.certId, "value", Base64.getEncoder().encodeToString(u.cert.getEncoded()))) : null);
		case "auth_methods":
			return GatewayServer.fields("return_code", code, "methods", ok ? List.of("OTP", "SMS") : null);
		case "opensession":
			return ok ? u.issue(u.sessions, "S") : "KO-" + code;
		case "signhash":
			if (ok && !u.sessions.contains(String.valueOf(RemoteSignUsers.text(sign, "session_id")))
					&& !u.otps.contains(String.valueOf(RemoteSignUsers.text(id, "otpPwd")))) {
				code = "0003";
			} else if (ok && !u.certId.equals(RemoteSignUsers.text(sign, "certID"))) {
				code = "0011";
			}
			ok = RemoteSignUsers.OK.equals(code);
			String signature = !ok ? null : Base64.getEncoder().encodeToString(RemoteSignUsers.signDigest(u.key,
					Base64.getMimeDecoder().decode(RemoteSignUsers.text(sign, "hash")), RemoteSignUsers.text(sign, "hashtype")));
			boolean cert = ok && "true".equals(RemoteSignUsers.text(sign, "requirecert"));
			return GatewayServer.fields("status", ok ? "OK" : "KO", "return_code", code, "signature", signature,
					"certID", ok ? u.certId : null, "cert", cert ? Base64.getEncoder().encodeToString(u.cert.getEncoded()) : null);
		case "sendCredential":
			if (ok) {
				u.send(RemoteSignUsers.text(req, "type"));
			}
			return GatewayServer.fields("status", code, "return_code", code);
		default:
			throw new IllegalArgumentException("operazione sconosciuta: " + op);
		}
	}

	private static String name(Node n) {
		String s = n.getNodeName();
		return s.substring(s.indexOf(':') + 1);
	}

	private static Element firstElement(Node n) {
		while (n != null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	/** the child elements: those with children as maps, the others as their text */
	private static Map<String, Object> toMap(Element e) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Element c = firstElement(e.getFirstChild()); c != null; c = firstElement(c.getNextSibling())) {
			m.put(name(c), firstElement(c.getFirstChild()) != null ? toMap(c) : c.getTextContent().trim());
		}
		return m;
	}

	private static String toXml(Object v) {
		if (v instanceof Map) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				for (Object item : e.getValue() instanceof List ? (List<?>) e.getValue() : List.of(e.getValue())) {
					b.append('<').append(e.getKey()).append('>').append(toXml(item)).append("</").append(e.getKey()).append('>');
				}
			}
			return b.toString();
		}
		return v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws Exception {
		RemoteSignUsers users = new RemoteSignUsers();
		for (int i = 1; i < args.length; i++) {
			users.add(args[i]);
		}
		ArssServer s = new ArssServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, users);
		System.out.println("ARSS stand-in: SOAP " + s.getSoapUrl() + " REST " + s.getRestUrl());
	}
}
