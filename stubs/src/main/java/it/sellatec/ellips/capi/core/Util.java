/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.Util), which cannot be had:
 * only the file helper the project calls.
 */
package it.sellatec.ellips.capi.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Util {

    public static byte[] readFile(String path) throws CapiException {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new CapiException("Impossibile leggere il file " + path + ": " + e.getMessage());
        }
    }
}
