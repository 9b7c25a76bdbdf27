/*
 * Signs PDF files with an incremental signature, extends existing signatures for long-term
 * validation, and verifies the signatures a PDF contains. For signing, iText reserves a fixed-size
 * Contents field and returns the byte ranges that the signature covers. CMSUtils builds a detached
 * signature over those ranges, which can be timestamped, and the result is written into the
 * reserved space. Verification extracts each Contents blob and checks the declared byte range with
 * iText. CMSUtils then checks the blob. Every method stages its work in temporary files and
 * deletes them in finally blocks, whether it succeeds or fails.
 */
package pellavel.pdf;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.LtvTimestamp;
import com.itextpdf.text.pdf.LtvVerification;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfSignatureAppearance.RenderingMode;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.SignatureVerify;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import org.slf4j.Logger;

/**
 * Classe per la gestione delle firme PDF PAdES
 *
 */

public class PDFUtils {

	//--------------------------------------------------------------------------------------------//
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	//--------------------------------------------------------------------------------------------//
	private static final Logger logger = PellaVelLogger.get();
	//--------------------------------------------------------------------------------------------//
	private static synchronized GregorianCalendar parseSignDate(String dateSign)
			throws ParseException {
		// Synchronized because the shared SimpleDateFormat is not thread-safe. A null date gives
		// the current time. Otherwise the text must match dd/MM/yyyy HH:mm:ss or a ParseException
		// is thrown.
		GregorianCalendar result=null;
		java.util.Date parsedDate = null;
		
		if ( dateSign != null ) {
			result = new GregorianCalendar();
			parsedDate = dateFormat.parse(dateSign);
			result.setTime(parsedDate);
		} else {
			result = new GregorianCalendar();
		}
		return result;
	}	
	//--------------------------------------------------------------------------------------------//
	// creo la firma
	public static void createPdfSignature( String sInputPdfPath
										 , String sOutputPdfPath
										 , X509Certificate cCert
										 , PrivateKey pk
										 , String digestAlg
										 , ConfigParameter confpar
										 , PDFSignApparence signApparence
										 , boolean issecretfield
										 , boolean useTS
										 , EpcStore epcstore
										 , boolean checkcert
										 , String signDate) throws Exception {

	
		// The result is first written next to the target with a .parted suffix, so an existing
		// output file is replaced only after signing has succeeded.
		File outputFile 				  = new File(sOutputPdfPath+".parted");		
		FileInputStream inputFileStream   = null;
		FileOutputStream outputFileStream = null;
		
		try {
			 outputFileStream = new FileOutputStream(outputFile);
			 inputFileStream  = new FileInputStream(sInputPdfPath);		
			 
			 // The stream overload does all the signing. This wrapper only opens and closes the
			 // files and replaces the output.
			 createPdfSignature(inputFileStream,outputFileStream,cCert,pk,digestAlg,confpar,signApparence,issecretfield,useTS,epcstore,checkcert,signDate);
			 
			 // Closed before the rename so that all bytes are flushed and the file is released.
			 // The finally block closes it again, and that second close is harmless.
			 outputFileStream.close();
			 
			 File oldfile = new File(sOutputPdfPath);
			 		 
			 // Deletes the old output first, because renameTo may fail when the target already
			 // exists.
			 oldfile.delete();
			 
			 outputFile.renameTo(new File(sOutputPdfPath));		
			 
		} catch(Throwable e) {

			PellaVelLogger.get().error("ERRORE FIRMA PDF -----------");
			PellaVelLogger.get().error("Errore",e);
			PellaVelLogger.get().error("FINE -----------------------");		

			// Exceptions are passed on unchanged. Errors and other throwables are wrapped in a
			// generic Exception, so callers only have to handle Exception.
			if ( e instanceof Exception ) {
				throw (Exception)e;
			}	
			
			throw new Exception("Firma non creata errore interno");
		} finally {
			
			if ( outputFileStream != null )
				try { outputFileStream.close(); } catch(Exception e ) {}
			
			if ( inputFileStream != null )
				try { inputFileStream.close(); } catch(Exception e ) {}
			
			// A .parted file still present here means the rename did not happen, for example after
			// a failure, so the partial file is removed.
			if ( outputFile.exists() ) {
				outputFile.delete();
			}
		}

	}
	
