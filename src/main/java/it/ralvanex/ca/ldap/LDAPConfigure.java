/*
 * Keeps a list of LDAP endpoints, saved as a Java-serialized ArrayList in a per-runtime file under
 * the user's home directory. The constructor chooses and loads that file. The accessors expose the
 * list, and save writes it back to the same file.
 */
package it.ralvanex.ca.ldap;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LDAPConfigure {

    private List endpoits = null;
    private File fKey = null;
    private ConfigParameter conf;

    public ConfigParameter getConf() {
        return conf;
    }

    public void setConf(ConfigParameter conf) {
        this.conf = conf;
    }
    
    

    public List getEndpoits() {
        return endpoits;
    }

    public void setEndpoits(List endpoits) {
        this.endpoits = endpoits;
    }
    
    

    public LDAPConfigure(ConfigParameter conf) {
        this.conf=conf;
        
        // If the directory neither exists nor can be created, fKey and endpoits both stay null.
        String dstDir = conf.getUserhome() + File.separator + ".arDigiSign";
        File fDir = new File(dstDir);
        if (fDir.exists() || fDir.mkdirs()) {
            try {
                // Runtime types 1, 0 and 2 each use their own file name. Any other value throws,
                // is logged by the outer catch, and leaves fKey and endpoits null.
                if (conf.getRuntimetype() == 1) {
                    fKey = new File(dstDir + File.separator + "ldap.data");
                } else if (conf.getRuntimetype() == 0) {
                    fKey = new File(dstDir + File.separator + "ldap_applet.data");
                } else if (conf.getRuntimetype() == 2) {
                    fKey = new File(dstDir + File.separator + "ldap_srv.data");
                } else {
                    throw new Exception("Errore tipo runtime non supportato");
                }

                if (fKey.exists()) {
                    try (FileInputStream fis = new FileInputStream(fKey)) {
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        endpoits = (ArrayList) ois.readObject();
                        ois.close();
                    } catch (Exception ex) {                        
                        endpoits = new ArrayList();
                        endpoits.add(new LdapEndPoint("SampleCA","ldap://ldap.sampleca.example:389", "c=IT,dc=SampleCA", "",""));
                    }
                } else {
                    // A missing file simply starts an empty list.
                    endpoits = new ArrayList();
                }
            } catch (Exception ex) {
                PellaVelLogger.get().error(null, ex);
            }   
        }
    }

    /**
     * Needs fKey to have been set by the constructor. Write errors, including list elements that
     * cannot be serialized, are logged rather than thrown.
     */
    public void save() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(fKey.getAbsolutePath()));
            oos.writeObject(endpoits);
            oos.close();
        } catch (IOException ex) {
            Logger.getLogger(LDAPConfigure.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
