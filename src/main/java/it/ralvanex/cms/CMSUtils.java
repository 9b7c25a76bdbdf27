/*
 * Builds and edits CMS signed envelopes with CAdES attributes, verifies them with their
 * countersignatures and timestamps, encrypts files into enveloped data, and opens a CNS session
 * with a signed token. New envelopes come from BouncyCastle generators. Adding signers,
 * countersignatures and marks instead reopens a file with BASE64Utils.openfile, locates nodes in
 * the returned BER tree, appends children and writes the tree back with
 * BerUtils.saveObjectPointer. Verification runs extractContentDigest, readCertificates,
 * verifySigners and verifyCounterSignatures, which number signers depth-first. findSignerPointer
 * and findSignerIndex repeat that numbering, so a Signer obtained by verifying a file identifies
 * the node to countersign or timestamp in that same file. File outputs are written under a
 * ".parted" name and renamed onto the target when complete, and checked exceptions leave through
 * sneakyThrow.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.base64.BASE64Utils;
import it.ralvanex.ca.base64.SecureOpen;
import it.ralvanex.ca.ber.BerObjectPointer;
import it.ralvanex.ca.ber.BerUtils;
import it.ralvanex.ca.error.FileFormatException;
import it.ralvanex.ca.provider.remotesign.ASUtils;
import it.ralvanex.ca.provider.remotesign.CNSSession;
import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.stream.FileImageInputStream;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

/**
 * All members are static; the logger and the signing-time format are the only fields, and every
 * call shares them.
 */
public class CMSUtils 
{

private static final org.slf4j.Logger logger = PellaVelLogger.get() ;

/**
 * Pattern that every caller-supplied signingTime string must follow; no zone is set on the format,
 * so the text is read in the JVM default time zone.
 */
private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss") ;

/**
 * Turns the caller's signingTime text into a CMS Time. Null yields the current moment, and text
 * that does not match the pattern fails with ParseException, which the signing methods rethrow
 * through sneakyThrow.
 */
private static Time parseSigningTime(String signingTime) throws ParseException
{
    Time aRet ;
    
    if (signingTime != null)
    {
        aRet = new Time(dateFormat.parse(signingTime)) ;
    }
    else
    {
        aRet = new Time(new Date()) ;
    }
  
    return aRet ;
}

/**
 * File front end for the streaming signer. The envelope is written to filenameOUT plus ".parted"
 * and renamed onto filenameOUT only after signing has returned, so an existing output is replaced
 * only by a finished envelope. Checked exceptions such as FileNotFoundException escape unchanged
 * without a throws clause.
 */
public static void createCadesSignature ( String filename , String filenameOUT, X509Certificate cert , PrivateKey key, String provider,
        								  boolean isdetached, String signingTime)
{
  try
  {
    FileInputStream fin = new FileInputStream(filename);
    FileOutputStream fos = new FileOutputStream(filenameOUT+".parted");
    try
    {    
        createCadesSignature(fin, fos, cert, key, provider, isdetached, signingTime);
        fos.close();
        fos=null;
        fin.close();
        fin=null;

        // Both streams are closed before the rename so it works on a flushed, released file. An
        // existing target is deleted first because File.renameTo is not guaranteed to replace an
        // existing file.
        File fin1 = new File(filenameOUT);
        File fin2 = new File(filenameOUT + ".parted");
        if (fin1.exists())
        {
            fin1.delete();
        }
        fin2.renameTo(fin1);
	}
	catch (Exception e)
    {
		
        // On failure both streams are closed and the partial file is removed before the exception
        // is logged and rethrown.
        if(fos!=null)
        {
            fos.close();
            fos=null;
        }
        if(fin!=null)
        {
            fin.close();
            fin=null;
        }
        
        File fin1 = new File(filenameOUT + ".parted");
       
        if (fin1.exists())
        {
            fin1.delete();
        }
        
        PellaVelLogger.get().error(null, e);
        throw e;
    }
    finally
    {
        // Runs on both paths. After a successful rename the partial name no longer exists, so this
        // delete only acts when signing or the rename did not complete.
        if(fos!=null)
        {
        	fos.close();
        	fos=null;
        }
        File fin1 = new File(filenameOUT + ".parted");
        if (fin1.exists())
        {
            fin1.delete();
        }
    }
  }
  catch (Throwable e)
  {
    throw sneakyThrow(e);
  }
}

/**
 * Streams a CAdES signature over infile into fbaos. The signed attributes are signingCertificateV2
 * and signingTime, the signer uses SHA-256 with RSA through the named provider, and the
 * certificate set holds only the signer's certificate. When isdetached is false the data is
 * carried inside the envelope; otherwise only the signature structure is written. infile is not
 * closed here.
 */
public static void createCadesSignature(InputStream infile, OutputStream fbaos, X509Certificate cert, PrivateKey pk, String provider,
        boolean isdetached, String signingTime)
{

    try
    {
        // 64000-byte copy buffer; the data passes through it chunk by chunk, so the input size is
        // not limited by it.
        byte[] buf = new byte[64000];

        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();

        // Binds the signature to this exact certificate through its SHA-256 hash plus its issuer
        // and serial number.
        SigningCertificateV2 sv2 = buildSigningCertificateV2(cert);

        Hashtable attrSignedDataTimeStamp = new Hashtable();
        Attribute sv2Attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(sv2));
        attrSignedDataTimeStamp.put(sv2Attribute.getAttrType(), sv2Attribute);
        
        // signingTime
        Attribute stattr = new Attribute(CMSAttributes.signingTime, new DERSet(parseSigningTime(signingTime)));
        // The Hashtable is keyed by attribute type, so each type appears at most once in the
        // resulting AttributeTable.
        attrSignedDataTimeStamp.put(stattr.getAttrType(), stattr); 
        AttributeTable signedAttribute = new AttributeTable(attrSignedDataTimeStamp);

        // The provider name selects the JCA provider that must be able to use the private key for
        // SHA-256 with RSA.
        gen.addSigner(pk, cert, PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
                CMSSignedDataStreamGenerator.DIGEST_SHA256, signedAttribute, null, provider);
        
        gen.addCertificatesAndCRLs(buildCertStore(cert));
        OutputStream dataOut;
        
        // The first chunk is read before the generator is opened, so a read failure on the input
        // happens before any envelope bytes reach fbaos.
        int read = infile.read(buf);
        
        // The encapsulation flag is the inverse of isdetached: true embeds the data as eContent.
        dataOut = gen.open(fbaos, !isdetached);

        while (read != -1)
        {
            dataOut.write(buf, 0, read);
            read = infile.read(buf);
        }

        // Closing the data stream is what completes the envelope, because the signer info and
        // signature value are written at this point; without it the output stays truncated.
        dataOut.close();
    }
    catch (Exception e)
    {
        PellaVelLogger.get().error(null, e);
        // Logged, then rethrown as the original exception type.
        throw sneakyThrow(e);
    }
}


/**
 * Uses the same signed attributes and algorithms as the streaming signer, but builds the whole
 * SignedData in memory and writes it in DER form. The output follows the same scheme of a
 * ".parted" file renamed onto filenameOUT, with the partial file removed on failure.
 */
public static void createCadesSignatureDER(String filename, String filenameOUT, X509Certificate cert, PrivateKey key, String provider,
        boolean isdetached, String signingTime)
{
  try
  {
    FileInputStream fin = new FileInputStream(filename);
    FileOutputStream fos = new FileOutputStream(filenameOUT+".parted");
    try
    {
        byte[] buf = new byte[64000];

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        SigningCertificateV2 sv2 = buildSigningCertificateV2(cert);

        Hashtable attrSignedDataTimeStamp = new Hashtable();
        Attribute sv2Attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(sv2));
        attrSignedDataTimeStamp.put(sv2Attribute.getAttrType(), sv2Attribute);

        // signingTime
        Attribute stattr = new Attribute(CMSAttributes.signingTime, new DERSet(parseSigningTime(signingTime)));
        attrSignedDataTimeStamp.put(stattr.getAttrType(), stattr); 

        AttributeTable signedAttribute = new AttributeTable(attrSignedDataTimeStamp);

        gen.addSigner(key, cert, PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
                CMSSignedDataGenerator.DIGEST_SHA256, signedAttribute, null);
        
        gen.addCertificatesAndCRLs(buildCertStore(cert));
        
       
        fin.read(buf);
        
        // CMSProcessableFile reads filename by itself, and the last argument selects the provider
        // used for signing.
        CMSSignedData signed = gen.generate(new CMSProcessableFile(new File(filename)), !isdetached,provider);
        

        // Parsing the encoding and emitting getDEREncoded forces DER output; this step separates
        // this method from the streaming one.
        ASN1InputStream asn1in = new ASN1InputStream(signed.getEncoded());
        DERObject der = asn1in.readObject();

        fos.write(der.getDEREncoded());
        fos.close();
        fos=null;
        fin.close();
        fin=null;

        File fin1 = new File(filenameOUT);
        File fin2 = new File(filenameOUT + ".parted");
        if (fin1.exists())
        {
            fin1.delete();
        }
        fin2.renameTo(fin1);
    }
    catch (Exception e)
    {
        
        if(fos!=null)
        {
            fos.close();
            fos=null;
        }
        if(fin!=null)
        {
            fin.close();
            fin=null;
        }
        File fin1 = new File(filenameOUT + ".parted");
        if (fin1.exists())
        {
            fin1.delete();
        }
        PellaVelLogger.get().error(null, e);
        throw e;
    }
    finally
    {
    	if(fos!=null)
    	{
    		fos.close();
    		fos=null;
    	}
        
        File fin1 = new File(filenameOUT + ".parted");
        if (fin1.exists())
        {
            fin1.delete();
            
        }
        
    }
  }
  catch (Throwable e)
  {
    throw sneakyThrow(e);
  }
}

/**
 * Signs a precomputed content hash instead of the data. hashB64 must be the Base64 SHA-256 of the
 * content, because it goes straight into messageDigest while the digest algorithm is declared as
 * SHA-256. The method first writes a SignedData with no signer that holds only the certificate,
 * then reopens it as a BER tree, appends a hand-built SignerInfo and writes the tree out,
 * optionally with a signature timestamp. signType "BNL" switches to a variant attribute set and
 * algorithm identifier; any other value, null included, uses the default set.
 */
