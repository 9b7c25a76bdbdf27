package it.ralvanex.ca.update;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import it.ralvanex.ChildJvm;
import it.ralvanex.ca.utils.ConfigParameter;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** genupdate, update check and staging, update window (frmUpdate under Xvfb). */
class UpdaterTest {

    @TempDir static Path home;
    @TempDir Path tmp;
    static String oldHome;
    static HttpServer server;
    static Path served;

    @BeforeAll
    static void start() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        served = Files.createDirectories(home.resolve("www"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upd/", ex -> {
            Path f = Path.of(served + "/" + ex.getRequestURI().getPath().substring(5));
            byte[] body = Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        System.setProperty("user.home", oldHome);
    }

    static String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/upd/"; }

    static String sha1(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes()));
    }

    static Path write(Path dir, String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    @Test
    void genupdateWritesOneLinePerFileButNotItself() throws Exception {
        write(tmp, "a.txt", "A");
        write(tmp, "lib/b c.txt", "B");
        String out = tmp.resolve("update.info").toString();
        genupdate.main(new String[] {tmp.toString(), out});
        genupdate.main(new String[] {tmp.toString(), out}); // its earlier output now lies in the folder
        assertEquals(Set.of(sha1("A") + ":a.txt", sha1("B") + ":lib/b%20c.txt"),
                Set.copyOf(Files.readAllLines(Path.of(out))));
    }

    @Test
    void haveNewVersionComparesTheLists() throws Exception {
        write(served, "update.info", "x:a.txt\n");
        write(tmp, "update.info", "x:a.txt\n");
        ConfigParameter cnf = new ConfigParameter(1);
        assertFalse(UpdaterUtils.haveNewVersion(tmp.toString(), url(), cnf));
        write(served, "update.info", "y:a.txt\n");
        assertTrue(UpdaterUtils.haveNewVersion(tmp.toString(), url(), cnf));
    }

    @Test
    void prepareImageStagesChangedAndNewFiles() throws Exception {
        write(served, "same.txt", "S");
        write(served, "changed.txt", "C2");
        write(served, "sub/new.txt", "N");
        UpdaterUtils.genUpdateFile(served.toString(), served.resolve("update.info").toString());
        Path app = tmp.resolve("my app"), upd = tmp.resolve("update");
        write(app, "update.info", sha1("S") + ":same.txt\n" + sha1("C1") + ":changed.txt\nz:gone.txt\n");

        UpdaterUtils.prepareImage(app.toString(), upd.toString(), url(), new ConfigParameter(1));

        assertEquals(Set.of("COPY:changed.txt", "COPY:sub/new.txt", "DELETE:gone.txt"),
                Set.copyOf(Files.readAllLines(upd.resolve("action.info"))));
        assertEquals("C2", Files.readString(upd.resolve("changed.txt")));
        assertEquals("N", Files.readString(upd.resolve("sub/new.txt")));
        assertFalse(Files.exists(upd.resolve("same.txt")));
        assertEquals(Files.readString(served.resolve("update.info")), Files.readString(upd.resolve("update.info")));
    }

    /** the update address given without its closing slash, as haveNewVersion takes it */
    @Test
    void prepareImageTakesTheAddressWithoutClosingSlash() throws Exception {
        write(served, "same.txt", "S");
        UpdaterUtils.genUpdateFile(served.toString(), served.resolve("update.info").toString());
        Path app = tmp.resolve("app"), upd = tmp.resolve("update");
        write(app, "update.info", "old:same.txt\n");
        UpdaterUtils.prepareImage(app.toString(), upd.toString(), url().substring(0, url().length() - 1), new ConfigParameter(1));
        assertTrue(Files.readAllLines(upd.resolve("action.info")).contains("COPY:same.txt"));
        assertEquals("S", Files.readString(upd.resolve("same.txt")));
    }

    @Test
    void applyUpdateCarriesOutTheActions() throws Exception {
        Path app = tmp.resolve("my app"), upd = tmp.resolve("update");
        write(app, "changed.txt", "old");
        write(app, "missing.txt", "kept");
        write(app, "gone.txt", "G");
        write(app, "update.info", "old list");
        write(upd, "changed.txt", "new");
        write(upd, "sub/new.txt", "N");
        write(upd, "update.info", "new list");
        write(upd, "action.info", "COPY:changed.txt\nCOPY:sub/new.txt\nCOPY:missing.txt\nDELETE:gone.txt\n");

        assertTrue(UpdaterUtils.applyUpdate(app.toString(), upd.toString(), null));

        assertEquals("new", Files.readString(app.resolve("changed.txt")));
        assertEquals("N", Files.readString(app.resolve("sub/new.txt")));
        assertEquals("kept", Files.readString(app.resolve("missing.txt")), "no staged copy: installed file stays");
        assertFalse(Files.exists(app.resolve("gone.txt")));
        assertEquals("new list", Files.readString(app.resolve("update.info")));
        assertArrayEquals(new String[0], upd.toFile().list());
    }

    @Test
    void frmUpdateAppliesAStagedUpdateAndExits() throws Exception {
        Path app = tmp.resolve("app"), upd = tmp.resolve("update");
        write(app, "lib.txt", "old");
        write(upd, "lib.txt", "new");
        write(upd, "update.info", "list");
        write(upd, "action.info", "COPY:lib.txt\n");
        Integer exit = ChildJvm.underXvfb(tmp.resolve("out.txt"), 60, "-Duser.home=" + tmp, FrmUpdateRun.class.getName(), app.toString());
        String out = Files.readString(tmp.resolve("out.txt"));
        assertNotNull(exit, out);
        assertEquals(0, exit, out);
        assertTrue(out.contains("Aggiornamento eseguito correttamente."), out);
        assertEquals("new", Files.readString(app.resolve("lib.txt")));
        assertEquals(List.of(), List.of(upd.toFile().list()));
        assertFalse(new File(tmp.toFile(), ".arDigiSign/use.lck").exists(), "lock released on exit");
    }
}
