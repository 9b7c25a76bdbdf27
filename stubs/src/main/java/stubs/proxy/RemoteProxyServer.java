/*
 * STAND-IN for the maker's remote proxy service (SOAP "proxy" operation, namespace http://proxy.aruba.it/) used by
 * it.ralvanex.ca.utils.ArubaProxy: it fetches the <url> it is sent (POSTing the base64-decoded <postdate> when
 * present) and answers the bytes it got, base64, in the <return> element. Listens on 127.0.0.1; point
 * ConfigParameter.setArubaProxyUrl at getUrl().
 */
package stubs.proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

public class RemoteProxyServer {

	private final HttpServer server;

	public RemoteProxyServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/RemoteProxy/ProxyRequest", ex -> {
			byte[] answer;
			int code = HttpURLConnection.HTTP_OK;
			try (InputStream in = ex.getRequestBody()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document req = dbf.newDocumentBuilder().parse(in);
				String type = req.getElementsByTagName("type").item(0).getTextContent();
				String url = req.getElementsByTagName("url").item(0).getTextContent();
				String post = req.getElementsByTagName("postdate").getLength() > 0 ? req.getElementsByTagName("postdate").item(0).getTextContent() : null;
				byte[] data = fetch(url, post == null ? null : Base64.getMimeDecoder().decode(post), type);
				answer = ("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
						+ "<ns2:proxyResponse xmlns:ns2=\"http://proxy.aruba.it/\"><return>" + Base64.getEncoder().encodeToString(data)
						+ "</return></ns2:proxyResponse></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				code = HttpURLConnection.HTTP_INTERNAL_ERROR;
				answer = ("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault>"
						+ "<faultcode>S:Server</faultcode><faultstring>" + e + "</faultstring></S:Fault></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(code, answer.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer);
			}
			ex.close();
		});
		server.start();
	}

	private static byte[] fetch(String url, byte[] post, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (post != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "TSA".equals(type) ? "application/timestamp-query" : "OCSP".equals(type) ? "application/ocsp-request" : "application/octet-stream");
			try (OutputStream os = c.getOutputStream()) {
				os.write(post);
			}
		}
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new java.io.IOException("HTTP " + c.getResponseCode() + " da " + url);
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toByteArray();
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/RemoteProxy/ProxyRequest";
	}

	public void stop() {
		server.stop(0);
	}
}