public static void createCadesSignatureHash ( String hashB64 , String filenameOUT, X509Certificate cert , PrivateKey key, String provider,
        ConfigParameter config, boolean generateMark, boolean isdetached, String signType, String signingTime)
{
  try
  {
    FileOutputStream fos = new FileOutputStream(filenameOUT+".parted");
    try
    {
    	// The decoded bytes become the messageDigest value exactly as given.
    	byte[] digest = Base64.decode(hashB64);
        
//      Genera SignedData con solo certificato del firmatario
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificatesAndCRLs(buildCertStore(cert));
        
        byte[] buffer = new byte[1];
        buffer[0] = 0x00;
        
        // No content and no signers: the result is a skeleton carrying only the certificate, which
        // the BER edit below completes.
        CMSSignedData signed = gen.generate(null, provider);
        
        ASN1InputStream asn1in = new ASN1InputStream(signed.getEncoded());
        DERObject der = asn1in.readObject();

        // The DER bytes go to the first temporary name, which is then reopened as a node tree.
        fos.write(der.getDEREncoded());
            
        fos.close();
        fos=null;

        String destfile = filenameOUT;
        String destfile_tmp = filenameOUT + ".parted2";
        
        // Returns the opened file and the parsed node tree of the skeleton; saveObjectPointer
        // later reads from this file, so it must stay open until then.
        SecureOpen sop = BASE64Utils.openfile(filenameOUT+".parted");
        RandomAccessFile fin = sop.getObjFile();  
        BerObjectPointer nodo = sop.getObjPointer();        
     
        // The edited envelope goes to a second temporary name and is renamed onto filenameOUT in
        // two steps at the end.
        FileOutputStream outStm = new FileOutputStream(destfile_tmp+".parted");
      
        // The key, through the given provider, signs the DER bytes of the signed attributes, not
        // the content.
        Signature sig = Signature.getInstance("SHA256WithRSAEncryption", provider);
        
        // AlgorithmIdentifiers            
        ensureDigestAlgorithm(nodo);
        
        // SignerID
        SignerIdentifier signID = buildSignerIdentifier(cert);
                
        // Attributes con messageDigest binario
        
        ASN1Set sas;
        
        // The null and the unknown signType paths both pass false for isdetached, so contentType
        // is present on these paths whatever the caller's isdetached says.
        if (signType == null)
        	sas = new DERSet(buildSignedAttributes(cert, false, digest, parseSigningTime(signingTime)));
        else if (signType.equals("BNL"))
        {
        	// BNL variant: contentType only for attached output, and a signingCertificateV2 that
        	// holds the certificate hash without IssuerSerial, unlike buildSigningCertificateV2.
        	Time stime = parseSigningTime(signingTime);
        	ASN1EncodableVector sattr1 = new  ASN1EncodableVector();
            if (isdetached == false)
            {
                sattr1.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
            }
            Attribute stattr = new Attribute(CMSAttributes.signingTime, new DERSet(stime));
            Attribute mdattr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest)));
            
            sattr1.add(stattr);
            sattr1.add(mdattr);
            
            // Calcolo impronta certificato
            byte[] certbyte = cert.getEncoded();
            AlgorithmIdentifier sha2 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
            Digest sha2alg = new SHA256Digest();
            sha2alg.reset();
            sha2alg.update(certbyte, 0, certbyte.length);
            byte[] sha2digest = new byte[sha2alg.getDigestSize()];
            sha2alg.doFinal(sha2digest, 0);
            ESSCertIDv2 cert2 = new ESSCertIDv2(sha2 ,sha2digest);
            
            ESSCertIDv2[] ruolo = new ESSCertIDv2[1];
            ruolo[0]=cert2;
            SigningCertificateV2 sv2 = new SigningCertificateV2(ruolo);
            Attribute sv2Attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(sv2));
            sattr1.add(sv2Attribute);
            sas = new DERSet(sattr1);
        } else
        	sas = new DERSet(buildSignedAttributes(cert, false, digest, parseSigningTime(signingTime)));
        
        // EncryptedDigest binario
        byte[] edsig = null;
           
        // The exact DERSet later stored in the SignerInfo is the one signed, so stored and signed
        // bytes are identical. Verification depends on this, because it hashes
        // getAuthenticatedAttributes().getEncoded().
        sig.initSign(key);
        sig.update(sas.getDEREncoded());
        edsig = sig.sign();
    
        DEROctetString edds = new DEROctetString(edsig);
    
        DERSet unsignedAttrs = null;
        // The timestamp request covers only the signature value octets, so it must come after
        // signing. The token goes into the unsigned attributes, where it does not change the
        // signed bytes.
        if (generateMark)
        {
        	TimeStampResponse tsr = TSAUtil.getMark(edds.getOctetStream(), config);
        	ASN1InputStream aIn2 = new ASN1InputStream(tsr.getTimeStampToken().getEncoded());
            DERObject tsDER = aIn2.readObject();
            
            // Aggiunta alla busta
            Attribute signedDataMarkattr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(tsDER));
            ASN1EncodableVector signedAttr4 = new ASN1EncodableVector();
            
            signedAttr4.add(signedDataMarkattr); 
            
            unsignedAttrs = new DERSet(signedAttr4);
            
    	}
        
        // Aggiunta signerinfo

        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256,null);
        AlgorithmIdentifier encryptionAlgorithm = null;

        // BNL declares the plain rsaEncryption identifier with NULL parameters; the other paths
        // declare sha256WithRSAEncryption.
        if (signType == null)
        	encryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        else if  (signType.equals("BNL"))
        	encryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
        else
        	encryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        
        
        // SignerInfo assembled by hand: SID, SHA-256 digest algorithm, signed attributes,
        // signature algorithm, signature value and optional unsigned attributes.
        SignerInfo signerInfo = new SignerInfo(signID,digestAlgorithm,sas, encryptionAlgorithm, edds, unsignedAttrs);
        // Target is the skeleton's SignerInfos set. ensureDigestAlgorithm has already listed
        // SHA-256 in digestAlgorithms, so the envelope names the algorithm this SignerInfo uses.
        BerObjectPointer nodesigner = findSignerInfosSet(nodo);
        BerObjectPointer derobj = BerUtils.createDerObject(signerInfo.getDERObject());
        
        // se si vuole aggiungere anche i certificati al busta
        BerObjectPointer nodecert = BerUtils.createBinary(cert.getEncoded());
       
        BerUtils.appendChild(nodesigner, derobj);
        // fin is passed along with the edited tree and must still be open here.
        BerUtils.saveObjectPointer(fin, outStm, nodo);
        
        outStm.close();
        outStm = null ;
        
        // Closed only after saving, because saveObjectPointer reads from it.
        sop.getObjFile().close();
        
        // First rename: the ".parted2.parted" file becomes ".parted2".
        File fin1 = new File(destfile_tmp);
        File fin2 = new File(destfile_tmp + ".parted");
        if (fin1.exists())
        {
            fin1.delete();
        }
        fin2.renameTo(fin1);
        
        // openfile may create its own temporary copy; that copy is deleted once the tree is no
        // longer needed.
        if (sop.getTmpname() != null)
        {
            (new File(sop.getTmpname())).delete();
        }
        
        // Second rename: ".parted2" replaces filenameOUT.
        File fin3 = new File(destfile);
        File fin4 = new File(destfile_tmp);
        if (fin3.exists())
        {
            fin3.delete();
        }
        fin4.renameTo(fin3);
    }
    catch (Exception e)
    {
        if(fos!=null)
        {
            fos.close();
            fos=null;
        }
        
        File fin1 = new File(filenameOUT + ".parted");
        
        if (fin1.exists())
        {
             fin1.delete();
        }
        
        PellaVelLogger.get().error(null, e);
        throw e;
    }
    finally
    {
        if(fos!=null)
        {
        	fos.close();
        	fos=null;
        }
        
        // Both intermediate names are removed whether or not signing succeeded.
        File fin1 = new File(filenameOUT + ".parted");
         if (fin1.exists())
        {
             fin1.delete();
        }
        
        File fin2 = new File(filenameOUT + ".parted2");
        if (fin2.exists())
        {
            fin2.delete();
        }
    }
  }
  catch (Throwable e)
  {
    throw sneakyThrow(e);
  }
}

/*
 * Genera il cert store con il solo certificato indicato
 */
private static CertStore buildCertStore(X509Certificate cert) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

      // A Collection store from the BC provider holding only cert. getInstance fails with
      // NoSuchProviderException when BC is not registered.
      List<X509Certificate  > listcert = new ArrayList<X509Certificate>(); 
      listcert.add(cert);
      return CertStore.getInstance("Collection", new CollectionCertStoreParameters(listcert),"BC");
}

/////////////////////////////////////////////////////////////////////////////////////////////
//																						   //
//	BEGIN EXTRACT DATA																	   //
//																						   //
/////////////////////////////////////////////////////////////////////////////////////////////

private static byte[] extractContentDigest(RandomAccessFile infile, BerObjectPointer nodo, String filename, boolean laCreazioneEinVerifica, String algoritmo)
{
  // Accepts only a root SEQUENCE whose first child equals the content-type OID tested below. On a
  // match it walks the context-tagged content, the inner SignedData, its encapContentInfo and the
  // explicit [0] inside it, down to the eContent OCTET STRING, and hands that to
  // BerUtils.OctectString_DigestAndSave together with the algorithm and filename. It returns null
  // when any step of that path is missing, as in an envelope without embedded content.
  try
  {
    boolean validofz = false ;
    BerObjectPointer contentType = null ;
    BerObjectPointer content = null ;
    BerObjectPointer encapContentInfo = null ;
    BerObjectPointer eContent = null ;
    byte[] result = null;
    
    if (laCreazioneEinVerifica)
    {
        if ((nodo != null) && (nodo.getTagNo() == BerUtils.SEQUENCE))
        {
            contentType = nodo.getChilds().get(0);
            if (contentType.getTagNo() == BerUtils.OBJECT_IDENTIFIER && contentType.getObj() instanceof DERObjectIdentifier)
            {
                DERObjectIdentifier oi = (DERObjectIdentifier) contentType.getObj();
                validofz = oi.getId().equals("1.2.840.113549.1.7.2");  
            }  
            else validofz = false ;
        }
        else
        {   
            validofz = false;
        }
        
        if (validofz)
        {
            // Child 1 must be the context-tagged wrapper around the SignedData.
            if ((nodo != null) && (nodo.getChilds().size() > 1) && (nodo.getChilds().get(1).isCont()) )
            {
                content = nodo.getChilds().get(1);

                // Index 2 of the SignedData is encapContentInfo, after version and
                // digestAlgorithms.
                if ((content.getChilds().size() > 0) && (content.getChilds().get(0).getChilds().size() > 2) && (  ((encapContentInfo = content.getChilds().get(0).getChilds().get(2)).getTagNo() == BerUtils.SEQUENCE) || encapContentInfo.getTagNo() == BerUtils.SEQUENCE )  )
                {

                    // eContent sits inside encapContentInfo's explicit [0], which is child 1 after
                    // eContentType.
                    if ((encapContentInfo.getChilds().size() > 1) && (encapContentInfo.getChilds().get(1).getChilds().size() > 0) && ((eContent = encapContentInfo.getChilds().get(1).getChilds().get(0)).getTagNo() == BerUtils.OCTET_STRING))
                    {
                        result = BerUtils.OctectString_DigestAndSave(infile, eContent, algoritmo, null, filename);
                    }
                }
            }
            // Reached with a valid outer type; result is still null when no eContent was found.
            return result;
        }
    }
    
    // Reached when laCreazioneEinVerifica is false or the root does not match.
    throw new FileFormatException("Il formato del file non è valido");
  }
  catch (Throwable e)
  {
    throw sneakyThrow(e);
  }
}

/**
 * Decrypts the content of an enveloped structure and mirrors extractContentDigest: the root must
 * carry the content-type OID tested below, otherwise FileFormatException is thrown. From
 * encryptedContentInfo it reads the content-encryption algorithm OID and an OCTET STRING parsed
 * from the algorithm parameters. These, with keyBuffer and filename, build a stream through
 * CryptoHelper.outputStream, and BerUtils.OctectString_DecryptAndSave feeds the encrypted content
 * into that stream. Returns null when the inner path does not match.
 */
