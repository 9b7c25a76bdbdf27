/*
 * Builds and reads timestamped-data files. createTsd wraps a file's bytes, an optional description
 * and URI, and a token from TSAUtil into a BER tree. verifyTSD takes such a file apart again using
 * the private helpers, which all walk the same layout: child 1 of the root is a container, and its
 * first child is the inner sequence with metadata, content and token. verifyTSD checks the token
 * against the extracted content, then tries the content as a CMS signature. Failures are rethrown
 * unchanged through sneakyThrow.
 */
package it.ralvanex.ca.tsd;

import it.ralvanex.ca.base64.BASE64Utils;
import it.ralvanex.ca.base64.SecureOpen;
import it.ralvanex.ca.ber.BerObjectPointer;
import it.ralvanex.ca.ber.BerUtils;
import it.ralvanex.ca.error.FileFormatException;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.SignatureVerify;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Date;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class TSDUtils {
	/**
	 * The tree is SEQUENCE { timestamped-data OID, container 0 { SEQUENCE { INTEGER 1, SEQUENCE {
	 * BOOLEAN false, optional description, optional URI }, OCTET STRING of the file, container 0 {
	 * SEQUENCE { token } } } } }. The readers below locate each part by these positions and tags.
	 * Output goes first to outputFile plus ".parted", which replaces outputFile only after both
	 * streams are closed.
	 */
	public static void createTsd(String filetosign, String outputFile,
			String descrString, String uriString, ConfigParameter config) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		BerObjectPointer rootSequence = null;
		BerObjectPointer tsdObj = null;
		BerObjectPointer rootCont = null;
		BerObjectPointer sd = null;
		BerObjectPointer sdVersion = null;
		BerObjectPointer sdAttachAvail = null;
		BerObjectPointer dataDescr = null;
		BerObjectPointer sdDataDescr = null;
		BerObjectPointer sdDataURI = null;
		BerObjectPointer sdData1 = null;
		BerObjectPointer textContent = null;
		BerObjectPointer tsaDet = null;
		BerObjectPointer mark = null;
		try {

			fis = new FileInputStream(filetosign);
			fos = new FileOutputStream(outputFile + ".parted");
			rootSequence = BerUtils.createSequence();
			tsdObj = BerUtils
					.createObject(PKCSObjectIdentifiers.id_ct_timestampedData.getId());
			rootCont = BerUtils.createCont(0);

			BerUtils.appendChild(rootSequence, tsdObj);
			BerUtils.appendChild(rootSequence, rootCont);

			sd = BerUtils.createSequence();
			BerUtils.appendChild(rootCont, sd);

			sdVersion = BerUtils.createInteger(BigInteger.ONE);
			dataDescr = BerUtils.createSequence();

			BerUtils.appendChild(sd, sdVersion);
			BerUtils.appendChild(sd, dataDescr);

			// isHashProtected reads this first metadata slot, so inserting anything ahead of it
			// changes how verifyTSD treats the file.
			sdAttachAvail = BerUtils.createBoolean(false);
			BerUtils.appendChild(dataDescr, sdAttachAvail);

			// A null description or URI leaves that element out entirely.
			if (descrString != null) {
				sdDataDescr = BerUtils.createUTF8String(descrString);

				BerUtils.appendChild(dataDescr, sdDataDescr);
			}

			if (uriString != null) {
				sdDataURI = BerUtils.createIA5String(uriString);

				BerUtils.appendChild(dataDescr, sdDataURI);
			}

			sdData1 = BerUtils.createOctectStringFromFile(filetosign);
			BerUtils.appendChild(sd, sdData1);

			textContent = BerUtils.createCont(0);
			BerUtils.appendChild(sd, textContent); 

			// marca temporale
			tsaDet = BerUtils.createSequence();
			// TSAUtil.getMark consumes fis. tsaDet, holding the pre-encoded token, is attached and
			// the tree written only when a response comes back.
			TimeStampResponse tsr = TSAUtil.getMark(fis, config);
			if (tsr != null) {
				mark = BerUtils.createBinary(tsr.getTimeStampToken().getEncoded());
				BerUtils.appendChild(textContent, tsaDet);
				BerUtils.appendChild(tsaDet, mark);
				BerUtils.saveObjectPointer(null, fos, rootSequence);
			}

			fos.close();
			fis.close();

			File out = new File(outputFile);
			File parted = new File(outputFile + ".parted");

			if (out.exists())
				out.delete();
			parted.renameTo(out);

		} catch (Throwable e) {
			try {
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			} catch (Throwable t) {
				PellaVelLogger.get().error(null, t);
			}
			throw sneakyThrow(e);
		}
	}

	/**
	 * Throws FileFormatException unless the root is a sequence whose first child is the
	 * timestamped-data OID. It passes the first octet string of the inner sequence, the algorithm
	 * and the optional metadata digest to BerUtils.OctectString_DigestAndSave, and returns its
	 * result. It returns null if child 1 is not a container or no octet string exists.
	 */
	private static byte[] extractTimestampDigest(RandomAccessFile obj,BerObjectPointer tmpTsd, String tmpFilename, boolean getFromFile,
			String mdname,byte[] digest) {
		try {
			boolean isTsd = false;
			byte[] dig = null;

			// sequence whose first child is the TSD object identifier
			if (tmpTsd != null && tmpTsd.getTagNo() == BerUtils.SEQUENCE) {

				BerObjectPointer o = tmpTsd.getChilds().get(0);

				if (o.getTagNo() == BerUtils.OBJECT_IDENTIFIER && o.getObj() instanceof DERObjectIdentifier) {
					DERObjectIdentifier oid = (DERObjectIdentifier) o.getObj();
					if (oid
							.getId()
							.equals(PKCSObjectIdentifiers.id_ct_timestampedData.getId())) 
						isTsd = true;
				}

			}

			if (isTsd) {

				if (tmpTsd != null && tmpTsd.getChilds().size() > 1
						&& tmpTsd.getChilds().get(1).isCont()) {

					BerObjectPointer tmpRootCont = tmpTsd
							.getChilds().get(1);
					BerObjectPointer tmpSdData = tmpRootCont
							.getChilds().get(0);

					for (BerObjectPointer b : tmpSdData.getChilds()) {
						// first octet string holds the content
						if (b != null && b.getTagNo() == BerUtils.OCTET_STRING) {
							dig = BerUtils.OctectString_DigestAndSave(obj,b,mdname,digest, tmpFilename);
							break;
						}
					}
				}
			} else {
				throw new FileFormatException("Il formato del file non \u00e8 valido");
			}
			return dig;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns the first SEQUENCE among the inner sequence's children. For createTsd output this is
	 * the metadata, since the version before it is an INTEGER. Returns null when child 1 is not a
	 * container.
	 */
	private static BerObjectPointer findSignedDataSequence(
			BerObjectPointer tmpTsd) {
		BerObjectPointer ret = null;
		BerObjectPointer tmpRootCont = tmpTsd
				.getChilds().get(1);
		if (tmpRootCont != null && tmpRootCont.isCont()) {

			BerObjectPointer tmpSdData = tmpRootCont
					.getChilds().get(0);

			for (BerObjectPointer b : tmpSdData.getChilds()) {
				if (b != null && b.getTagNo() == BerUtils.SEQUENCE) {
					ret = b;
					break;
				}
			}

		}
		return ret;
	}
	
	/**
	 * True only if the metadata's first child is a BOOLEAN holding true. createTsd writes false
	 * there.
	 */
	private static boolean isHashProtected(BerObjectPointer tmpTsd){		
		boolean ret = false;
		BerObjectPointer s = findSignedDataSequence(tmpTsd);
				
		if(s != null){
			if(s.getChilds().get(0).getTagNo()== BerUtils.BOOLEAN){
				ret = ((DERBoolean)s.getChilds().get(0).getObj()).isTrue();
			}
		}		
		return ret;
	}

	@SneakyThrows
	private static TimeStampToken extractTimeStampToken(RandomAccessFile obj,
			BerObjectPointer tmpTsd) {

		TimeStampToken ts = null;

		BerObjectPointer tmpRootCont = tmpTsd
				.getChilds().get(1);
		if (tmpRootCont != null && tmpRootCont.isCont()) {

			BerObjectPointer tmpSdData = tmpRootCont
					.getChilds().get(0);
			for (BerObjectPointer b : tmpSdData.getChilds()) {
				if (b != null && b.isCont()) {
					if (b.getChilds().get(0).getTagNo() == BerUtils.SEQUENCE) {
						BerObjectPointer timeStamps = b.getChilds()
								.get(0);
						if (timeStamps.getChilds().get(0).getTagNo() == BerUtils.SEQUENCE) {
							byte[] tokenBytes = BerUtils.retriveBinary(obj, timeStamps
									.getChilds().get(0));
							ts = new TimeStampToken(new CMSSignedData(tokenBytes));

						}
					}
					break;
				}
			}

			return ts;
		}

		return null;

	}

	/**
	 * With destPath null, the content goes to a temp file that is deleted before returning;
	 * otherwise it is kept at destPath.
	 */
	public static VerifyTSD verifyTSD(String p7m,String destPath,ConfigParameter config,EpcStore store, Date date) {
		try {
			VerifyTSD ret = new VerifyTSD();
			SecureOpen s = BASE64Utils.openfile(p7m);

			RandomAccessFile txt = s.getObjFile();
			BerObjectPointer tmpTsd = s.getObjPointer();

			File ftmp = null;
			if(destPath==null){
				ftmp = File.createTempFile("TMP", ".bin");
			}else{
				ftmp = new File(destPath);
			}
			
			
			
			BerObjectPointer sds = findSignedDataSequence(tmpTsd);
			
			boolean hashProtect = isHashProtected(tmpTsd);
			byte[] digest = null;
			if(hashProtect){
				 // The metadata sequence is reread from the file, and its DER encoding becomes the
				 // digest argument for the extraction below.
				 ASN1InputStream aIn = new ASN1InputStream(BerUtils.retriveBinary(txt, sds));
				 digest = aIn.readObject().getDEREncoded();
			}

			ret.setHashProtected(hashProtect);
			
			TimeStampToken ts = extractTimeStampToken(txt, tmpTsd);
			String mdName = ts.getTimeStampInfo().getMessageImprintAlgOID();

			// The extraction writes the content to ftmp, so it must run before the signature check
			// reads that file.
			MarkVerify mv = TSAUtil.verifyMark(ts, extractTimestampDigest(txt,
					tmpTsd, ftmp.getAbsolutePath(), true, mdName,digest),config, store, date,mdName);

			ret.getMark().add(mv);

			SignatureVerify svu = null;
			try {
				// caso a) p7m
				svu = CMSUtils.verifySignature(ftmp.getAbsolutePath(), null, store, date,config);
				
			} catch (Throwable t) {
				PellaVelLogger.get().info("Non \u00e8 un pkcs7 valido");
			}

			if (svu != null)
				ret.setSigner(svu.getSigner());

			// Cleaning tmp and untemp files
			if(s.getTmpname()!=null){
				File ftmpenc = new File(s.getTmpname());
				ftmpenc.delete();
			}
			
			if(destPath==null){
				ftmp.delete();
			}
			s.getObjFile().close();

			if(s.getTmpname()!=null){
				File ftmpenc = new File(s.getTmpname());
				ftmpenc.delete();
			}
			return ret;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