	//--------------------------------------------------------------------------------------------//	
	// creo la firma
	
	public static void createPdfSignature(InputStream inputStream,OutputStream outputFileStream,X509Certificate cCert,PrivateKey pk,String digestAlg,ConfigParameter confpar,PDFSignApparence signApparence,boolean issecretfield,boolean useTS,EpcStore epcstore,boolean checkcert,String signDate) throws Exception {
		

		// There are four scratch files: tempFile is iText's working copy of the PDF, signP7M holds
		// the detached signature, signP7M_2 holds the timestamped signature, and fileToSign holds
		// the signed byte ranges.
		File tempFile = File.createTempFile("PellaVel", ".tmp");
		File signP7M = File.createTempFile("PellaVel", ".p7m");
		File signP7M_2 = File.createTempFile("PellaVel", ".p7m");
		File fileToSign = File.createTempFile("PellaVel", ".in");
		
		FileInputStream fiSigned		   = null;
		PdfReader reader	               = null;
		PdfStamper stamper                 = null;
		PdfSignatureAppearance psa         = null;
		
		boolean ok = false;
		
		FileOutputStream fos = null;
		
		try {

			reader = new PdfReader(new RandomAccessFileOrArray(inputStream), null);

			java.security.cert.X509Certificate[] certificate = new java.security.cert.X509Certificate[1];
			
			certificate[0]=cCert;			
		
			// Append mode (true) writes the signature as an incremental update, so existing
			// revisions and earlier signatures stay byte-identical.
			stamper=PdfStamper.createSignature(reader, outputFileStream, '\0',tempFile, true);
			
			psa = stamper.getSignatureAppearance();
			
			// controllo se creare una firma visibile o segreta
			if ( !  issecretfield && signApparence != null ) {
				// The rectangle is given as lower-left x,y and upper-right x,y in PDF user space
				// on the 1-based page from the appearance. The field name is null, so iText
				// generates one.
				psa.setVisibleSignature(new Rectangle(signApparence.getLeftx(),signApparence.getLefty(),signApparence.getRightx(), signApparence.getRighty()),signApparence.getPage(),null);
				if ( signApparence != null && signApparence.getReason() != null )
					psa.setReason(signApparence.getReason());
				if ( signApparence != null && signApparence.getLocation() != null )
					psa.setLocation(signApparence.getLocation());
			}		
			psa.setSignDate(parseSignDate(signDate));
			
			// Only the certificate is set, not the key. The actual signature is produced later by
			// CMSUtils over the range stream.
			psa.setCrypto(null,certificate,null,null);
			
			
			
			psa.setAcro6Layers(true);
						
			// With an image, the mode is graphic plus description. Without an image, a custom text
			// gives description only, and no text gives the signer name plus description.
			if ( issecretfield == false && signApparence != null ) {
			    
				// Se prevedere la presenza del logo procedo a verifcare che ci sia altrimenti continuio
				// l'elaborazione stampando solo il nome
				if ( signApparence.getImage() != null ) { 
					psa.setRenderingMode(RenderingMode.GRAPHIC_AND_DESCRIPTION);
					psa.setSignatureGraphic(Image.getInstance(signApparence.getImage()));
				} else {
					if ( signApparence.getTesto() == null )
						psa.setRenderingMode(RenderingMode.NAME_AND_DESCRIPTION);
					else
					    psa.setRenderingMode(RenderingMode.DESCRIPTION);
				};
				
				if ( signApparence.getTesto() != null )
					psa.setLayer2Text(signApparence.getTesto());
				
			}	
			
			// ------------------------------------------------------------------------------------------
			PdfSignature dic=null;
			
			// When checkcert is set the subfilter is ETSI.CAdES.detached (PAdES). Otherwise it is
			// the plain adbe.pkcs7.detached.
			if(!checkcert)
	            dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			else
			    dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.CAdES.detached"));
			
			dic.setDate(new PdfDate(psa.getSignDate()));
			
			// The signer name in the dictionary is the CN of the certificate subject.
			dic.setName(PdfPKCS7.getSubjectFields(certificate[0]).getField("CN"));
			
			
		
			if (psa.getReason() != null) 
	           dic.setReason(psa.getReason());
	        
			if (psa.getLocation() != null)
	            dic.setLocation(psa.getLocation());
	        
	        psa.setCryptoDictionary(dic);	        
	                
	        // The signature may be at most 8000 bytes. The reservation is 8000*2+2 = 16002
	        // characters, which is two hex digits per byte plus the < > delimiters.
	        int contentEstimated = 8000;
	        
	        // spazio riservato nel campo Contents (codifica esadecimale + delimitatori)
	        HashMap exc = new HashMap();
	        exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
	        // preClose writes the PDF with the reserved gap, and after it the range stream covers
	        // every byte except Contents.
	        psa.preClose(exc);
	        
	        //-------------------------------------------------------------------------------------------
	        
	        InputStream data = psa.getRangeStream();
	        byte buf[] = new byte[400];
	        int n = data.read(buf);         
	        
	        fos = new FileOutputStream(fileToSign);
	        
	        //-------------------------------------------------------------------------------------------
	        
	        while(n != -1) {
	        	fos.write(buf, 0, n);
	        	n = data.read(buf);
	        }
	        
	        fos.close();
	       
	        //-------------------------------------------------------------------------------------------

	        CMSUtils.createCadesSignatureDER(fileToSign.getAbsolutePath(), signP7M.getAbsolutePath(), cCert, pk,digestAlg,true,signDate); 
	        			
			// When a timestamp is wanted, the fresh signature is parsed back to get its signer,
			// and a timestamp is added for that signer into signP7M_2.
			if(useTS) {
				
				logger.info("Marca file :"+signP7M.getAbsolutePath());			
				
				SignatureVerify SFV = CMSUtils.verifySignature_noVerCert(signP7M.getAbsolutePath(),null,epcstore,new Date(),confpar);
				
				CMSUtils.addMarkToSignature(signP7M.getAbsolutePath(),signP7M_2.getAbsolutePath(),SFV.getSigner().get(0),confpar);	
				
			}
			
			fileToSign.delete(); 
			
			//-------------------------------------------------------------------------------------------
			
			if ( useTS )
				fiSigned = new FileInputStream(signP7M_2);
			else
				fiSigned = new FileInputStream(signP7M);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			buf = new byte[400];
	 
		    n = fiSigned.read(buf);
		    
		    while (n != -1) {
		        baos.write(buf,0,n);
		        n=fiSigned.read(buf);
		    };
		    
		    fiSigned.close();
		    byte[] outData = baos.toByteArray();
		    baos.close();
		    
		    // The signature is copied into a zero-filled buffer of exactly the reserved size, so
		    // Contents fills the gap. A signature longer than 8000 bytes makes arraycopy throw
		    // IndexOutOfBoundsException.
		    byte[] paddedSig = new byte[contentEstimated];
		    				    
		    PdfDictionary dic2 = new PdfDictionary();
		    
		    System.arraycopy(outData, 0, paddedSig, 0, outData.length);
		   		    
	        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
	        // Writes the hex Contents into the reserved gap and finishes the output stream.
	        psa.close(dic2);
	        
	        signP7M.delete();
	        signP7M_2.delete();
	        reader.close();
	        
	        // ok signature creata correttamente
	        ok = true;

		}catch(Throwable e){			 
			PellaVelLogger.get().error("ERRORE FIRMA PDF -----------");
			PellaVelLogger.get().error("Errore",e);
			PellaVelLogger.get().error("FINE -----------------------");		

			if ( e instanceof Exception ) {
				throw (Exception)e;
			}	
			
			throw new Exception("Firma non creata errore interno");
		} finally {
			if ( psa != null ) {	
				// If signing failed after preClose, the stamper is closed with an empty Contents
				// so that iText releases its resources. The output is then unsigned and
				// incomplete.
				if ( ok == false ) {
					 try { 
							byte[] paddedSig = new byte[8000];			
							PdfDictionary dic2 = new PdfDictionary();
							dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));								 
							psa.close(dic2);
					} catch ( Exception e) {
					}
				}
				try {
					//delete file temp 
		            psa.getTempFile().delete();
		            //chiudere 
		        	stamper.close(); 
				} catch ( java.lang.Exception e ) {} 				
			};
			if ( reader != null ) {
				try { reader.close(); } catch ( Exception e ) {};
			}	
			if ( tempFile.exists() )
				tempFile.delete();
			if ( signP7M.exists() )
				signP7M.delete();
			if ( signP7M_2.exists() )
				signP7M_2.delete();
			if ( fos != null )
				try { fos.close(); } catch(Exception e ) {}
			if ( fileToSign.exists() )
				fileToSign.delete();
			if ( fiSigned != null )
				try { fiSigned.close(); } catch(Exception e ) {}			
		}
		
	}
	
	//--------------------------------------------------------------------------------------------//
	// creo un ltv
	public static void createLtvPades( String sInputPdfPath
									  ,String sOutputPdfPath
									  ,String filed
									  ,ConfigParameter confp) throws Exception {
		
		
		File tempFile 						  = new File(sOutputPdfPath + ".parted.tmp");
		File outputFile 				      = new File(sOutputPdfPath + ".parted" );
		File fileToSign                       = File.createTempFile("PellaVel", ".in");
		File signPadesT                       = File.createTempFile("PellaVel", ".p7m");
		File tempFile2                        = File.createTempFile("PellaVel", ".p7m");
		PdfReader reader 					  = null;		
		FileOutputStream fosPades             = null;	
		PdfStamper stamper                    = null;	
		PdfSignatureAppearance psa            = null;
		
		boolean ok = false; 

		try {
			
		   // Opens the PDF by path in partial-read mode, and the result goes to a .parted file as
		   // in createPdfSignature.
		   reader = new PdfReader(new RandomAccessFileOrArray(sInputPdfPath, false, true), null);
	       fosPades = new FileOutputStream(outputFile);
	       stamper = PdfStamper.createSignature(reader, fosPades, '\0',tempFile, true);
           // For the signature field named by filed, gathers OCSP and CRL data for the signing
           // certificate only, with the certificate included, and adds them to the document.
           stamper.getLtvVerification().addVerification(filed,new PDFOcspClient(confp),new PDFCrlClient(confp),LtvVerification.CertificateOption.SIGNING_CERTIFICATE,LtvVerification.Level.CRL,LtvVerification.CertificateInclusion.YES);
           psa = stamper.getSignatureAppearance();      	
           // Adds a document timestamp in a new signature field. That timestamp also closes the
           // append-mode stamper, so the validation data lands in the same incremental update.
           LtvTimestamp.timestamp(psa, new PDFTsaClient(confp), psa.getNewSigName());
           reader.close();
           ok = true;
           
           fosPades.close();
           
           File oldfile = new File(sOutputPdfPath);
		 		 
		   oldfile.delete();
		 
		   outputFile.renameTo(new File(sOutputPdfPath));

           			
		}catch(Throwable e){			 
			PellaVelLogger.get().error("ERRORE FIRMA PDF -----------");
			PellaVelLogger.get().error("Errore",e);
			PellaVelLogger.get().error("FINE -----------------------");		

			if ( e instanceof Exception ) {
				throw (Exception)e;
			}	
			
			throw new Exception("Firma non creata errore interno");
		} finally {
			if ( psa != null )	{
				if ( ok == false ) {
					 try { 
							byte[] paddedSig = new byte[8000];			
							PdfDictionary dic2 = new PdfDictionary();
							dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));								 
							psa.close(dic2);
					} catch ( Exception e) {
					}
				}
				try {
				
		            psa.getTempFile().delete();
		            
		            stamper.close(); 
				}catch (java.lang.Exception e ) {}
			}	
			if ( reader != null )
				try { reader.close(); } catch(Exception e ) { }
			if ( fosPades != null ) 
				try { fosPades.close(); } catch(Exception e ) { }
			if ( tempFile.exists() )
				tempFile.delete();
			// Normally the rename has already moved the .parted file. If it is still present, the
			// run failed or the rename did not succeed.
			if ( outputFile.exists() )
				outputFile.delete();
			if ( fileToSign.exists() ) 
				fileToSign.delete();
			if ( signPadesT.exists() )
				signPadesT.delete();
			if ( tempFile2.exists() ) 
				tempFile2.delete();
		}						
		
	}
	
	//--------------------------------------------------------------------------------------------//
	public static PDFSignatureVerify verifyPdf( String sInputPdfPath
							                  , ConfigParameter confp
							                  , EpcStore epStore
							                  , java.util.Date   dataVerifica) throws Exception {
	    	    
	    // Returns one Signer per signature field, in the order iText lists the fields. The
	    // valid-signature flag of each Signer is the combined result of the iText integrity check
	    // and the byte-range check.
	    PDFSignatureVerify pSignatureVerify =new PDFSignatureVerify();
	    
	    PdfReader reader = new PdfReader(new RandomAccessFileOrArray(sInputPdfPath), null);
	    
	    AcroFields af = reader.getAcroFields();
	    
	    ArrayList names = af.getSignatureNames();
	    
	    FileOutputStream fos = null;
	    
	    //---------------------------------------------------------------------------------------------
	    
	    for (int k = 0; k < names.size(); ++k) {
	        String name = (String)names.get(k);	         
	         
	        File tempFile = File.createTempFile("PellaVel", ".p7m");
	       
	        fos = new FileOutputStream(tempFile);
	        
	        PdfDictionary v = af.getSignatureDictionary(name);
	        
	        // The raw Contents bytes, including any zero padding, are saved as a .p7m file for
	        // CMSUtils.
	        PdfString contents = (PdfString)PdfReader.getPdfObject(v.get(PdfName.CONTENTS));
	        
	        byte[] outc = contents.getBytes();
	        
	        fos.write(outc);
	        
	        fos.close();	         
	         
	        boolean pades = false;
	        // The byte-range checks below run only when iText confirms the signed digest.
	        // Otherwise pades stays false.
	        PdfPKCS7 pkcs7 = af.verifySignature(name);
	        if(pkcs7.verify()) {
	        
	        	pades = true;
	        	
		        PdfArray byteRange = (PdfArray)PdfReader.getPdfObject(v.get(PdfName.BYTERANGE));
		        			       
			    logger.info("Revisione firma :"+af.getRevision(name));
			    
			    RandomAccessFileOrArray currentFile  = new RandomAccessFileOrArray(af.extractRevision(name));
		        
		        PdfReader tempRev = new PdfReader(currentFile, null);
		        
		        logger.info("Byte range dichiarato ----> "+byteRange);
				
				// il byte range deve partire da zero, escludere solo il campo Contents
				// e coprire l'intera revisione
				long bStart = byteRange.getAsNumber(0).intValue();
				
				// The gap between the two ranges minus the two delimiters must equal the hex
				// length of Contents. Example: 8000 bytes of Contents gives 16000 hex digits, so
				// ranges [0,1000,17002,500] give 17002-1000-2 = 16000, which matches.
				long bStop = byteRange.getAsNumber(2).intValue() - byteRange.getAsNumber(1).intValue() - 2;
				
				long bEffective = (outc.length * 2); 
								
				long revFileLen = tempRev.getFileLength();
			
				// The second range must end exactly at the end of the signed revision. In the
				// example, 17002+500 = 17502 must equal that revision's length.
				long bFileLimit = ( byteRange.getAsNumber(2).intValue() + byteRange.getAsNumber(3).intValue() );
				
				if ( bStart != 0 ) pades = false;
				if ( bStop  != bEffective ) pades = false;
				if ( bFileLimit != revFileLen ) pades = false;
				
				if ( pades == false ) {
					logger.info("Byte Range non valido");					
				}
	        } 
	        
	        // CMSUtils checks the CMS blob at the given date. Only its first signer is kept, and
	        // that signer is marked with the PDF-level result.
	        SignatureVerify SFV = CMSUtils.verifySignature(tempFile.getAbsolutePath(),null,epStore,dataVerifica,confp);
	        Signer SFI = SFV.getSigner().get(0);
	        SFI.setValidsignature(pades);
	        pSignatureVerify.getSigner().add(SFI);
	        tempFile.delete();
	    }
	    
	    reader.close();
		 
		 return pSignatureVerify;
	 }
	 
	
}