public static byte[] _extractDataFromEnvelop(RandomAccessFile infile, BerObjectPointer nodo, String filename, boolean laCreazioneEinVerifica, byte[] keyBuffer, Provider prov)
{
  try
  {
    boolean validofz = false ;
    BerObjectPointer contentType = null ;
    BerObjectPointer content = null ;
    BerObjectPointer encryptedContentInfo = null ;

    byte[] result = null;

    if (laCreazioneEinVerifica)
    {
        if ((nodo != null) && (nodo.getTagNo() == BerUtils.SEQUENCE))
        {
            contentType = nodo.getChilds().get(0);
            if (contentType.getTagNo() == BerUtils.OBJECT_IDENTIFIER && contentType.getObj() instanceof DERObjectIdentifier)
            {
                DERObjectIdentifier oi = (DERObjectIdentifier) contentType.getObj();
                validofz = oi.getId().equals("1.2.840.113549.1.7.3");  
            }  
            else validofz = false ;
        }
        else
        {   
            validofz = false;
        }
        
        if (validofz)
        {
            if ((nodo != null) && (nodo.getChilds().size() > 1) && (nodo.getChilds().get(1).isCont()) )
            {
                content = nodo.getChilds().get(1);

                // Index 2 of the inner structure is taken as encryptedContentInfo, which holds
                // when it has version and recipientInfos but no originatorInfo before it.
                if ((content.getChilds().size() > 0) && (content.getChilds().get(0).getChilds().size() > 2) && (  ((encryptedContentInfo = content.getChilds().get(0).getChilds().get(2)).getTagNo() == BerUtils.SEQUENCE) || encryptedContentInfo.getTagNo() == BerUtils.SEQUENCE )  )
                {
                    // Child 1 of encryptedContentInfo is the AlgorithmIdentifier: its first child
                    // gives the algorithm OID string and its second the parameters.
                    String algoritmo = encryptedContentInfo.getChilds().get(1).getChilds().get(0).getObj().toString();
                    
                    // The raw bytes of the parameters are parsed and must form a DEROctetString,
                    // or the cast below fails.
                    ASN1StreamParser aspIn = new ASN1StreamParser(BerUtils.retriveBinary(infile,encryptedContentInfo.getChilds().get(1).getChilds().get(1)));
                    DEREncodable biv = aspIn.readObject();
                    OutputStream outStream0 = CryptoHelper.outputStream(filename, keyBuffer, ((DEROctetString) biv.getDERObject()).getOctets(), algoritmo);
                                      
                    // Child 2 is the encrypted content; its decrypted bytes go to outStream0.
                    result = BerUtils.OctectString_DecryptAndSave(infile, encryptedContentInfo.getChilds().get(2), outStream0);
                }
            }
            return result;
        }
    }
    
    throw new FileFormatException("Il formato del file non è valido");
  }
  catch (Throwable e)
  {
    throw sneakyThrow(e);
  }
}

/**
 * Returns the SHA-256 of the content embedded in filePkcs7, passing fileData to
 * extractContentDigest as the output path. Errors are logged and not thrown, so null means either
 * no embedded content or a failure; only an IOException from the cleanup can escape.
 */
public static byte[] extractDataFromCades(String filePkcs7, String fileData, boolean aggEncryptedDigest, boolean abortOnError) throws IOException
{
	
	SecureOpen sop=null;
	byte[] digest=null;

	try 
	{
		sop = BASE64Utils.openfile(filePkcs7);
		//Estrazione impronta dati firmati
		digest = extractContentDigest(sop.getObjFile(), sop.getObjPointer(), fileData, aggEncryptedDigest, TSPAlgorithms.SHA256);
	} 
	catch (Throwable e) 
	{
		logger.error(e.getMessage(), e) ;
	} finally{
		// Closes the envelope file and deletes openfile's temporary copy, also after a failure.
		if (sop!=null){
			  if (sop.getObjFile()!=null){
				  sop.getObjFile().close();
			  }
			  if (sop.getTmpname()!=null){
			 		(new File(sop.getTmpname())).delete();
			  }
		   }
	}
	return digest;
}

/*
 * RIENTRANTE 
 */
private static int verifyCounterSignatures(Signer signer, EpcStore epc, Date verdate,List<X509Verify> listaCertificati,int counter, ConfigParameter cparam, int signerdeep )
{
	// Walks signer's unsigned attributes. Each counterSignature attribute yields a child Signer
	// built from the first SignerInfo of its value set; the child is numbered by incrementing the
	// counter first, then verified, then recursed into before the next attribute, so ids follow
	// depth-first pre-order. Returns the highest id used: counter 0 with two countersignatures
	// returns 2. encryptedDigest is the parent's signature value, which each countersignature's
	// messageDigest must hash.
	byte[] encryptedDigest=null;
	encryptedDigest=signer.getInfo().getEncryptedDigest().getOctets();
	
	// Depth for the children: a top-level signer passes 0, so its countersigners get depth 1.
	int signerdeep1 = signerdeep + 1;
	int counter1 = counter;
	if (signer.getInfo().getUnauthenticatedAttributes() != null)
	{
		for (int i=0; i<signer.getInfo().getUnauthenticatedAttributes().size(); i++)
		{
			DEREncodable de1 = signer.getInfo().getUnauthenticatedAttributes().getObjectAt(i);
			DERObject innerDercSign = de1.getDERObject();

			if (innerDercSign instanceof ASN1Sequence)
			{
				DERSequence seqValue = ((DERSequence) innerDercSign);

				// Each attribute is a SEQUENCE of a type OID and a value SET; entries that are not
				// sequences only print a message.
				DERObjectIdentifier oid = (DERObjectIdentifier) seqValue.getObjectAt(0).getDERObject();

				DERObject derObj = seqValue.getObjectAt(1).getDERObject();
				if (oid.getId().equals(CMSAttributes.counterSignature.getId()))
				{
					counter1++;
					//DER SignerInfo
					SignerInfo derSignInfo = null;
					Signer signer1 = null;
					// Only the first SignerInfo of the attribute's value set is read;
					// findSignerIndex uses the same first entry, which keeps both numberings
					// aligned.
					SignerInfo value = new SignerInfo((DERSequence)((DERSet) derObj).getObjectAt(0).getDERObject());
					derSignInfo=value;
					signer1=new Signer();
					signer1.setSignerdeep(signerdeep1);
					signer1.setInfo(derSignInfo);
					signer1.setCountersig(true);
					signer1.setSigner_id(counter1);
					// Looks up the certificate by the countersignature's issuer and serial among
					// the certificates read from the envelope.
					signer1=assignCertificate(signer1,listaCertificati);
					signer1.setVerdate(verdate);
					signer1.setDigestalgo(derSignInfo.getDigestAlgorithm().getObjectId().toString());
					signer1.setEncryptionalgo(derSignInfo.getDigestEncryptionAlgorithm().getObjectId().toString());
					boolean verizaok=true;
					boolean messagedigest_presente=false;
					
					try
					{

						String algoritmo = derSignInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
						
						// When the signature algorithm OID equals this string, a JCA name is built
						// from the digest: SHA-256 maps to SHA256WithRSAEncryption, and any other
						// digest to "<digestOID>with<thatOID>". Any other OID string goes to
						// Signature.getInstance unchanged.
						if (algoritmo.equals("1.2.840.113549.1.1.1"))
						{
							if (derSignInfo.getDigestAlgorithm().getObjectId().getId().equals(TSPAlgorithms.SHA256))
								algoritmo = "SHA256WithRSAEncryption";
							else
								algoritmo = derSignInfo.getDigestAlgorithm().getObjectId().getId() + "with" + algoritmo;
						}
						// Always the BC provider, whatever provider created the signature.
						java.security.Signature sig = java.security.Signature.getInstance(algoritmo, "BC");
						sig.initVerify(signer1.getCert().getCert().getPublicKey());
						// Signed attributes are required here: the signature covers their
						// encoding, and a null set throws inside the try, which marks the
						// countersignature invalid.
						sig.update(derSignInfo.getAuthenticatedAttributes().getEncoded());
						if (!sig.verify(derSignInfo.getEncryptedDigest().getOctets())) verizaok=false;
						for (int i1=0; i1<derSignInfo.getAuthenticatedAttributes().size(); i1++)
						{
							DEREncodable de2 = derSignInfo.getAuthenticatedAttributes().getObjectAt(i1);
							DERObject attrObj = de2.getDERObject();
							if (attrObj instanceof ASN1Sequence)
							{
								DERSequence attrSeq = ((DERSequence) attrObj);
								DERObjectIdentifier oi = (DERObjectIdentifier) attrSeq.getObjectAt(0).getDERObject();
								DERObject attrValues  = attrSeq.getObjectAt(1).getDERObject();
								if (oi.getId().equals(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId())){
									System.out.println("CADES");
									signer1.setSsv2Att(true);
								}
								if (oi.getId().equals(CMSAttributes.messageDigest.getId())){
									System.out.println("MESSAGE DIGEST");
									signer1.setMessageDigestAtt(true);
									messagedigest_presente=true;
									//Verifica impronta
									Digest sha2=null;
									// The expected messageDigest is the SHA-256 or SHA-1 of the
									// parent's signature value, chosen by this countersigner's
									// digest algorithm; any other algorithm throws and invalidates
									// the countersignature.
									if(signer1.getInfo().getDigestAlgorithm().getObjectId().getId().equals(TSPAlgorithms.SHA256)){
										sha2 = new SHA256Digest();
									}
									else if(signer1.getInfo().getDigestAlgorithm().getObjectId().getId().equals(TSPAlgorithms.SHA1)){
											sha2 = new SHA1Digest();
									}
									else throw new NoSuchAlgorithmException("Algoritmo non riconosciuto per l'impronta");
									byte[] sha2digest = new byte[sha2.getDigestSize()];	
									sha2.update(encryptedDigest, 0, encryptedDigest.length);
								    sha2.doFinal(sha2digest, 0);
								    // Only an OCTET STRING value is compared; a value of another
								    // type leaves the result unchanged.
								    if (((DERSet)attrValues).getObjectAt(0) instanceof DEROctetString
								    		&& !Arrays.equals(sha2digest, ((DEROctetString)((DERSet)attrValues).getObjectAt(0)).getOctets()))
								    	verizaok=false;
								}
							}
						}
						
						// Verifica marca attributo 
							if (derSignInfo.getUnauthenticatedAttributes() != null) {
								// Timestamp tokens on a countersignature cover its own signature
								// value, hashed with the algorithm named in the token's message
								// imprint.
								for (int i2 = 0; i2 < derSignInfo.getUnauthenticatedAttributes().size(); i2++) {
									DEREncodable de2 = derSignInfo
											.getUnauthenticatedAttributes().getObjectAt(i2);
									DERObject attrObj = de2.getDERObject();

									if (attrObj instanceof ASN1Sequence) {
										DERSequence attrSeq = ((DERSequence) attrObj);
										DERObjectIdentifier oi = (DERObjectIdentifier) attrSeq.getObjectAt(0).getDERObject();
										DERObject attrValues = attrSeq.getObjectAt(1).getDERObject();
										//Marca Temporale
										if (oi.getId().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId()))
										{
											System.out.println("Mark Attribute");
							                if (((DERSet)attrValues).getObjectAt(0) instanceof DERSequence)
							                {
								                ASN1Sequence timeStampSeq = (DERSequence)((DERSet) attrValues).getObjectAt(0);
								                CMSSignedData cmsSignedDataMark = new CMSSignedData(timeStampSeq.getEncoded());
								                TimeStampToken tsToken = new TimeStampToken(cmsSignedDataMark);
								                String parametro = tsToken.getTimeStampInfo().getMessageImprintAlgOID().toString();
								                
								                Digest sha2=null;
								                if(tsToken.getTimeStampInfo().getMessageImprintAlgOID().equals(TSPAlgorithms.SHA256)){
													sha2 = new SHA256Digest();
												}
								                else if(tsToken.getTimeStampInfo().getMessageImprintAlgOID().equals(TSPAlgorithms.SHA1)){
														sha2 = new SHA1Digest();
												}
								                else throw new NoSuchAlgorithmException("Algoritmo non riconosciuto per l'impronta");
								                byte[] sha2digest = new byte[sha2.getDigestSize()];	
												sha2.update(signer1.getInfo().getEncryptedDigest().getOctets(), 0, signer1.getInfo().getEncryptedDigest().getOctets().length);
									            sha2.doFinal(sha2digest, 0);
								                
								                MarkVerify mar = TSAUtil.verifyMark(tsToken, sha2digest, cparam, epc, verdate, parametro);
								                // A mark's signer sits one level below the
								                // countersignature it stamps.
								                mar.getSigner().setSignerdeep(signerdeep1+1);
								                signer1.getMark().add(mar);
							                }
										}
									}
								}
							} 
						} catch (Exception e) {
							PellaVelLogger.get().error(null, e);
							verizaok=false;
						}
					
						//Verifica valitdità messageDigest
					if(!messagedigest_presente)
						verizaok=false;
					// A countersignature without messageDigest is never valid, unlike a top-level
					// signer, which needs it only when signed attributes are present.
					signer1.setValidsignature(verizaok);	

					Digest sha2=null;
					sha2 = new SHA256Digest();
					sha2.reset();
					byte[] sha2digest = new byte[sha2.getDigestSize()];	
					sha2.update(derSignInfo.getEncryptedDigest().getOctets(), 0, derSignInfo.getEncryptedDigest().getOctets().length);
				    sha2.doFinal(sha2digest, 0);
	
					// Recurses before the child is added to its parent: nested countersigners take
					// the next ids, and counter1 comes back as the last one used.
					counter1=verifyCounterSignatures(signer1,epc,verdate,listaCertificati,counter1,cparam,signerdeep1);
					signer.getCountersigner().add(signer1);
				}
			} else {
				System.out.println("Attributo iniziante con altro");
			}
		}

	}
	return counter1;
}

