/*
 * Finds the application's base folder and opens files or commands with the system's default
 * handler. getAppPath tries three sources in order: the test override from CompilationOption, then
 * a system property, then the location of this class file. getAppPathByClassUrl turns that class
 * location into a folder path. The static bLogEnabled flag turns the debug and error logging on or
 * off for every method here.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinUser;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * Utility per PellaVel
 *
 *
 */
public class ApplicationUtils {

    /**
     * If true appLog active
     */
    public static boolean bLogEnabled = true;

    /**
     * Ritorna il path base dell'applicazione
     */
    public static String getAppPath() {

        if (CompilationOption.test && CompilationOption.testUpdatePath != null) {
            return CompilationOption.testUpdatePath;
        }

        String strReturn = "";

        String customBaseDir = System.getProperty("launcher.PellaVel.custom.basedir");
        if (bLogEnabled) {
            PellaVelLogger.get().debug("launcher.PellaVel.custom.basedir=" + customBaseDir);
        }
        if (customBaseDir != null && !customBaseDir.isEmpty()) {
            strReturn = customBaseDir;
        } else {

            // The class URL path only gives a folder when the class is loaded from inside a jar.
            // Otherwise getAppPathByClassUrl returns an empty string.
            String strPathTmp = ApplicationUtils.class.getResource(ApplicationUtils.class.getSimpleName() + ".class").getPath();
            strReturn = getAppPathByClassUrl(strPathTmp);
        }
        return strReturn;
    }

    /**
     * Ritorna il path base dell'applicazione
     */
    public static String getAppPath(String appName) {

        // A null or empty name uses the PellaVel-specific property. Any other name builds its own
        // property name, so "Foo" reads "launcher.Foo.custom.basedir".
        if (appName == null || appName.isEmpty()) {
            return getAppPath();
        }

        if (CompilationOption.test && CompilationOption.testUpdatePath != null) {
            return CompilationOption.testUpdatePath;
        }

        String propName = "launcher." + appName + ".custom.basedir";
        String customBaseDir = System.getProperty(propName);
        if (bLogEnabled) {
            PellaVelLogger.get().info(propName + "=" + customBaseDir);
        }
        if (customBaseDir != null && !customBaseDir.isEmpty()) {
            return customBaseDir;
        } else {
            // Falling back still goes through the test override and the
            // launcher.PellaVel.custom.basedir property before the class location is used.
            return getAppPath();
        }

    }

    /**
     * Apre cmd con l'applicazione predefinita del sistema
     *
     * @param cmd file o comando da aprire
     * @param parameter parametri passati al comando (usati solo su Windows)
     * @throws IOException errore nell'avvio del processo
     */
    public static void launch(String cmd, String parameter) throws IOException {
        // On Windows, ShellExecute starts the handler and returns without waiting. On other
        // systems the handler runs as a child process, this method blocks until it exits, and
        // parameter is ignored. IOException from exec reaches the caller.
        if (Platform.isWindows()) {
            Shell32.INSTANCE.ShellExecute(null, "open", cmd, parameter, null, WinUser.SW_SHOWNORMAL);

        } else if (Platform.isLinux()) {
            try {
                String[] p = {"xdg-open", cmd};
                Process objProcess = Runtime.getRuntime().exec(p);
                int i = objProcess.waitFor();
                System.out.println("Ritorno :" + i);
            } catch (InterruptedException ex) {
                if (bLogEnabled) {
                    PellaVelLogger.get().error(null, ex);
                }
            }
        } else { //MAC o altro
            try {
                String[] p = {"open", cmd};
                Process objProcess = Runtime.getRuntime().exec(p);
                int i = objProcess.waitFor();
                System.out.println("Ritorno :" + i);
            } catch (InterruptedException ex) {
                if (bLogEnabled) {
                    PellaVelLogger.get().error(null, ex);
                }
            }
        }
    }

    public static boolean runningOnJava6() {
        String strVersion = System.getProperty("java.version");
        return strVersion.startsWith("1.6");
    }

    public static String getAppPathByClassUrl(String strPathTmp) {
        String strReturn = "";
        // Example: "file:/opt/app/lib/core.jar!/it/…/ApplicationUtils.class" is cut at ".jar!" to
        // "file:/opt/app/lib/core". The two lastIndexOf cuts then give "file:/opt/app", and
        // dropping the 5-character "file:" prefix leaves "/opt/app".
        if (strPathTmp.contains(".jar!")) {
            try {
                if (bLogEnabled) {
                    PellaVelLogger.get().debug(strPathTmp);
                }
                // '+' is escaped first so URLDecoder keeps a literal plus instead of turning it
                // into a space.
                strPathTmp = URLDecoder.decode(strPathTmp.replace("+", "%2B"), "UTF8");
                if (bLogEnabled) {
                    PellaVelLogger.get().debug("Decode:" + strPathTmp);
                }
                strPathTmp = strPathTmp.substring(0, strPathTmp.indexOf(".jar!"));
                strPathTmp = strPathTmp.substring(0, strPathTmp.lastIndexOf('/'));
                strPathTmp = strPathTmp.substring(0, strPathTmp.lastIndexOf('/'));
                if (Platform.isWindows()) {
                    // On Windows the 6-character "file:/" prefix is removed, so "file:/C:/app"
                    // becomes "C:/app".
                    strPathTmp = strPathTmp.substring(6);
                } else {
                    strPathTmp = strPathTmp.substring(5);
                }
                if (bLogEnabled) {
                    PellaVelLogger.get().debug("Parsato:" + strPathTmp);
                }
                strReturn = strPathTmp;
                if (bLogEnabled) {
                    PellaVelLogger.get().debug("Return:" + strReturn);
                }
            } catch (Exception ex) {
                if (bLogEnabled) {
                    PellaVelLogger.get().error(null, ex);
                }
            }
        } else if (bLogEnabled) {
            PellaVelLogger.get().info("Path non valido " + strPathTmp);
        }
        return strReturn;
    }
}
