/*
 * Checks an X.509 certificate at a given date: its validity period, its issuer found through the
 * EpcStore, its signature, and its revocation status through OCSP and CRL. verifyX509 drives the
 * flow and recurses on each CA certificate it finds. For revocation it calls retriveOCSPStatus and
 * then, depending on the preferOCSP setting and the OCSP result, retriveCRLStatus. Those methods
 * read responder and distribution point URLs from the certificate's extensions, build or download
 * the request or list, and map the outcome to X509Verify codes; only non-negative codes become the
 * certificate status. Downloaded CRLs can be cached in a static map and in files under the user's
 * home directory.
 */
package it.ralvanex.ca.x509;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class X509Utils {

    /**
     * Shared by every caller for the life of the JVM and keyed by the hex SHA-512 of a CRL URL;
     * entries are added or replaced but never removed.
     */
    private static HashMap crlCache = new HashMap();
    private static final org.slf4j.Logger logger = PellaVelLogger.get();

    /**
     * Builds an X509Verify step by step, and a failed step only logs and leaves its flag unset.
     * check is true only on the recursive call for an issuer, where it lets a certificate with no
     * CA found still be treated as a root.
     */
    public static X509Verify verifyX509(X509Certificate x509, Date vdate, EpcStore epcstore,
      ConfigParameter config, boolean check) {


        X509Verify x509v = new X509Verify(x509);
        X509Certificate cacert = null;


        // A null vdate means the current time for the validity and revocation checks, but the
        // recursive call below is passed vdate itself.
        Date verifydate = vdate != null ? vdate : new Date();

        try {
            x509.checkValidity(verifydate);
            x509v.setValidtime(true);
        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
        }


        try {
            // A self-issued certificate whose signature verifies under its own key keeps cacert
            // null and is handled as a root. If that self-check fails, or the issuer differs from
            // the subject, the store is asked for the issuer.
            if (x509.getIssuerDN().equals(x509.getSubjectDN())) {
                try {
                    x509.verify(x509.getPublicKey());
                } catch (Exception ex) {
                    cacert = epcstore.retriveroot(x509);
                }

            } else {
                cacert = epcstore.retriveroot(x509);
            }
        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
        }

        if (cacert != null) {
            x509v.setValidroot(true);
            // Verifies the issuer the same way, with check=true, and links its result, so a chain
            // is followed one store lookup at a time.
            x509v.setRoot(verifyX509(cacert, vdate, epcstore, config, true));

            try {
                x509.verify(cacert.getPublicKey());
                x509v.setValidsign(true);
            } catch (Exception ex) {
                PellaVelLogger.get().error(null, ex);
            }

            // On the recursive call a self-issued CA skips revocation checks, and both statuses
            // are set to OK.
            if (!check || !x509.getIssuerDN().equals(x509.getSubjectDN())) {

                int ocsp = retriveOCSPStatus(x509, cacert, verifydate, config);

                x509v.setOcspstatus(ocsp);
                // If both checks run and return non-negative codes, the CRL result set below
                // overwrites the OCSP one.
                if (ocsp >= 0) {
                    x509v.setCertstatus(ocsp);
                }


                // The CRL is skipped only when preferOCSP is "S" and OCSP returned a non-negative
                // code; any other preferOCSP value always checks the CRL as well.
                if (!config.getPreferOCSP().equals("S") || ocsp < 0) {
                    int crl = retriveCRLStatus(x509, cacert, verifydate, config, false);
                    x509v.setCrlstatus(crl);
                    if (crl >= 0) {
                        x509v.setCertstatus(crl);
                    }
                }
            } else {
                x509v.setOcspstatus(X509Verify.CERT_STATUS_OK);
                x509v.setCrlstatus(X509Verify.CERT_STATUS_OK);
                x509v.setCrlstatus(X509Verify.CERT_STATUS_OK);
            }
        } else {
            // No issuer was found: on the recursive call the certificate is taken as its own root
            // and its signature is checked with its own public key.
            if (check) {
                x509v.setValidroot(true);

                try {
                    x509.verify(x509.getPublicKey());
                    x509v.setValidsign(true);
                } catch (Exception ex) {
                    PellaVelLogger.get().error(null, ex);
                }

                if (!x509.getIssuerDN().equals(x509.getSubjectDN())) {

                    int ocsp = retriveOCSPStatus(x509, cacert, verifydate, config);

                    x509v.setOcspstatus(ocsp);
                    if (ocsp >= 0) {
                        x509v.setCertstatus(ocsp);
                    }

                    if (!config.getPreferOCSP().equals("S") || ocsp < 0) {
                        // autocert=true makes retriveCRLStatus verify the CRL with this
                        // certificate's own key, because cacert is null here.
                        int crl = retriveCRLStatus(x509, cacert, verifydate, config, true);
                        x509v.setCrlstatus(crl);

                        if (crl >= 0) {
                            x509v.setCertstatus(crl);
                        }
                    }
                } else {
                    x509v.setOcspstatus(X509Verify.CERT_STATUS_OK);
                    x509v.setCrlstatus(X509Verify.CERT_STATUS_OK);
                    x509v.setCrlstatus(X509Verify.CERT_STATUS_OK);
                }

            } else {
                // A top-level certificate with no issuer in the store is rejected as having
                // neither a valid root nor a valid signature.
                x509v.setValidroot(false);
                x509v.setValidsign(false);
            }
        }

        return x509v;

    }

    public static String[] retriveCRLUrl(X509Certificate certificate) {

        String[] url = null;
        List urllist = new ArrayList();
        try {
            byte val[] = certificate.getExtensionValue("2.5.29.31");
            if (val != null) {
                ASN1Object obj = X509ExtensionUtil.fromExtensionValue(val);
                CRLDistPoint p = new CRLDistPoint((ASN1Sequence) obj);
                for (int j = 0; j < p.getDistributionPoints().length; j++) {
                    // Each distribution point name is read as a sequence of tagged GeneralNames,
                    // and each entry is decoded as a URI.
                    ASN1Sequence names = (ASN1Sequence) p.getDistributionPoints()[j].getDistributionPoint().getName().getDERObject();
                    for (int k = 0; k < names.size(); k++) {
                        DERObject ds = names.getObjectAt(k).getDERObject();
                        DERTaggedObject tag = (DERTaggedObject) ds;
                        String crlUrl = tag.getObjectParser(GeneralName.uniformResourceIdentifier, true).getDERObject().toString();
                        if (crlUrl.startsWith("http") || crlUrl.startsWith("ldap")) {
                            urllist.add(crlUrl);
                        }

                    }
                }
            }
        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
        }
        if (urllist.size() > 0) {
            url = (String[]) urllist.toArray(new String[urllist.size()]);
        }

        return url;
    }

    /**
     * Returns the location of the first access description in the authority information access
     * extension, or null when the extension is absent or cannot be parsed.
     */
    public static String retriveOCSPUrl(X509Certificate certificate) {
        String url = null;
        try {
            byte val[] = certificate.getExtensionValue(X509Extension.authorityInfoAccess.getId());
            if (val != null) {
                ASN1Object obj = X509ExtensionUtil.fromExtensionValue(val);
                AuthorityInformationAccess p = new AuthorityInformationAccess((ASN1Sequence) obj);
                DERTaggedObject ds = (DERTaggedObject) p.getAccessDescriptions()[0].getAccessLocation().getDERObject();
                url = ds.getObjectParser(GeneralName.uniformResourceIdentifier, true).getDERObject().toString();


                System.out.println(url);
            }
        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
        }
        return url;
    }

    /**
     * Posts the DER-encoded request through URLUtils and parses the reply; returns null on no
     * reply or on any download or parse error.
     */
    public static OCSPResp downloadOCSP(String urls, byte[] ocsprequest, ConfigParameter config) {
        OCSPResp ocspresp = null;
        try {

            byte[] response = URLUtils.downloadUrl(urls, ocsprequest, config, "OCSP");

            if (response != null) {
                ByteArrayInputStream ostream = new ByteArrayInputStream(response);
                ocspresp = new OCSPResp(ostream);
            }

        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
        }
        return ocspresp;
    }

    /**
     * When getCacheCRL is "S", the order is the memory cache (read only if getCrlOnMemory is "S"),
     * then the file on disk if still current, then a fresh download that refreshes both caches.
     * Otherwise the list is downloaded and parsed each time, and a failure there returns null.
     */
    public static X509CRL downloadCRL(String urls, ConfigParameter config) {
        byte[] crlres = null;
        X509CRL crl = null;
        try {

            if (config.getCacheCRL().equals("S")) {
                Digest digest = new SHA512Digest();
                digest.reset();
                byte[] result = new byte[digest.getDigestSize()];
                // The cache key comes from the URL's bytes in the platform default charset, so one
                // URL always maps to the same file name.
                digest.update(urls.getBytes(), 0, urls.getBytes().length);
                digest.doFinal(result, 0);
                String userHome = System.getProperty("user.home");
                String stdirectory = userHome + File.separator + ".arDigiSign";
                File dir = new File(stdirectory);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                String stfilename = Hex.getHex(result);



                X509CRL cachedCrl = null;
                if (config.getCrlOnMemory().equals("S")) {
                    cachedCrl = (X509CRL) crlCache.get(stfilename);

                    // an expired CRL in memory is discarded
                    if (cachedCrl != null) {
                        // A CRL counts as expired once its nextUpdate is not strictly after now.
                        if (!cachedCrl.getNextUpdate().after(new Date())) {
                            cachedCrl = null;
                        }
                    }

                }
                if (cachedCrl != null) {
                    return cachedCrl;
                }


                File crlfile = new File(stdirectory + File.separator + stfilename + ".crl");
                if (crlfile.exists()) {
                    FileInputStream fiscrl = new FileInputStream(crlfile);
                    crl = (X509CRL) EpcStore.getCf().generateCRL(fiscrl);
                    fiscrl.close();
                    // A disk copy still within its nextUpdate is also put in memory, even when
                    // getCrlOnMemory is not "S"; an outdated copy falls through to a new download.
                    if (crl.getNextUpdate().after(new Date())) {
                        crlCache.put(stfilename, crl);
                        return crl;
                    }
                }



                crlres = URLUtils.downloadUrl(urls, null, config, "CRL");

                crl = (X509CRL) EpcStore.getCf().generateCRL(new ByteArrayInputStream(crlres));
                // The fresh bytes overwrite any older file with the same name.
                crlCache.put(stfilename, crl);
                FileOutputStream fos = new FileOutputStream(crlfile);
                fos.write(crlres);
                fos.close();

            } else {
                crlres = URLUtils.downloadUrl(urls, null, config, "CRL");

                crl = (X509CRL) EpcStore.getCf().generateCRL(new ByteArrayInputStream(crlres));

            }

        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
        }
        return crl;
    }

    /**
     * Returns OK, SUSPEND or REVOKED from a verified response. Otherwise it returns a code for the
     * step that failed: disabled check, no URL, no request (-2), no response, bad signature, or
     * UNKNOW if an exception is thrown.
     */
    public static int retriveOCSPStatus(X509Certificate x509, X509Certificate cacert, Date validtime,
      ConfigParameter config) {
        int status = X509Verify.CERT_STATUS_UNKNOW;
        // Status checking runs when the setting is null or "F"; any other value returns
        // CERT_STATUS_VER_DISABLE.
        if (config.getDisableVerCertStatus() == null || config.getDisableVerCertStatus().equals("F")) {

            try {
                String urls = retriveOCSPUrl(x509);


                if (urls != null) {

                    // The request identifies the certificate by its issuer and serial number, so
                    // cacert must not be null here.
                    OCSPReq ocsprequest = generateOcspRequest(cacert, x509.getSerialNumber());


                    if (ocsprequest != null) {

                        OCSPResp ocspresp = downloadOCSP(urls, ocsprequest.getEncoded(), config);

                        if (ocspresp != null) {

                            BasicOCSPResp basicres = (BasicOCSPResp) ocspresp.getResponseObject();



                            X509Certificate certrep[] = basicres.getCerts(BouncyCastleProvider.PROVIDER_NAME);


                            boolean valsign = true;
                            // a response without certificates is signed by the CA, else by one of the certificates it carries, all issued by the CA
                            boolean signed = certrep.length == 0 && basicres.verify(cacert.getPublicKey(), BouncyCastleProvider.PROVIDER_NAME);
                            for (X509Certificate xr : certrep) {
                                try {
                                    xr.verify(cacert.getPublicKey());
                                    signed = signed || basicres.verify(xr.getPublicKey(), BouncyCastleProvider.PROVIDER_NAME);
                                } catch (Exception ex) {
                                    valsign = false;
                                    break;
                                }
                            }
                            // the response concerns the requested certificate, echoes the nonce if it carries one and is not stale
                            byte[] nonce = basicres.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
                            // Only the first single response is examined, matching the single
                            // request built by generateOcspRequest.
                            Date nextUpdate = basicres.getResponses()[0].getNextUpdate();
                            // Both nonce values are the DER octet-string encodings returned by
                            // getExtensionValue, so they are compared byte for byte; a response
                            // without a nonce passes that test.
                            valsign = valsign && signed && basicres.getResponses()[0].getCertID().equals(ocsprequest.getRequestList()[0].getCertID())
                                    && (nonce == null || Arrays.equals(nonce, ocsprequest.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId())))
                                    && (nextUpdate == null || nextUpdate.after(new Date()));

                            if (valsign) {
                                // A null certificate status is the good status in this OCSP API;
                                // any other status is cast to RevokedStatus, and a status of
                                // another type ends in the catch with UNKNOW.
                                if (basicres.getResponses()[0].getCertStatus() == null) {
                                    return X509Verify.CERT_STATUS_OK;
                                } else {
                                    RevokedStatus rstatus = (RevokedStatus) basicres.getResponses()[0].getCertStatus();
                                    // Revocation counts only if it happened before the date being
                                    // checked: revoked on day 10 and checked on day 5 gives OK.
                                    if (rstatus.getRevocationTime().before(validtime)) {
                                        // reason 6 is certificateHold
                                        if (rstatus.hasRevocationReason() && rstatus.getRevocationReason() == CRLReason.certificateHold) {
                                            return X509Verify.CERT_STATUS_SUSPEND;
                                        }
                                        return X509Verify.CERT_STATUS_REVOKED;
                                    }
                                    return X509Verify.CERT_STATUS_OK;
                                }

                            } else {
                                status = X509Verify.CERT_STATUS_OCSP_SIGNERROR;
                            }
                        } else {
                            status = X509Verify.CERT_STATUS_NETWORK_ERROR;
                        }
                    } else {
                        status = -2;
                    }

                } else {
                    status = X509Verify.CERT_STATUS_EXTENSION_NOTFOUND;
                }
            } catch (Exception ex) {
                PellaVelLogger.get().error(null, ex);
            }
        } else {
            status = X509Verify.CERT_STATUS_VER_DISABLE;
        }
        return status;
    }

    /**
     * Builds a single-certificate request whose CertificateID hashes the issuer's name and key
     * with SHA-1. Returns null if generation throws an OCSPException, which the caller maps to -2.
     */
    public static OCSPReq generateOcspRequest(X509Certificate issuerCert, BigInteger serialNumber) {
        OCSPReqGenerator gen;
        gen = new OCSPReqGenerator();


        OCSPReq ocspRequest = null;
        try {
            CertificateID certId = new CertificateID(CertificateID.HASH_SHA1, issuerCert, serialNumber);
            gen.addRequest(certId);


            // The nonce is the current time in milliseconds, encoded as a minimal two's-complement
            // byte array and added as a non-critical extension.
            BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

            Vector oids = new Vector();
            Vector values = new Vector();
            oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));
            gen.setRequestExtensions(new X509Extensions(oids, values));


            ocspRequest = gen.generate();
        } catch (OCSPException ocspe) {
        }

        return ocspRequest;

    }

    public static int getReasonCode(X509CRLEntry entry) {
        byte reasonCode = 1;

        try {
            byte[] reasonCodeExtensionValue = entry.getExtensionValue("2.5.29.21");
            // Five bytes are the octet-string wrapper (tag and length) around a DER ENUMERATED
            // (tag, length, value), so index 4 holds the one-byte reason value.
            if (reasonCodeExtensionValue != null && reasonCodeExtensionValue.length == 5) {
                if (reasonCodeExtensionValue[4] == 6) {
                    reasonCode = reasonCodeExtensionValue[4];
                } else {
                    reasonCode = 1;
                }
            }
        } catch (Exception ex) {
            PellaVelLogger.get().error(null, ex);
        }

        return reasonCode;
    }

    /**
     * Tries each distribution point URL until a CRL downloads, then checks its signature and
     * nextUpdate and looks up the certificate. autocert selects the certificate's own key instead
     * of the CA's for the signature check.
     */
    public static int retriveCRLStatus(X509Certificate x509, X509Certificate cacert,
      Date validTime, ConfigParameter config, boolean autocert) {

        int status = X509Verify.CERT_STATUS_UNKNOW;

        if (config.getDisableVerCertStatus() == null || config.getDisableVerCertStatus().equals("F")) {





            String urls[] = retriveCRLUrl(x509);

            if (urls != null) {
                System.out.println(urls);
                X509CRL x509crl = null;


                for (int i = 0; i < urls.length; i++) {
                    String urlsrep = urls[i];
                    logger.info("Url CRL:" + urlsrep);
                    // When a CRL proxy is configured, each URL is rewritten to the proxy's
                    // crlproxy endpoint with the local address and the original URL as query
                    // parameters; if this fails, the original URL is used as it stands.
                    if (config.getCrlProxy() != null && !config.getCrlProxy().equals("")) {
                        Socket s = null;
                        try {
                            String proxyhost = config.getCrlProxy();
                            // The port defaults to 80 when the setting is empty or not a number,
                            // e.g. "abc" gives 80.
                            int port = 80;
                            if (config.getCrlProxyPort() != null && !config.getCrlProxyPort().equals("")) {
                                try {
                                    port = Integer.parseInt(config.getCrlProxyPort());
                                } catch (Exception ex) {
                                    port = 80;
                                }
                            }

                            // The socket is opened only to learn which local address reaches the
                            // proxy, and it is closed in the finally block.
                            s = new Socket(proxyhost, port);
                            
                            System.out.println(s.getLocalAddress().getHostAddress());
                            // The URL is decoded and then encoded again, so an already-encoded URL
                            // is not encoded twice inside the query string.
                            String prourl = URLEncoder.encode(URLDecoder.decode(urlsrep,"UTF-8"),"UTF-8");
                            String prouip = URLEncoder.encode(s.getLocalAddress().getHostAddress(),"UTF-8");
                            urlsrep = new URI("http://"+proxyhost+":"+port+"/crlproxy/crlproxy?hostname="+prouip+"&uri="+prourl).toString();
                            logger.info("Url Proxy:"+urlsrep);
                        } catch (Exception ex) {
                            Logger.getLogger(X509Utils.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            if (s != null) {
                                try {
                                    s.close();
                                } catch (IOException ex) {
                                    Logger.getLogger(X509Utils.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }


                    }
                    // The first URL that yields a parsed CRL ends the loop; if every URL fails,
                    // x509crl stays null and NETWORK_ERROR is returned.
                    x509crl = downloadCRL(urlsrep, config);
                    if (x509crl != null) {
                        break;
                    }
                }


                if (x509crl != null) {

                    boolean valid = false;
                    try {
                        // A failed signature check is swallowed here and reported as
                        // CERT_STATUS_CRL_SIGNERROR.
                        if (autocert) {
                            x509crl.verify(x509.getPublicKey());
                        } else {
                            x509crl.verify(cacert.getPublicKey());
                        }

                        valid = true;
                    } catch (Exception ex) {
                    }

                    if (valid) {

                        // The CRL is usable only if its nextUpdate is strictly after the date
                        // being checked; otherwise CRL_EXPIRED is returned.
                        if (x509crl.getNextUpdate().compareTo(validTime) > 0) {

                            X509CRLEntry ce = x509crl.getRevokedCertificate(x509);
                            if (ce == null) {
                                return X509Verify.CERT_STATUS_OK;
                            } else {
                                // An entry revoked after the date being checked still gives OK; an
                                // earlier revocation returns the value from getReasonCode, 6 or 1.
                                if (ce.getRevocationDate().after(validTime)) {
                                    return X509Verify.CERT_STATUS_OK;
                                } else {
                                    return getReasonCode(ce);
                                }
                            }
                        } else {
                            status = X509Verify.CERT_STATUS_CRL_EXPIRED;
                        }

                    } else {
                        status = X509Verify.CERT_STATUS_CRL_SIGNERROR;
                    }

                } else {
                    status = X509Verify.CERT_STATUS_NETWORK_ERROR;
                }

            } else {
                status = X509Verify.CERT_STATUS_EXTENSION_NOTFOUND;
            }

        } else {
            status = X509Verify.CERT_STATUS_VER_DISABLE;
        }
        return status;
    }

}
