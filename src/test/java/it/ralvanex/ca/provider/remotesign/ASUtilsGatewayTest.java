package it.ralvanex.ca.provider.remotesign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ASUtils through GwClient against a gateway played by a JDK HttpServer on 127.0.0.1. */
class ASUtilsGatewayTest {

    @Test
    @SuppressWarnings("unchecked")
    void temporaryPasswordAndCertificateListGoThroughTheGateway(@TempDir Path home) throws Exception {
        ObjectMapper json = new ObjectMapper();
        HttpServer gw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers computed from the request: the OTP must be 123456 for user mrossi / password pw
        gw.createContext("/gw/", ex -> {
            Map<String, Object> req = json.readValue(ex.getRequestBody(), Map.class);
            Map<String, Object> id = (Map<String, Object>) req.get("identity");
            String user = (String) id.get("user");
            String answer;
            if (ex.getRequestURI().getPath().endsWith("/temppwd")) {
                boolean ok = "pw".equals(id.get("userPWD")) && "123456".equals(id.get("otpPwd"));
                answer = ok ? "{\"status\":\"OK\",\"tmppwd\":\"tmp-" + user + "-" + id.get("otpPwd") + "\"}" : "{\"status\":\"KO-3\"}";
            } else {
                byte[] der = ("cert of " + user + "@" + id.get("domain")).getBytes("UTF-8");
                answer = "{\"status\":\"OK\",\"return_code\":\"0000\",\"key\":\"k-" + user + "\",\"sessionTimeout\":30,"
                        + "\"certlist\":[{\"id\":\"" + user + "-sign\",\"content\":" + json.writeValueAsString(der) + "}]}";
            }
            byte[] body = answer.getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gw.start();
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
            String url = "http://127.0.0.1:" + gw.getAddress().getPort() + "/gw";
            conf.setServerAS(url);
            conf.setServerAS2(url);
            conf.setUserNameAS("mrossi");
            conf.setUserDomainAS("firma");
            conf.setPasswordAS("pw");

            assertEquals("tmp-mrossi-123456", ASUtils.retriveTempPin(conf, "123456"));
            assertEquals("KO-3", ASUtils.retriveTempPin(conf, "654321"));

            CertsListRequest request = new CertsListRequest();
            Auth id = new Auth();
            id.setUser("mrossi");
            id.setDomain("firma");
            id.setUserPWD("pw");
            request.setIdentity(id);
            CertListResponseInfo info = ASUtils.certList(conf, request);
            assertEquals("k-mrossi", info.getKey());
            assertEquals(url, info.getServiceurl());
            assertEquals("mrossi-sign", info.getCertlist()[0].getId());
            assertArrayEquals("cert of mrossi@firma".getBytes("UTF-8"), info.getCertlist()[0].getContent());
        } finally {
            System.setProperty("user.home", oldHome);
            gw.stop(0);
        }
    }
}
