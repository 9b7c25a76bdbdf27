package it.ralvanex.urlutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.ralvanex.ca.utils.ConfigParameter;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlClientTest {

    private HttpServer server;
    private String base;

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            int size = ex.getRequestBody().readAllBytes().length;
            answer(ex, 200, ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|"
                    + ex.getRequestHeaders().getFirst("X-Trace") + "|" + size);
        });
        server.createContext("/missing", ex -> answer(ex, 404, "non trovato"));
        server.createContext("/secret", ex -> {
            if (!basic("mario", "rossi").equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"secret\"");
                answer(ex, 401, "");
            } else {
                answer(ex, 200, "benvenuto");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void methodsContentTypesHeadersAndErrors() {
        UrlClient client = new UrlClient(new NetworkConfig());
        RequestData get = new RequestData();
        UrlReturn ret = client.downloadUrl(base + "/echo", get, null);
        assertEquals("OK", ret.getStatus());
        assertEquals("GET|null|null|0", new String(ret.getData(), StandardCharsets.UTF_8));

        RequestData tsa = new RequestData();
        tsa.setType("TSA");
        tsa.setPostdata(new byte[] {1, 2, 3});
        List<Parameters> headers = new ArrayList<Parameters>();
        headers.add(new Parameters("X-Trace", "abc"));
        tsa.setParam(headers);
        ret = client.downloadUrl(base + "/echo", tsa, null);
        assertEquals("POST|application/timestamp-query|abc|3", new String(ret.getData(), StandardCharsets.UTF_8));

        RequestData json = new RequestData("application/json;charset=utf-8");
        json.setPostdata("{}".getBytes(StandardCharsets.UTF_8));
        ret = client.urlRequest(base + "/echo", "PUT", json, null);
        assertEquals("PUT|application/json;charset=utf-8|null|2", new String(ret.getData(), StandardCharsets.UTF_8));
        ret = client.urlRequest(base + "/echo", "DELETE", new RequestData(), null);
        assertEquals("DELETE|null|null|0", new String(ret.getData(), StandardCharsets.UTF_8));

        ret = client.downloadUrl(base + "/missing", new RequestData(), null);
        assertEquals("KO", ret.getStatus());
        assertEquals(404, ret.getStatus_code());
        assertEquals("non trovato", new String(ret.getErrordata(), StandardCharsets.UTF_8));
    }

    @Test
    void basicCredentialsAnswerTheChallenge() {
        UrlClient client = new UrlClient(new NetworkConfig());
        UrlReturn denied = client.downloadUrl(base + "/secret", new RequestData(), null);
        assertEquals(401, denied.getStatus_code());
        UrlReturn ret = client.downloadUrl(base + "/secret", new RequestData(), new URLCredentials("mario", "rossi", null, null));
        assertEquals("OK", ret.getStatus());
        assertEquals("benvenuto", new String(ret.getData(), StandardCharsets.UTF_8));
    }

    @Test
    void readsFileUrls(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("a file.bin");
        Files.write(file, new byte[] {9, 8, 7});
        UrlReturn ret = new UrlClient(new NetworkConfig()).downloadUrl(file.toUri().toASCIIString(), new RequestData(), null);
        assertEquals("OK", ret.getStatus());
        assertArrayEquals(new byte[] {9, 8, 7}, ret.getData());
    }

    @Test
    void goesThroughTheProxyOfTheIni(@TempDir Path home) throws IOException {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            if (!basic("pu", "pp").equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                answer(ex, 407, "");
            } else {
                answer(ex, 200, "via proxy " + ex.getRequestURI());
            }
        });
        proxy.start();
        String oldHome = System.getProperty("user.home");
        try {
            Files.createDirectories(home.resolve(".arDigiSign"));
            Files.write(home.resolve(".arDigiSign/arDigiCore.ini"), ("[arDigiSign]\nArFDProxyName = 127.0.0.1\n"
                    + "ArFDProxyPort = " + proxy.getAddress().getPort() + "\nArFDProxyUser = pu\nArFDProxyPassword = pp\n")
                    .getBytes(StandardCharsets.UTF_8));
            System.setProperty("user.home", home.toString());
            ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
            UrlReturn ret = new UrlClient(conf.getNetConf()).downloadUrl("http://crl.example.invalid/ca.crl", new RequestData(), null);
            assertEquals("OK", ret.getStatus());
            assertEquals("via proxy http://crl.example.invalid/ca.crl", new String(ret.getData(), StandardCharsets.UTF_8));
        } finally {
            System.setProperty("user.home", oldHome);
            proxy.stop(0);
        }
    }

    /** a SOCKS5 proxy that asks for user and password gets those of the settings */
    @Test
    void socksProxyGetsTheCredentialsOfTheSettings() throws Exception {
        try (ServerSocket socks = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> {
                try (Socket s = socks.accept()) {
                    s.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    in.readByte();
                    in.readFully(new byte[in.readUnsignedByte()]);
                    s.getOutputStream().write(new byte[] {5, 2}); // username/password method (RFC 1929)
                    in.readByte();
                    byte[] user = new byte[in.readUnsignedByte()];
                    in.readFully(user);
                    byte[] password = new byte[in.readUnsignedByte()];
                    in.readFully(password);
                    return new String(user, StandardCharsets.UTF_8) + ":" + new String(password, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return e.toString();
                }
            });
            NetworkConfig conf = new NetworkConfig();
            conf.setSocksProxy("127.0.0.1");
            conf.setSocksProxyPort(String.valueOf(socks.getLocalPort()));
            conf.setSocksUserProxy("su");
            conf.setSocksPasswordProxy("sp");
            new UrlClient(conf).downloadUrl(base + "/echo", new RequestData(), null);
            assertEquals("su:sp", got.get(10, TimeUnit.SECONDS));
        }
    }
}
