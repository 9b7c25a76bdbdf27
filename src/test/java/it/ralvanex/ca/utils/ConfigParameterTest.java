package it.ralvanex.ca.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigParameterTest {

    @Test
    void writesDefaultsThenReadsTheChangedIni(@TempDir Path home) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            ConfigParameter first = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
            File ini = home.resolve(".arDigiSign/arDigiCore.ini").toFile();
            assertTrue(ini.isFile());
            String text = new String(Files.readAllBytes(ini.toPath()), "UTF-8");
            assertTrue(text.startsWith("[arDigiSign]") && text.contains("ArFDTsaUrl = https\\://tsa.example/"));
            assertEquals(1, first.getLoggerLevel());

            Files.write(ini.toPath(), ("[arDigiSign]\nArFDTsaUrl = http://127.0.0.1:8318/tsa\nArFDProxyName = 127.0.0.1\n"
                    + "ArFDProxyPort = 3128\nloggerLevel = 2\nApplicationUserName = app\nApplicationPassword = apppwd\n"
                    + "RemoteSignatureBasicAuthUser = rsuser\nRemoteSignatureBasicAuthPassword = rspwd\n"
                    + "connectionTimeOut = 7000\n").getBytes("UTF-8"));

            ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
            assertEquals("http://127.0.0.1:8318/tsa", conf.getTSAUrl());
            assertEquals("127.0.0.1", conf.getNetConf().getProxy());
            assertEquals("3128", conf.getProxyPort());
            assertEquals("7000", conf.getConnectionTimeOut());
            assertEquals(2, conf.getLoggerLevel());
            assertEquals("app", conf.getApplicationusername());
            assertEquals("apppwd", conf.getApplicationpassword());
            assertEquals("rsuser", conf.getRemoteSignatureBasicAuthUser());
            assertEquals("rspwd", conf.getRemoteSignatureBasicAuthPassword());

            // save() writes the credentials back with the other settings
            conf.save();
            ConfigParameter saved = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
            assertEquals("apppwd", saved.getApplicationpassword());
            assertEquals("rspwd", saved.getRemoteSignatureBasicAuthPassword());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
