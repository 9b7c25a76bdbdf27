/*
 * Builds and applies updates of a folder tree driven by SHA-1 manifests whose lines read
 * "hexhash:relativePath". genUpdateFile writes such a manifest for a folder. prepareImage compares
 * the remote manifest with the local one, downloads new or changed files into a staging folder and
 * lists the steps as COPY and DELETE lines in action.info. applyUpdate then replays those lines
 * against the application folder, installs the new manifest and empties the staging folder. Every
 * hashing step shares the one static digest and resets it first, so these methods are meant to run
 * one at a time.
 */
package it.ralvanex.ca.update;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JProgressBar;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * Utilizzi generici per aggiornamento componenti
 */
public class UpdaterUtils {

    /**
     * Shared by writeHashes and downloadIfChanged, and reset before each file is hashed; doFinal
     * also resets a BouncyCastle digest after producing the hash.
     */
    private static SHA1Digest sha1 = new SHA1Digest();

    /**
     * Writes into file + ".parted" and moves it onto file only after every hash is written; on any
     * exception the finally block removes the partial file, for example when dir is not a folder.
     */
    public static void genUpdateFile(String dir, String file) throws IOException {

        FileOutputStream fos = null;
        // Kept outside the try so the finally block can delete it; after a successful rename that
        // path no longer exists, and the delete just returns false.
        File fato = null;

        try {
            fato = new File(file + ".parted");
            fos = new FileOutputStream(fato);
            File dirtohash = new File(dir);

            if (!dirtohash.isDirectory()) {
                throw new IOException("Deve puntare a un cartella");
            }
            // listFiles gives no guaranteed order, so manifest lines follow whatever order the
            // file system returns.
            File[] files = dirtohash.listFiles();

            PrintStream ps = new PrintStream(fos);
            // The root URI is the prefix stripped from each entry, and the canonical output file
            // is passed so the manifest never hashes itself; e.g. root file:/app/ with
            // file:/app/lib/a.jar gives the entry lib/a.jar.
            writeHashes(dirtohash.toURI().toASCIIString(), ps, files, new File(file).getCanonicalFile());

            // Closed and nulled before the rename so the handle is released and the finally block
            // does not close the stream twice.
            fos.close();
            fos = null;
            File fatfinal = new File(file);
            // The old manifest is removed first because File.renameTo may fail when the target
            // already exists.
            fatfinal.delete();
            fato.renameTo(fatfinal);
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (fato != null) {
                fato.delete();
            }
        }

    }