/**
 * Returns the SignedData's certificates field, the first [0]-tagged child at index 2 or later, or
 * null when the envelope has none. Starting at index 2 skips version and digestAlgorithms.
 */
private static BerObjectPointer findCertificatesContainer(BerObjectPointer signedDataSeq)
{
	BerObjectPointer custom = null;

	if (signedDataSeq.getChilds().size() > 1
			&& signedDataSeq.getChilds().get(1).isCont())
	{
		 BerObjectPointer  content = signedDataSeq.getChilds().get(1);

			if (content.getChilds().size() > 0
					&& content.getChilds().get(0).getChilds().size() > 2
					&& content.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE)
			{
				
				List<BerObjectPointer> singerSetInfo = content.getChilds().get(0).getChilds().get(2).getChilds();
				
				//Cerca il primo custom poichè sulla struttura della busta i certificati precedono i CRL
				boolean isC = false;
				BerObjectPointer singerSetInfoChild = null;
				for (int i = 2; i < content.getChilds().get(0).getChilds().size(); i++) {
					singerSetInfoChild = content.getChilds().get(0).getChilds()
							.get(i);
					if (singerSetInfoChild.isCont() && singerSetInfoChild.getContindex() == 0)
					{
						isC = true;
						break;
					}
				}

				if (isC) {
					custom = singerSetInfoChild;
				}

			}

	}
	return custom;
}

/**
 * Parses each certificate in the certificates field into an X509Verify list; entries that are not
 * plain SEQUENCEs are skipped. With options null each certificate is wrapped without checks;
 * otherwise X509Utils.verifyX509 checks it against epc at verdate. An envelope without the field
 * yields an empty list.
 */
private static List readCertificates(RandomAccessFile infile, BerObjectPointer signedDataSeq, EpcStore epc, Date verdate, ConfigParameter options )
{
  try
  {
	List<X509Verify> ret = new ArrayList<X509Verify>();

	if (signedDataSeq.getChilds().size() > 1
			&& signedDataSeq.getChilds().get(1).isCont())
	{
		BerObjectPointer content = signedDataSeq.getChilds().get(1);

		if (content.getChilds().size() > 0
				&& content.getChilds().get(0).getChilds().size() > 2
				&& content.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE)
		{
			List<BerObjectPointer> singerSetInfo = content.getChilds().get(0).getChilds().get(2).getChilds();

			boolean isC = false;
			BerObjectPointer singerSetInfoChild = null;
			for (int i = 2; i < content.getChilds().get(0).getChilds().size(); i++) {
				singerSetInfoChild = content.getChilds().get(0).getChilds()
						.get(i);
				if (singerSetInfoChild.isCont() && singerSetInfoChild.getContindex() == 0) {
					isC = true;
					break;
				}
			}

			if (isC) {
				singerSetInfo = singerSetInfoChild.getChilds();
				for (BerObjectPointer p1 : singerSetInfo)
				{
		        	// The bytes of each child are read from the file and parsed on their own.
		        	ASN1StreamParser asp = new ASN1StreamParser(BerUtils.ExtractBin(infile, p1));
		        	DEREncodable de = asp.readObject();
		        	DERObject derObj = de.getDERObject();
		        	// Controlla sequence per non leggere i payload certificati di corner case
					if( derObj instanceof DERSequence){
						X509Certificate ce = (X509Certificate) EpcStore.getCf().generateCertificate(new ByteArrayInputStream(derObj.getDEREncoded()));
						// Senza configurazione (verifySignature_noVerCert) il certificato e' preso senza verificarlo
						X509Verify verifyCE = options == null ? new X509Verify(ce) : X509Utils.verifyX509(ce, verdate, epc,options,false);
						ret.add(verifyCE);
						System.out.println("CN:"+ce.getSubjectDN());
					}
				}
			}

		}

	}
	
	return ret;
  }
  catch (Throwable e)
  {
	throw sneakyThrow(e);
  }
}

/**
 * Matches the SignerInfo's issuer and serial against the list and stores the first hit on signer;
 * with no hit, signer is returned without a certificate. The SID must use the
 * issuerAndSerialNumber form, or the cast below fails. A match needs equal serials, and the local
 * issuer text after "CN=" and after "O=" must start with the SID issuer's CN and O. For example,
 * local "CN=Root CA,O=Example Org,C=IT" gives "Root CA,O=Example Org,C=IT", which starts with CN
 * "Root CA". A missing CN or O in the SID compares as empty text and always matches.
 */
private static Signer assignCertificate(Signer signer,List<X509Verify> listaCertificati){
	for (X509Verify cert:listaCertificati){
		DEREncodable de2 = signer.getInfo().getSID().getId();

		IssuerAndSerialNumber iss = new IssuerAndSerialNumber((ASN1Sequence)de2.getDERObject());
		BigInteger biginfo = iss.getSerialNumber().getValue();
		
		// Un emittente senza CN o O si confronta sulle altre parti
		RDN[] issuer_cn = iss.getName().getRDNs(new ASN1ObjectIdentifier(X509Principal.CN.getId()));
		RDN[] issuer_o = iss.getName().getRDNs(new ASN1ObjectIdentifier(X509Principal.O.getId()));
		String subject_info1 = issuer_cn.length == 0 ? "" : issuer_cn[0].getFirst().getValue().toString();
		String subject_info2 = issuer_o.length == 0 ? "" : issuer_o[0].getFirst().getValue().toString();
		
		BigInteger biginfo_local=cert.getCert().getSerialNumber();
		
		String subject_local =  cert.getCert().getIssuerX500Principal().getName("RFC1779");
		// When "CN=" is absent, indexOf returns -1 and the substring starts at index 2; for a
		// missing "O=" it starts at index 1.
		String subject_local1 = subject_local.substring(subject_local.indexOf("CN=")+3);
		String subject_local2 = subject_local.substring(subject_local.indexOf("O=")+2);
		if (biginfo.equals(biginfo_local) && subject_local1.startsWith(subject_info1) && subject_local2.startsWith(subject_info2)){
			signer.setCert(cert);
			break;
		}
	}
	
	return signer;
}

/*
 * Verifica i firmatari del SignerInfos e, ricorsivamente, le loro controfirme
 */
