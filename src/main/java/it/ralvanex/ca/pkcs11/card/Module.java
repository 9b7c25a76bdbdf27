package it.ralvanex.ca.pkcs11.card;

import it.sellatec.pkcs11.nat.NativePKCS11;

import java.util.ArrayList;
import java.util.List;

/**
 * Modulo PKCS#11 di una famiglia di smart card: le librerie da provare, gli ATR riconosciuti,
 * i PIN e PUK predefiniti, i lettori in cui sono state viste le sue carte e la libreria caricata.
 */
public class Module {

    private final String name;
    private final String defaultPIN;
    private final String defaultPUK;
    private final int type;
    private final List<String> lib = new ArrayList<String>();
    private final List<String> atr = new ArrayList<String>();
    private final List<String> terminalNames = new ArrayList<String>();
    private boolean init = false;
    private NativePKCS11 pkcs11;
    private String selected_lib;

    public Module(String name, String defaultPIN, String defaultPUK, int type) {
        this.name = name;
        this.defaultPIN = defaultPIN;
        this.defaultPUK = defaultPUK;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDefaultPIN() {
        return defaultPIN;
    }

    public String getDefaultPUK() {
        return defaultPUK;
    }

    public List<String> getLib() {
        return lib;
    }

    public List<String> getAtr() {
        return atr;
    }

    public List<String> getTerminalNames() {
        return terminalNames;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public NativePKCS11 getPkcs11() {
        return pkcs11;
    }

    public void setPkcs11(NativePKCS11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    public String getSelected_lib() {
        return selected_lib;
    }

    public void setSelected_lib(String selected_lib) {
        this.selected_lib = selected_lib;
    }
}
