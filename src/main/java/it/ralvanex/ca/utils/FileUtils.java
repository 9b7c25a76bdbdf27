/*
 * Copies files and directory trees, deletes folder contents recursively, probes whether a folder
 * is writable, compares file contents and computes file MD5 digests. The two deletion methods
 * share one walk: recurse into children, stop at the first file that cannot be deleted, and always
 * keep files whose names end with "update.tmp" or "tmp.txt".
 */
package it.ralvanex.ca.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.IIOException;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

public class FileUtils {
    public static void copyfile(File src, File dest) throws FileNotFoundException, IOException {

        // Opening dest first creates it or truncates it, even if src then turns out to be missing.
        FileOutputStream objOut = new FileOutputStream(dest);
        FileInputStream objInf = new FileInputStream(src);
        byte[] buf = new byte[1024];
        int letti = objInf.read(buf);
        while (letti != -1) {
            objOut.write(buf, 0, letti);
            letti = objInf.read(buf);
        }
        objOut.close();
        objInf.close();
    }

    private static void copyDirAll(File[] files, File dest) throws IOException {
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                // Child directories are created under dest as needed. Files with the same name in
                // dest are overwritten by copyfile.
                File dest_dir = new File(dest.getAbsolutePath() + File.separator + f.getName());
                if (!dest_dir.exists()) {
                    dest_dir.mkdirs();
                }
                File[] children = f.listFiles();
                copyDirAll(children, dest_dir);
            } else {
                File dest_file = new File(dest.getAbsolutePath() + File.separator + f.getName());
                copyfile(f, dest_file);
            }
        }
    }

    public static void copyDirAll(File srcDir, File destDir) throws FileNotFoundException, IOException {
        if (srcDir.isDirectory() && destDir.isDirectory()) {
            File[] files = srcDir.listFiles();
            copyDirAll(files, destDir);
        } else {
            // IIOException is a subclass of IOException, so callers can catch it as an
            // IOException.
            throw new IIOException("Only Directory sypport");
        }
    }

    public static boolean emptyDir(File dir, boolean bRemoveFolder) {
        boolean blnReturn = true;

        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (int i = 0; i < children.length; i++) {
                // Children are always removed together with their folders. Only the top-level dir
                // depends on bRemoveFolder.
                blnReturn = emptyDir(children[i], true);
                if (!blnReturn) {
                    return false;
                }
            }
            //delete subdir and empty
            if (bRemoveFolder) {
                // The result of deleting the folder is ignored. A folder still holding a kept temp
                // file stays, and true is still returned.
                dir.delete();
            }
        } else {
            // Kept temp files count as a success, so they never abort the walk.
            if (dir.getAbsoluteFile().getName().endsWith("update.tmp") || dir.getAbsoluteFile().getName().endsWith("tmp.txt")) {
                //do nothing
            } else {

                blnReturn = dir.delete();
            }
        }

        return blnReturn;
    }

    /**
     * Rimuove le directory saltando i file passati in skipFileNames
     *
     * @param dir
     * @return
     */
    public static boolean removeDirSkip(File dir, boolean bRemoveFolder, List<String> skipFileNames) {
        boolean blnReturn = true;

        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (int i = 0; i < children.length; i++) {
                blnReturn = removeDirSkip(children[i], true, skipFileNames);
                if (!blnReturn) {
                    return false;
                }
            }
            //delete subdir and empty
            if (bRemoveFolder) {
                dir.delete();
            }
        } else {
            if (dir.getAbsoluteFile().getName().endsWith("update.tmp") || dir.getAbsoluteFile().getName().endsWith("tmp.txt")) {
                //do nothing
            } else {
                boolean bSkip = false;
                for (int i = 0; i < skipFileNames.size(); i++) {
                    // Names are matched exactly and case-sensitively, against the file name only,
                    // not the path.
                    if (skipFileNames.get(i).equals(dir.getAbsoluteFile().getName())) {
                        bSkip = true;
                        break;
                    }
                }
                if (!bSkip) {
                    blnReturn = dir.delete();
                }

            }
        }

        return blnReturn;
    }

    /**
     * Controlla se la cartella è scrivibile oppure no creando e cancellando
     * un file di prova
     *
     * @param dir cartella da controllare
     * @return true se la cartella può essere scritta.
     */
    public static boolean isWritablePath(File dir) {
        boolean canwrite = true;

        File probeFile = new File(dir.getAbsolutePath() + File.separator + "dummy.info");
        try {
            if (probeFile.exists()) {
                probeFile.delete();
            }
            // Only a thrown exception gives false. An existing file that cannot be deleted makes
            // createNewFile return false, not throw.
            probeFile.createNewFile();
            probeFile.delete();
        } catch (Exception e) {
            canwrite = false;
        }

        return canwrite;
    }

    /**
     * The contentEquals allows you to compare two files and forces a byte-to-byte
     * check instead of just checking the file's size.
     *
     * @param file1
     * @param file2
     * @return
     * @throws IOException
     */
    public static boolean contentEquals(File file1, File file2) throws IOException, CapiException {
        boolean contentIsEqual = false;
        if (file1.exists() && file2.exists()) {
            // Both files are read fully into memory before they are compared.
            byte[] f1 = Util.readFile(file1.getAbsolutePath());
            byte[] f2 = Util.readFile(file2.getAbsolutePath());

            contentIsEqual = java.util.Arrays.equals(f1, f2);
        } else {
            // The exception is thrown when either file is missing. Two missing files are reported
            // in the same way as one.
            throw new IOException("Uno o entrambi dei seguenti file non esiste: " + file1.getCanonicalPath() + " " + file2.getAbsolutePath());
        }

        return contentIsEqual;
    }

    /**
     * Calcolo digest
     *
     * @param in file
     * @return digest calcolato
     * @throws IOException
     */
    public static String getMD5(File in) throws IOException {
        MD5Digest objDigest = new MD5Digest();
        FileInputStream objInf = new FileInputStream(in);
        objDigest.reset();
        byte[] buf = new byte[4096];
        int letti = objInf.read(buf);
        while (letti != -1) {
            objDigest.update(buf, 0, letti);
            letti = objInf.read(buf);
        }
        objInf.close();
        byte[] digest = new byte[objDigest.getDigestSize()];
        // The 16-byte MD5 digest is returned as a 32-character lowercase hex string.
        objDigest.doFinal(digest, 0);
        return new String(Hex.encode(digest));
    }
}
