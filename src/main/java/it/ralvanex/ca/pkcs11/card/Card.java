package it.ralvanex.ca.pkcs11.card;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * Smart card individuata: il modulo che la gestisce, il seriale, lo slot PKCS#11 e la configurazione
 * con cui e' stata cercata.
 */
public class Card {

    private Module module;
    private String serial;
    private PKCS11Slot slot;
    private ConfigParameter conf;

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public PKCS11Slot getSlot() {
        return slot;
    }

    public void setSlot(PKCS11Slot slot) {
        this.slot = slot;
    }

    public ConfigParameter getConf() {
        return conf;
    }

    public void setConf(ConfigParameter conf) {
        this.conf = conf;
    }
}
