/*
 * Drives a remote certificate authority over SOAP: setCAParameters must run first, since it stores
 * the parameter map, builds the proxy NetworkConfig and loads a PKCS12 keystore into
 * URLCredentials, and every later request goes through SOAPConnection.sendXMLUrl2 with that config
 * and those credentials. login sets a logged flag after any non-empty reply to a getOdrInfo call.
 * userData and richiestaLcmCertificato do nothing unless that flag is set, while
 * richiestaEmissioneCertificato and registerUser do not check it. Requests are built by string
 * concatenation, and replies are parsed with one per-instance DocumentBuilder and read by tag name
 * into UserData, CertResponse or LCMResponse. composeDN builds a subject DN string from a UserData
 * with no remote call.
 */
package it.ralvanex.ca.driver;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.soap.SOAPConnection;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.ralvanex.ca.driver.sellatec2.model.CertificateInfo;
import it.ralvanex.ca.driver.exception.CADriverException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-instance state (parser, logged flag, parameters, network config, credentials) is shared by
 * all methods, so calls on one instance see each other's settings, including the read timeouts
 * changed during requests.
 */
public class PortalArubaDriver implements CADriver {

    /**
     * Returns null for every input, so callers get no list from this driver.
     */
    @Override
    public List<CertificateInfo> findUserCertificates(String userId, String authword) throws CADriverException {
        return null;
    }
    
    /**
     * Shared by all instances and used only by the constructor to create each instance's own
     * builder.
     */
    private static DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
    /**
     * Parses every SOAP reply. The factory keeps its defaults and is not namespace-aware, so the
     * getElementsByTagName lookups below match the tag name exactly as written in the reply,
     * including any prefix.
     */
    private DocumentBuilder db = null;
    /**
     * Static, so a non-null logger passed to setCAParameters replaces it for every instance of
     * this class, not only the one being configured.
     */
    private static Logger logger = EllipsLoggerFactory.getLogger("General");

    /**
     * Set only by a successful login and cleared by logout. It makes login skip repeat calls and
     * lets userData and richiestaLcmCertificato run.
     */
    private boolean logged = false;
    
    /**
     * Client-certificate credentials built in setCAParameters from the configured keystore. They
     * stay null if that method never ran or failed before the last step.
     */
    URLCredentials cred = null;
    
    /**
     * Builds the parser up front, so a parser configuration problem surfaces as a constructor
     * exception rather than during a request.
     */
    public PortalArubaDriver() throws ParserConfigurationException {
        db = df.newDocumentBuilder();
    }
    
    /**
     * Keys read from this map are proxy, proxyport, proxyuser, proxypassword, KeyStore, KeyPwd,
     * ODRUTILS, CAURL, CAURL2, LCMURL, ODRPIN and CODCDRL. The map is stored as passed, so later
     * changes by the caller are seen here.
     */
    HashMap<String, String> lstParameters = null;
    
    /**
     * Passed to every SOAP call. Its read timeout is changed during issuance and LCM requests and
     * set back to "10000" afterwards.
     */
    private NetworkConfig conf = null;
    