private static List<Signer> verifySigners(RandomAccessFile infile, BerObjectPointer signedDataSeq, EpcStore epc, Date verdate, List<X509Verify> listaCertificati, byte[] digest, RandomAccessFile datafile, ConfigParameter cparam, int signerIndex)
{
  // Checks each SignerInfo in the SignerInfos set and returns one Signer per entry, each with its
  // countersigners attached. digest is the SHA-256 of the content, and datafile is the content
  // itself; datafile is reread when a signer has no signed attributes or uses SHA-1.
  try
  {
	List<Signer> ret = new ArrayList<Signer>();
	// Content hashes keyed by digest OID: SHA-256 comes from the caller, and SHA-1 is added on
	// first need, so the data file is hashed with SHA-1 at most once per call.
	HashMap<String, byte[]> impronte = new HashMap<String, byte[]>();
	impronte.put(TSPAlgorithms.SHA256, digest);

	if (signedDataSeq.getChilds().size() > 1
			&& signedDataSeq.getChilds().get(1).isCont())
	{
		BerObjectPointer content = signedDataSeq.getChilds().get(1);

		if (content.getChilds().size() > 0
				&& content.getChilds().get(0).getChilds().size() > 2
				&& content.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE)
		{
			boolean isC = false;
			BerObjectPointer singerSetInfoChild = null;
			// Starts at index 2 so that the digestAlgorithms SET at index 1 is not mistaken for
			// SignerInfos; the first untagged SET after it is the SignerInfos set.
			for (int i = 2; i < content.getChilds().get(0).getChilds().size(); i++) {
				singerSetInfoChild = content.getChilds().get(0).getChilds()
						.get(i);
				if (singerSetInfoChild.isCont() == false && singerSetInfoChild.getTagNo() == BerUtils.SET) {
					isC = true;
					break;
				}
			}

			if (isC) {
				int counter = 0;
				for (BerObjectPointer p1 : singerSetInfoChild.getChilds())
				{
					ASN1StreamParser asp = new ASN1StreamParser(BerUtils.ExtractBin(infile, p1));
					DEREncodable de = asp.readObject();
					DERObject derObj = de.getDERObject();
					// Each entry must parse as a SEQUENCE; a failed cast escapes through the outer
					// catch and aborts the whole call.
					SignerInfo derSignInfo = new SignerInfo((ASN1Sequence) derObj);
					Signer signer = new Signer();
					signer.setSigner_id(counter);
					signer.setInfo(derSignInfo);
					signer = assignCertificate(signer, listaCertificati);
					signer.setVerdate(verdate);
					System.out.println("Digest Algorithm" + derSignInfo.getDigestAlgorithm().getObjectId().toString());
					System.out.println("Encryption Algorithm" + derSignInfo.getDigestEncryptionAlgorithm().getObjectId().toString());
					signer.setDigestalgo(derSignInfo.getDigestAlgorithm().getObjectId().toString());
					signer.setEncryptionalgo(derSignInfo.getDigestEncryptionAlgorithm().getObjectId().toString());
					boolean verizaok=true;
					boolean messagedigest_presente=false;
					boolean attributi_presenti=false;

					try
					{
						String algoritmo = derSignInfo.getDigestEncryptionAlgorithm().getObjectId().getId();

						if (algoritmo.equals("1.2.840.113549.1.1.1"))
						{
							if (derSignInfo.getDigestAlgorithm().getObjectId().getId().equals(TSPAlgorithms.SHA256))
								algoritmo = "SHA256WithRSAEncryption";
							else
								algoritmo = derSignInfo.getDigestAlgorithm().getObjectId().getId() + "with" + algoritmo;
						}
						java.security.Signature sig = java.security.Signature.getInstance(algoritmo, "BC");
						sig.initVerify(signer.getCert().getCert().getPublicKey());
						// With signed attributes, the signature covers their DER set; without
						// them, it covers the content bytes, read from the start of datafile in
						// 64000-byte chunks.
						if (derSignInfo.getAuthenticatedAttributes() != null)
						{
							attributi_presenti=true;
							sig.update(derSignInfo.getAuthenticatedAttributes().getEncoded());
						}
						else
						{
							// Senza attributi firmati la firma copre direttamente i dati
							datafile.seek(0L);
							byte[] buf = new byte[64000];
							int read;
							while ((read = datafile.read(buf)) != -1)
							{
								sig.update(buf, 0, read);
							}
						}
						if (!sig.verify(derSignInfo.getEncryptedDigest().getOctets())) verizaok=false;

						if (derSignInfo.getAuthenticatedAttributes() != null)
						{
							for (int i1=0; i1<derSignInfo.getAuthenticatedAttributes().size(); i1++)
							{
								DEREncodable de2 = derSignInfo.getAuthenticatedAttributes().getObjectAt(i1);
								DERObject attrObj = de2.getDERObject();
								if (attrObj instanceof ASN1Sequence)
								{
									DERSequence attrSeq = ((DERSequence) attrObj);
									DERObjectIdentifier oi = (DERObjectIdentifier) attrSeq.getObjectAt(0).getDERObject();
									DERObject attrValues  = attrSeq.getObjectAt(1).getDERObject();
									if (oi.getId().equals(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId())){
										System.out.println("CADES");
										signer.setSsv2Att(true);
									}
									if (oi.getId().equals(CMSAttributes.contentType.getId())){
										signer.setContenteTypeAtt(true);
									}
									if (oi.getId().equals(CMSAttributes.messageDigest.getId())){
										System.out.println("MESSAGE DIGEST");
										signer.setMessageDigestAtt(true);
										messagedigest_presente=true;
										//Verifica impronta
										if (((DERSet)attrValues).getObjectAt(0) instanceof DEROctetString)
										{
											DEROctetString md = (DEROctetString)((DERSet)attrValues).getObjectAt(0);
											// The expected value comes from the map by digest OID.
											// An algorithm other than SHA-256 or SHA-1 finds no
											// entry, and Arrays.equals with null is false, so the
											// signer is marked invalid.
											byte[] impronta = impronte.get(derSignInfo.getDigestAlgorithm().getObjectId().getId());
											if (impronta == null && derSignInfo.getDigestAlgorithm().getObjectId().getId().equals(TSPAlgorithms.SHA1))
											{
												// Impronta SHA1 calcolata solo quando richiesta
												byte[] buf = new byte[64000];
												Digest sha1 = new SHA1Digest();
												byte[] sha1digest = new byte[sha1.getDigestSize()];
												datafile.seek(0L);
												int read;
												while ((read = datafile.read(buf)) != -1)
												{
													sha1.update(buf, 0, read);
												}
												sha1.doFinal(sha1digest, 0);
												impronte.put(TSPAlgorithms.SHA1, sha1digest);
												impronta = sha1digest;
											}
											if (!Arrays.equals(impronta, md.getOctets()))
												verizaok=false;
										}
									}
									if (oi.getId().equals(CMSAttributes.signingTime.getId())){
										System.out.println("");
										logger.info("Signing Time:" + attrValues);
										Date dataFirma = null;
										// Only the first value is read, and only UTCTime or
										// GeneralizedTime yields a date.
										if (attrValues instanceof DERSet)
										{
											DERObject st = (DERObject)((DERSet) attrValues).getObjectAt(0);
											if (st instanceof ASN1UTCTime)
												dataFirma = ((ASN1UTCTime) st).getDate();
											else if (st instanceof ASN1GeneralizedTime)
												dataFirma = ((ASN1GeneralizedTime) st).getDate();
										}
										// The first usable signingTime is kept; a later one, or a
										// value of another type, sets the duplicated flag instead.
										if (dataFirma != null && signer.getSigningTime() == null)
											signer.setSigningTime(dataFirma);
										else
											signer.setDuplicated_signingtime(true);
									}
								}
							}
						}

						// Verifica marca attributo
						if (derSignInfo.getUnauthenticatedAttributes() != null) {
							for (int i2 = 0; i2 < derSignInfo.getUnauthenticatedAttributes().size(); i2++) {
								DEREncodable de2 = derSignInfo
										.getUnauthenticatedAttributes().getObjectAt(i2);
								DERObject attrObj = de2.getDERObject();

								if (attrObj instanceof ASN1Sequence) {
									DERSequence attrSeq = ((DERSequence) attrObj);
									DERObjectIdentifier oi = (DERObjectIdentifier) attrSeq.getObjectAt(0).getDERObject();
									DERObject attrValues = attrSeq.getObjectAt(1).getDERObject();
									//Marca Temporale
									if (oi.getId().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId()))
									{
										System.out.println("Mark Attribute");
										if (((DERSet)attrValues).getObjectAt(0) instanceof DERSequence)
										{
											ASN1Sequence timeStampSeq = (DERSequence)((DERSet) attrValues).getObjectAt(0);
											CMSSignedData cmsSignedDataMark = new CMSSignedData(timeStampSeq.getEncoded());
											TimeStampToken tsToken = new TimeStampToken(cmsSignedDataMark);
											String parametro = tsToken.getTimeStampInfo().getMessageImprintAlgOID().toString();

											Digest sha2=null;
											if(tsToken.getTimeStampInfo().getMessageImprintAlgOID().equals(TSPAlgorithms.SHA256)){
												sha2 = new SHA256Digest();
											}
											else if(tsToken.getTimeStampInfo().getMessageImprintAlgOID().equals(TSPAlgorithms.SHA1)){
												sha2 = new SHA1Digest();
											}
											else throw new NoSuchAlgorithmException("Algoritmo non riconosciuto per l'impronta");
											byte[] sha2digest = new byte[sha2.getDigestSize()];
											// The token's imprint must hash this signer's
											// signature value with SHA-256 or SHA-1, as the token
											// names; other algorithms throw and mark the signer
											// invalid.
											sha2.update(derSignInfo.getEncryptedDigest().getOctets(), 0, derSignInfo.getEncryptedDigest().getOctets().length);
											sha2.doFinal(sha2digest, 0);

											// TSAUtil checks the token against that hash, the
											// configuration and epc at verdate, and passes along
											// the imprint algorithm OID.
											MarkVerify mar = TSAUtil.verifyMark(tsToken, sha2digest, cparam, epc, verdate, parametro);
											// Marks on top-level signers get depth 1, one level
											// below the signer's depth 0.
											mar.getSigner().setSignerdeep(1);
											signer.getMark().add(mar);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Any failure here, such as an unknown algorithm, only invalidates this
						// signer, and the loop goes on with the next one.
						PellaVelLogger.get().info("Verfica SI non superata:" + e.getMessage());
						verizaok=false;
					}

					//Con attributi firmati il messageDigest e' obbligatorio
					if (!messagedigest_presente && attributi_presenti)
						verizaok=false;
					signer.setValidsignature(verizaok);
					// Countersigners continue the numbering: the call returns the last id used,
					// and the increment below gives the next top-level signer the id after it.
					// When signer A has two countersignatures, A is 0, they are 1 and 2, and the
					// next signer is 3.
					counter = verifyCounterSignatures(signer, epc, verdate, listaCertificati, counter, cparam, 0);
					ret.add(signer);
					counter++;
				}
			}
		}
	}
	return ret;
  }
  catch (Throwable e)
  {
	throw sneakyThrow(e);
  }
}


/**
 * Fully verifies filePkcs7. The embedded content is hashed with SHA-256 and handed to fileData, or
 * to a temporary file when fileData is null. Certificates are read and verified, each signer and
 * countersigner is checked, and the extracted content is then verified again as an envelope to
 * detect nested signatures. Inner results are flagged internal and appended to the outer lists.
 * The data file is deleted at the end only when this method created it; a fileData given by the
 * caller stays.
 */
public static SignatureVerify verifySignature(String filePkcs7,String fileData, EpcStore epc, Date verdate, ConfigParameter cparam) throws IOException
{
	
	SignatureVerify resp=new SignatureVerify();
	File tmp = null;
	SecureOpen sop=null;
	RandomAccessFile infile=null;
	byte[] digest;
	try {
		//Estrazione impronta dati firmati
		sop = BASE64Utils.openfile(filePkcs7);
			
		RandomAccessFile tmpfile = sop.getObjFile();
		BerObjectPointer nodo = sop.getObjPointer();
		if(fileData==null)
			tmp = File.createTempFile("TMP", ".bin");
		else
			tmp= new File(fileData);
		// tmp is both the output path handed to extractContentDigest and the data file reopened
		// below.
		digest = extractContentDigest(tmpfile, nodo, tmp.getAbsolutePath(), true, TSPAlgorithms.SHA256);
	
		List<X509Verify> lCerts_Ver=CMSUtils.readCertificates(tmpfile, nodo, epc, verdate, cparam);
	
		infile = new RandomAccessFile(tmp, "r");
		resp.setSigner(CMSUtils.verifySigners(tmpfile, nodo, epc, verdate, lCerts_Ver, digest, infile, cparam,-1));
		//Verifica Busta Interna caso MultiLivello
		try{
			// Recurses on the extracted content; recursion stops when that content is not an
			// envelope this class can read, which throws and is only logged.
			SignatureVerify respI = CMSUtils.verifySignature(tmp.getAbsolutePath(), null, epc, verdate, cparam);
			for(Signer sign_inner:respI.getSigner()){
				sign_inner.setInternal(true);
				resp.getSigner().add(sign_inner);
			}
			for(MarkVerify mark_inner:respI.getMark()){
				mark_inner.setInternal(true);
				resp.getMark().add(mark_inner);
			}	
		}
	    catch (Throwable e) {
	    	logger.info("Errore nel tentativo di verifica firma a matriosca.");
		}
		
	}finally
	{	
		// Cleanup runs after failures too: the envelope file is closed and openfile's temporary
		// copy deleted.
		if (sop!=null){
			  sop.getObjFile().close();
			  if (sop.getTmpname()!=null){
			 		(new File(sop.getTmpname())).delete();
			  }
		   }
		
		if (infile!=null)
		infile.close();

		if ((fileData == null) && (tmp != null))
		{
			tmp.delete();
		}
	}
	return resp;
}


/**
 * Same as verifySignature without certificate checks and without the nested-envelope pass.
 * readCertificates gets null options, so certificates are taken as found, while signatures,
 * digests and marks are still checked.
 */
public static SignatureVerify verifySignature_noVerCert(String filePkcs7,String fileData,EpcStore epc, Date verdate, ConfigParameter cparam) throws IOException
{
	
	SignatureVerify resp=new SignatureVerify();
	File tmp = null;
	SecureOpen sop=null;
	RandomAccessFile infile=null;
	byte[] digest;
	try {
		//Estrazione impronta dati firmati
		sop = BASE64Utils.openfile(filePkcs7);
			
		RandomAccessFile tmpfile = sop.getObjFile();
		BerObjectPointer nodo = sop.getObjPointer();
		if(fileData==null)
			tmp = File.createTempFile("TMP", ".bin");
		else
			tmp= new File(fileData);
		digest = extractContentDigest(tmpfile, nodo, tmp.getAbsolutePath(), true, TSPAlgorithms.SHA256);
	
		List<X509Verify> lCerts_Ver=CMSUtils.readCertificates(tmpfile, nodo, epc, verdate, null);
	
		infile = new RandomAccessFile(tmp, "r");
		resp.setSigner(CMSUtils.verifySigners(tmpfile, nodo, epc, verdate, lCerts_Ver, digest, infile, cparam,-1));

		
	}finally
	{	
		if (sop!=null){
			  sop.getObjFile().close();
			  if (sop.getTmpname()!=null){
			 		(new File(sop.getTmpname())).delete();
			  }
		   }
		if (infile!=null)
		infile.close();

		
			if ((fileData == null) && (tmp != null)) {
				tmp.delete();
			}
		}
	return resp;
}



/**
 * Verifies a detached envelope against a separate data file. The SHA-256 of fileData is computed
 * here and passed as the content digest, and the same file is opened for signers that have no
 * signed attributes or use SHA-1.
 */
public static SignatureVerify verifySignatureDetachedDigest(String filePkcs7,String fileData,EpcStore epc, Date verdate, ConfigParameter cparam)
{
  try
  {
    SignatureVerify resp= new SignatureVerify();

    SecureOpen sop=null;
    File tmp = null;

    try {
       
        sop = BASE64Utils.openfile(filePkcs7);
        RandomAccessFile tmpfile = sop.getObjFile();
        BerObjectPointer nodo = sop.getObjPointer();

        // Hashed in 1024-byte chunks read through FileImageInputStream.
        SHA256Digest sha256 = new SHA256Digest();
        FileImageInputStream fis3 = new FileImageInputStream(new File(fileData));
        int read3;
        byte[] bytes3 = new byte[1024];
        while ((read3=fis3.read(bytes3))!=-1)
        {
            sha256.update(bytes3, 0, read3);
        }
        fis3.close();
        byte[] hashedBytes = new byte[sha256.getDigestSize()];
        sha256.doFinal(hashedBytes, 0);

        List<X509Verify> lCerts_Ver = CMSUtils.readCertificates(tmpfile, nodo,epc, verdate, cparam);

        // Opened separately for verifySigners, which rereads it from position 0 when needed.
        RandomAccessFile infile = new RandomAccessFile(fileData, "r");
        resp.setSigner(CMSUtils.verifySigners(tmpfile, nodo, epc, verdate, lCerts_Ver, hashedBytes, infile, cparam,-1));
        infile.close();

        //Verifica Busta Interna caso MultiLivello: per la firma detached non c'e' contenuto estratto, quindi non viene eseguita
        try{
            SignatureVerify respI = CMSUtils.verifySignature(tmp.getAbsolutePath(), null,epc, verdate, cparam);
            for(Signer sign_inner:respI.getSigner()){
                sign_inner.setInternal(true);
                resp.getSigner().add(sign_inner);
            }
            for(MarkVerify mark_inner:respI.getMark()){
                mark_inner.setInternal(true);
                resp.getMark().add(mark_inner);
            }
        }catch (Exception e) {}


      		
        } finally
        {	
            if (sop!=null){
                if (sop.getObjFile()!=null){
                    sop.getObjFile().close();
                }
                if (sop.getTmpname()!=null){
                    (new File(sop.getTmpname())).delete();
                }
            }
        }

    return resp;
  }
  catch (Throwable e)
  {
    throw sneakyThrow(e);
  }
}

/**
 * Builds a one-entry SigningCertificateV2 from the SHA-256 of the full DER certificate plus an
 * IssuerSerial, which holds the issuer name as a directory GeneralName and the serial number. Any
 * failure, such as a certificate encoding error, is rethrown unchanged.
 */
private static SigningCertificateV2 buildSigningCertificateV2(X509Certificate cert)
{
	try
	{
		// Impronta SHA256 del certificato del firmatario
		AlgorithmIdentifier sha2 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		byte[] certbyte = cert.getEncoded();
		Digest sha2alg = new SHA256Digest();
		sha2alg.reset();
		sha2alg.update(certbyte, 0, certbyte.length);
		byte[] sha2digest = new byte[sha2alg.getDigestSize()];
		sha2alg.doFinal(sha2digest, 0);

		X509Principal issuer = PrincipalUtil.getIssuerX509Principal(cert);
		GeneralName issuerName = new GeneralName(issuer);
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(issuerName), new DERInteger(cert.getSerialNumber()));
		ESSCertIDv2 cert2 = new ESSCertIDv2(sha2, sha2digest, issuerSerial);

		ESSCertIDv2[] ruolo = new ESSCertIDv2[1];
		ruolo[0]=cert2;
		return new SigningCertificateV2(ruolo);
	}
	catch (Throwable e)
	{
		throw sneakyThrow(e);
	}
}

/**
 * Builds the signed attributes in this order: contentType (data) unless isdetached, signingTime,
 * messageDigest holding sha2digest as given, and signingCertificateV2 for the certificate.
 * Countersignatures pass isdetached true, so they carry no contentType.
 */
private static ASN1EncodableVector buildSignedAttributes(X509Certificate x509Certificate, boolean isdetached, byte[] sha2digest, Time stime)
{
	
	ASN1EncodableVector sas = new  ASN1EncodableVector();

	if (isdetached == false){
		sas.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
	}
	Attribute stattr = new Attribute(CMSAttributes.signingTime, new DERSet(stime)); 
	Attribute mdattr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(sha2digest)));
	
	sas.add(stattr);
	sas.add(mdattr);
   
//     Ricreazione attributo Cades
	SigningCertificateV2 sv2 = buildSigningCertificateV2(x509Certificate);
	Attribute sv2Attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(sv2));
	sas.add(sv2Attribute);
	

   return sas;
}

