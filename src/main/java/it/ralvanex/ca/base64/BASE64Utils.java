/*
 * Opens a certificate-style file as PEM, bare Base64 or raw DER, and parses it into a
 * BerObjectPointer tree held in a SecureOpen. openfile detects the format in order: the first five
 * bytes decide PEM, then a trial decode of the first 64 bytes decides Base64, and anything else is
 * read as DER. The two text paths decode the file line by line into a temp file and reopen it
 * read-only, so parsing always runs over binary bytes. Every failure is logged and rethrown as an
 * IOException.
 */
package it.ralvanex.ca.base64;

import it.ralvanex.ca.ber.BerObjectPointer;
import it.ralvanex.ca.ber.BerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.util.encoders.Base64;

public class BASE64Utils
{
    private static final Logger log = Logger.getLogger(BASE64Utils.class.getName());
    
    public static void read() {
        
    }
  
    /**
     * Skips any line starting with five dashes, decodes each other line on its own and appends the
     * bytes to a fresh temp file; the temp path is stored before any writing. A 4-character line
     * adds up to 3 bytes. Any exception, including a line that fails to decode, becomes an
     * IOException.
     */
    private static SecureOpen loadPemFile(String fileName,SecureOpen sOpen) throws IOException {
        FileInputStream st = null;
        File tmpfile;
        FileOutputStream stmp;
       
        try {
            st = new FileInputStream(fileName);
            PEMReader reader=new PEMReader(new InputStreamReader(st));
            tmpfile = File.createTempFile("TMP", ".bin");
            sOpen.setTmpname(tmpfile.getAbsolutePath());
            stmp = new FileOutputStream(tmpfile);
            String temp=reader.readLine();
            while (temp != null) {
                if (!temp.startsWith("-----")) {
                    stmp.write(Base64.decode(temp));
                }
                temp=reader.readLine();
            }
            stmp.close();
            st.close();
            sOpen.setObjFile(new RandomAccessFile(tmpfile, "r")); 
            return sOpen;
        } catch (Exception ex) { 
            log.log(Level.SEVERE, "NO PEM"); 
            throw new IOException("NO PEM");
        }
    }
    
    /**
     * Runs the same steps as loadPemFile and differs only in the message it logs and throws.
     */
    private static SecureOpen loadBase64File(String fileName,SecureOpen sOpen) throws IOException {
        FileInputStream st = null;
        File tmpfile;
        FileOutputStream stmp;
        try {
            st = new FileInputStream(fileName);
            PEMReader reader=new PEMReader(new InputStreamReader(st));
            tmpfile = File.createTempFile("TMP", ".bin");
            sOpen.setTmpname(tmpfile.getAbsolutePath());
            stmp = new FileOutputStream(tmpfile);
            String temp=reader.readLine();
            while (temp != null) {
                if (!temp.startsWith("-----")) {
                    stmp.write(Base64.decode(temp));
                }
                temp=reader.readLine();
            }
            stmp.close();
            st.close();
            sOpen.setObjFile(new RandomAccessFile(tmpfile, "r")); 
            return sOpen;
        } catch (Exception ex) { 
            log.log(Level.SEVERE, "NO B64"); 
            throw new IOException("NO B64");
        }
    }
    
    /**
     * Seeks to the start and tries to decode the whole 64-byte buffer. It returns true only when
     * decoding throws nothing, and false for an empty file.
     */
    private static boolean isBase64Format(RandomAccessFile acFile) throws IOException
    {
        byte[] buffer = new byte[64];
        int read;
        boolean res = false;
        acFile.seek(0);
        if ((read = acFile.read(buffer)) != -1) {
            try {
                Base64.decode(buffer);
                res = true;
            } catch (Exception ex) {
                res = false;
            }
        }
        return res;
    }
    
    public static SecureOpen openfile(String fname) throws IOException
    {
        RandomAccessFile acFile = null;
        boolean isPem = false;
        int read;
        BerObjectPointer bObj;
        SecureOpen sOpen;
        byte[] buf = new byte[5];
        sOpen=new SecureOpen();
        
        acFile = new RandomAccessFile(fname, "r");
        acFile.seek(0);
        // An empty file reads -1 and leaves isPem false. A shorter read leaves zero bytes at the
        // end of buf, so the comparison fails.
        if ((read = acFile.read(buf)) != -1)
        {
            isPem = new String(buf).equals("-----");
        }
        if (isPem) { //pem
            try {
                // The handle used for detection is closed because parsing runs over the decoded
                // temp copy instead.
                acFile.close();
                sOpen=loadPemFile(fname, sOpen);
                bObj=BerUtils.parseBer(sOpen.getObjFile());
                // The format is recorded only after parsing succeeds.
                sOpen.setOriginalformat(SecureOpen.FORMAT_PEM);
            } catch (Throwable ex) {
                acFile.close();
                sOpen.setObjFile(null);
                log.log(Level.SEVERE, "Fomato file non valido");
                throw new IOException("Fomato file non valido");
            }
        }
        else if(isBase64Format(acFile)) {
            try {
                acFile.close();
                sOpen=loadBase64File(fname, sOpen);
                bObj=BerUtils.parseBer(sOpen.getObjFile());
                sOpen.setOriginalformat(SecureOpen.FORMAT_B64);
            } catch (Throwable ex) {
                acFile.close();
                sOpen.setObjFile(null);
                log.log(Level.SEVERE, "Fomato file non valido");
                throw new IOException("Fomato file non valido");
            }
        }
        else { //biner
            try {
                // Rewinds because the Base64 probe moved the file pointer. This handle stays open
                // and is handed to the SecureOpen, so the caller owns closing it.
                acFile.seek(0);
                sOpen.setObjFile(acFile);
                bObj=BerUtils.parseBer(acFile);
                sOpen.setOriginalformat(SecureOpen.FORMAT_DER);
            } catch (Throwable ex) {
                acFile.close();
                sOpen.setObjFile(null);
                log.log(Level.SEVERE, "Fomato file non valido");
                throw new IOException("Fomato file non valido");
            }
        }
        sOpen.setObjPointer(bObj);
        return sOpen;
    }
 
}