    /**
     * Recurses with the same root prefix, so entries from nested folders stay relative to the top
     * folder; it skips the output file and its .parted sibling when they lie inside the tree.
     */
    private static void writeHashes(String path, PrintStream ps,
                                    File[] files, File out) throws IOException {
        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (file.isDirectory()) {
                writeHashes(path, ps, file.listFiles(), out);
            } else if (!file.getCanonicalFile().equals(out) && !file.getCanonicalFile().equals(new File(out + ".parted"))) {

                FileInputStream fis = null;

                fis = new FileInputStream(file);
                sha1.reset();

                // Reads in 1024-byte chunks until read returns -1; an empty file still gets a
                // line, holding the SHA-1 of empty input.
                byte[] buffer = new byte[1024];
                int bytesread = fis.read(buffer);
                while (bytesread != -1) {
                    sha1.update(buffer, 0, bytesread);
                    bytesread = fis.read(buffer);
                }
                fis.close();

                // SHA-1 gives 20 bytes, so Hex.encode yields 40 lowercase hex characters.
                byte[] hash = new byte[sha1.getDigestSize()];
                sha1.doFinal(hash, 0);
                String hashstring = new String(Hex.encode(hash));

                // The path part stays URI-escaped, e.g. "my file.txt" is written as my%20file.txt,
                // and readers decode it back through URLDecoder.
                ps.println(hashstring + ":"
                            + file.toURI().toASCIIString().substring(path.length()));

            }

        }
    }

    /**
     * Compares the raw bytes of the remote and local update.info, both read through
     * URLUtils.downloadUrl, the local one via its file: URI. It returns true when they differ or
     * the local one is null, and false when the remote one is null; any exception is rethrown as
     * is.
     */
    public static boolean haveNewVersion(String localpath, String remoatePath, ConfigParameter cnf) {

        boolean changed = false;
        try {
            File file = new File(localpath + "/update.info");
            URL remote = new URL(remoatePath + "/update.info");
            byte[] remotehash = null;
            remotehash = URLUtils.downloadUrl(remote.toURI().toASCIIString(), null, cnf, "");

            if (remotehash != null) {
                byte[] localhash = null;
                localhash = URLUtils.downloadUrl(file.toURI().toASCIIString(), null, cnf, "");
                if (localhash != null) {
                    changed = !Arrays.equals(remotehash, localhash);
                } else {
                    changed = true;
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }

        return changed;
    }

    /**
     * Stages an update in applyPath and returns at once when haveNewVersion reports no change.
     * Trace: local "aaa:a.jar", "bbb:b.jar", "eee:d.jar" against remote "aaa:a.jar", "ccc:b.jar",
     * "ddd:c.jar" gives a.jar left alone, b.jar downloaded with COPY:b.jar, DELETE:d.jar, then
     * c.jar downloaded with COPY:c.jar.
     */
    public static void prepareImage(String localpath, String applyPath,
                                    String remotePath,
                                    ConfigParameter cnf) {
        File action;
        File upinfo;
        URL remoteInfo;
        try {
            // Building the URL checks its syntax, so a MalformedURLException escapes before
            // anything is written.
            new URL(remotePath); // verifica l'url

            HashMap<String, String> hashtoResolve = new HashMap<String, String>();
            // Recupero le path
            File localinfo = new File(localpath + "/" + "update.info");

            action = new File(applyPath + "/" + "action.info");
            upinfo = new File(applyPath + "/" + "update.info");
            remoteInfo = new URL(remotePath + "/" + "update.info");

            // Relative manifest names, still URI-escaped, are appended to this file: URI;
            // downloadIfChanged decodes the result back to a local path.
            String remoteFileRoot = new File(applyPath).toURI().toASCIIString() + "/";


            // Verifico se esiste una nuova versione
            if (!haveNewVersion(localpath, remotePath, cnf)) {
                // non faccio nulla!!!!
                // esco
                return;
            }

            // Creo la cartella di aggiornamento se non esiste
            if (!new File(applyPath).exists()) {
                // The staging folder must exist before update.info is written into it.
                new File(applyPath).mkdirs();
            }

            // Carico nella cartella update il file di versione (update.info)
            // Vado a scaricare anche la mappa delle versioni
            InputStream isinfo = URLUtils.getStream(remoteInfo.toURI().toASCIIString(), cnf);
            // The staging update.info becomes a copy of the remote manifest; applyUpdate later
            // installs it as the application's local manifest.
            PrintStream ps = new PrintStream(new FileOutputStream(upinfo));

            BufferedReader rdrinfo = new BufferedReader(new InputStreamReader(isinfo));

            String line = rdrinfo.readLine();

            // Copying stops at end of stream or at the first empty line, so nothing after a blank
            // line is copied or resolved.
            while (line != null && !line.equals("")) {
                ps.println(line);
                // Lines without ':' are copied but not resolved; when a path appears twice, the
                // map keeps the last hash.
                if (line.indexOf(":") != -1) {
                    String part[] = line.split(":");
                    // Registro l'hash del file remoto part[0], nome part[1]
                    hashtoResolve.put(part[1], part[0]);
                }

                line = rdrinfo.readLine();
            }
            rdrinfo.close();
            isinfo.close();
            ps.close();

            // Carico da copia locale il vecchio file
            InputStream isold = null;
            // A missing local manifest leaves isold null, so the comparison loop is skipped and
            // the final loop downloads every remote entry.
            try {
                isold = new FileInputStream(localinfo);
            } catch (IOException ex) {
            }
            // N.B. Se non riesco a caricarlo
            // Enviso che devo scaricare tutti i files
            if (action.exists()) {
                // Any earlier action list is discarded, so action.info reflects only this
                // comparison.
                action.delete();
            }

            // Registro nl file prem azioni la sequenza di operazioni (crea aggiornamento)
            PrintStream psActions = new PrintStream(new FileOutputStream(action));

            if (isold != null) {
                // Verifico che i files remoti olterminino gli stessi locali
                BufferedReader rdr = null;
                rdr = new BufferedReader(new InputStreamReader(isold));

                line = rdr.readLine();

                while (line != null) {
                    // Se la linea contiene la descrizione del file
                    // hash:nome
                    if (line.indexOf(":") != -1) {
                        String part[] = line.split(":");
                        // Se non c'è più il file da cancellare
                        String hashAttended = hashtoResolve.get(part[1]);
                        // Three cases: the path is remote with a different hash (download and
                        // COPY), remote with the same hash (nothing to do), or not remote at all
                        // (DELETE).
                        if (hashAttended != null) {
                            if (!hashAttended.equals(part[0])) {
                                // devo aggiornare il file
                                String file = remoteFileRoot + part[1];
                                String fileremote = remotePath + "/" + part[1];
                                // False means no download produced the expected hash, and the
                                // whole staging run aborts with an IOException.
                                if (!downloadIfChanged(fileremote, hashAttended, file, cnf)) {
                                    throw new IOException("Impossibile scaricare una versione coerente dell'aggiornamento");
                                } else {
                                    psActions.println("COPY:" + part[1]);
                                    // Each resolved path leaves the map, so after this loop only
                                    // paths that exist just in the remote manifest remain.
                                    hashtoResolve.remove(part[1]);
                                }
                            } else {
                                // se l'ho trovato lo cancello dai daresolve
                                hashtoResolve.remove(part[1]);
                            }
                        } else {
                            psActions.println("DELETE:" + part[1]);
                        }
                    }
                    line = rdr.readLine();
                }
                rdr.close();
                isold.close();

            }
            // verifico gli altri files...
            // Alla fine ho, per ogni file da resolvere un hash, se non c'è corrispondenza, o manca o non è corretto
            // Hash file remoto
            Set<String> filetoresolve = hashtoResolve.keySet();
            for (String filename : filetoresolve) {
                String file = remoteFileRoot + filename;
                String fileremote = remotePath + "/" + filename;
                String remoteHash = hashtoResolve.get(filename);

                // New files also go through downloadIfChanged, so a staged copy left from an
                // earlier run with the right hash is not fetched again.
                if (!downloadIfChanged(fileremote, remoteHash, file, cnf)) {
                    throw new IOException("Impossibile scaricare un versione coerente dell'aggiornamento");
                } else {
                    psActions.println("COPY:" + filename);
                }
            }

            psActions.close();


        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Makes the file named by a file: URL hold content whose SHA-1 hex equals hashAttended. An
     * existing matching file is kept; otherwise it downloads while hashing and, on a mismatch,
     * deletes and downloads once more. It returns true only when the final hash matches, after at
     * most two downloads.
     */
    private static boolean downloadIfChanged(String fileremote, String hashAttended, String file, ConfigParameter cnf) {

        boolean ret = false;
        try {
            boolean matched = false;
            // Ricavo il percorso locale dall'URL del file
            URL urllocale = new URL(file);
            // Decoding turns escapes such as %20 back into characters, so File sees the real path.
            file = URLDecoder.decode(urllocale.getFile(), "UTF8");
            File forcheck = new File(file);
            if (forcheck.exists()) {
                FileInputStream fis = new FileInputStream(forcheck);
                sha1.reset();
                byte[] buffer = new byte[1024];
                int bytesread = fis.read(buffer);
                while (bytesread != -1) {
                    sha1.update(buffer, 0, bytesread);
                    bytesread = fis.read(buffer);
                }

                byte[] hash = new byte[sha1.getDigestSize()];
                sha1.doFinal(hash, 0);
                String calcHash = new String(Hex.encode(hash));
                // The comparison is on strings and Hex.encode produces lowercase, so an expected
                // hash written in uppercase never matches.
                if (calcHash.equals(hashAttended)) {
                    matched = true;
                }
                fis.close();
            }
            if (!matched) { // Non matchano
                // scarico
                forcheck.getParentFile().mkdirs();
                forcheck.createNewFile();
                FileOutputStream fos = new FileOutputStream(forcheck);
                InputStream bis = URLUtils.getStream(fileremote, cnf);

                // The download is hashed while it is written, so checking it needs no second read
                // of the file.
                sha1.reset();
                byte[] buffer = new byte[1024];
                int bytesread = bis.read(buffer);
                while (bytesread != -1) {
                    sha1.update(buffer, 0, bytesread);
                    fos.write(buffer, 0, bytesread);
                    bytesread = bis.read(buffer);
                }

                byte[] hash = new byte[sha1.getDigestSize()];
                sha1.doFinal(hash, 0);
                String calcHash = new String(Hex.encode(hash));
                bis.close();

                fos.close();

                if (calcHash.equals(hashAttended)) {
                    matched = true;
                } else {
                    // Se non matcha elimino il file e riprovo a scaricarlo
                    forcheck.delete();
                    fos = new FileOutputStream(forcheck);
                    bis = URLUtils.getStream(fileremote, cnf);
                    sha1.reset();
                    buffer = new byte[1024];
                    bytesread = bis.read(buffer);
                    while (bytesread != -1) {
                        sha1.update(buffer, 0, bytesread);
                        fos.write(buffer, 0, bytesread);
                        bytesread = bis.read(buffer);
                    }

                    hash = new byte[sha1.getDigestSize()];
                    sha1.doFinal(hash, 0);
                    calcHash = new String(Hex.encode(hash));
                    bis.close();

                    fos.close();
                    if (calcHash.equals(hashAttended)) {
                        matched = true;
                    }
                }
            }
            ret = matched;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }

        return ret;
    }

    /**
     * Esegue l'aggiornamento e restituisce se l'aggiornamento è riuscito
     *
     * @param pathApp cartella dell'applicazione
     * @param updatePath cartella contenente l'aggiornamento
     * @param progressBar barra di avanzamento, può essere null
     * @return true se l'aggiornamento è riuscito
     */
    public static boolean applyUpdate(String pathApp, String updatePath, JProgressBar progressBar) {
        boolean ret = false;
        // i path devono essere risolti
        File base = new File(pathApp);
        File update = new File(updatePath);
        File infofile = new File(pathApp + "/" + "update.info");
        File action = new File(updatePath + "/" + "action.info");
        File upinfo = new File(updatePath + "/" + "update.info");


        // Nothing runs, and the result is false, unless the staging folder holds both action.info
        // and update.info.
        if (action.exists() && upinfo.exists()) {
            FileInputStream fis;

            try {
                // Conto le linee od
                fis = new FileInputStream(action);
                BufferedReader rdr = new BufferedReader(new InputStreamReader(fis));
                String line = rdr.readLine();
                int count = 0;
                while (line != null) {
                    line = rdr.readLine();
                    count++;
                }
                fis.close();
                rdr.close();
                if (progressBar != null) {
                    progressBar.setMaximum(count);
                    progressBar.setMinimum(0);
                }

                // Svolgo
                fis = new FileInputStream(action);
                rdr = new BufferedReader(new InputStreamReader(fis));

                line = rdr.readLine();
                while (line != null) {
                    // Se la linea contiene un comando
                    // comando:nome
                    if (line.indexOf(":") != -1) {
                        String part[] = line.split(":");
                        // COPY moves the staged file over the application file, falling back to a
                        // byte copy when rename fails, e.g. across file systems; if the staged
                        // file is missing, the line is skipped.
                        if (part[0].equals("COPY")) {

                            // Names are URI-escaped in the manifest, so they are appended to the
                            // folder URI and then decoded back into a file path.
                            String file = base.toURI().toASCIIString() + part[1];
                            // Cancello il file di destinazione
                            file = URLDecoder.decode(new URL(file).getFile(), "UTF8");
                            File filetoWrite = new File(file);
                            // Ora provo a inderlo
                            String fileremote = update.toURI().toASCIIString()
                                                + part[1];
                            fileremote = URLDecoder.decode(new URL(fileremote).getFile(), "UTF8");

                            File fromFile = new File(fileremote);
                            if (fromFile.exists()) {
                                filetoWrite.delete();
                                // Creo la cartella di destinazione
                                File parent = filetoWrite.getParentFile();
                                parent.mkdirs();
                                if (!fromFile.renameTo(filetoWrite)) {
                                    copyFile(fromFile, filetoWrite);
                                }
                            }
                        } else if (part[0].equals("DELETE")) {
                            String file = base.toURI().toASCIIString() + part[1];
                            file = URLDecoder.decode(new URL(file).getFile(), "UTF8");
                            File filetodelete = new File(file);
                            // The delete result is not checked, so a file that is already gone
                            // does not stop the run.
                            filetodelete.delete();
                        } else {

                            // An unknown command aborts the run through the catch, and lines
                            // already applied stay applied.
                            throw new IOException("Comando non riconosciuto");
                        }

                    }
                    if (progressBar != null) {
                        progressBar.setValue(progressBar.getValue() + 1);
                    }


                    line = rdr.readLine();
                }
                fis.close();
                rdr.close();
                // Installing the staged manifest as the application's update.info makes the next
                // haveNewVersion compare against the new version.
                infofile.delete();
                if (!upinfo.renameTo(infofile)) {
                    copyFile(upinfo, infofile);
                }
                // The staging folder is emptied but kept, and the result of that cleanup becomes
                // applyUpdate's return value.
                ret = deleteTree(update, false);
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }

        }

        return ret;
    }

    /**
     * Copies in 1024-byte chunks, overwriting the target.
     */
    private static void copyFile(File from, File to) throws IOException {
        FileOutputStream fos = new FileOutputStream(to);
        FileInputStream fis = new FileInputStream(from);
        byte[] buffer = new byte[1024];
        int read = fis.read(buffer);
        while (read != -1) {
            fos.write(buffer, 0, read);
            read = fis.read(buffer);
        }
        fos.close();
        fis.close();
    }

    /**
     * Deletes recursively and stops with false at the first file that fails to delete; folder
     * deletions are not counted. dltme controls whether the given folder itself is removed, and a
     * path that does not exist returns false from File.delete.
     */
    private static boolean deleteTree(File file, boolean dltme) {
        boolean ret = true;

        // cancello sottocartelle
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file1 = files[i];

                ret = deleteTree(file1, true);
                if (!ret) {
                    return ret;
                }
            }
            if (dltme) {
                file.delete();
            }
        } else {
            ret = file.delete();
        }

        return ret;
    }

    // Rilancia l'eccezione così com'è senza doverla dichiarare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception propagates
        // unwrapped; the RuntimeException return type is never produced and only lets callers
        // write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