/*
 * Trova ricorsivamente la posizione del controfirmatario
 */
private static SignerIndex findSignerIndex(RandomAccessFile raf,Signer s, BerObjectPointer tmp_sigInfo, BerObjectPointer info, int actualindex)	{
	// Continues the depth-first numbering of verifyCounterSignatures inside one SignerInfo node.
	// Each counterSignature attribute in its [1] unsigned attributes increments actualindex and is
	// returned when the number equals the signer's id; otherwise it is searched recursively. The
	// returned index is the last number used, so the caller can keep counting across siblings, and
	// getSigner is null when the id was not found.
	SignerIndex ind = new SignerIndex();
	
	BerObjectPointer p7chold = null;
	for (BerObjectPointer cv:tmp_sigInfo.getChilds()){
		if (cv.isCont() == true && cv.getContindex() == 1){
			p7chold=cv;
			break;
		}
	}
	if(p7chold!=null){
		for (BerObjectPointer p1:p7chold.getChilds()){
			// Child 0 of each attribute is the type OID, and child 1 is its value SET, whose first
			// element is the counter SignerInfo; for other attribute types that element is read
			// but not used.
			DERObjectIdentifier oid = (DERObjectIdentifier)p1.getChilds().get(0).getObj();
			BerObjectPointer counterSigner = p1.getChilds().get(1).getChilds().get(0);


			if (oid.getId().equals(CMSAttributes.counterSignature.getId())){
				actualindex+=1;

				if(s.getSigner_id()==actualindex){
					ind.setSigner(counterSigner);
					break;
				}
				// The nested search gets the current number and returns the last one it reached.
				ind=findSignerIndex(raf, s, counterSigner, info, actualindex);	
				actualindex = ind.getIndex();
				if (ind.getSigner() != null) break;
			}
		}
	}
	ind.setIndex(actualindex);
	
	return ind;
}
/*
 * TROVA IL NODO DEL FIRMATARIO INDICATO (MARCA E CONTROFIRMA)
 */
private static BerObjectPointer findSignerPointer(RandomAccessFile raf,Signer s, BerObjectPointer info)	{
  // Locates the node for signer among the SignerInfos and their countersignatures. Numbering
  // starts at -1, so the first top-level SignerInfo is 0, as in verifySigners; the signer's id
  // must therefore come from verifying this same file. Returns null when no id matches, and a
  // non-SEQUENCE entry in the set ends the search with whatever was found so far.
  try
  {
	List<SignerInfo> signers = new ArrayList<SignerInfo>();
	BerObjectPointer custom = null;
	if (info.getChilds().size() > 1
			&& info.getChilds().get(1).isCont())
	{
		BerObjectPointer content = info.getChilds().get(1);
	
			if (content.getChilds().size() > 0
					&& content.getChilds().get(0).getChilds().size() > 2
					&& content.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE)
			{
				
				List<BerObjectPointer> singerSetInfo = content.getChilds().get(0).getChilds().get(2).getChilds();
				
				
				boolean isC = false;
				BerObjectPointer singerSetInfoChild = null;
				for (int i = 2; i < content.getChilds().get(0).getChilds().size(); i++) {
					singerSetInfoChild = content.getChilds().get(0).getChilds()
							.get(i);
					if (singerSetInfoChild.isCont() == false && singerSetInfoChild.getTagNo() == BerUtils.SET)
					{
						isC = true;
						break;
					}
				}
				if (isC) {
					singerSetInfo = singerSetInfoChild.getChilds();
					int actualindex = -1;
					for (BerObjectPointer p1 : singerSetInfo) {

						
						ASN1StreamParser asp = new ASN1StreamParser(BerUtils
								.ExtractBin(raf, p1));
						DEREncodable de = asp.readObject();

						DERObject derObj = de.getDERObject();
						if( derObj instanceof DERSequence) {
							actualindex+=1;
							if(s.getSigner_id()==actualindex){
								custom = p1;
								break;
							}
							SignerIndex index = findSignerIndex(raf,s, p1,info,actualindex);
							actualindex = index.getIndex();
							if(index.getSigner()!=null){
								custom = index.getSigner();
							}
							
						} else {
							return custom;
						}
							
						
					}

				}

			}

	}
	return custom;
  }
  catch (Throwable e)
  {
	throw sneakyThrow(e);
  }
}



/*
 * TROVA IL SET DEI SIGNERINFO
 */
private static BerObjectPointer findSignerInfosSet(BerObjectPointer info)
{

	List<SignerInfo> signers = new ArrayList<SignerInfo>();
	// Returns the first untagged SET at index 2 or later of the SignedData, or null when the
	// structure does not match; starting at index 2 skips the digestAlgorithms SET.
	BerObjectPointer custom = null;

	if (info.getChilds().size() > 1	&& info.getChilds().get(1).isCont())
	{
		BerObjectPointer content = info.getChilds().get(1);
		if (content.getChilds().size() > 0	&& content.getChilds().get(0).getChilds().size() > 2		&& content.getChilds().get(0).getChilds().get(2).getTagNo() == BerUtils.SEQUENCE)
		{
			boolean isC = false;
			BerObjectPointer singerSetInfoChild = null;
			for (int i = 2; i < content.getChilds().get(0).getChilds().size(); i++)
			{
				singerSetInfoChild = content.getChilds().get(0).getChilds().get(i);
				if (singerSetInfoChild.isCont() == false && singerSetInfoChild.getTagNo() == BerUtils.SET)
				{
					isC = true;
					break;
				}
			}

			if (isC)
			{
				custom = singerSetInfoChild;
			}

		}

	}
	return custom;
}

/*
 * Aggiunge se serve DigestAlgorithm
 */
