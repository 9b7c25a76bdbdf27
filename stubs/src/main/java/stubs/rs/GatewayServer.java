/*
 * STAND-IN for the remote-signature gateway (JSON over HTTP) that zalmeno.asb.gw.GwClient calls for ASUtils and
 * RemoteSignatureToken: POST {url}/{operation} with the JSON of the it.ralvanex.signservice beans. Operations:
 * certlistop, certlistopauth, auth_methods, signop (a digest, or the data for P7M_SINFO/XML_SINFO), temppwd,
 * temppwd_ext (CNS: the OTP; CNS2: a CMS token signed with the user's CNS certificate), create_session,
 * close_session, send_credential, verify_otp, retrive_credential, test_otp, credentials_query. Users, keys and
 * return codes: RemoteSignUsers. Listens on 127.0.0.1; getUrl() goes to ServerAS/ServerAS2 (enforce mode "S").
 * Run alone: java -cp "target/classes:target/lib/*" stubs.rs.GatewayServer port user:domain:password:otp[:file.p12:pwd[:cns.cer]] ...
 */
package stubs.rs;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpServer;

import stubs.rs.RemoteSignUsers.User;

public class GatewayServer {

	private final HttpServer server;
	private final RemoteSignUsers users;
	private final ObjectMapper json = new ObjectMapper();
	private volatile String appUser;
	private volatile String appPassword;

