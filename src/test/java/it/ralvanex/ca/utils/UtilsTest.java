package it.ralvanex.ca.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The utilities of the utils package. */
class UtilsTest {

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void copiesComparesAndRemovesDirectories(@TempDir Path tmp) throws Exception {
        File src = tmp.resolve("src").toFile();
        File a = write(new File(src, "a.txt"), "abc");
        write(new File(src, "sub/b.txt"), "bbb");
        write(new File(src, "sub/keep.dll"), "in uso");
        write(new File(src, "update.tmp"), "staged");
        File dest = tmp.resolve("dest").toFile();
        dest.mkdirs();

        FileUtils.copyDirAll(src, dest);
        assertTrue(FileUtils.contentEquals(a, new File(dest, "a.txt")));
        assertFalse(FileUtils.contentEquals(a, new File(dest, "sub/b.txt")));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5(new File(dest, "a.txt")));
        assertThrows(IOException.class, () -> FileUtils.contentEquals(a, new File(dest, "none")));
        assertThrows(IOException.class, () -> FileUtils.copyDirAll(a, dest));

        assertTrue(FileUtils.removeDirSkip(dest, false, Arrays.asList("keep.dll")));
        assertTrue(new File(dest, "sub/keep.dll").exists());
        assertFalse(new File(dest, "a.txt").exists());
        assertTrue(new File(dest, "update.tmp").exists());

        assertTrue(FileUtils.emptyDir(src, true));
        assertFalse(new File(src, "sub").exists());
        assertTrue(new File(src, "update.tmp").exists());
        assertTrue(FileUtils.isWritablePath(tmp.toFile()));
    }

    @Test
    void findsTheApplicationPathFromItsJar() {
        assertEquals("/opt/Pella Vel", ApplicationUtils.getAppPathByClassUrl(
                "file:/opt/Pella%20Vel/lib/pellavel.jar!/it/ralvanex/ca/utils/ApplicationUtils.class"));
        assertEquals("", ApplicationUtils.getAppPathByClassUrl("/opt/classes/it/ralvanex/ca/utils/ApplicationUtils.class"));
    }

    @Test
    void launchOpensTheFileWithTheDesktopOpener(@TempDir Path tmp) throws Exception {
        Path bin = Files.createDirectories(tmp.resolve("bin"));
        Path opened = tmp.resolve("opened.txt");
        Path opener = bin.resolve("xdg-open");
        Files.write(opener, ("#!/bin/sh\necho \"$1\" > '" + opened + "'\n").getBytes(StandardCharsets.UTF_8));
        opener.toFile().setExecutable(true);
        File doc = write(tmp.resolve("documento.pdf").toFile(), "%PDF");

        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp,
                "-cp", System.getProperty("java.class.path"), Launch.class.getName(), doc.getPath());
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertEquals(doc.getPath(), new String(Files.readAllBytes(opened), StandardCharsets.UTF_8).trim());
    }

    public static class Launch {
        public static void main(String[] args) throws IOException {
            ApplicationUtils.launch(args[0], null);
        }
    }
}