private static void ensureDigestAlgorithm(BerObjectPointer info)
{

	// Edits the tree in place. When the digestAlgorithms SET at index 1 of the SignedData has no
	// entry with the SHA-256 OID, a SEQUENCE of that OID and NULL parameters is appended, so
	// repeated calls add no duplicate. A structure that does not match is left untouched.
	BerObjectPointer digestAlgo = null;

	if (info != null && info.getChilds().size() > 1	&& info.getChilds().get(1).isCont())
	{
		BerObjectPointer content = info.getChilds().get(1);
		if (content.getChilds().size() > 0	&& content.getChilds().get(0).getChilds().size() > 1	&& ( ( ( digestAlgo = content.getChilds().get(0).getChilds().get(1) ).getTagNo() == BerUtils.SET) || digestAlgo.getTagNo() == BerUtils.SET))
		{
			boolean containsDA = false;
			BerObjectPointer singerSetInfoChild = null;
			for (int i = 0; i < digestAlgo.getChilds().size(); i++)
			{
				singerSetInfoChild = digestAlgo.getChilds().get(i);
				if (singerSetInfoChild.getTagNo() == BerUtils.SEQUENCE)
				{
					// Only the OID child is compared, so an entry counts whether or not it has
					// NULL parameters.
					if ((singerSetInfoChild.getChilds().get(0).getObj() instanceof DERObjectIdentifier) && ((DERObjectIdentifier)singerSetInfoChild.getChilds().get(0).getObj()).getId().equals(TSPAlgorithms.SHA256) )
					{
						containsDA = true;
						break;
					}
				}
			}

			if (containsDA == false)
			{
				BerObjectPointer da = BerUtils.createSequence();
				BerObjectPointer d1 = BerUtils.createObject(TSPAlgorithms.SHA256);
				BerObjectPointer d2 = BerUtils.createNull();
				BerUtils.appendChild(da, d1);
				BerUtils.appendChild(da, d2);
				BerUtils.appendChild(digestAlgo, da);
			}

		}

	}
	return ;
}


//////////////////////////////////////////////////////////////////////////////
//																			//
//	CONTROFIRME																//
//	Modifica la busta per darle una controfirma	Dato il certificato, calcola//
//	BER e Binary														    //
//////////////////////////////////////////////////////////////////////////////

public static void createCadesCounterSignature(String filePKCS7, String fileOUTPUT, X509Certificate cert, PrivateKey key, String provider, Signer signer, ConfigParameter cparam, boolean bool, String signingTime)
{
	// Adds a countersignature to an existing signer. Its messageDigest is the SHA-256 of that
	// signer's signature value, signed with SHA-256 and RSA and optionally timestamped. The new
	// SignerInfo is wrapped as a counterSignature attribute in the target's [1] unsigned
	// attributes, which are created when absent, and the certificate is appended to the
	// certificates field. signer must come from verifying filePKCS7, because findSignerPointer
	// locates it by its id.
	RandomAccessFile cmsRAD;
	BerObjectPointer cmsStartObject;
	FileOutputStream cmsModifiedFOS;
	try
	{
		SecureOpen sop = BASE64Utils.openfile(filePKCS7);
		cmsRAD = sop.getObjFile();
		cmsStartObject =sop.getObjPointer();
		// Apro file out in cui salvare la busta firmata
		cmsModifiedFOS=  new FileOutputStream(fileOUTPUT+".parted");
		
		ensureDigestAlgorithm(cmsStartObject);
		
		Signature sig = Signature.getInstance("SHA256WithRSAEncryption", provider);
		
		SignerIdentifier signID = buildSignerIdentifier(cert);
		
		// Impronta della firma del firmatario da controfirmare
		Digest sha2=null;
		sha2 = new SHA256Digest();
		sha2.reset();
		byte[] sha2digest = new byte[sha2.getDigestSize()];	
		// Hashes the target's signature value, not the content.
		sha2.update(signer.getInfo().getEncryptedDigest().getOctets(), 0, signer.getInfo().getEncryptedDigest().getOctets().length);
		sha2.doFinal(sha2digest, 0);
		
		// messaggdigest compreso nei signed attribute
		ASN1Set sas = new DERSet(buildSignedAttributes(cert, true, sha2digest, parseSigningTime(signingTime)));
					
		// Firma EncryptedDigest 
		byte[] edsig = null;
		sig.initSign(key);
		sig.update(sas.getDEREncoded());
		edsig = sig.sign();
		DEROctetString edds = new DEROctetString(edsig);
		
		DERSet unsignedAttrs = null;
	

        // bool requests a timestamp over the new countersignature's own signature value.
        if (bool)
        {
            TimeStampResponse tsr = TSAUtil.getMark(edds.getOctetStream(), cparam);
			
			ASN1InputStream aIn2 = new ASN1InputStream(tsr.getTimeStampToken().getEncoded());
			DERObject tsDER = aIn2.readObject();
			Attribute signedDataMarkattr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,new DERSet(tsDER));
			ASN1EncodableVector signedAttr4 = new ASN1EncodableVector();
			
			signedAttr4.add(signedDataMarkattr); 

			unsignedAttrs = new DERSet(signedAttr4);
		}

		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256);
		AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
		
		SignerInfo signerInfo = new SignerInfo(signID,digestAlgorithm,sas, encryptionAlgorithm, edds, unsignedAttrs);
		
		BerObjectPointer nodesigner = findSignerPointer(cmsRAD,signer, cmsStartObject);
		BerObjectPointer derobj = BerUtils.createDerObject(signerInfo.getDERObject());
		
		// se si vuole aggiungere anche i certificati al busta
		BerObjectPointer nodecert = BerUtils.createBinary(cert.getEncoded());
		// The certificate is added as raw DER bytes, with no check whether it is already present.
		BerUtils.appendChild(findCertificatesContainer(cmsStartObject), nodecert);
		
		BerObjectPointer correctstinfo = null;
		for (BerObjectPointer cv:nodesigner.getChilds()){
			if (cv.isCont() == true && cv.getContindex() == 1){
				correctstinfo=cv;
				break;
			}
		}
		
		// A signer with no unsigned attributes gets a new [1] node appended after its last child,
		// which is where that field sits in a SignerInfo.
		if (correctstinfo == null)
		{
			 correctstinfo = BerUtils.createCont(1);
			 BerUtils.appendChild(nodesigner, correctstinfo);
		}
			
		// Attribute layout SEQUENCE { counterSignature OID, SET { SignerInfo } }, the same shape
		// that verifyCounterSignatures and findSignerIndex read.
		BerObjectPointer correctsigner = BerUtils.createSequence();
		BerUtils.appendChild(correctstinfo, correctsigner);
		BerObjectPointer correctoid = BerUtils.createObject(CMSAttributes.counterSignature.getId());
		BerUtils.appendChild(correctsigner, correctoid);
		BerObjectPointer custom1 = BerUtils.createSet();
		BerUtils.appendChild(correctsigner, custom1);
		BerUtils.appendChild(custom1, derobj);
		
		// The envelope file must stay open until this point, because the save reads from it.
		BerUtils.saveObjectPointer(cmsRAD, cmsModifiedFOS, cmsStartObject);
		cmsModifiedFOS.close();
		
		sop.getObjFile().close();
		
		File fin2 = new File(fileOUTPUT);
        File fin1 = new File(fileOUTPUT + ".parted");
        
        if (fin2.exists())
        {
        	fin2.delete();
        }
        fin1.renameTo(fin2);
        
        if (sop.getTmpname() != null)
        {
            (new File(sop.getTmpname())).delete();
        }
	}
	catch (Throwable e)
	{
		throw sneakyThrow(e);
	}
}




/**
 * Adds a parallel signer to an envelope that carries its content. messageDigest is the SHA-256 of
 * the eContent, obtained through extractContentDigest. The new SignerInfo is appended to
 * SignerInfos and the certificate to the certificates field, SHA-256 is added to digestAlgorithms
 * when missing, and a timestamp is added when bool is true. The result is written to fileOUTPUT
 * plus ".parted" and then renamed.
 */
public static void addCadesSignature(String filePKCS7, String fileOUTPUT, X509Certificate cert, PrivateKey key, String provider, ConfigParameter cparam, boolean bool, String signingTime)
{
	RandomAccessFile cmsRAD=null;
	BerObjectPointer cmsStartObject=null;
	FileOutputStream cmsModifiedFOS=null;
	SecureOpen sop=null;
	try
	{
		sop = BASE64Utils.openfile(filePKCS7);
		cmsRAD = sop.getObjFile();
		cmsStartObject =sop.getObjPointer();
	
		// Apro file out in cui salvare la busta firmata
		cmsModifiedFOS=  new FileOutputStream(fileOUTPUT+".parted");
		
		Signature sig = Signature.getInstance("SHA256WithRSAEncryption", provider);
		
		ensureDigestAlgorithm(cmsStartObject);
		
		SignerIdentifier signID = buildSignerIdentifier(cert);
		
		// Impronta contenuto prescente nella struttura PKCS7
		byte[] sha2digest = extractContentDigest(cmsRAD,cmsStartObject,null,true,TSPAlgorithms.SHA256);
		
		// messaggdigest compreso nei signed attribute
		ASN1Set sas = new DERSet(buildSignedAttributes(cert, false, sha2digest, parseSigningTime(signingTime)));
					
		// Firma EncryptedDigest 
		byte[] edsig = null;
		sig.initSign(key);
		sig.update(sas.getDEREncoded());
		edsig = sig.sign();
		DEROctetString edds = new DEROctetString(edsig);
		
		DERSet unsignedAttrs = null;
		
		//Mark Timestamp
		if (bool)
		{
			TimeStampResponse tsr = TSAUtil.getMark(edds.getOctetStream(), cparam);
			
			ASN1InputStream aIn2 = new ASN1InputStream(tsr.getTimeStampToken().getEncoded());
			DERObject tsDER = aIn2.readObject();
			Attribute signedDataMarkattr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,new DERSet(tsDER));
			ASN1EncodableVector signedAttr4 = new ASN1EncodableVector();
			
			signedAttr4.add(signedDataMarkattr); 

			unsignedAttrs = new DERSet(signedAttr4);
		}

		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256);
		AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
		
		SignerInfo signerInfo = new SignerInfo(signID,digestAlgorithm,sas, encryptionAlgorithm, edds, unsignedAttrs);
		
		BerObjectPointer nodesignersetinfo = findSignerInfosSet(cmsStartObject);
		BerObjectPointer derobj = BerUtils.createDerObject(signerInfo.getDERObject());
		
		BerUtils.appendChild(nodesignersetinfo, derobj);
		
		
		// se si vuole aggiungere anche i certificati al busta
		BerObjectPointer nodecerts = findCertificatesContainer(cmsStartObject);
		
    	// The certificate is inserted as raw DER bytes after the existing certificates.
    	BerObjectPointer nodecert = BerUtils.createBinary(cert.getEncoded());
		BerUtils.appendChild(nodecerts, nodecert);
        
		
		// The envelope file is read during the save and closed only afterwards.
		BerUtils.saveObjectPointer(cmsRAD,cmsModifiedFOS, cmsStartObject);
		cmsModifiedFOS.close();
		
		sop.getObjFile().close();
		
		File fin2 = new File(fileOUTPUT);
        File fin1 = new File(fileOUTPUT + ".parted");
        if (fin2.exists())
        {
             fin2.delete();
        
        }
        fin1.renameTo(fin2);
       
        if (sop.getTmpname() != null)
        {
            (new File(sop.getTmpname())).delete();
        }
	}
	catch (Throwable e)
	{
		throw sneakyThrow(e);
	}
}


//////////////////////////////************ MARCATURA CONTROFIRMA ************//////////////////////////////