	public GatewayServer(int port, RemoteSignUsers users) throws Exception {
		this.users = users;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gw/", ex -> {
			String path = ex.getRequestURI().getPath();
			try (InputStream in = ex.getRequestBody()) {
				Object answer = answer(path.substring(path.lastIndexOf('/') + 1), RemoteSignUsers.map(json.readValue(in, Map.class)));
				if (answer == null) {
					RemoteSignUsers.reply(ex, 404, "text/plain", "operazione sconosciuta");
				} else if (answer instanceof String) {
					RemoteSignUsers.reply(ex, 200, "text/plain; charset=utf-8", (String) answer);
				} else {
					RemoteSignUsers.reply(ex, 200, "application/json", json.writeValueAsString(answer));
				}
			} catch (Exception e) {
				RemoteSignUsers.reply(ex, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	/** the application account (ApplicationAuth) that certlistopauth, test_otp and credentials_query accept */
	public void setApplication(String user, String password) {
		appUser = user;
		appPassword = password;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gw";
	}

	public void stop() {
		server.stop(0);
	}

	private Object answer(String op, Map<String, Object> req) throws Exception {
		Map<String, Object> id = RemoteSignUsers.map(req.get("identity"));
		User u = users.get(RemoteSignUsers.text(id, "user"));
		String code;
		switch (op) {
		case "certlistop":
			return certList(users.check(id, false), u);
		case "certlistopauth":
			return certList(application(id) ? RemoteSignUsers.OK : "0015", users.get(RemoteSignUsers.text(req, "username")));
		case "auth_methods":
			return users.check(req, false).equals(RemoteSignUsers.OK) ? new String[] {"OTP", "SMS"} : new String[0];
		case "signop":
			return sign(users.check(id, true), u, req);
		case "temppwd":
			code = users.check(id, true);
			return fields("status", ok(code) ? "OK" : "KO-" + Integer.parseInt(code), "tmppwd", ok(code) ? u.issue(u.otps, "T") : null);
		case "temppwd_ext":
			code = cns(id, u, RemoteSignUsers.text(req, "typeAuth"), decode(req.get("blobvalue")));
			return fields("status", ok(code) ? "OK" : "KO-" + code, "tmppwd", ok(code) ? u.issue(u.otps, "T") : null,
					"cns_session", ok(code) ? u.issue(u.passwords, "C") : null);
		case "create_session":
			// the request is the Auth itself
			u = users.get(RemoteSignUsers.text(req, "user"));
			code = users.check(req, false);
			return ok(code) ? u.issue(u.sessions, "S") : "KO-" + code;
		case "close_session":
			code = users.check(id, false);
			// KO-0012: no such session open for the user
			return !ok(code) ? "KO-" + code : u.sessions.remove(RemoteSignUsers.text(req, "session_id")) ? "OK" : "KO-0012";
		case "send_credential":
			code = users.check(id, false);
			if (ok(code)) {
				u.send(RemoteSignUsers.text(req, "typeAuth"));
			}
			return ok(code) ? "OK" : "KO-" + code;
		case "verify_otp":
			code = users.check(id, true);
			return ok(code) ? "OK" : "KO-" + code;
		case "retrive_credential":
			code = users.check(id, false);
			return fields("status", ok(code) ? "OK" : "KO-" + code, "description", ok(code) ? u.certId : null);
		case "test_otp":
			return fields("status", application(RemoteSignUsers.map(req.get("appidentity"))) ? "OK" : "KO-0015");
		case "credentials_query":
			boolean app = application(RemoteSignUsers.map(req.get("appidentity")));
			return fields("status", app ? "OK" : "KO-0015",
					"description", app ? users.all().stream().map(x -> x.name).sorted().collect(Collectors.joining(",")) : null);
		default:
			return null;
		}
	}

	private Map<String, Object> certList(String code, User u) throws Exception {
		if (u == null && ok(code)) {
			code = "0001";
		}
		return fields("status", ok(code) ? "OK" : "KO", "return_code", code, "key", ok(code) ? u.issue(u.otps, "K") : null,
				"certlist", ok(code) ? List.of(fields("id", u.certId, "content", u.cert.getEncoded())) : null);
	}

	private Map<String, Object> sign(String code, User u, Map<String, Object> req) throws Exception {
		if (ok(code) && !u.certId.equals(RemoteSignUsers.text(req, "certID"))) {
			code = "0011";
		}
		byte[] sig = null;
		if (ok(code)) {
			byte[] data = decode(req.get("dataToSign"));
			sig = req.get("signMech") == null ? RemoteSignUsers.signDigest(u.key, data, null) : RemoteSignUsers.signData(u.key, data);
		}
		return fields("status", ok(code) ? "OK" : "KO", "return_code", code, "signData", sig, "cert_id", ok(code) ? u.certId : null);
	}

	/** temppwd_ext: CNS sends the OTP, CNS2 a CMS token the user's CNS certificate signed */
	private String cns(Map<String, Object> id, User u, String type, byte[] blob) {
		if (users.check(id, false).equals("0001")) {
			return "0001";
		}
		if ("CNS".equals(type)) {
			return u.otps.contains(new String(blob)) ? RemoteSignUsers.OK : "0003";
		}
		try {
			SignerInformation signer = (SignerInformation) new CMSSignedData(blob).getSignerInfos().getSigners().iterator().next();
			return u.cnsCertificate != null && signer.verify(u.cnsCertificate, "BC") ? RemoteSignUsers.OK : "0002";
		} catch (Exception e) {
			return "0002";
		}
	}

	private boolean application(Map<String, Object> app) {
		return appUser != null && appUser.equals(RemoteSignUsers.text(app, "applicationuser"))
				&& appPassword.equals(RemoteSignUsers.text(app, "applicationpassword"));
	}

	private static boolean ok(String code) {
		return RemoteSignUsers.OK.equals(code);
	}

	private static byte[] decode(Object b64) {
		return b64 == null ? new byte[0] : Base64.getDecoder().decode(b64.toString());
	}

	/** a JSON object of the pairs given, null values left out */
	static Map<String, Object> fields(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				m.put((String) kv[i], kv[i + 1]);
			}
		}
		return m;
	}

	public static void main(String[] args) throws Exception {
		RemoteSignUsers users = new RemoteSignUsers();
		for (int i = 1; i < args.length; i++) {
			users.add(args[i]);
		}
		GatewayServer s = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, users);
		System.out.println("Remote signature gateway stand-in: " + s.getUrl());
	}
}
