/*
 * STAND-IN for the Mobyt SMS service that it.ralvanex.ca.sms calls, on 127.0.0.1. It knows the accounts it is
 * given, keeps every message it accepts and reports its status:
 * - REST (base getRestUrl()): POST {base}/sms, headers user_key and Access_token, JSON body message_type, message,
 *   recipient[], sender: answers result, order_id, total_sent. GET {base}/sms/{order_id}: answers result,
 *   recipient_number, recipients (destination, status, delivery_date). Unknown account 401, bad body or
 *   recipient 400, unknown order 404, each with result "KO".
 * - old form API (getFormUrl()): POST of user, pass, rcpt, data, sender, qty, operation; answers "OK <id>", or
 *   "KO <reason>" for an unknown account, a bad recipient, or a TEXT longer than one SMS (MULTITEXT takes it).
 * Run alone: java -cp "target/classes:target/lib/*" stubs.sms.MobytServer [port] [user:password ...]
 */
package stubs.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MobytServer {

	/** A message as it was accepted; type is the REST message_type or the form's operation. */
	public record Sms(String orderId, String user, String sender, String recipient, String text, String type, Date received) {
	}

	private static final String REST = "/API/v1.0/REST";
	private static final String FORM = "/sms/send.php";

	private final HttpServer server;
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	private final List<Sms> messages = new CopyOnWriteArrayList<>();
	private final ObjectMapper json = new ObjectMapper();

	public MobytServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(REST + "/sms", this::rest);
		server.createContext(FORM, this::form);
		server.start();
	}

	public void addAccount(String user, String password) {
		accounts.put(user, password);
	}

	public List<Sms> messages() {
		return new ArrayList<>(messages);
	}

	private boolean known(String user, String password) {
		return user != null && password != null && password.equals(accounts.get(user));
	}

	private static boolean number(String rcpt) {
		return rcpt != null && rcpt.matches("\\+?[0-9]{8,15}");
	}

	private void keep(String orderId, String user, String sender, String rcpt, String text, String type) {
		messages.add(new Sms(orderId, user, sender, rcpt, text, type, new Date()));
	}

	private void rest(HttpExchange ex) throws IOException {
		ObjectNode out = json.createObjectNode().put("result", "KO");
		int code;
		String id = ex.getRequestURI().getPath().substring((REST + "/sms").length()).replaceFirst("^/", "");
		String user = ex.getRequestHeaders().getFirst("user_key");
		if (!known(user, ex.getRequestHeaders().getFirst("Access_token"))) {
			code = 401;
		} else if ("POST".equals(ex.getRequestMethod()) && id.isEmpty()) {
			code = 400;
			try (InputStream in = ex.getRequestBody()) {
				JsonNode req = json.readTree(in);
				List<String> rcpts = new ArrayList<>();
				req.path("recipient").forEach(r -> rcpts.add(r.asText()));
				if (!rcpts.isEmpty() && rcpts.stream().allMatch(MobytServer::number) && req.hasNonNull("message")) {
					String order = UUID.randomUUID().toString();
					for (String r : rcpts) {
						keep(order, user, req.path("sender").asText(null), r, req.get("message").asText(), req.path("message_type").asText(null));
					}
					out.put("result", "OK").put("order_id", order).put("total_sent", rcpts.size());
					code = 200;
				}
			} catch (IOException e) {
				// not JSON: 400
			}
		} else if ("GET".equals(ex.getRequestMethod()) && !id.isEmpty()) {
			code = 404;
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			for (Sms sms : messages) {
				if (sms.orderId().equals(id) && sms.user().equals(user)) {
					out.withArray("recipients").addObject().put("destination", sms.recipient()).put("status", "DLVRD")
							.put("delivery_date", f.format(sms.received()));
					code = 200;
				}
			}
			if (code == 200) {
				out.put("result", "OK").put("recipient_number", out.get("recipients").size());
			}
		} else {
			code = 405;
		}
		answer(ex, code, "application/json", json.writeValueAsBytes(out));
	}

	private void form(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			answer(ex, 405, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> f = new HashMap<>();
		try (InputStream in = ex.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		String text = f.getOrDefault("data", "");
		String op = f.getOrDefault("operation", "TEXT");
		String reply;
		if (!known(f.get("user"), f.get("pass"))) {
			reply = "KO Utente o password errati";
		} else if (!number(f.get("rcpt"))) {
			reply = "KO Destinatario non valido";
		} else if (!"TEXT".equals(op) && !"MULTITEXT".equals(op)) {
			reply = "KO Operazione non valida";
		} else if ("TEXT".equals(op) && text.length() > 160) {
			reply = "KO Testo oltre 160 caratteri: usare MULTITEXT";
		} else {
			String order = UUID.randomUUID().toString();
			keep(order, f.get("user"), f.get("sender"), f.get("rcpt"), text, op);
			reply = "OK " + order;
		}
		answer(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
		ex.close();
	}

	/** Base of the REST API: the url the MOBYT provider is given. */
	public String getRestUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + REST;
	}

	/** Address of the old form API: the url the MOBYTOLD provider is given. */
	public String getFormUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + FORM;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		MobytServer s = new MobytServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			String[] up = args[i].split(":", 2);
			s.addAccount(up[0], up.length > 1 ? up[1] : "");
		}
		System.out.println("Mobyt stand-in: REST " + s.getRestUrl() + " form " + s.getFormUrl());
	}
}