public static void addMarkToSignature(String filePKCS7, String fileOUTPUT, Signer signer, ConfigParameter cparam)
{
	// Timestamps an existing signer in place. The token covers that signer's signature value taken
	// from signer.getInfo(), and is stored as a signatureTimeStampToken attribute in the target
	// node's [1] unsigned attributes, which are created when missing. As with countersignatures,
	// signer must come from verifying the same file.
	try
	{
		SecureOpen sop = BASE64Utils.openfile(filePKCS7);
		RandomAccessFile cmsRAD = sop.getObjFile();
		BerObjectPointer cmsStartObject = sop.getObjPointer();
		File out1 = new File(fileOUTPUT + ".parted");
		FileOutputStream cmsModifiedFOS=null;
		
		try
		{
			cmsModifiedFOS=  new FileOutputStream(out1);
			
			// The request is sent before the tree is touched, so a failure of the timestamp
			// service leaves only the empty ".parted" file, which is removed below.
			TimeStampResponse tsr = TSAUtil.getMark(signer.getInfo().getEncryptedDigest().getOctetStream(), cparam);
			
			BerObjectPointer nodosigner = findSignerPointer(cmsRAD,signer, cmsStartObject);
			// The token bytes are inserted as a raw binary node.
			BerObjectPointer nodescheck = BerUtils.createBinary(tsr.getTimeStampToken().getEncoded());
			BerObjectPointer correctnodo = null;
			for (BerObjectPointer cv:nodosigner.getChilds()){
				if (cv.isCont() == true && cv.getContindex() == 1){
						correctnodo=cv;
						break;
				}
			}
			
			if (correctnodo == null)
			{
				 correctnodo = BerUtils.createCont(1);
				 BerUtils.appendChild(nodosigner, correctnodo);
			}
			BerObjectPointer correctsigner = BerUtils.createSequence();
			BerUtils.appendChild(correctnodo, correctsigner);
			BerObjectPointer correctoid = BerUtils.createObject(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId());
			BerUtils.appendChild(correctsigner, correctoid);
			BerObjectPointer custom1 = BerUtils.createSet();
			BerUtils.appendChild(correctsigner, custom1);
			BerUtils.appendChild(custom1, nodescheck);
			
			BerUtils.saveObjectPointer(cmsRAD, cmsModifiedFOS, cmsStartObject);
			cmsModifiedFOS.close();
			
			File fin2 = new File(fileOUTPUT);
	        if (fin2.exists())
	        {
	             fin2.delete();
	        }
	        out1.renameTo(fin2);
		}
		finally
		{   
			if (cmsModifiedFOS != null)
			{
	        	cmsModifiedFOS.close();
			}
		    
		    // Deletes the partial output when the save or the rename did not complete; after a
		    // successful rename the file no longer exists.
		    if (out1.exists())
	        {
		    	out1.delete();
	        }    
			
			sop.getObjFile().close();
			
			if (sop.getTmpname()!=null)
		 		(new File(sop.getTmpname())).delete();
		}
	}
	catch (Throwable e)
	{
		throw sneakyThrow(e);
	}
} 


/**
 * Builds the SID in issuerAndSerialNumber form from the certificate's TBS part, which is the form
 * assignCertificate reads when verifying.
 */
private static SignerIdentifier buildSignerIdentifier(X509Certificate cert)
{
    try
    {
        TBSCertificateStructure tbs = getTbsCertificate(cert);
        IssuerAndSerialNumber  encSid = new IssuerAndSerialNumber(
                                        tbs.getIssuer(), tbs.getSerialNumber().getValue());
        return new SignerIdentifier(encSid);
    }
    catch (CertificateEncodingException e)
    {
        throw new IllegalArgumentException("can't extract TBS structure from this cert");
    }
}

/**
 * Parses the TBS bytes; an IOException from parsing becomes a CertificateEncodingException.
 */
private static TBSCertificateStructure getTbsCertificate(X509Certificate cert) throws CertificateEncodingException
{
    try
    {
        return TBSCertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getTBSCertificate()));
    }
    catch (IOException ex)
    {
        throw new CertificateEncodingException(ex.toString());
    }
}


/**
 * Encrypts filename into an EnvelopedData stream, with each certificate in cert added as a
 * key-transport recipient. It uses algoritmo through the given provider, or triple DES in CBC mode
 * when algoritmo is null. The output follows the ".parted" then rename scheme, and the finally
 * block closes the streams and removes a partial file after any failure.
 */
public static void createSafeEnvelop(String filename , String filenameOUT, X509Certificate [] cert , String provider, String algoritmo)
{
    FileInputStream fin=null;
    FileOutputStream fos=null;
    
    try
    {
	  
        fin = new FileInputStream(filename);
        fos = new FileOutputStream(filenameOUT+".parted");
        File fin1 = new File(filenameOUT);
        File fin2 = new File(filenameOUT + ".parted");
        try
        {
            byte[] buf = new byte[64000];
            CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
            for (int x=0; x<cert.length; x++)
            {
                gen.addKeyTransRecipient(cert[x]);
            }
            int read = fin.read(buf);
            OutputStream out;

            if (algoritmo == null)
            {
            	algoritmo = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
            }
            // Opened after the first read. out.close() completes the encrypted content, so it must
            // come before fos is closed.
            out = gen.open(fos, algoritmo, provider);
            //writing data into structure
            while (read != -1)
            {
                out.write(buf, 0, read);
                read = fin.read(buf);
            }
            
            out.close();
            out=null;
            fos.close();
            fos = null;
            fin.close();
            fin=null;
           

            if (fin1.exists())
            {
                fin1.delete();
            }
            
            fin2.renameTo(fin1);
            

        }
        finally
        {
            if (fos != null)
            {
            	fos.close();
            	fos=null;
            }
            
            if(fin!=null)
            {
            	fin.close();
            	fin=null;
            }
            
            
            if (fin2.exists())
            {
                fin2.delete();
            }
        }
    }
    catch (Throwable e)
    {
        throw sneakyThrow(e);
    }
}


//////////// CNS ///////////
public static byte[] createCNSToken(X509Certificate cer, PrivateKey pkey, String provider) throws UnsupportedEncodingException{
	// Signs, with the attached streaming signer and the current signing time, a small content made
	// of the current time in milliseconds as ASCII digits, and returns the encoded envelope bytes.
	// Failures are logged and rethrown, and both in-memory streams are closed in all cases.
	byte [] r = null;
	ByteArrayOutputStream fos = new ByteArrayOutputStream();
	ByteArrayInputStream fin=null;
	
	try{
        Date d = new Date();
        
        String filename_data = d.getTime()+"";
        byte [] b_data = filename_data.getBytes("ASCII");
        fin = new ByteArrayInputStream(b_data);
        	
        createCadesSignature (fin, fos, cer,pkey, provider,  false, null);
		r = fos.toByteArray();
		logger.info("Token CNS Creato Con successo");	
	}catch (Exception e){
		logger.error(e.getMessage());
		throw e;
	}finally { 
			if (fin!=null)
				try {
					fin.close();
				} catch (IOException ex) {
					Logger.getLogger(CMSUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
			try {
				fos.close();
			} catch (IOException ex) {
				Logger.getLogger(CMSUtils.class.getName()).log(Level.SEVERE, null, ex);
			}
		
	}

	return r;	
}


/**
 * Looks in the AKS keystore for a certificate whose certificate-policies extension has a
 * UserNotice qualifier with text containing "(CNS)". It signs a token with that certificate's key
 * and opens a session through ASUtils. The code is the session's own code when a token was sent,
 * -2 when no alias matched, and -1 when an exception message contains "INCORRE"; other exceptions
 * propagate. -4 is the initial value.
 */
public static CNSSession createCNSSession(String id, String secret, String aksPin)
{
		PrivateKey pkey = null;
		X509Certificate cer = null;
		String aliasCNS = null;
		
		CNSSession res = new CNSSession();
		res.setError_code(-4);
		
		try
		{
			KeyStore aks = KeyStore.getInstance("AKS");
			ConfigParameter cnsParameter = new ConfigParameter(1);
			// The one-argument load takes a KeyStore.LoadStoreParameter, here a ConfigParameter;
			// cnsParameter is reused later for the session call.
			aks.load(cnsParameter);
			logger.info("Caricamento Completato");
			
			Enumeration certs = aks.aliases();

			try {			
				while (certs.hasMoreElements()) {  
					String alias = (String)certs.nextElement();
					logger.info("Alis:"+alias);
					X509Certificate cerA = (X509Certificate)aks.getCertificate(alias);
					String oidp = X509Extension.certificatePolicies.getId();
					DERObject derObjCP = null;
					if (cerA == null)
					{
						derObjCP = null ;
					}
					else
					{
						// getExtensionValue returns the extension value wrapped in an OCTET
						// STRING, so two parse steps are needed to reach the policies sequence.
						byte[] extValue = cerA.getExtensionValue(oidp);
						if (extValue == null)
						{
							derObjCP = null ;
						}
						else
						{
							ASN1InputStream asnInCp = new ASN1InputStream(new ByteArrayInputStream(extValue));
							ASN1OctetString std = (ASN1OctetString)asnInCp.readObject();
							asnInCp = new ASN1InputStream(new ByteArrayInputStream(std.getOctets()));
							derObjCP = asnInCp.readObject();
						}
					}

					if (derObjCP != null )
					{
						ASN1InputStream asnIn = new ASN1InputStream(new ByteArrayInputStream(derObjCP.getDEREncoded()));
						ASN1Sequence seq = (ASN1Sequence)asnIn.readObject();
						for (int i=0; i<seq.size(); i++)
						{ 
							PolicyInformation pi = new PolicyInformation((ASN1Sequence)seq.getObjectAt(i));
							System.out.println(pi.getPolicyIdentifier().getId());
							if (pi.getPolicyQualifiers() != null)
							{
								for (int x=0; x<pi.getPolicyQualifiers().size(); x++)
								{
									DEREncodable pq1 = pi.getPolicyQualifiers().getObjectAt(x);
									if (pq1 instanceof ASN1Sequence)
									{
										DEREncodable pq2 = ((ASN1Sequence)pq1).getObjectAt(0);
										// Only a qualifier whose identifier equals this OID string
										// is parsed as a UserNotice.
										if ( pq2.toString().equals("1.3.6.1.5.5.7.2.2"))
										{
											UserNotice un = new UserNotice((ASN1Sequence)((ASN1Sequence)pq1).getObjectAt(1));
										
											System.out.println("User Notice" + un.getExplicitText().getString());
											if (un.getExplicitText().getString().contains("(CNS)"))
											{
												aliasCNS = alias;
												cer = cerA ;
												pkey = (PrivateKey) aks.getKey(alias, aksPin.toCharArray());
												break;
											}
										}
									}
								}
								// Leaves the policy loop once a match is found; the alias loop
								// keeps going, so a later matching alias replaces this one.
								if (aliasCNS !=null)
								{
									break;
								}
							}
						}
					}
					else
					{
						logger.info("Nessun policy trovato");
					}
				}
				
				if(aliasCNS!=null)
				{
					logger.info("Creo Token CNS...");
					
					// The token is signed through the provider "ACProvider", which must be able to
					// use the key obtained from the AKS store.
					byte[] token = createCNSToken(cer,pkey, "ACProvider");
					if(token!=null)
					{
						logger.info("...Token creato correttamente inizio apertura sesione cns...");
						res = ASUtils.openCNSSession(cnsParameter, id, secret, token  );
						if(res.getError_code()==0)
						{
							logger.info("...Sessione CNS APerta correttamente...");
						}
						else
							logger.info("...Errore apertura sessione numero:"+res.getError_code());
					}
					else
						logger.info("...Impossibile firmare il token CNS");
				}
				else{
					res.setError_code(-2);
				}
			} catch(Exception e) {
				Logger.getLogger(CMSUtils.class.getName()).log(Level.SEVERE, null, e);
				// Only an exception whose message contains this text becomes -1; any other is
				// rethrown.
				if (e.getMessage() != null && e.getMessage().contains("INCORRE")) {
					res.setError_code(-1);
				} else {
					throw e;
				}
			}
		}catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
		return res ;
	}

// Rilancia l'eccezione originale senza doverla dichiarare
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
{
	// The cast to T is erased, so the original Throwable propagates unchanged while T is inferred
	// as RuntimeException at call sites. The RuntimeException return type lets callers write throw
	// sneakyThrow(e) where the compiler requires a throw statement.
	throw (T) thrown;
}

}
