/*
 * Runs a manual signing scenario from main. It registers two security providers, loads a PKCS#12
 * keystore from a fixed path, and initializes the provider's "AKS" keystore. It prints both
 * keystores' aliases and takes one key and certificate pair. It then builds an EPC from a signed
 * zip and writes three XML signatures. Any exception logs and skips the remaining steps.
 */
package it.ralvanex.ca.xml.test;

import it.ralvanex.ca.provider.ArubaProvider;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.xml.XMLSignatureType;
import it.ralvanex.ca.xml.XMLUtils;
import it.ralvanex.epc.EPCUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * XML signature test
 *
 */
public class xmltest {

    public static void main(String args[]) {
        try {
            ConfigParameter objConf = new ConfigParameter(1);
            objConf.setCacheCRL("S");
            // Both providers must be registered before the getInstance calls below name "AKS" and
            // "BC"; otherwise those lookups fail.
            Security.addProvider(new ArubaProvider());
            Security.addProvider(new BouncyCastleProvider());
            KeyStore objStoreAruba = KeyStore.getInstance("AKS");
            KeyStore objStorePfx = KeyStore.getInstance("PKCS12", "BC");
            objStorePfx.load(new FileInputStream("D:\\Sorgenti\\TEST\\FIRMA_DETINT\\signer_4_8.pfx"), "KEYSTORE_PASSWORD".toCharArray());
            // Loading with no stream initializes the keystore; aliases() throws KeyStoreException
            // on one not yet loaded.
            objStoreAruba.load(null, null);
            Enumeration<String> aliasAruba = objStoreAruba.aliases();
            Enumeration<String> aliasPfx = objStorePfx.aliases();
            while (aliasAruba.hasMoreElements()) {
                String alia = aliasAruba.nextElement();
                System.out.println("Alis:" + alia);
            }
            while (aliasPfx.hasMoreElements()) {
                String alia = aliasPfx.nextElement();
                System.out.println("Alis:" + alia);
            }
            // One alias selects both key and certificate, so they match only when stored in the
            // same entry.
            PrivateKey objKey = (PrivateKey) objStorePfx.getKey("39df67d0d12bf58de5140d2ca635c1a756f8cd5e", "KEYSTORE_PASSWORD".toCharArray());
            X509Certificate cert = (X509Certificate) objStorePfx.getCertificate("39df67d0d12bf58de5140d2ca635c1a756f8cd5e");
            EPCUtils.createEPCFromSignedZip("D:\\Sorgenti\\PellaVel\\LISTACER.zip.p7m");
            XMLUtils.createXmlSignature("D:\\Sorgenti\\TEST\\FIRMA_ENVELOPED2\\doc_INPUT.xsl", "D:\\Sorgenti\\TEST\\FIRMA_ENVELOPED2\\doc_INPUT_signed2.xml", cert, objKey, "ACProvider", XMLSignatureType.XMLENVELOPED, null);
            // The input is the file written by the previous call, so this call must run after it.
            XMLUtils.createXmlSignature("D:\\Sorgenti\\TEST\\FIRMA_ENVELOPED2\\doc_INPUT_signed2.xml", "D:\\Sorgenti\\TEST\\FIRMA_ENVELOPED2\\doc_INPUT_signed3.xml", cert, objKey, "ACProvider", XMLSignatureType.XMLENVELOPED, null);
            // Only this detached-internal call passes a non-null last argument; the enveloped
            // calls pass null.
            XMLUtils.createXmlSignature("D:\\Sorgenti\\TEST\\FIRMA_DETINT\\doc_INPUT2.xml", "D:\\Sorgenti\\TEST\\FIRMA_DETINT\\doc_signed.xml", cert, objKey, "ACProvider", XMLSignatureType.XMLDETACHED_INTERNAL, "1617230492");
        }
        catch (Exception ex) {
            Logger.getLogger(xmltest.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