    @Override
    public void setCAParameters(HashMap<String, String> lstParameters, Logger log) {
        try {
            
            
            // Sets a JVM-wide system property, so it affects every HTTP connection in the process,
            // not just this driver.
            System.setProperty("http.auth.preference", "BASIC");
            if (log!=null)
                logger = log;
            this.lstParameters = lstParameters;
         
            logger.debug("Configurazione Drive");
            conf = new NetworkConfig(null, false);
            // A null proxy value is passed on unchanged; only the debug line depends on it being
            // present.
            conf.setProxy(lstParameters.get("proxy"));
            if (lstParameters.get("proxy")!=null)
                 logger.debug("Configurazione Proxy "+lstParameters.get("proxy"));
            // Automatic discovery is switched off, leaving only the proxy values set here.
            conf.setAutomaticProxyDiscovery(false);
            
            conf.setProxyPort(lstParameters.get("proxyport"));
            if (lstParameters.get("proxyport")!=null)
                logger.debug("Configurazione Proxy port"+lstParameters.get("proxyport"));
            
            conf.setUserProxy(lstParameters.get("proxyuser"));
            conf.setPasswordProxy(lstParameters.get("proxypassword"));
            conf.setPreferBasic(true);
            
            // The same KeyPwd value unlocks the PKCS12 store and is handed to URLCredentials, so
            // one password must serve both.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            logger.debug("path certificato autenticazione :{0}", lstParameters.get("KeyStore"));
            ks.load(new FileInputStream(lstParameters.get("KeyStore")), lstParameters.get("KeyPwd").toCharArray());
            cred = new URLCredentials(null, null, ks, lstParameters.get("KeyPwd"));
            
        } catch (Exception ex) {
            // Failures go to java.util.logging under this class name, not to logger, and the
            // method returns normally, so callers are not told that configuration failed.
            java.util.logging.Logger.getLogger(PortalArubaDriver.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    // Hides the client PIN in SOAP messages written to the log
    private String maskPin(String xml) {
        // Returns the input unchanged when it is null, when no parameters are set, or when ODRPIN
        // is null or empty. Otherwise every literal occurrence of the PIN is replaced: with PIN
        // 1234, pin_cliente="1234" becomes pin_cliente="****", and any other 1234 in the text is
        // masked as well.
        String pin = lstParameters != null ? lstParameters.get("ODRPIN") : null;
        if (xml == null || pin == null || pin.isEmpty())
            return xml;
        return xml.replace(pin, "****");
    }

   
    @Override
    public boolean login() {
        boolean blnReturn = false;
        if (!logged) {
            try {
                String strXML = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:ser=\"http://circuitodiemissione.ralvanex.it/Service3\">"
                        + "   <soap:Header/>"
                        + "   <soap:Body>"
                        + "      <ser:getOdrInfo/>"
                        + "   </soap:Body>"
                        + "</soap:Envelope>";
                logger.debug(strXML);

                
                
                // Goes to the ODRUTILS endpoint with the getOdrInfo SOAP action, using the shared
                // config and client credentials.
                String strRet = SOAPConnection.sendXMLUrl2(lstParameters.get("ODRUTILS"), strXML, conf, "http://circuitodiemissione.ralvanex.it/Service3/getOdrInfo",cred,null,false);
                
                
                // Success only needs a non-empty reply that parses as XML; its content is not
                // inspected. A parse error is caught below and leaves logged false.
                if (strRet != null && !strRet.equals("")) {
                    // getBytes uses the platform default charset, so the reply is re-encoded
                    // before parsing.
                    db.parse(new ByteArrayInputStream(strRet.getBytes()));
                    blnReturn = true;
                    logged = true;
                } else {
                    logger.error("CA non ha risposto");
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        }
        return blnReturn;
    }

    @Override
    public boolean logout() {
        // Only clears the local flag and makes no remote call. It always returns true.
        logged = false;
        return true;
    }

    @Override
    public UserData userData(CaUserFind caid) {
        UserData objReturn = null;
        if (logged) {
            if (caid.getUid() != null) {

                try {
                    // The uid is concatenated into IDPratica as is, with no XML escaping.
                    String strXML = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:ser=\"http://circuitodiemissione.ralvanex.it/Service2\">"
                            + "   <soap:Header/>"
                            + "   <soap:Body>"
                            + "      <ser:GetDatiTitolareFromIDP>"
                            + "         <!--Optional:-->"
                            + "         <ser:IDPratica>" + caid.getUid() + "</ser:IDPratica>"
                            + "      </ser:GetDatiTitolareFromIDP>"
                            + "   </soap:Body>"
                            + "</soap:Envelope>";

                    logger.debug(strXML);
                 
                    // The SOAP action string here includes its own double quotes, unlike the login
                    // call.
                    String strRet = SOAPConnection.sendXMLUrl2(lstParameters.get("CAURL"), strXML,  conf, "\"http://circuitodiemissione.ralvanex.it/Service2/GetDatiTitolareFromIDP\"",cred,null,false);
                    if (strRet != null && !strRet.equals("")) {
                        Document doc = db.parse(new ByteArrayInputStream(strRet.getBytes()));
                        NodeList lstDT = doc.getElementsByTagName("caDatiTitolare");
                        if (lstDT.getLength() > 0) {

                            objReturn = new UserData();

                            // Only the first caDatiTitolare element is read, and only its direct
                            // children. Whitespace text nodes match no branch and are skipped.
                            Node objDatiTit = lstDT.item(0);
                            NodeList lstChilds = objDatiTit.getChildNodes();
                            String passport=null;
                            String numeroDocumento=null;
                            for (int i = 0; i < lstChilds.getLength(); i++) {
                                Node nodo = lstChilds.item(i);
                                
                                if (nodo.getNodeName().equals("autoritaRilasciante")) {
                                    // ignored
                                } else if (nodo.getNodeName().equals("cf") && !nodo.getTextContent().equals("")) {
                                    objReturn.setCF(nodo.getTextContent());
                                } else if (nodo.getNodeName().equals("cognome")) {
                                    objReturn.setLastName(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("comuneNascita")) {
                                    objReturn.setBirthCity(nodo.getTextContent());
                                } else if (nodo.getNodeName().equals("comuneResidenza")) {
                                    objReturn.setCity(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("dataNascita")) {
                                    objReturn.setBirthDate(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("data_abilitazione")) {
                                    // ignored
                                } else if (nodo.getNodeName().equals("data_iscrizione")) {
                                    // ignored
                                } else if (nodo.getNodeName().equals("email")) {
                                    objReturn.setEmail(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("eori")) {
                                    // ignored
                                }else if (nodo.getNodeName().equals("firmamassiva")) {
                                    // ignored
                                }    else if (nodo.getNodeName().equals("grado")) {
                                    objReturn.setRole(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("idpraticacustomers")) {
                                    objReturn.setUID(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("nazione")) {
                                    objReturn.setBirthCountry(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("nome")) {
                                    objReturn.setFirstName(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("numero_cellulare")) {
                                    objReturn.setPhone(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("numero_iscrizione")) {
                                    // ignored
                                }else if (nodo.getNodeName().equals("ordine_appartenenza")) {
                                    // ignored
                                }else if (nodo.getNodeName().equals("organizzazione")) {                                    
                                    // An empty or missing organization value is replaced by the
                                    // literal "non presente".
                                    objReturn.setOrganization(nodo.getTextContent());
                                    
                                   if(objReturn.getOrganization()==null || objReturn.getOrganization().isEmpty())
                                    objReturn.setOrganization("non presente");
                                }
                                else if (nodo.getNodeName().equals("idorganizzazione")) {                                  
                                    // Accepts values that start with VAT in any case and have '-'
                                    // at index 5. For example, "VATIT-12345" gives country "IT"
                                    // (characters 3 to 4) and fiscal code "12345" (from index 6).
                                    // Any other shape leaves both fields unset.
                                    if (nodo.getTextContent()!=null && nodo.getTextContent().toUpperCase().startsWith("VAT") && nodo.getTextContent().length()>5)
                                        if (nodo.getTextContent().charAt(5) == '-'){                                            
                                        objReturn.setCountryOfResidence(nodo.getTextContent().substring(3,5));                                            
                                        objReturn.setOrganizationFiscalCode(nodo.getTextContent().substring(6));
                                        }
                                }else if (nodo.getNodeName().equals("passaporto") && !nodo.getTextContent().equals("") && objReturn.getCF()==null) {
                                   passport=nodo.getTextContent();
                                }  else if (nodo.getNodeName().equals("numeroDocumento") && !nodo.getTextContent().equals("") && objReturn.getCF()==null) {
                                    numeroDocumento=nodo.getTextContent();
                                }   
                                else if (nodo.getNodeName().equals("sesso")) {
                                    // ignored
                                }else if (nodo.getNodeName().equals("settore")) {
                                    // ignored
                                }else if (nodo.getNodeName().equals("sezione")) {
                                    // ignored
                                }   else if (nodo.getNodeName().equals("unitaorganizzativa1")) {
                                    objReturn.setOrganizationUnit1(nodo.getTextContent());
                                }   else if (nodo.getNodeName().equals("unitaorganizzativa2")) {
                                    objReturn.setOrganizationUnit2(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("unitaorganizzativa3")) {
                                objReturn.setOrganizationUnit3(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("unitaorganizzativa4")) {
                                objReturn.setOrganizationUnit4(nodo.getTextContent());
                                }else if (nodo.getNodeName().equals("unitaorganizzativa5")) {
                                objReturn.setOrganizationUnit5(nodo.getTextContent());
                                }
                                
                                // Runs for every child, so the UID always ends up as the requested
                                // uid and overwrites any idpraticacustomers value. Activation
                                // status and address are likewise forced to empty strings.
                                objReturn.setUID(caid.getUid());

                                objReturn.setActivationStatus("");
                                objReturn.setAddress("");
                                
                            }
                              //Se il campo CF è vuoto metto come CF il valore del campo numeroDocumento o il valore del campo passaporto. Quello che non è vuoto 
                            if(objReturn.getCF()==null || objReturn.getCF().equals("")){
                                    // Fallback order is passport first, then numeroDocumento. If
                                    // both are empty, the whole result is dropped to null.
                                    if(passport!=null && !passport.isEmpty())
                                        objReturn.setCF(passport);                                                                            
                                else
                                if(numeroDocumento!=null && !numeroDocumento.isEmpty())
                                    objReturn.setCF(numeroDocumento);
                                else{                                  
                                logger.error("Dati univoci non trovati: CF, passaporto e numeroDocumento non popolati");
                                objReturn=null;
                                }
                            }
                            
                            // Only a record that has an identifier is marked authorized.
                            if (objReturn != null)
                                objReturn.setAutorized(true);
                            
                        }
                    } else {
                        logger.error("CA non ha risposto");
                    }
                } catch (Exception ex) {
                    // Only the message is logged, which can be null for some exceptions. The
                    // method then returns whatever objReturn holds at that point.
                    logger.error(ex.getMessage());
                }
                
                
            } else {
                logger.error("invalid find user parameters");
            }
        }

        return objReturn;

    }

    @Override
    public List<String> profileList() {
        // Always throws; this driver exposes no profile list.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Days from now until notAfter, truncated toward zero by TimeUnit.convert. For example, 36
     * hours ahead gives 1, 12 hours ahead gives 0, and a past date gives a negative value.
     */
    private static long dayToNotAfter(java.util.Date notAfter) {
        Date now = new Date();
        long diff = notAfter.getTime() - now.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

    }
    
    @Override
    public CertResponse richiestaEmissioneCertificato(UserData user, CertRequest req) {
        java.util.Date start = new java.util.Date();
        CertResponse objReturn = null;
        // -1 is only a placeholder; duratagg is written to the request only when notAfter is set.
        long duratagg = -1;
        if (req.getNotAfter() != null) {
            duratagg = dayToNotAfter(req.getNotAfter());
        }
        
        try {
            // "S" maps to "true" and any other value to "false". A null value throws, is caught
            // below, and the method returns null.
            String pubblica = req.getPublicate().equals("S") ? "true"  : "false";      
            String passport="";
            // passport holds the whole CF when it contains "PASSPORT" (case-sensitive) and ""
            // otherwise. It is never null, so the passport element below is always written, empty
            // for other CF values.
            if(user.getCF()!=null)
            passport = user.getCF().indexOf("PASSPORT")!=-1 ? user.getCF() : "";
            // Message Soap
            String strXML = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://circuitodiemissione.ralvanex.it/Service2\" xmlns:sch=\"http://circuitodiemissione.ralvanex.it/schemas\">"
                    + "   <soapenv:Header/>"
                    + "   <soapenv:Body>"
                    + "      <ser:scaricaCert4>"
                    + "         <ser:objRequest tipo=\"RICHIESTA_EMISSIONE_CERTIFICATI\" "
                    + " pin_cliente=\"" + lstParameters.get("ODRPIN") + "\""
                    + " id_cdrl=\"" + lstParameters.get("CODCDRL") + "\">"
                    + "            <sch:pratiche_richieste>"
                    + "               <sch:pratica_richiesta "
                    + " Sospensione=\"false\" Pubblica=\"" + pubblica + "\" "
                    + " tipo_trasmissione=\"WSARUBAPEC\">" 
                    + "                   <sch:dati_titolare>";
            // Optional holder fields are added only when non-null and are escaped with
            // xmlFormatString. Their order in the request follows the order of these blocks.
            if (user.getEmail() != null) {
                strXML = strXML + "                     <sch:email>" + SOAPConnection.xmlFormatString(user.getEmail()) + "</sch:email>";
            }        
            if (user.getOrganizationUnit1() != null) {
                strXML = strXML + "                     <sch:unitaorganizzativa1>" + SOAPConnection.xmlFormatString(user.getOrganizationUnit1()) + "</sch:unitaorganizzativa1>";
            }
            
            // autorita_rilasciante and sesso (at 347) are always sent as empty elements.
            strXML = strXML + "                     <sch:autorita_rilasciante></sch:autorita_rilasciante>";
                    
            if (user.getCF() != null) {
                    strXML = strXML + "                     <sch:cf>" + SOAPConnection.xmlFormatString(user.getCF()) + "</sch:cf>";
            }
            if (user.getLastName() != null) {
                    strXML = strXML + "                     <sch:cognome>" + SOAPConnection.xmlFormatString(user.getLastName()) + "</sch:cognome>";
            }
            if (user.getBirthCity() != null) {
                strXML = strXML + "                     <sch:comune_nascita>" + SOAPConnection.xmlFormatString(user.getBirthCity()) + "</sch:comune_nascita>";
            }
            if (user.getCity() != null) {
                strXML = strXML + "                     <sch:comune_residenza>" + SOAPConnection.xmlFormatString(user.getCity()) + "</sch:comune_residenza>";
            }
            if (user.getBirthDate() != null) {
                strXML = strXML + "                     <sch:data_nascita>" + SOAPConnection.xmlFormatString(user.getBirthDate()) + "</sch:data_nascita>";
            }    
            if (user.getFirstName() != null) {
                strXML = strXML + "                     <sch:nome>" + SOAPConnection.xmlFormatString(user.getFirstName()) + "</sch:nome>";
            }     
            strXML = strXML + "                     <sch:sesso></sch:sesso>";
            if (user.getPhone() != null) {
                strXML = strXML + "                     <sch:numero_cellulare>" + SOAPConnection.xmlFormatString(user.getPhone()) + "</sch:numero_cellulare>";
            }
            if (user.getOrganization() != null) {
                strXML = strXML + "                     <sch:organizzazione>" +SOAPConnection.xmlFormatString(user.getOrganization()) + "</sch:organizzazione>";
            }
            if (user.getOrganizationUnit2() != null) {
                strXML = strXML + "                     <sch:unitaorganizzativa2>" + SOAPConnection.xmlFormatString(user.getOrganizationUnit2()) + "</sch:unitaorganizzativa2>";
            }
            if (user.getOrganizationUnit3() != null) {
                strXML = strXML + "                     <sch:unitaorganizzativa3>" + SOAPConnection.xmlFormatString(user.getOrganizationUnit3()) + "</sch:unitaorganizzativa3>";
            }
            if (passport != null) {
                strXML = strXML + "                     <sch:passport>" + SOAPConnection.xmlFormatString(passport) + "</sch:passport>";
            }
             if (user.getOrganizationUnit4() != null) {
                strXML = strXML + "                     <sch:unitaorganizzativa4>" + SOAPConnection.xmlFormatString(user.getOrganizationUnit4())+"</sch:unitaorganizzativa4>";
            }
             if (user.getOrganizationUnit5() != null) {
                strXML = strXML + "                     <sch:unitaorganizzativa5>" + SOAPConnection.xmlFormatString(user.getOrganizationUnit5())+"</sch:unitaorganizzativa5>";
            }
            strXML = strXML
                    + "                  </sch:dati_titolare>"
                    + "                  <sch:dati_carta>"
                    + "                     <sch:certificati>"
                    + "                        <sch:certificato tipo=\"" + req.getProfile() + "\">"                          
                    + "                           <sch:pkcs10>" + req.getRequest() + "</sch:pkcs10>";
                    if (req.getCod_limitazione() !=null){
                        strXML = strXML + "         <sch:cod_limitazione>" + req.getCod_limitazione()+ "</sch:cod_limitazione>";
                    }
                    
            strXML = strXML
                    + "                        </sch:certificato>"
                    + "                     </sch:certificati>"
                    + "                  </sch:dati_carta>"
                    + "               </sch:pratica_richiesta>"
                    + "            </sch:pratiche_richieste>"
                    + "         </ser:objRequest>";
            // codrevoca is sent only when non-empty and reads the cod_revoca field directly.
            // codtmp empty and suspend false are always sent.
            if (req.getCod_revoca()!=null && !req.getCod_revoca().equals(""))
                strXML = strXML  + "         <ser:codrevoca>" + req.cod_revoca + "</ser:codrevoca>";
                strXML = strXML  + "         <ser:codtmp></ser:codtmp>"
                    + "         <ser:suspend>false</ser:suspend>"
                    + "         <ser:serialecarta>" + req.getSerialeDispositivo() + "</ser:serialecarta>"
                    + "         <ser:tiposupporto>" + req.getTipoSupporto() + "</ser:tiposupporto>";
                   
                    if (req.getNotAfter() != null) {
                        strXML = strXML +  "         <ser:duratagg>" + duratagg + "</ser:duratagg>";
                    }
                    
                    
                    strXML = strXML  + "      </ser:scaricaCert4>"
                    + "   </soapenv:Body>"
                    + "</soapenv:Envelope>";

            // The PIN is masked in the log line only; the request sent below still carries it.
            logger.debug(maskPin(strXML));
            // The timeout is set to "0" only for this call and restored to "10000" after it. If
            // the call throws, the restore is skipped and conf keeps "0" for later requests.
            conf.setReadTimeOut("0");
            String strRet = SOAPConnection.sendXMLUrl2(lstParameters.get("CAURL"), strXML, conf, "\"http://circuitodiemissione.ralvanex.it/Service2/scaricaCert4\"",cred,null,false);
           
            conf.setReadTimeOut("10000");
            if (strRet != null && !strRet.equals("")) {
                Document doc = db.parse(new ByteArrayInputStream(strRet.getBytes()));
                // The first Cod_errore element decides the outcome. With "0000", the first
                // Certificato and Codiceutente texts become the certificate and the revocation
                // code.
                Node err = doc.getElementsByTagName("Cod_errore").item(0);
                if (err.getTextContent().equals("0000")) {
                    objReturn=new CertResponse();
                    objReturn.setCert(doc.getElementsByTagName("Certificato").item(0).getTextContent());
                    objReturn.setRevcode(doc.getElementsByTagName("Codiceutente").item(0).getTextContent());
                } else {
                    // On any other code, the code and the first Desc_errore text are logged and
                    // null is returned.
                    Node errDesc = doc.getElementsByTagName("Desc_errore").item(0);
                    logger.error("Errore in fase di emissione:" + err.getTextContent());
                    logger.error("Descrizione Errore:" + errDesc.getTextContent());
                }
            } else {
                logger.error("CA non ha risposto");
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        
        java.util.Date end = new java.util.Date();
        // Elapsed time is logged on every path, including failures and exceptions.
        logger.info("Emissione Certificato in ms:{}", end.getTime()-start.getTime());
        return objReturn;
    }

    @Override
    public LCMResponse richiestaLcmCertificato(LCMRequest req) {
        
        
        LCMResponse objReturn = new LCMResponse();
        
        objReturn.setErrorCode("0001");
        objReturn.setErrorMsg("Errore Generico");
        if (logged) {
            String strProfilo=req.getCert_profile();
            if(strProfilo ==null || strProfilo.isEmpty()){
                objReturn.setErrorCode("0001");
                objReturn.setErrorMsg("richiestaLcmCertificato input profile not specified");
                return objReturn;
            }
            // Keeps the segment after the first dash. For example, "CA-42" and "-42" both give
            // "42", while "abc-" throws ArrayIndexOutOfBoundsException, which is caught and leaves
            // the generic error.
            if(strProfilo.indexOf("-")!=-1){       
                strProfilo=strProfilo.split("-")[1];
            }
            try {
               // RESUME sends "A", REVOKE sends "R", and any other type keeps "S".
               String operazione="S";
               if(req.getType() == LCMRequestType.RESUME)
                   operazione="A";
               if(req.getType() == LCMRequestType.REVOKE)
                   operazione="R";
                String strXML = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tas=\"http://circuitodiemissione.ralvanex.it/lcmfe/taslcm\">"
                        + "   <soapenv:Header/>"
                        + "   <soapenv:Body>"
                        + "      <tas:lcmrequest>"
                        + "         <!--Optional:-->"
                        + "         <tas:pin>" + lstParameters.get("ODRPIN") + "</tas:pin>"
                        + "         <!--Optional:-->"
                        + "         <tas:seriale>"+ req.getCert_serial() + "</tas:seriale>"
                        + "         <!--Optional:-->"
                        + "         <tas:id_ca>" +strProfilo+ "</tas:id_ca>"
                        + "         <!--Optional:-->"
                        + "         <tas:operazione>"+operazione+"</tas:operazione>"
                        + "      </tas:lcmrequest>"
                        + "   </soapenv:Body>"
                        + "</soapenv:Envelope>";

                logger.debug(maskPin(strXML));
                // The timeout is raised for this call only and set back at 494. An exception skips
                // the reset.
                conf.setReadTimeOut("30000");
                String strRet = SOAPConnection.sendXMLUrl2(lstParameters.get("LCMURL"), strXML,  conf, "\"http://circuitodiemissione.ralvanex.it/lcmfe/taslcm/lcmrequest\"",cred,null,false);
                if (strRet != null && !strRet.equals("")) {
                    Document doc = db.parse(new ByteArrayInputStream(strRet.getBytes()));
                    NodeList lstRet = doc.getElementsByTagName("lcmrequestResult");
                    if (lstRet.getLength() > 0) {
                        String status = lstRet.item(0).getTextContent();
                        // Only the exact text "OK" counts as success. Any other result text is
                        // returned as the error message with code "0001".
                        if (status.equals("OK")) {

                            objReturn.setErrorCode("0000");
                            objReturn.setErrorMsg("Success");
                            
                        } else {  
                            objReturn.setErrorCode("0001");
                            objReturn.setErrorMsg(status);
                            
                        }
                    }
                } else {
                    logger.error("CA non ha risposto");
                }
                conf.setReadTimeOut("10000");
            } catch (Exception ex) {

                logger.error(ex.getMessage());
            }
            
        }
        return objReturn;
        
    }

    @Override
    public UserData registerUser(UserData u, CertRequest req) {
         
        UserData objReturn = null;
        try {
            
          if (  u.getFirstName()!=null &&
            u.getLastName()!=null &&
            u.getCF()!=null &&
            u.getBirthDate()!=null &&
            u.getBirthCity()!=null &&
            u.getBirthState()!=null &&
            u.getEmail()!=null &&
            u.getDocumentType()!=null &&
            u.getDocumentCode()!=null
              ){
            // A missing birth country is derived and written back into u. From a CF with a colon,
            // the part before the first colon is used ("DE:X1" gives "DE"); otherwise the country
            // of residence is used, which may itself be null.
            if (u.getBirthCountry()==null){
                  if (u.getCF().indexOf(":")!=-1){
                    String country=u.getCF().split(":")[0];
                    u.setBirthCountry(country);
                }else{
                    if (u.getCountryOfResidence()!=null)
                         u.setBirthCountry(u.getCountryOfResidence());
                }                
                
            }
            if (u.getBirthCountry()!=null){
            // The prologue declares ISO-8859-1. Role, city, phone and the five unit fields are
            // written without null checks, unlike the required fields checked above.
            String strXML="<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                "  <soap12:Body>"+
                 "     <richiesta tipo=\"TRASMISSIONE_PRATICHE\" id_cdrl=\"" + lstParameters.get("CODCDRL") + "\" pin_cliente=\"" + lstParameters.get("ODRPIN") +"\" xmlns=\"http://circuitodiemissione.ralvanex.it/schemas\">" +
                "         <pratiche_richieste>"+
                "             <pratica_richiesta tipo_trasmissione=\"STOREONLY\">"+
                "                 <dati_titolare>"+
                "                     <grado>"+ SOAPConnection.xmlFormatString(u.getRole()) +"</grado>"+
                "                     <nome>"+ SOAPConnection.xmlFormatString(u.getFirstName()) +"</nome>"+
                "                     <cognome>"+ SOAPConnection.xmlFormatString(u.getLastName()) +"</cognome>"+
                "                     <cf>"+ SOAPConnection.xmlFormatString(u.getCF()) +"</cf>"+
                "                     <comune_residenza>"+ SOAPConnection.xmlFormatString(u.getCity())+"</comune_residenza>"+
                "                     <comune_nascita>"+ SOAPConnection.xmlFormatString(u.getBirthCity())+"</comune_nascita>"+
                 "                     <data_nascita>"+ SOAPConnection.xmlFormatString(u.getBirthDate()) +"</data_nascita>"+
                "                     <cittadinanza>"+ SOAPConnection.xmlFormatString(u.getBirthCountry()) +"</cittadinanza>"+
                "                     <email>"+ SOAPConnection.xmlFormatString(u.getEmail()) +"</email>";  
                    // With a fiscal code, organization and code are joined by "/": "Acme" and
                    // "123" give "Acme/123". A null organization yields "null/123" through string
                    // concatenation.
                    if (u.getOrganizationFiscalCode()!=null)
                      strXML= strXML+  "                     <organizzazione>"+ SOAPConnection.xmlFormatString(u.getOrganization() +"/"+ u.getOrganizationFiscalCode() )+"</organizzazione>";
                    else
                     strXML= strXML+  "                     <organizzazione>"+ SOAPConnection.xmlFormatString(u.getOrganization())+"</organizzazione>";
                 
                strXML=  strXML +
                "                     <numero_cellulare>"+ SOAPConnection.xmlFormatString(u.getPhone()) +"</numero_cellulare>"+
                
                "                     <unitaorganizzativa1>"+ SOAPConnection.xmlFormatString(u.getOrganizationUnit1()) +"</unitaorganizzativa1>"+
                "                     <unitaorganizzativa2>"+ SOAPConnection.xmlFormatString(u.getOrganizationUnit2()) +"</unitaorganizzativa2>"+
                "                     <unitaorganizzativa3>"+ SOAPConnection.xmlFormatString(u.getOrganizationUnit3()) +"</unitaorganizzativa3>"+
                "                     <unitaorganizzativa4>"+ SOAPConnection.xmlFormatString(u.getOrganizationUnit4()) +"</unitaorganizzativa4>"+
                "                     <unitaorganizzativa5>"+ SOAPConnection.xmlFormatString(u.getOrganizationUnit5()) +"</unitaorganizzativa5>"+
                "                 </dati_titolare>"+
                "             </pratica_richiesta>"+
                "         </pratiche_richieste>"+
                "      </richiesta>"+
                "   </soap12:Body>"+
                "  </soap12:Envelope>";

            logger.debug(maskPin(strXML));
            // Registration uses the CAURL2 endpoint and its own SOAP action, separate from the
            // userData and issuance calls.
            String strRet = SOAPConnection.sendXMLUrl2(lstParameters.get("CAURL2"), strXML,  conf, "http://ARUBA/RichiestaCA",cred,null,false);
            if (strRet != null && !strRet.equals("")) {
                
            Document doc = db.parse(new ByteArrayInputStream(strRet.getBytes()));
 
                        // The id_pratica attribute of the first pratica_elaborata element becomes
                        // u's UID, and u itself is returned. An absent attribute gives "" under
                        // DOM rules.
                        NodeList list = doc.getElementsByTagName("pratica_elaborata");
                        if (list.getLength()>0){
                            String id=((Element)list.item(0)).getAttribute("id_pratica");
                             u.setUID(id);
                             objReturn=u;
                        }
                        
                
            } else {
                logger.error("CA non ha risposto");
            }
            }else{
                 logger.error("Parametri Errati Ipossibile registrare utente BirthCountry Mancante");
            }
          }else{
                 logger.error("Parametri Errati Ipossibile registrare utente");
            }
      
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return objReturn;
    }

    @Override
    public String composeDN(UserData user) {
        String serial = "";
        logger.debug("codice fiscale CSR:"+user.getCF());  
        logger.debug("nazione nascita CSR:"+user.getBirthCountry());     
        logger.debug("nazione residenza CSR:"+user.getCountryOfResidence());  
        // The serial is chosen in order. A TIN/PAS/IDC prefix with '-' at index 5 is kept as is
        // (e.g. "PASIT-AB1"), as is a CF with ':' at index 2 (e.g. "DE:X1"). A CF containing
        // PASSPORT in any case gets birthCountry + ":" in front. Any other CF gets "IT:" ("ABC"
        // gives "IT:ABC"), and a null CF leaves "".
        if (user.getCF()!=null && (user.getCF().startsWith("TIN") || user.getCF().startsWith("PAS") || user.getCF().startsWith("IDC")) && user.getCF().length()>5 && user.getCF().charAt(5)=='-') {
            serial = user.getCF();
        } else  if (user.getCF()!=null && user.getCF().length()>2 && (user.getCF().charAt(2)==':' )) {
            serial = user.getCF();
        } else  if (user.getCF()!=null && user.getCF().toUpperCase().contains("PASSPORT")) {
            serial = user.getBirthCountry() + ":" + user.getCF();
        } else  if (user.getCF()!=null) {
            serial = "IT:" + user.getCF();
        }
        // The country falls back from residence to birth country and then to "IT". Each step skips
        // null and empty values.
        String nazione = user.getCountryOfResidence() ;
        
        if(nazione==null || nazione.isEmpty()){                                         
            nazione=user.getBirthCountry();                
            if(nazione==null || nazione.isEmpty())
                nazione="IT";
        }
        
        
        
        String org1= user.getOrganization();
        String orgFCode = user.getOrganizationFiscalCode();
            String dn = "C="+Utils.escapecomma(nazione)+", O=" + Utils.escapecomma(org1) +
                ", CN=" + Utils.escapecomma(user.getCN()) + ", 2.5.4.5=" + Utils.escapecomma(serial) + ", 2.5.4.4=" + Utils.escapecomma(user.getLastName());
                
        // Non-empty units are added in order 1 to 5, each as its own OU attribute.
        if (user.getOrganizationUnit1() != null && !user.getOrganizationUnit1().equals("")) {
                dn = dn + ", OU=" + Utils.escapecomma(user.getOrganizationUnit1());
            }
            if (user.getOrganizationUnit2() != null && !user.getOrganizationUnit2().equals("")) {
                dn = dn + ", OU=" + Utils.escapecomma(user.getOrganizationUnit2());
            }
            if (user.getOrganizationUnit3() != null && !user.getOrganizationUnit3().equals("")) {
                dn = dn + ", OU=" + Utils.escapecomma(user.getOrganizationUnit3());
            }
            if (user.getOrganizationUnit4() != null && !user.getOrganizationUnit4().equals("")) {
                dn = dn + ", OU=" + Utils.escapecomma(user.getOrganizationUnit4());
            }
            if (user.getOrganizationUnit5() != null && !user.getOrganizationUnit5().equals("")) {
                dn = dn + ", OU=" + Utils.escapecomma(user.getOrganizationUnit5());
            }
            
            if (user.getRole() != null && !user.getRole().equals("")) {
                dn = dn + ", 2.5.4.12=" + Utils.escapecomma(user.getRole());
            }
           
            if (orgFCode!=null && !orgFCode.isEmpty()){
                if(nazione.length()!=2)
                    dn = dn + ", 2.5.4.97="+ Utils.escapecomma(orgFCode);
                else                
                    dn = dn + ", 2.5.4.97=VAT"+ Utils.escapecomma(nazione) +"-"+Utils.escapecomma(orgFCode);
            }
            dn = dn + ", 2.5.4.42=" + Utils.escapecomma(user.getFirstName()) + ", 2.5.4.46=" + "XXXXX";
        return dn;
    }

    @Override
    public CertInfo certInfo(CaCertFind req) {
        // Always throws; certificate lookup is not offered by this driver.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void modifyUser(UserData u) throws CADriverException {
        // Always throws; user changes are not offered by this driver.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
