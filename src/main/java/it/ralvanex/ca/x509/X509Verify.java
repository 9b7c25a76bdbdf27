/*
 * Wraps one X.509 certificate and reads data out of it. The constructor collects the subject name
 * attributes, the names of the key usage bits that are set, the certificate policy ids with their
 * user notice texts, and a marker for a signature algorithm other than the expected one. The
 * qualified statement accessors parse the qualified statements extension again on every call
 * through readExtension, and the SSCD and compliance checks are built on the list of statement
 * ids. Callers set the root, signature and time flags and the revocation statuses through setters,
 * and isValid and isQualified combine them with the compliance statement.
 */
package it.ralvanex.ca.x509;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;

/**
 * Holds the parsed certificate data plus verification results that callers record on it, so that
 * one instance can be passed around as the outcome of checking a certificate.
 */
public class X509Verify
{
    /**
     * The three validity flags start false and change only through their setters; the constructor
     * never computes them.
     */
    private boolean validRoot;
    private boolean validSign;
    private boolean validTime;
    private X509Certificate cert;
    /**
     * Stores one of the CERT_STATUS_* codes; the constructor sets it to CERT_STATUS_UNKNOW, while
     * crlStatus and ocspStatus keep Java's default 0, which equals CERT_STATUS_OK, until a setter
     * changes them.
     */
    private int certStatus;
    private int crlStatus;
    private int ocspStatus;
    private String publicAlias;
    /**
     * Wrapper for the issuing root certificate, if a caller attaches one; the constructor leaves
     * it null.
     */
    private X509Verify root;
    /**
     * Scope values for isValid: CERT_SCOPE_TSA skips the compliance check, and any other value,
     * CERT_SCOPE_SIGNATURE included, requires it.
     */
    public static final int CERT_SCOPE_TSA = 0;
    public static final int CERT_SCOPE_SIGNATURE = 1;
    /**
     * Revocation and check outcome codes; negative values mean the status could not be
     * established, 0 means good, positive values mean revoked or suspended.
     */
    public static final int CERT_STATUS_VER_DISABLE = -7;
    public static final int CERT_STATUS_OCSP_SIGNERROR = -6;
    public static final int CERT_STATUS_CRL_SIGNERROR = -5;
    public static final int CERT_STATUS_CRL_EXPIRED = -4;
    public static final int CERT_STATUS_NETWORK_ERROR = -3;
    public static final int CERT_STATUS_EXTENSION_NOTFOUND = -2;
    public static final int CERT_STATUS_UNKNOW = -1;
    public static final int CERT_STATUS_OK = 0;
    public static final int CERT_STATUS_REVOKED = 1;
    public static final int CERT_STATUS_SUSPEND = 6;
    /**
     * Maps upper-cased, trimmed subject attribute types to their trimmed values, for example "CN"
     * to the common name; toString reads it.
     */
    private HashMap attrs;
    private List keyUsage;
    private List userNotices;
    private List policies;
    /**
     * Holds the signature algorithm OID when the constructor flags the certificate, otherwise the
     * empty string.
     */
    private String oldAlgorithm;
    
    @Override
    public boolean equals(final Object obj) {
        // Two wrappers are equal when their certificates are equal, whatever their statuses and
        // flags hold.
        boolean eq = false;
        if (obj instanceof X509Verify) {
            final X509Verify verify = (X509Verify)obj;
            eq = this.getCert().equals(verify.getCert());
        }
        return eq;
    }
    
    public String getOldalgorith() {
        return this.oldAlgorithm;
    }
    
    public void setOldalgorith(final String oldAlgorithm) {
        this.oldAlgorithm = oldAlgorithm;
    }
    
    public List getPolicies() {
        return this.policies;
    }
    
    public void setPolicies(final List policies) {
        this.policies = policies;
    }
    
    public List getUsernotices() {
        return this.userNotices;
    }
    
    public void setUsernotices(final List usernotices) {
        this.userNotices = usernotices;
    }
    
    public X509Verify getRoot() {
        return this.root;
    }
    
    public void setRoot(final X509Verify root) {
        this.root = root;
    }
    
