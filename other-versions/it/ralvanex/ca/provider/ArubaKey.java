/*
 * Acts as an RSA private key that exposes only its modulus, and routes signing and decryption by
 * the alias prefix. A "P11" alias is split into module name, slot and object label. The operation
 * then runs on the matching PKCS#11 module, in a session that is opened, logged into with the pin
 * and closed on each call. An "AS" alias carries a certificate id and is signed remotely, either
 * through GwClient when the service URL contains "webresource" or by a hand-built SOAP envelope.
 * Credentials come from the CNS session when one is set, otherwise from the ConfigParameter, so
 * conf, pin and serviceUrl must be set before signing.
 */
package it.ralvanex.ca.provider;

import static it.ralvanex.urlutils.soap.SOAPConnection.xmlFormatString;

import zalmeno.asb.gw.GwClient;

import it.ralvanex.ca.pkcs11.card.Module;
import it.ralvanex.ca.pkcs11.card.ModulesList;
import it.ralvanex.ca.provider.remotesign.CNSSession;
import it.ralvanex.ca.provider.remotesign.SOAPConnection;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.urlutils.UrlClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArubaKey implements RSAPrivateKey{

	    /**
	     * Endpoint for both remote paths; sign picks the gateway client only when it contains
	     * "webresource", otherwise the SOAP path.
	     */
	    private String serviceUrl="";
	    public String getServiceurl() {
			return serviceUrl;
		}
		public void setServiceurl(String serviceurl) {
			this.serviceUrl = serviceurl;
		}
		public ConfigParameter getConf() {
			return conf;
		}
		public void setConf(ConfigParameter conf) {
			this.conf = conf;
		}
		public char[] getPin() {
			return pin;
		}
		public void setPin(char[] pin) {
			this.pin = pin;
		}
		private String alias = "";
	    /**
	     * Empty by default; used as the token login secret on the P11 path and sent as the OTP
	     * field on the AS path when no CNS session is set.
	     */
	    private char[] pin = new String("").toCharArray();
	    private ConfigParameter conf;
	    /**
	     * Shared by all instances; signSoap asks it for a new DocumentBuilder on each call, so no
	     * builder is kept between calls.
	     */
	    private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	    private static final Logger logger = PellaVelLogger.get();
	    
	    /**
	     * When non-null, its user, domain, password and OTP take precedence over the conf
	     * credentials on both remote paths, and no delegated fields are sent.
	     */
	    private CNSSession cnsSession;
	    private BigInteger modulus;

	    public BigInteger getModulus() {
			return modulus;
		}

		/**
		 * Returns null because the exponent is never held here; signing and decryption go through
		 * sign and decryptArray instead.
		 */
		public BigInteger getPrivateExponent() {
			return null;
		}

		public String getAlgorithm() {
			return "RSA";
		}

		public String getFormat() {
			return null;
		}

		public byte[] getEncoded() {
			return null;
		}

		/**
		 * The alias decides routing in sign and decryptArray, so its underscore-separated layout
		 * must match what those methods split; the modulus is the only key value reported.
		 */
		public ArubaKey(String alias, BigInteger modulus) {
			super();
			this.modulus = modulus;
			this.alias = alias;
		}

		public String getAlias() {
	        return alias;
	    }

	    /**
	     * Decrypts only for "P11" aliases; any other prefix, an unknown module name or no matching
	     * object returns null.
	     */
	    public byte[] decryptArray(byte[] inputBuf){
	        byte[] out = null;
	        String strAlias = getAlias();

	        // Example: "P11_tok_x_2_my_key" splits into [P11, tok, x, 2, my, key]; part 2 is
	        // ignored, the slot is "2" and the loop below rebuilds the label "my_key". With fewer
	        // than four parts this throws ArrayIndexOutOfBoundsException.
	        String[] aliasdata = strAlias.split("_");

	        if (aliasdata[0].equals("P11")) {
	            String moduleName = aliasdata[1];
	            String slot = aliasdata[3];
	            String alias = "";
	            // Rejoins the parts from index 4 with underscores, because the split also cut any
	            // underscore inside the label; with exactly four parts the label stays empty.
	            for (int i = 4; i < aliasdata.length; ++i) {
	                if (i == aliasdata.length - 1) {
	                    alias = alias + aliasdata[i];
	                }
	                else{
	                    alias = alias + aliasdata[i] + "_";
	                }
	            }

	            it.ralvanex.ca.pkcs11.CE pkcs11 = null;

	            List<Module> lst_module = ModulesList.lstToken();
	            Iterator<Module> iter = lst_module.iterator();
	            while (iter.hasNext()) {
	                Module module = iter.next();
	                if (module.getName().equals(moduleName)) {
	                    // A non-numeric slot part throws NumberFormatException before any session
	                    // is opened.
	                    int slSlotID = Integer.parseInt(slot);
	                    pkcs11 = null;
	                    int session = -1;
	                    try {
	                       
	                        pkcs11 = module.getPkcs11();
	                        // The session is opened inside the try so the finally block can close
	                        // it; if OpenSession throws, session stays -1 and nothing is closed.
	                        session = pkcs11.OpenSession(slSlotID, 6, null, null);


	                        pkcs11.Login(session, 1, (new String(getPin())).getBytes());

	                        // Searches for objects that match both attributes, one of them the
	                        // label rebuilt from the alias; up to 50 handles are fetched but only
	                        // the first is used.
	                        pkcs11.FindObjectsInit(session, new it.ralvanex.ca.pkcs11.CKA(0, 3), new it.ralvanex.ca.pkcs11.CKA(258, alias));

	                        int[] hObjectList = pkcs11.FindObjects(session, 50);

	                        // The search is ended before the session is used for the cryptographic
	                        // call, as PKCS#11 requires.
	                        pkcs11.FindObjectsFinal(session);

	                        if (hObjectList != null && hObjectList.length > 0) {
	                            out =  pkcs11.Decrypt(session, new it.ralvanex.ca.pkcs11.CKM(1), (hObjectList[0]), inputBuf);
	                        }
	                        
	                    }
	                    finally {
	                        // Only a positive handle counts as opened; -1 means OpenSession never
	                        // returned.
	                        if (session > 0) {
	                            module.getPkcs11().CloseSession(session);
	                        }
	                    }
	                    // Stops at the first module with that name, even when no object was found
	                    // in it.
	                    break;
	                }
	            }

	        }

	        return out;
	    }


	    @SneakyThrows
	    private byte[] signSoap(byte[] input,String[] aliasdata){
	    	  byte[] out = null;
	        // The second alias part is sent as the certificate id, so "AS_1234" gives "1234".
	        String certID = aliasdata[1];
	         
	        String dummy ="";
	        // Builds one of three envelopes: signop with CNS session credentials, signop2 with
	        // conf credentials and a session token, or signop with conf credentials when the
	        // session is "NOSESSION". If none of the conditions hold, the envelope stays empty.
	        if(cnsSession!=null)
	        {
	        	dummy="<?xml version=\"1.0\" ?>"+
						"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
						"<S:Body>"+
							"<ns2:signop xmlns:ns2=\"http://signservice.ralvanex.it/\">"+
								"<request>"+
						
									" <certID>"+certID+"</certID>"+
									" <dataToSign>"+(new String(org.bouncycastle.util.encoders.Base64.encode(input)))+"</dataToSign>"+
									" <identity>"+
									"     <otpPwd>"+xmlFormatString(cnsSession.getTmp_otp())+"</otpPwd>"+
									"     <typeHSM>cosign</typeHSM>"+
									"     <typeOtpAuth>"+xmlFormatString(cnsSession.getDomain())+"</typeOtpAuth>"+
									"     <user>"+xmlFormatString(cnsSession.getUser_name())+"</user>"+
									"     <userPWD>"+xmlFormatString(cnsSession.getTmp_password())+"</userPWD>"+
									" </identity>"+
									" <signMech>PKCS11_MECH_RSA_PKCS</signMech>"+
								"</request>"+
							"</ns2:signop>"+
						"</S:Body>"+
						"</S:Envelope>";	
	        }
	        else if((conf.getPasswordAS()!=null && !conf.getPasswordAS().equals("")) || !conf.getAs_delegated_password().equals(""))
	        {
	        
	        // Any session value other than "NOSESSION" selects signop2, which adds a session
	        // element after the request.
	        if(!conf.getSession().equals("NOSESSION"))
	        {
	        dummy="<?xml version=\"1.0\" ?>"+
						"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
						"<S:Body>"+
							"<ns2:signop2 xmlns:ns2=\"http://signservice.ralvanex.it/\">"+
								"<request>"+
						
									" <certID>"+certID+"</certID>"+
									" <dataToSign>"+(new String(org.bouncycastle.util.encoders.Base64.encode(input)))+"</dataToSign>"+
									" <identity>"+
									"     <otpPwd>"+xmlFormatString(new String(getPin()))+"</otpPwd>"+
									"     <typeHSM>cosign</typeHSM>"+
									"     <typeOtpAuth>"+xmlFormatString(conf.getUserDomainAS())+"</typeOtpAuth>"+
									"     <user>"+xmlFormatString(conf.getUserNameAS())+"</user>"+
									"     <userPWD>"+xmlFormatString(conf.getPasswordAS())+"</userPWD>";
	        
	        // Delegated elements are added inside identity only when a non-empty delegated user is
	        // configured.
	        if(conf.getAs_delegated_user()!=null && !conf.getAs_delegated_user().equals(""))
	    	{
	    		dummy+=	"<delegated_user>"+xmlFormatString(conf.getAs_delegated_user())+"</delegated_user>"+
	    				"<delegated_password>"+xmlFormatString(conf.getAs_delegated_password())+"</delegated_password>"+
	    				"<delegated_domain>"+xmlFormatString(conf.getAs_delegated_domain())+"</delegated_domain>";
	    	}	 
	        dummy+=         
									" </identity>"+
									" <signMech>PKCS11_MECH_RSA_PKCS</signMech>"+
								"</request>"+
								"<session>"+conf.getSession()+"</session>"+
							"</ns2:signop2>"+
						"</S:Body>"+
						"</S:Envelope>";	
	        }
	        else
	        {
	        dummy="<?xml version=\"1.0\" ?>"+
						"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
						"<S:Body>"+
							"<ns2:signop xmlns:ns2=\"http://signservice.ralvanex.it/\">"+
								"<request>"+
						
									" <certID>"+certID+"</certID>"+
									" <dataToSign>"+(new String(org.bouncycastle.util.encoders.Base64.encode(input)))+"</dataToSign>"+
									" <identity>"+
									"     <otpPwd>"+xmlFormatString(new String(getPin()))+"</otpPwd>"+
									"     <typeHSM>cosign</typeHSM>"+
									"     <typeOtpAuth>"+xmlFormatString(conf.getUserDomainAS())+"</typeOtpAuth>"+
									"     <user>"+xmlFormatString(conf.getUserNameAS())+"</user>"+
									"     <userPWD>"+xmlFormatString(conf.getPasswordAS())+"</userPWD>";
	        
	        // This test differs from the signop2 branch: the delegated elements are added whenever
	        // the delegated user is non-null and either password is non-empty.
	        if(conf.getAs_delegated_user()!=null && (!conf.getPasswordAS().equals("") || !conf.getAs_delegated_password().equals("")))
	    	{
	        	dummy+=	"<delegated_user>"+xmlFormatString(conf.getAs_delegated_user())+"</delegated_user>"+
	    				"<delegated_password>"+xmlFormatString(conf.getAs_delegated_password())+"</delegated_password>"+
	    				"<delegated_domain>"+xmlFormatString(conf.getAs_delegated_domain())+"</delegated_domain>";
	    	}	 
	        dummy+=         
									" </identity>"+
									" <signMech>PKCS11_MECH_RSA_PKCS</signMech>"+
								"</request>"+
							"</ns2:signop>"+
						"</S:Body>"+
						"</S:Envelope>";	
	        }
	        }
	        // Sends the envelope to serviceUrl; a null or empty reply leaves out as null instead
	        // of throwing.
	        String rispostaWS= SOAPConnection.sendXMLUrl(getServiceurl(),dummy,conf,"RS");
	        if(rispostaWS!=null  && !rispostaWS.equals(""))
	        {
	        	System.out.println(rispostaWS);
	        	Document doc =null;
	        	try
	        	{
	        		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
	        		// external entities in the response are never resolved
	        		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	        		// getBytes uses the platform default charset to turn the reply into parser
	        		// input.
	        		doc = builder.parse(new ByteArrayInputStream(rispostaWS.getBytes()));
	        	}
	        	catch (Exception ex) {
	        		// Parse failures surface as SignatureException wrapping the cause.
	        		throw new SignatureException(ex);
	        	}
                NodeList status;
	        	// Without a status element the result stays null; with one, any text other than
	        	// "OK" is thrown as a SignatureException carrying that text.
	        	if (doc != null && (status = doc.getElementsByTagName("status")).getLength() > 0) {
		            Element st = (Element)status.item(0);
		            PellaVelLogger.get().log(Level.INFO, "Risposta Server fi firma :"+st.getTextContent());
		            if(!st.getTextContent().equals("OK"))
		            {
		            	throw new SignatureException(st.getTextContent());
		            }
	        		// Only the first signData element is read, and it is Base64-decoded into the
	        		// raw signature bytes.
	        		NodeList signdt = doc.getElementsByTagName("signData");
			        if (signdt.getLength() > 0) {
			            Element sign = (Element)signdt.item(0);
			            out = org.bouncycastle.util.encoders.Base64.decode(sign.getTextContent());
			        }
	        	}
     
	        }
	        return out;
	    }

	    
	    
	    
	    
	    @SneakyThrows
	    private byte[] signGateway(byte[] input,String[] aliasdata){
	          byte[] out = null;
	            UrlClient uc = new UrlClient(conf.getNetConf());
	            // A new client is built on each call; the last argument is true only when the
	            // enforce mode is "S".
	            GwClient s = new GwClient(uc, logger, null, ArubaTrustStore.getTSRS(), false, conf.getEnforceMode().equals("S"));
	            
	            // As in signSoap, the second alias part is the certificate id.
	            String certID = aliasdata[1];
	            SignResponse sr=null;
	            SignRequest dummy = new SignRequest();
	            dummy.setCertID(certID);
	            dummy.setSignMech("PKCS11_MECH_RSA_PKCS");
	            dummy.setDataToSign(input);
	            Auth autent = new Auth();
	            // CNS session credentials win here too, and no delegated fields are set in this
	            // branch.
	            if(cnsSession!=null)
	            {
	            	autent.setUser(cnsSession.getUser_name());
	            	autent.setDomain(cnsSession.getDomain());
	            	autent.setUserPWD(cnsSession.getTmp_password());
	            	autent.setOtpPwd(cnsSession.getTmp_otp());
	            	dummy.setIdentity(autent);
	                try {
						// An IOException is logged and swallowed, leaving sr null so the method
						// returns null.
						sr= s.signop(serviceUrl, dummy);
					} catch (IOException e1) {
						Logger.getLogger(ArubaKey.class.getName()).log(Level.SEVERE, null, e1);
					}
	            }
	            else
	            {
	            	// Delegated fields are filled before the credential check, but the Auth is
	            	// attached to the request only inside the branches below.
	            	if(conf.getAs_delegated_user()!=null && !conf.getAs_delegated_user().equals(""))
	                {
	                	autent.setDelegated_user(conf.getAs_delegated_user());
	                	autent.setDelegated_password(conf.getAs_delegated_password());
	                	autent.setDelegated_domain(conf.getAs_delegated_domain());
	                }	
	            	// With neither a CNS session nor a non-empty password, no request is sent and
	            	// null is returned.
	            	if((conf.getPasswordAS()!=null && !conf.getPasswordAS().equals("") ) || !conf.getAs_delegated_password().equals(""))
	            	{
		            	if(conf.getSession().equals("NOSESSION"))
		                {
		                	autent.setUser(conf.getUserNameAS());
		                	autent.setDomain(conf.getUserDomainAS());
		                    autent.setUserPWD(conf.getPasswordAS());
		                    autent.setOtpPwd(new String(getPin()));
		                    dummy.setIdentity(autent);
		                    try {
								sr= s.signop(serviceUrl, dummy);
							} catch (IOException e) {
								Logger.getLogger(ArubaKey.class.getName()).log(Level.SEVERE, null, e);
							}
		                }
		                else
		                {
		                	autent.setUser(conf.getUserNameAS());
		                	autent.setDomain(conf.getUserDomainAS());
		                	autent.setUserPWD(conf.getPasswordAS());
		                	autent.setOtpPwd(new String(getPin()));
		                    dummy.setIdentity(autent);
		                    // Wraps the plain request together with the session token for the
		                    // signop2 call.
		                    SessionSignRequest dddum = new SessionSignRequest();
		                    dddum.setRequest(dummy);
		                    dddum.setSession(conf.getSession());
		                    try {
								sr= s.signop2(serviceUrl, dddum);
							} catch (IOException e) {
								Logger.getLogger(ArubaKey.class.getName()).log(Level.SEVERE, null, e);
							}
		                }
	            	}
	            	
	            }
	            
	            if (sr!=null) {
	            	
	            	// A response that does not report "OK" is thrown as a SignatureException
	            	// carrying the status text.
	            	if(!sr.getStatus().equals("OK"))
	            	{
	            		throw new SignatureException(sr.getStatus());
	            	}
	            	out=sr.getSignData();
	            	
	            }
	            
	      
	        
	        return out;
	    }
	    
	    
	    
	    
	    
	    
	    
	    
	    /**
	     * InputArray feeds the remote AS paths and inputBuf the P11 token, so callers must pass
	     * the data each path expects; the result is null when the alias prefix is neither P11 nor
	     * AS.
	     */
	    public byte[] sign(byte[] InputArray, byte[] inputBuf){
	    	// The start time in milliseconds serves as the request id in both log lines, so a
	    	// start entry can be matched with its end entry.
	    	Date startTime = new Date();
		    logger.info("Richiesta FIRMA id :"+startTime.getTime());
	        byte[] out = null;
	        String strAlias = getAlias();

	        String[] aliasdata = strAlias.split("_");

	        // Same alias layout and token lookup as decryptArray, ending in a Sign call instead of
	        // Decrypt.
	        if (aliasdata[0].equals("P11")) {
	            String moduleName = aliasdata[1];
	            String slot = aliasdata[3];
	            String alias = "";
	            for (int i = 4; i < aliasdata.length; ++i) {
	                if (i == aliasdata.length - 1) {
	                    alias = alias + aliasdata[i];
	                }
	                else{
	                    alias = alias + aliasdata[i] + "_";
	                }
	            }

	            it.ralvanex.ca.pkcs11.CE pkcs11 = null;

	            List<Module> lst_module = ModulesList.lstToken();
	            Iterator<Module> iter = lst_module.iterator();
	            while (iter.hasNext()) {
	                Module module = iter.next();
	                if (module.getName().equals(moduleName)) {
	                    int slSlotID = Integer.parseInt(slot);
	                    pkcs11 = null;
	                    int session = -1;
	                    try {
	                       
	                        pkcs11 = module.getPkcs11();
	                        session = pkcs11.OpenSession(slSlotID, 6, null, null);


	                        pkcs11.Login(session, 1, (new String(getPin())).getBytes());

	                        pkcs11.FindObjectsInit(session, new it.ralvanex.ca.pkcs11.CKA(0, 3), new it.ralvanex.ca.pkcs11.CKA(258, alias));

	                        int[] hObjectList = pkcs11.FindObjects(session, 50);

	                        pkcs11.FindObjectsFinal(session);

	                        if (hObjectList != null && hObjectList.length > 0) {
	                            // Signs with the first matching object; if no object is found, out
	                            // stays null and the session is still closed.
	                            out =  pkcs11.Sign(session, new it.ralvanex.ca.pkcs11.CKM(1), (hObjectList[0]), inputBuf);
	                           
	                        }
	                        
	                    }
	                    finally {
	                        if (session > 0) {
	                            pkcs11.CloseSession(session);
	                        }
	                    }
	                    break;
	                }
	            }

	        }
	        else if (aliasdata[0].equals("AS"))
	        {
	        	
	        	// A plain substring test on the URL chooses the gateway client over the SOAP
	        	// envelope.
	        	if(serviceUrl.contains("webresource"))
	        		out = signGateway( InputArray,aliasdata);
	        	else
	        		out = signSoap( InputArray,aliasdata);
	        	
	        }
	        Date endTime =  new Date();
	        // Logs the elapsed time as the end time minus the start time, in milliseconds.
	        logger.info("Richiesta FIRMA id :"+startTime.getTime()+" Terminiata in "+(endTime.getTime()-startTime.getTime())+" millisecondi");
	        return out;
	    }

		public CNSSession getCnsSession() {
			return cnsSession;
		}
		/**
		 * Setting a session switches both remote paths to its credentials; setting null falls back
		 * to conf.
		 */
		public void setCnsSession(CNSSession cnsSession) {
			this.cnsSession = cnsSession;
		}

}
