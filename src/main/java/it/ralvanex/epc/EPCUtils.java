/*
 * Loads certificates from trusted lists into an EpcStore, either from a signed XML list or from a
 * ZIP archive, which may first be unwrapped from a CAdES envelope. An XML list is read only after
 * its first ds:Signature verifies with a signer certificate issued directly by the store's
 * embedded root. URL variants copy the remote stream into a temporary file and delegate to the
 * file-based methods. Failures are rethrown unchecked through sneakyThrow, keeping their original
 * type.
 */
package it.ralvanex.epc;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.CMSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EPCUtils {

	/**
	 * Shared non-namespace-aware factory and builder, set up once by the static block and reused
	 * for the second parse in createEPCFromSignedXml.
	 */
	private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	private static DocumentBuilder documentBuilder = null;
	private final static org.slf4j.Logger logger = PellaVelLogger.get();

	static {
		// If any step fails, only the message is logged and documentBuilder stays null, so
		// createEPCFromSignedXml then fails at its second parse.
		try {
			org.apache.xml.security.Init.init();
			// external entities are never resolved while parsing the lists
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}

	/**
	 * Copies the URL stream into a temporary .xml file in 1 KB chunks, then verifies and loads it;
	 * the file is deleted on success and again in finally, so it is also removed when reading or
	 * verification fails.
	 */
	public static EpcStore createEPCFromSignedXmlUrl(String fileName, ConfigParameter configParameter){
		try{
			File tmpFile = null;
			FileOutputStream fos = null;
			try{
				tmpFile = File.createTempFile("EPC", ".xml");
				fos =  new FileOutputStream(tmpFile);
				InputStream inputStream = URLUtils.getStream(fileName, configParameter);
				byte[] buffer = new byte[1024];
				int read = inputStream.read(buffer);
				while(read != -1){
					fos.write(buffer, 0, read);
					read = inputStream.read(buffer);
				}
				fos.close();
				// Nulling fos after the explicit close keeps the finally block from closing it
				// twice.
				fos = null;
				final EpcStore epcFromSignedXml = createEPCFromSignedXml(tmpFile.getAbsolutePath());
				tmpFile.delete();
				return epcFromSignedXml;
			}catch(IOException ioe){
				throw ioe;
			}finally{
				if(fos!=null){
					try{
						fos.close();
					}catch(Exception e){

					}
				}
				if(tmpFile != null){
					try{
						tmpFile.delete();
					}catch(Exception e){

					}
				}
			}
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reads the file twice: a namespace-aware parse for signature checking, then the shared
	 * builder for certificate entries. The returned store also holds the embedded root, since
	 * every EpcStore starts with it.
	 */
	public static EpcStore createEPCFromSignedXml(String fileName){
		try {
			EpcStore epcStore = new EpcStore();
			EpcStore rootStore = new EpcStore();
			DocumentBuilderFactory signatureFactory = DocumentBuilderFactory.newInstance();
			signatureFactory.setNamespaceAware(true);
			signatureFactory.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
			// external entities are never resolved while parsing the lists
			signatureFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			signatureFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File signedFile = new File(fileName);
			System.out.println("Try to verify " + signedFile.toURI().toURL().toString());
			DocumentBuilder signatureBuilder = signatureFactory.newDocumentBuilder();
			signatureBuilder.setErrorHandler(new IgnoreAllErrorHandler());
			Document signedDoc = signatureBuilder.parse(new FileInputStream(signedFile));
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			xpath.setNamespaceContext(new DSNamespaceContext());
			// Only the first ds:Signature in document order is checked; the file URL is the base
			// URI for resolving its references.
			Element signatureElement = (Element) xpath.evaluate("//ds:Signature[1]", signedDoc, XPathConstants.NODE);
			XMLSignature signature = new XMLSignature(signatureElement, signedFile.toURI().toURL().toString());
			signature.addResourceResolver(new OfflineResolver());
			KeyInfo keyInfo = signature.getKeyInfo();
			if(keyInfo != null){
				if(keyInfo.containsX509Data()){
					System.out.println("Could find a X509Data element in the KeyInfo");
				}
				X509Certificate signerCert = signature.getKeyInfo().getX509Certificate();
				// rootStore holds only the embedded certificate, so retriveroot returns null
				// unless the signer was issued directly by it.
				X509Certificate root = rootStore.retriveroot(signerCert);
				if(root == null){
					throw new CertificateException("Root non trovata");
				}
				// Throws if the signer certificate was not signed with the root's key, stopping
				// before the document signature is checked.
				signerCert.verify(root.getPublicKey());
				if(signerCert == null){
					throw new CertificateException("Cert non valido");
				}
				if(!signature.checkSignatureValue(signerCert)){
					System.out.println("Xml Signature is bad!!!");
					throw new SignatureException("Firma Xml non valida");
				}
				System.out.println("Xml Signature is good!!!");
			}else{
				System.out.println("Did not find a KeyInfo");
				throw new CertificateException("KeyInfo non trovata");
			}
			// This builder is not namespace-aware, so getElementsByTagName matches the literal
			// qualified name and only elements written with the tsl prefix are found.
			Document doc = documentBuilder.parse(new FileInputStream(fileName));
			NodeList certs = doc.getElementsByTagName("tsl:X509Certificate");
			CertificateFactory testCF = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < certs.getLength(); i++) {
				Node cert = certs.item(i);
				// Each element's text is base64 DER; one entry that fails to decode or parse
				// aborts the whole load.
				byte[] decode = Base64.decode(cert.getTextContent());
				epcStore.add(decode, 0, decode.length);
			}
			return epcStore;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Saves the CAdES-wrapped archive as a .zip.p7m temporary file, extracts its content into a
	 * second temporary .zip and loads that; both files are deleted after a successful load.
	 */
	public static EpcStore createEPCFromSignedZipUrl(String fileName, ConfigParameter configParameter){
		File tmpFile;
		FileOutputStream fos;
		try {
			tmpFile = File.createTempFile("EPC", ".zip.p7m");
			fos = new FileOutputStream(tmpFile);
			File unZipedFile = File.createTempFile("EPC", ".zip");

			InputStream inputStream = URLUtils.getStream(fileName, configParameter);

			byte[] buffer = new byte[1024];
			int read = inputStream.read(buffer);
			while(read != -1){
				fos.write(buffer, 0, read);
				read = inputStream.read(buffer);
			}
			fos.close();
			CMSUtils.extractDataFromCades(tmpFile.getAbsolutePath(), unZipedFile.getAbsolutePath(), true, true);
			final EpcStore epcFromSignedZip = createEPCFromZip(unZipedFile.getAbsolutePath());
			unZipedFile.delete();
			tmpFile.delete();
			return epcFromSignedZip;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}	
	}

	/**
	 * Local-file counterpart of createEPCFromSignedZipUrl, unwrapping into a temporary .zip that
	 * is deleted after loading.
	 */
	public static EpcStore createEPCFromSignedZip(String fileName) throws IOException{
		File unZipedFile = File.createTempFile("EPC", ".zip");
		CMSUtils.extractDataFromCades(fileName, unZipedFile.getAbsolutePath(), true, true);
		final EpcStore epcFromSignedZip = createEPCFromZip(unZipedFile.getAbsolutePath());
		unZipedFile.delete();
		return epcFromSignedZip;
	}

	/**
	 * Treats every entry except directories and .rtf files as one encoded certificate added to a
	 * new store.
	 */
	public static EpcStore createEPCFromZip(String fileName){
		try {
			EpcStore epcStore = new EpcStore();

			ZipInputStream zis = new ZipInputStream(new FileInputStream(fileName));
			
			CertificateFactory testCF = CertificateFactory.getInstance("X.509");
			
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				final int DIM = 64000;
				// getSize returns -1 when unknown, so Math.max keeps at least 64000 bytes and
				// grows only for larger declared sizes.
				byte[] buffer = new byte[Math.max(DIM, (int)ze.getSize())];
				PellaVelLogger.get().info("Extracting: " + ze);
				if(ze.isDirectory() || ze.getName().endsWith(".rtf")){
					continue;
				}
				PellaVelLogger.get().info("File:" + ze.getName());
				if(ze.getName().endsWith("TSA_SellatecTSCA_2.cer")){
					PellaVelLogger.get().info("stop");
				}
				// For a 1500-byte entry this reads 1500 bytes into the 64000-byte buffer; an entry
				// of unknown size reads until 64000 bytes or the end of the entry.
				int size = ze.getSize() < 0 ? DIM : (int)ze.getSize();
				// a single read may return only part of a compressed entry
				int offset = 0;
				while(offset < size){
					int read = zis.read(buffer, offset, size - offset);
					// -1 marks the end of the current entry, leaving offset as the byte count
					// actually read.
					if(read == -1){
						break;
					}
					offset += read;
				}
				epcStore.add(buffer, 0, offset);
			}

			// The map size counts distinct key identifiers, not certificates, since certificates
			// sharing an identifier share one list.
			PellaVelLogger.get().info("Trovati Certificati :" + epcStore.getCert().size());
			zis.close();
			return epcStore;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Advances past every entry, logging each entry and each non-directory name; failures are
	 * rethrown unchecked.
	 */
	public static void unzip(ZipInputStream zis, String output){
		ZipEntry ze = null;
		try {
			while ((ze = zis.getNextEntry()) != null) {
				PellaVelLogger.get().info("Extracting: " + ze);
				if(ze.isDirectory()){
					continue;
				}
				PellaVelLogger.get().info("File:" + ze.getName());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Generic casts are erased, so t is thrown unchanged; the RuntimeException return type
		// lets callers write throw sneakyThrow(t) where the compiler needs a terminating
		// statement.
		throw (T) t;
	}

}
