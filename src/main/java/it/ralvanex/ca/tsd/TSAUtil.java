package it.ralvanex.ca.tsd;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.SignatureVerify;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class TSAUtil {
	private static final org.slf4j.Logger logger = PellaVelLogger.get();
	
	/**
	 * <p>
	 * Download mark for the SHA-256 hash of the data read from an InputStream
	 * 
	 * @param filein InputStream of file to mark
	 * @param ce ConfigParameter object with all configuration
	 * @return An org.bouncycastle.tsp.TimeStampResponse object of mark response  
	 
	 */
	
	public static TimeStampResponse getMark(InputStream filein,ConfigParameter ce){
		try {
			
			//Calcolo Hash 
			SHA256Digest sha=new SHA256Digest();
			sha.reset();
			byte[] digest = new byte[sha.getDigestSize()];
			byte[] ffin=new byte[1024];
			int enc=filein.read(ffin);
			while(enc!=-1){
				sha.update(ffin, 0, enc);
			enc=filein.read(ffin);
			}
			sha.doFinal(digest, 0);
			logger.info("Hash da marcare :"+Hex.getHex(digest));
			TimeStampRequest request=generateMarkRequest(digest, ce);
			
			
			
			return getMarkFromRequest( request,ce);
			
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		}

	/**
	 * <p>
	 * Download mark from a org.bouncycastle.tsp.TimeStampRequest
	 * the time of execution is logged
	 * 
	 * @param request org.bouncycastle.tsp.TimeStampRequest of mark request to download  
	 * @param ce ConfigParameter object with all configuration
	 * @return An org.bouncycastle.tsp.TimeStampResponse object of mark response  
	 
	 */
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest request,ConfigParameter ce){
		try {
		Date start=new Date();
		logger.info("Richiesta TSA id :"+start.getTime());
		
		byte[] respbyte=URLUtils.downloadUrl(ce.getTSAUrl(), request.getEncoded(),ce,"TSA");
		
		
		//se non ha risposto il primario chiama il secondario
		if(respbyte==null && ce.getTSAAlternativeUrl()!=null && !ce.getTSAAlternativeUrl().equals("")){
			logger.info("URL TSA Primario non ha risposto tento sul secondario.");
			respbyte=URLUtils.downloadUrl(ce.getTSAAlternativeUrl(), request.getEncoded(),ce,"TSA");
		}
		
		if(respbyte!=null && respbyte.length<=5){
			String respString=new String(respbyte).trim();

		//il server TSA risponde con un errore
			
			if(respString.equals("-1030"))
		 throw new TSAMarkException("Marche terminate");
			
			if(respbyte.length==5 && !respString.equals("-2"))
				 throw new TSAUserException("Errore utente bloccato");
			else throw new TSAMarkException("Errore nel formato della richiesta TSA");
			
		}
			
		if(respbyte!=null){
			TimeStampResponse respMark=null;
			
				respMark=new TimeStampResponse(respbyte);
			
		//controllo la risposta se Ok
		if(respMark.getFailInfo()!=null)
		throw new TSAMarkException("Errore dal server TSA :"+respMark.getFailInfo().toString());
		Date stop=new Date();
		logger.info("Richiesta TSA id :"+start.getTime()+" Terminiata in "+(stop.getTime()-start.getTime())+" millisecondi");
		return(respMark);
		}
		else throw new TSAMarkException("Impossibile accedere al server TSA");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	

	/**
	 * <p>
	 * Generate mark request from digest
	 * 
	 * @param digest byte[] of file to mark
	 * @param ce ConfigParameter object with all configuration
	 * @return An org.bouncycastle.tsp.TimeStampRequest object of mark request generated 
	 
	 */
	public static 	TimeStampRequest generateMarkRequest(byte[] digest,ConfigParameter ce){
		TimeStampRequestGenerator reqgen=new TimeStampRequestGenerator();
if(!ce.getTSAPolicy().trim().equals(""))
		reqgen.setReqPolicy(ce.getTSAPolicy().trim());
	reqgen.setCertReq(true);
	
		return reqgen.generate(TSPAlgorithms.SHA256, digest);

		
	}

	
	
	/**
	 * <p>
	 * Download mark for a file and store the result to file TSR
	 * 
	 * @param infile : full path of file name to mark
	 * @param outto : full path of file TSR name for store result  
	 * @param ce ConfigParameter object with all configuration

	 
	 */
	
	public static void getMark(String infile, String outto, ConfigParameter ce) {

		//apro file ing e aoutput 
		try {
	
		FileInputStream fsin=new FileInputStream(infile);
		PellaVelLogger.get().info("File in :"+infile);
		PellaVelLogger.get().info("File out :"+outto);
		
		TimeStampResponse marca=TSAUtil.getMark(fsin, ce);
		fsin.close();
			
			FileOutputStream fsout=new FileOutputStream(outto);
			
			fsout.write(marca.getEncoded());
			fsout.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);	}
	}

	
	/**
	 * <p>
	 * Verify mark from file TSR
	 * 
	 * @param infile : full path of file name of timestamp response
	 * @param content : full path of file name of marked data 
	 * @param ce ConfigParameter object with all configuration 
	 * @param cv EpcStore object for certificate validation
	 * @data Date of mark verification
	 * @return An MarkVerify object of mark verification result  
	 
	 */

	public static MarkVerify verifyMark(String infile,String content,ConfigParameter ce,EpcStore cv, Date data){
		
		FileInputStream fsin=null;
		FileInputStream ffin=null;
		try{

		fsin=new FileInputStream(infile);
		ffin=new FileInputStream(content);
		TimeStampToken ts = null;
		
		//check response object of asn1
		TimeStampResponse respMark;
			try {
				respMark = new TimeStampResponse(fsin);
				 ts = respMark.getTimeStampToken();
			} catch (TSPException e) {
				fsin.close();
				fsin=new FileInputStream(infile);
				ts=new TimeStampToken(new CMSSignedData(fsin));
			}
           
           
		System.out.println(ts.getTimeStampInfo().getMessageImprintAlgOID()+"");
		System.out.println(TSPAlgorithms.SHA256);
		
		 String imprintalg=ts.getTimeStampInfo().getMessageImprintAlgOID()+"";
		 Digest dd=null;
		 if (ts.getTimeStampInfo().getMessageImprintAlgOID().equals(TSPAlgorithms.SHA256)){
			
			  dd=new SHA256Digest();
		 }else  if (ts.getTimeStampInfo().getMessageImprintAlgOID().equals(TSPAlgorithms.SHA1)){
			 dd=new SHA1Digest();
			 
		 }else throw new NoSuchAlgorithmException("Algoritmo non riconosciuto per l'impronta");
		

		byte[] digest=new byte[dd.getDigestSize()];
		byte [] ff=new byte[1024];
		int enc=ffin.read(ff);
		while (enc!=-1){
		 dd.update(ff,0,enc);
		 enc=ffin.read(ff);
		}
		 dd.doFinal(digest,0);
		 
			return verifyMark(ts, digest, ce,cv,data,imprintalg);	   

		}catch(Throwable Ex){throw sneakyThrow(Ex);}
		finally{
			try{
				if(fsin!=null) fsin.close();
				if(ffin!=null) ffin.close();
			}catch(IOException e){logger.warn(e.getMessage(), e);}
		}
	
		
	}

	


	/**
	 * <p>
	 * Verify mark from TimeStampToken
	 * 
	 * @param ts : TimeStampToken to verify
	 * @param  digest: byte[] of imprint mark 
	 * @param ce ConfigParameter object with all configuration 
	 * @param cv EpcStore object for certificate validation
	 * @data Date of mark verification
	 * @param imprintalg : imprint algorithm
	 * @return An MarkVerify object of mark verification result  
	 
	 */
	public static MarkVerify verifyMark(TimeStampToken ts,byte[] digest,ConfigParameter ce, EpcStore cv, Date data,String imprintalg){

		
		CertStore certs;
		try {
			
			
			MarkVerify mv=new MarkVerify();	 	   
			 mv.setToken(ts);
			 mv.setImprintalgo(imprintalg);
			
		
			certs=ts.getCertificatesAndCRLs("Collection", "BC");
			java.util.Collection col=certs.getCertificates(ts.getSID());

			 X509Certificate signer=(X509Certificate) col.iterator().next();

			 X509Verify certVerify=X509Utils.verifyX509(signer, data, cv,ce,false);
			
			 Signer signerverify=new Signer();
			 signerverify.setCert(certVerify);
			 signerverify.setVerdate(data);
			
				  try{
					  ts.validate(signer, "BC");
					  //If no exception signature is valid
				
					  Iterator it=ts.toCMSSignedData().getSignerInfos().getSigners().iterator();
					  SignerInformation si=(SignerInformation) it.next();
		
				
					 signerverify.setDigestalgo(si.getDigestAlgOID());
					 signerverify.setEncryptionalgo(si.getEncryptionAlgOID());
					
					 signerverify.setInfo(si.toSignerInfo());
			
					 java.util.Set attrTypes=ts.getSignedAttributes().toHashtable().keySet();
					 Iterator attrTypeIterator=attrTypes.iterator();
					 
					 while (attrTypeIterator.hasNext()){
						 
						 Attribute atr=(Attribute) ts.getSignedAttributes().toHashtable().get(attrTypeIterator.next());
						 if(atr.getAttrType().getId().equals(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId())){
	
							 signerverify.setSsv2Att(true);
						 }else
						 if(atr.getAttrType().getId().equals(CMSAttributes.messageDigest.getId())){
							 signerverify.setMessageDigestAtt(true);
								
						 }else if(atr.getAttrType().getId().equals(CMSAttributes.contentType.getId())){
							
							 signerverify.setContenteTypeAtt(true);
						 }
			
						
					}
					 
				  //Check if the digest is the same 
					  signerverify.setValidsignature(Arrays.equals(digest,ts.getTimeStampInfo().getMessageImprintDigest()));
					 
				  }catch (Exception e) {
					signerverify.setValidsignature(false);
					logger.warn(e.getMessage(), e);
			}
				  mv.setSigner(signerverify);
				  return(mv);
		} catch (Throwable Ex){throw sneakyThrow(Ex);}
		
	}
	
	
	/**
	 * <p>
	 * Verify a "Timestamp Response Data" and return an TSRVerify object of signature and all marks
	 * </p>
	 * 
	 * @param infile : full path of file Timestamp Response Data
	 * @param content : full path of detached data (bin) file  
	 * @param cc ConfigParameter object with all configuration 
	 * @param cv EpcStore object for certificate validation
	 * @data Date of mark and cms object verification
	 * @return A TSRVerify object of verification result  
	 
	 */

	
	public static 	TSRVerify TSR_verify(String infile, String content,ConfigParameter cc,EpcStore cv,Date data){
		
		
		TSRVerify tsrv=new TSRVerify();
		//check the mark and add it to the marks of the result
		
		
			MarkVerify mv=verifyMark(infile, content, cc,cv, data);
			tsrv.getMark().add(mv);
		
		
		
		
		
		
		SignatureVerify sv = null;
		try {

			//check signature
			sv=CMSUtils.verifySignature(content, null, cv,data, cc);
			List<Signer> vs=sv.getSigner();
			for(Signer s:vs){
				
		tsrv.getSigner().add(s);
			}
		
		} catch (Exception e) {
			logger.error(null, e);
		} 








		return(tsrv);
		
	}
	

	// rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	
	
}
