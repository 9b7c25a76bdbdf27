/*
 * Indexes X.509 certificates by the hex form of their subject key identifier, each key holding a
 * list so certificates sharing an identifier are all kept. Every instance starts with the embedded
 * certificate, added by the constructor. retriveroot finds an issuer by looking up a certificate's
 * authority key identifier in that index, then checking validity and issuer name.
 */
package it.ralvanex.epc;

import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class EpcStore{
    /**
     * Shared across instances; if creation fails the error is only logged and cf stays null, so
     * every byte-array add then fails.
     */
    private static CertificateFactory cf=null;
	/**
	 * Hex key identifier to LinkedList of certificates, created lazily by getCert or add; the
	 * constructor's add ensures it exists before retriveroot reads it directly.
	 */
	private HashMap certificatesByKeyId = null;


    static{
    	try {
	        cf= CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
	        PellaVelLogger.get().error(null, e);
		}
    }
    
    public static CertificateFactory getCf() {
		return cf;
	}
	public EpcStore()throws CertificateException{
		// Field initializers run before the constructor body, so the PEM text is already set;
		// CertificateFactory accepts PEM as well as DER.
		byte[] clientPem = embeddedCertificatePem.getBytes();
        add(clientPem, 0, clientPem.length);
	}
	
	public HashMap getCert() {
		if(certificatesByKeyId == null){
			certificatesByKeyId = new HashMap();
		}
		return certificatesByKeyId;
	}
	/**
	 * Replaces the whole index, embedded certificate included; the map must keep the
	 * hex-key-to-List layout that add and retriveroot rely on.
	 */
	public void setCert(HashMap cert) {
		this.certificatesByKeyId = cert;
	}
	
	/**
	 * Returns null when there is no authority key identifier or no indexed candidate passes the
	 * checks; lombok rethrows checked parsing exceptions undeclared.
	 */
	@SneakyThrows
	public X509Certificate retriveroot(X509Certificate certificate) {
		X509Certificate root = null;
		byte[] authorityKeyIdentifierExtension = certificate.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
		if (authorityKeyIdentifierExtension == null) {
			return root;
		}
		ASN1Object authorityKIExt = X509ExtensionUtil.fromExtensionValue(authorityKeyIdentifierExtension);
		AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier((ASN1Sequence) authorityKIExt);
		byte[] keyIdentifier = aki.getKeyIdentifier();
		String hex = Hex.getHex(keyIdentifier);
		List list = (List) certificatesByKeyId.get(hex);
		if (list != null) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				X509Certificate candidate = (X509Certificate) iterator.next();
				try {
					// The candidate must be valid at both ends of the certificate's validity
					// window; a failing check throws and the empty catch moves on to the next
					// candidate.
					candidate.checkValidity(certificate.getNotBefore());
					candidate.checkValidity(certificate.getNotAfter());
					// Besides the key identifier, the subject name must equal the certificate's
					// issuer name.
					if(candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()) )
					{
						return candidate;
					}
				} catch (Exception e) {
				}

			}
		}
		return root;
	}

	@SneakyThrows
	public void add(X509Certificate certificate) {
		if(certificatesByKeyId == null){
			certificatesByKeyId = new HashMap();
		}

		if (certificate != null) {
			byte[] ski = certificate.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			SubjectKeyIdentifierStructure sks;
			// Uses the subject key identifier extension when present, otherwise derives one from
			// the public key, so certificates lacking it are still indexed.
			if(ski!=null){
				sks=new SubjectKeyIdentifierStructure(ski);
			}else{
				sks=new SubjectKeyIdentifierStructure(certificate.getPublicKey());
			}
			byte[] keyIdentifier = sks.getKeyIdentifier();
			// Same hex form as the lookup in retriveroot, so a child's authority key identifier
			// finds its issuer; adding one certificate twice stores it twice.
			String hex = Hex.getHex(keyIdentifier);
			List list = (List) certificatesByKeyId.get(hex);
			if (list == null) {
				list = new LinkedList();
				certificatesByKeyId.put(hex, list);
			}
			list.add(certificate);
		}

	}
	
	public void add(byte[] certBytes, int offset, int lenght) throws CertificateException{
        ByteArrayInputStream bis = new ByteArrayInputStream(certBytes,offset,lenght);
        // Parses one certificate from exactly lenght bytes starting at offset; malformed data
        // throws CertificateException.
        X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
        add(cert);
    }

	// root certificate every store starts with, used to verify signed lists
	private String embeddedCertificatePem = 
		"-----BEGIN CERTIFICATE-----\n" + 
		"MIIEXDCCA0SgAwIBAgIQBs0cD9vfj0qS3YhvDN+RRTANBgkqhkiG9w0BAQsFADA7\n" + 
		"MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNp\n" + 
		"byBTaWN1cmV6emEwHhcNMTAwNTIwMDgyOTU3WhcNMzAwNTE1MDgyOTU3WjA7MQsw\n" + 
		"CQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNpbyBT\n" + 
		"aWN1cmV6emEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCIM7VylOqb\n" + 
		"eGaJOPkmrXUfkRsmheNJ7c4o277AvDMTNc8ZOimFne6mSRai8rg6genkppWdLgV9\n" + 
		"XdbugK3X1sLW+u6rvMBbsB043ob/RzGK3prN1IwUjpXvUO2bd4gEHwoQgUJieAOE\n" + 
		"jlLhubDvEJ7ir3eJagetarahgvil1DUMA0L2HvAXohPDlJVud8hkFZpMdcmzCXDq\n" + 
		"YM9bTnjBDKzBKyIF4rsOA1vDCoZ6QLTWBMh2xZGts3oNUYa2nA1MtuaT+9dSPjWH\n" + 
		"xxl9gP/VmnKUlRQcdQ3PouHpkBNXI8+M53jMgYDnCdTG5ouUSbrDFfcTpEiZWngF\n" + 
		"eYxHTtJtd6NNAgMBAAGjggFaMIIBVjAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB\n" + 
		"/wQEAwIBBjBBBgNVHR8EOjA4MDagNKAyhjBodHRwczovL2FwcGxpY2F6aW9uaS5j\n" + 
		"bmlwYS5nb3YuaXQvVFNML0lUX1RTTC5jcmwwga4GA1UdIASBpjCBozCBoAYDK0wQ\n" + 
		"MIGYMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmRpZ2l0cGEuZ292Lml0LzBuBggr\n" + 
		"BgEFBQcCAjBiMA4WB0RpZ2l0UEEwAwIBARpQQ0EgdXNlZCB0byBnZW5lcmF0ZSBj\n" + 
		"ZXJ0aWZpY2F0ZXMgdG8gc3Vic2NyaWJlIG5hdGlvbmFsIFRydXN0IFNlcnZpY2Ug\n" + 
		"c3RhdHVzIExpc3QwHQYDVR0OBBYEFLkD13Ppt5BkNx5Ao3n0xi+KqfCqMCAGA1Ud\n" + 
		"EQQZMBeBFUlUX1RTTEBkaWdpdHBhLmdvdi5pdDANBgkqhkiG9w0BAQsFAAOCAQEE\n" + 
		"Fyr9aWuyn/no2XF7OtzTFH7rrq66A+iujTiNrkwIsw1VziPeNS78sYJ/XD92rROW\n" + 
		"bOOLWlJADDZ3I1ohbKwHSEMhCuXcnTF6OKO98aFo6jvXH9i/IQVnQ84//9PzGRvo\n" + 
		"h3rUbpXU+ptBtgtRBQmHlojtgV+9tszJfpFXhyD1rF/NYXM65/5ZD5qDWD0mXvuj\n" + 
		"EMjkEWmgLCI/U9NLyIDqeQkZKlS0E+tXQ4KRwvK1sNQk4AWhKOHHcFA0SlmkSdob\n" + 
		"5979oky5GZx5B6tqApdEPizBFeSIPsXJBXVUvaIbX2KXXt/hG/svKQYiOxn2pq4X\n" + 
		"fvJp5IMTLAkfXQxdql8c8A==\n" + 
		"-----END CERTIFICATE-----";
}
