package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.ca.utils.ConfigParameter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.rs.ArssServer;
import stubs.rs.GatewayServer;
import stubs.rs.RemoteSignUsers;

/** The gateway and ARSS stand-ins on 127.0.0.1 with user mrossi (domain firma, password pw, OTP 123456); the ini names the gateway. */
public abstract class RemoteSignTestBase {

    protected static RemoteSignUsers users;
    protected static GatewayServer gw;
    protected static ArssServer arss;
    protected static ConfigParameter conf;
    private static String oldHome;

    @BeforeAll
    static void startHosts() throws Exception {
        users = new RemoteSignUsers();
        users.add("mrossi", "firma", "pw", "123456");
        gw = new GatewayServer(0, users);
        arss = new ArssServer(0, users);
        Path home = Files.createTempDirectory("rs");
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".arDigiSign"));
        Files.writeString(home.resolve(".arDigiSign/arDigiCore.ini"), "[arDigiSign]\nversion=2\nServerAS=" + gw.getUrl()
                + "\nServerAS2=" + gw.getUrl() + "\nUserNameAS=mrossi\nUserDomainAS=firma\n");
        conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
    }

    @AfterAll
    static void stopHosts() {
        gw.stop();
        arss.stop();
        System.setProperty("user.home", oldHome);
    }
}