    /**
     * Each parsing step is in its own try block, so a malformed qualified statements or policies
     * extension is logged and the object is still built with whatever was gathered before the
     * failure.
     */
    public X509Verify(final X509Certificate x509Cert) {
        this.root = null;
        this.attrs = new HashMap();
        this.keyUsage = new ArrayList();
        this.userNotices = new ArrayList();
        this.policies = new ArrayList();
        this.oldAlgorithm = "";
        this.certStatus = CERT_STATUS_UNKNOW;
        this.validRoot = false;
        this.validSign = false;
        this.validTime = false;
        this.cert = x509Cert;
        String dn;
        // Attributes are read only when the DN holds a comma, so a subject with a single RDN
        // leaves attrs empty and toString falls back to the full DN.
        if ((dn = x509Cert.getSubjectDN().getName()).indexOf(",") != -1) {
            final String[] keywords = dn.split(",");
            this.attrs.clear();
            for (int i = 0; i < keywords.length; ++i) {
                // A '+' marks a multi-valued RDN, so each part is stored as its own attribute. For
                // "CN=Test User+SERIALNUMBER=X1, C=IT" this gives CN=Test User, SERIALNUMBER=X1
                // and C=IT; when a type repeats, the later value replaces the earlier one in the
                // map.
                if (keywords[i].indexOf("+") != -1) {
                    final String[] keywords2 = keywords[i].split("\\+");
                    for (int j = 0; j < keywords2.length; ++j) {
                        if (keywords2[j].indexOf("=") != -1) {
                            PellaVelLogger.get().info(new StringBuilder("Nome ").append(keywords2[j]).toString());
                            final String[] tmp = keywords2[j].split("=");
                            this.attrs.put(tmp[0].toUpperCase().trim(), tmp[1].trim());
                        }
                    }
                }
                else if (keywords[i].indexOf("=") != -1) {
                    PellaVelLogger.get().info(new StringBuilder("Nome ").append(keywords[i]).toString());
                    final String[] tmp = keywords[i].split("=");
                    this.attrs.put(tmp[0].toUpperCase().trim(), tmp[1].trim());
                }
            }
        }
        // The key usage array uses the bit order of the X.509 KeyUsage extension, so index 0 is
        // digitalSignature and index 8 is decipherOnly. keyUsage lists the names of the set bits
        // in that order.
        if (x509Cert.getKeyUsage() != null) {
            if (x509Cert.getKeyUsage()[0]) {
                this.keyUsage.add("digitalSignature");
            }
            if (x509Cert.getKeyUsage()[1]) {
                this.keyUsage.add("nonRepudiation");
            }
            if (x509Cert.getKeyUsage()[2]) {
                this.keyUsage.add("keyEncipherment");
            }
            if (x509Cert.getKeyUsage()[3]) {
                this.keyUsage.add("dataEncipherment");
            }
            if (x509Cert.getKeyUsage()[4]) {
                this.keyUsage.add("keyAgreement");
            }
            if (x509Cert.getKeyUsage()[5]) {
                this.keyUsage.add("keyCertSign");
            }
            if (x509Cert.getKeyUsage()[6]) {
                this.keyUsage.add("cRLSign");
            }
            if (x509Cert.getKeyUsage()[7]) {
                this.keyUsage.add("encipherOnly");
            }
            if (x509Cert.getKeyUsage()[8]) {
                this.keyUsage.add("decipherOnly");
            }
        }
        try {
            // The value read here and all the accessor results below are only logged. An
            // IOException from any of them skips the remaining log lines but does not stop
            // construction.
            final DERObject obj = this.readExtension(X509Extension.qCStatements.getId());
            PellaVelLogger.get().info(new StringBuilder().append(obj).toString());
            PellaVelLogger.get().info(new StringBuilder("Authorities").append(this.getQcStatementAuthorities()).toString());
            PellaVelLogger.get().info(new StringBuilder("Limit").append(this.getQcStatementValueLimit()).toString());
            PellaVelLogger.get().info(new StringBuilder("SSCD").append(this.isSSCD()).toString());
            PellaVelLogger.get().info(new StringBuilder("Compliance").append(this.isComplians()).toString());
            PellaVelLogger.get().info(new StringBuilder("Retention ").append(this.getQcStatementRetention()).toString());
            PellaVelLogger.get().info(new StringBuilder("Policy1 ").append(this.getCertificatePolicyId(0)).toString());
            PellaVelLogger.get().info(new StringBuilder("Policy1 ").append(this.getCertificatePolicyId(1)).toString());
            PellaVelLogger.get().info(new StringBuilder("Policy1 ").append(this.getCertificatePolicyId(2)).toString());
        }
        catch (IOException ex) {
            PellaVelLogger.get().error(null, ex);
        }
        try {
            DERObject policiesExtension;
            if ((policiesExtension = this.readExtension(X509Extension.certificatePolicies.getId())) != null) {
                // readExtension has already removed the OCTET STRING wrapper, so the result is
                // re-encoded and read back to get the outer sequence of PolicyInformation entries.
                final ASN1Sequence cps = (ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(policiesExtension.getDEREncoded())).readObject();
                for (int i = 0; i < cps.size(); ++i) {
                    final PolicyInformation policy = new PolicyInformation((ASN1Sequence)cps.getObjectAt(i));
                    // Every policy id is added in extension order, whether or not it has
                    // qualifiers, so policies lines up with the sequence that
                    // getCertificatePolicyId indexes.
                    this.policies.add(policy.getPolicyIdentifier().getId());
                    if (policy.getPolicyQualifiers() != null) {
                        for (int j = 0; j < policy.getPolicyQualifiers().size(); ++j) {
                            final DEREncodable qualifier = policy.getPolicyQualifiers().getObjectAt(j);
                            if (qualifier instanceof ASN1Sequence) {
                                final DEREncodable qualifierId = ((ASN1Sequence)qualifier).getObjectAt(0);
                                // only user notice qualifiers carry an explicit text
                                if (!qualifierId.toString().equals("1.3.6.1.5.5.7.2.2")) {
                                    continue;
                                }
                                // The qualifier's second element is taken as the UserNotice
                                // sequence, and its explicit text is kept in userNotices.
                                final UserNotice unotice = new UserNotice((ASN1Sequence)((ASN1Sequence)qualifier).getObjectAt(1));
                                this.userNotices.add(unotice.getExplicitText().getString());
                                System.out.println(unotice.getExplicitText().getString());
                            }
                        }
                    }
                }
            }
            else {
                PellaVelLogger.get().info("Nessun policy trovato");
            }
        }
        catch (Exception ex2) {
            PellaVelLogger.get().error(null, ex2);
        }
        // The cut-off date is parsed with this pattern in the JVM's default time zone.
        final SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // certificates issued after the cut-off date without SHA256withRSA are flagged
            if (!x509Cert.getSigAlgOID().equals("1.2.840.113549.1.1.11") && x509Cert.getNotBefore().after(dataFormat.parse("2010-08-30 23:59:59"))) {
                this.oldAlgorithm = x509Cert.getSigAlgOID();
                PellaVelLogger.get().info(new StringBuilder("Old algorith").append(this.oldAlgorithm).toString());
            }
        }
        catch (ParseException ex3) {
            PellaVelLogger.get().error(null, ex3);
        }
    }
    
    /**
     * Parses the policies extension from the raw bytes on every call and returns the OID of the
     * entry at zero-based index i. For a certificate with three policies, i=2 returns the third
     * OID and i=3 returns null; an absent extension also gives null.
     */
    public String getCertificatePolicyId(final int i) throws IOException {
        final byte[] tmp;
        if ((tmp = this.cert.getExtensionValue(X509Extension.certificatePolicies.getId())) == null) {
            return null;
        }
        final DERObject derObject = new ASN1InputStream(new ByteArrayInputStream(tmp)).readObject();
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so it is
        // unwrapped before the inner sequence is read.
        final DEROctetString oct = (DEROctetString)derObject;
        final ASN1Sequence cps = (ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
        if (cps.size() < i + 1) {
            return null;
        }
        final PolicyInformation policy = new PolicyInformation((ASN1Sequence)cps.getObjectAt(i));
        return policy.getPolicyIdentifier().getId();
    }
    
    /**
     * Only checks whether the extension is present; its contents are not validated here.
     */
    public boolean hasQcStatement() throws IOException {
        final DERObject qcSt;
        if ((qcSt = this.readExtension(X509Extension.qCStatements.getId())) == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the statement OIDs in extension order, skipping statements without an id. The list
     * is empty, never null, when the extension is missing, which lets isSSCD and isComplians
     * simply iterate.
     */
    public Collection getQcStatementIds() throws IOException {
        final ArrayList ids = new ArrayList();
        final DERObject qcSt;
        if ((qcSt = this.readExtension(X509Extension.qCStatements.getId())) == null) {
            return ids;
        }
        final ASN1Sequence seq = (ASN1Sequence)qcSt;
        for (int i = 0; i < seq.size(); ++i) {
            final QCStatement statement = QCStatement.getInstance(seq.getObjectAt(i));
            final DERObjectIdentifier oid;
            if ((oid = statement.getStatementId()) != null) {
                ids.add(oid.getId());
            }
        }
        return ids;
    }
    
    public boolean isSSCD() {
        boolean isSSCD = false;
        try {
            final Iterator iterator = this.getQcStatementIds().iterator();
            while (iterator.hasNext()) {
                // The assignment in the condition leaves the flag true only when the loop breaks
                // on a match. If the list ends without a match, the last comparison was false, so
                // the result is false.
                if (isSSCD = ((String)iterator.next()).equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId())) {
                    break;
                }
            }
        }
        catch (IOException ex) {
            PellaVelLogger.get().error(null, ex);
        }
        return isSSCD;
    }
    
    /**
     * Works like isSSCD but looks for the ETSI compliance statement; isQualified and the signature
     * scope of isValid depend on it.
     */
    public boolean isComplians() {
        boolean isComplians = false;
        try {
            final Iterator iterator = this.getQcStatementIds().iterator();
            while (iterator.hasNext()) {
                if (isComplians = ((String)iterator.next()).equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId())) {
                    break;
                }
            }
        }
        catch (IOException ex) {
            PellaVelLogger.get().error(null, ex);
        }
        return isComplians;
    }
    
    /**
     * Returns the retention period of the first retention statement that has statement info, as a
     * decimal string, for example "20". It returns null when the extension, such a statement or
     * its info is missing.
     */
    public String getQcStatementRetention() throws IOException {
        final DERObject qcSt;
        if ((qcSt = this.readExtension(X509Extension.qCStatements.getId())) == null) {
            return null;
        }
        final ASN1Sequence seq = (ASN1Sequence)qcSt;
        DERInteger retentionPeriod = null;
        for (int i = 0; i < seq.size(); ++i) {
            final QCStatement statement = QCStatement.getInstance(seq.getObjectAt(i));
            final DERObjectIdentifier oid;
            if ((oid = statement.getStatementId()) != null && oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod)) {
                final ASN1Encodable info = statement.getStatementInfo();
                if (info != null) {
                    retentionPeriod = DERInteger.getInstance(info);
                    break;
                }
            }
        }
        if (retentionPeriod == null) {
            return null;
        }
        return new StringBuilder().append(retentionPeriod.getValue()).toString();
    }
    
    /**
     * Finds the first limit-value statement with info and formats it as amount times ten to the
     * exponent, followed by the alphabetic currency code. For amount 5, exponent 4 and currency
     * EUR the result is "50000 EUR".
     */
    public String getQcStatementValueLimit() throws IOException {
        final String s = null;
        final DERObject qcSt;
        if ((qcSt = this.readExtension(X509Extension.qCStatements.getId())) == null) {
            return null;
        }
        final ASN1Sequence seq = (ASN1Sequence)qcSt;
        MonetaryValue monetaryValue = null;
        for (int i = 0; i < seq.size(); ++i) {
            final QCStatement statement = QCStatement.getInstance(seq.getObjectAt(i));
            final DERObjectIdentifier oid;
            if ((oid = statement.getStatementId()) != null && oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue)) {
                final ASN1Encodable info = statement.getStatementInfo();
                if (info != null) {
                    monetaryValue = MonetaryValue.getInstance(info);
                    break;
                }
            }
        }
        if (monetaryValue != null) {
            final BigInteger amount = monetaryValue.getAmount();
            final BigInteger exp = monetaryValue.getExponent();
            // The exponent is narrowed to int, and the amount and multiplier are multiplied as
            // longs rather than as BigIntegers.
            final BigInteger multiplier = BigInteger.valueOf(10L).pow(exp.intValue());
            final long value = amount.longValue() * multiplier.longValue();
            if (value < 0L) {
                PellaVelLogger.get().error("ETSI LimitValue amount is < 0.");
            }
            final String currencyText = monetaryValue.getCurrency().getAlphabetic();
            if (currencyText == null) {
                PellaVelLogger.get().error("ETSI LimitValue amount is null");
            }
            // A negative value or a missing alphabetic currency is logged above and gives null
            // here instead of a partial string.
            return (value >= 0L && currencyText != null) ? (value + " " + currencyText) : null;
        }
        return s;
    }
    
    /**
     * Takes the name registration authorities from the first PKIX QC syntax v1 or v2 statement
     * that has semantics information and joins their printable forms with ", ". It returns null
     * when there is no such statement, no authorities, or nothing printable.
     */
    public String getQcStatementAuthorities() throws IOException {
        final String s = null;
        final DERObject qcSt;
        if ((qcSt = this.readExtension(X509Extension.qCStatements.getId())) == null) {
            return null;
        }
        final ASN1Sequence seq = (ASN1Sequence)qcSt;
        SemanticsInformation semanticsInformation = null;
        for (int i = 0; i < seq.size(); ++i) {
            final QCStatement statement = QCStatement.getInstance(seq.getObjectAt(i));
            final DERObjectIdentifier oid;
            if ((oid = statement.getStatementId()) != null && (oid.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v1) || oid.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2))) {
                final ASN1Encodable info = statement.getStatementInfo();
                if (info != null) {
                    semanticsInformation = SemanticsInformation.getInstance(info);
                    break;
                }
            }
        }
        if (semanticsInformation != null) {
            final GeneralName[] names;
            if ((names = semanticsInformation.getNameRegistrationAuthorities()) == null) {
                return null;
            }
            final StringBuffer authoritiesStringBuffer = new StringBuffer();
            for (int i = 0; i < names.length; ++i) {
                final GeneralName generalName = names[i];
                if (authoritiesStringBuffer.length() != 0) {
                    authoritiesStringBuffer.append(", ");
                }
                final String gName;
                // getGeneralNameString returns null for name types it does not render, and those
                // names add no text of their own.
                if ((gName = getGeneralNameString(generalName.getTagNo(), generalName.getName())) != null) {
                    authoritiesStringBuffer.append(gName);
                }
            }
            String x;
            if (authoritiesStringBuffer.length() > 0) {
                x = authoritiesStringBuffer.toString();
            }
            else {
                x = s;
            }
            return x;
        }
        return s;
    }
    
    /**
     * Renders one GeneralName as "type=value" for RFC 822 names, DNS names and URIs, a fixed text
     * for IP addresses, and "upn=..." for otherName entries of the user principal name type. Any
     * other tag, or any other otherName type, returns null.
     */
    public static String getGeneralNameString(final int tag, final DEREncodable name) throws IOException {
        String text = null;
        switch (tag) {
            case GeneralName.rfc822Name: {
                text = "rfc822name=" + DERIA5String.getInstance(name).getString();
                break;
            }
            case GeneralName.dNSName: {
                text = "dNSName=" + DERIA5String.getInstance(name).getString();
                break;
            }
            case GeneralName.iPAddress: {
                ASN1OctetString.getInstance(name);
                text = "iPAddress=Errore non implementato";
                break;
            }
            case GeneralName.uniformResourceIdentifier: {
                text = "uniformResourceIdentifier=" + DERIA5String.getInstance(name).getString();
                break;
            }
            case GeneralName.otherName: {
                // The otherName is re-encoded and parsed again to get a plain sequence of a type
                // OID and a tagged value.
                final byte[] objEncoded = name.getDERObject().getEncoded();
                final DERObject obj = new ASN1InputStream(new ByteArrayInputStream(objEncoded)).readObject();
                final ASN1Sequence seq = ASN1Sequence.getInstance(obj);
                String txt = null;
                if (seq != null) {
                    final DERObjectIdentifier oid = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
                    // Microsoft user principal name
                    if (oid.getId().equals("1.3.6.1.4.1.311.20.2.3")) {
                        // The value sits inside an explicit tag, so the inner object is unwrapped
                        // before it is read as a UTF8String.
                        final ASN1TaggedObject otherName = (ASN1TaggedObject)seq.getObjectAt(1);
                        final DERUTF8String utf8 = DERUTF8String.getInstance(otherName.getObject());
                        txt = utf8.getString();
                    }
                }
                if (txt != null) {
                    text = "upn=" + txt;
                    break;
                }
                break;
            }
        }
        return text;
    }
    
    // Returns the extension content with its OCTET STRING wrapper removed
    private DERObject readExtension(final String extensionName) throws IOException {
        // A null certificate, possible after setCert(null), makes every qualified statement
        // accessor behave as if the extension were absent.
        if (this.cert == null) {
            return null;
        }
        final byte[] bytes;
        if ((bytes = this.cert.getExtensionValue(extensionName)) == null) {
            return null;
        }
        // Two passes are needed: the first reads the OCTET STRING that getExtensionValue returns,
        // and the second parses the extension's own DER content from its octets.
        final ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
        final ASN1OctetString octs = (ASN1OctetString)aIn.readObject();
        final ASN1InputStream aIn2 = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
        return aIn2.readObject();
    }
    
    public HashMap getAttrs() {
        return this.attrs;
    }
    
    public void setAttrs(final HashMap attrs) {
        this.attrs = attrs;
    }
    
    public List getKeyusage() {
        return this.keyUsage;
    }
    
    public void setKeyusage(final List keyusage) {
        this.keyUsage = keyusage;
    }
    
    public String getPublicAlias() {
        return this.publicAlias;
    }
    
    public void setPublicAlias(final String publicAlias) {
        this.publicAlias = publicAlias;
    }
    
    public int getCrlstatus() {
        return this.crlStatus;
    }
    
    public void setCrlstatus(final int crlstatus) {
        this.crlStatus = crlstatus;
    }
    
    public int getOcspstatus() {
        return this.ocspStatus;
    }
    
    public void setOcspstatus(final int ocspstatus) {
        this.ocspStatus = ocspstatus;
    }
    
    public boolean isValidtime() {
        return this.validTime;
    }
    
    public void setValidtime(final boolean validtime) {
        this.validTime = validtime;
    }
    
    public int getCertstatus() {
        return this.certStatus;
    }
    
    public void setCertstatus(final int certstatus) {
        this.certStatus = certstatus;
    }
    
    public X509Certificate getCert() {
        return this.cert;
    }
    
    public void setCert(final X509Certificate cert) {
        this.cert = cert;
    }
    
    public boolean isValidroot() {
        return this.validRoot;
    }
    
    public void setValidroot(final boolean validroot) {
        this.validRoot = validroot;
    }
    
    public boolean isValidsign() {
        return this.validSign;
    }
    
    public void setValidsign(final boolean validsign) {
        this.validSign = validsign;
    }
    
    @Override
    public String toString() {
        String text;
        // Index 1 is the nonRepudiation bit. Signing certificates prefer a pseudonym, then "given
        // name surname", then CN, and the full subject DN comes last. Other certificates use CN,
        // or the DN when CN is missing.
        if (this.cert.getKeyUsage() != null && this.cert.getKeyUsage()[1]) {
            if (this.attrs.get("PSEUDONYM") != null) {
                text = (String)this.attrs.get("PSEUDONYM");
            }
            else if (this.attrs.get("GIVENNAME") != null && this.attrs.get("SURNAME") != null) {
                text = ((String)this.attrs.get("GIVENNAME")).concat(" ").concat((String)this.attrs.get("SURNAME"));
            }
            else {
                text = (String)this.attrs.get("CN");
                if (text == null) {
                    text = this.cert.getSubjectDN().getName();
                }
            }
        }
        else {
            text = (String)this.attrs.get("CN");
            if (text == null) {
                text = this.cert.getSubjectDN().getName();
            }
        }
        return text;
    }
    
    /**
     * A certificate counts as qualified only when nonRepudiation is the only key usage bit set
     * among the first nine, the compliance statement is present, and a caller has marked the root
     * valid.
     */
    public boolean isQualified() {
        final boolean qualified = this.cert.getKeyUsage() != null && this.cert.getKeyUsage()[1] && !this.cert.getKeyUsage()[0] && !this.cert.getKeyUsage()[2] && !this.cert.getKeyUsage()[3] && !this.cert.getKeyUsage()[4] && !this.cert.getKeyUsage()[5] && !this.cert.getKeyUsage()[6] && !this.cert.getKeyUsage()[7] && !this.cert.getKeyUsage()[8];
        return qualified && this.isComplians() && this.isValidroot();
    }
    
    /**
     * Reads only flags set earlier through the setters, so a caller that never sets the time, root
     * and signature flags always gets false.
     */
    public boolean isValid(final int scope) {
        final boolean valid;
        if (scope == CERT_SCOPE_TSA) {
            valid = (this.isValidtime() && this.isValidroot() && this.isValidsign());
        }
        else {
            valid = (this.isValidtime() && this.isValidroot() && this.isComplians() && this.isValidsign());
        }
        return valid;
    }
}
