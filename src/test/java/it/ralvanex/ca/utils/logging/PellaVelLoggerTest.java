package it.ralvanex.ca.utils.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PellaVelLoggerTest {

    @Test
    void writesTheConfiguredLogFile(@TempDir Path home) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Path log = home.resolve("logs/app.log");
            PellaVelLogger.initLogger(log.toString(), "TestApp", false);
            assertTrue(PellaVelLogger.isInitialized());
            PellaVelLogger.get().info("firma {} completata", "uno");
            PellaVelLogger.get().debug("non scritto a livello info");
            PellaVelLogger.get().error("errore di prova", new IllegalStateException("causa"));
            PellaVelLogger.release();
            String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            assertTrue(text.contains("[INFO] TestApp - firma uno completata"), text);
            assertTrue(text.contains("[ERROR] TestApp - errore di prova") && text.contains("IllegalStateException: causa"), text);
            assertTrue(!text.contains("non scritto"), text);
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
