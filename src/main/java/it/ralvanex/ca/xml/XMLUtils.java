package it.ralvanex.ca.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XML (XMLDSig) enveloped e detached interna
 *
 */
public class XMLUtils {

    /**
     * Firma il file XML in e scrive il risultato in out.
     * XMLENVELOPED: firma l'intero documento e aggiunge la ds:Signature alla radice (le firme gia' presenti
     * sono escluse dal calcolo, quindi una nuova firma e' parallela e lascia valide le precedenti).
     * XMLDETACHED_INTERNAL: firma l'elemento con attributo Id uguale a id e aggiunge la firma allo stesso documento.
     * provider e' il provider JCA della chiave privata.
     */
    public static void createXmlSignature(String in, String out, X509Certificate cert, PrivateKey key, String provider,
            XMLSignatureType type, String id) throws Exception {

        Init.init();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = dbf.newDocumentBuilder().parse(new File(in));

        String uri = "";
        if (type == XMLSignatureType.XMLDETACHED_INTERNAL) {
            Element signed = (Element) XPathFactory.newInstance().newXPath()
                    .evaluate("//*[@Id='" + id + "']", doc, XPathConstants.NODE);
            if (signed == null)
                throw new Exception("Elemento con Id " + id + " non trovato");
            signed.setIdAttributeNS(null, "Id", true);
            uri = "#" + id;
        }

        // l'algoritmo di firma usa il provider della chiave, i digest quello di default
        String oldProvider = JCEMapper.getProviderId();
        JCEMapper.setProviderId(provider);
        XMLSignature sig;
        try {
            sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                    Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        } finally {
            JCEMapper.setProviderId(oldProvider);
        }
        doc.getDocumentElement().appendChild(sig.getElement());

        Transforms transforms = new Transforms(doc);
        XPathContainer xpath = new XPathContainer(doc);
        xpath.setXPathNamespaceContext("ds", Constants.SignatureSpecNS);
        xpath.setXPath("not(ancestor-or-self::ds:Signature)");
        transforms.addTransform(Transforms.TRANSFORM_XPATH, xpath.getElementPlusReturns());
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        sig.addDocument(uri, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);

        sig.addKeyInfo(cert);
        sig.sign(key);

        OutputStream os = new FileOutputStream(out);
        try {
            org.apache.xml.security.utils.XMLUtils.outputDOM(doc, os);
        } finally {
            os.close();
        }
    }
}
