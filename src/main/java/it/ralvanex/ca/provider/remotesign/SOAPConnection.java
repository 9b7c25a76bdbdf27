package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public class SOAPConnection {

	static Random generator = new Random();

	public static SendXmlReturn sendXML(String strXml, ConfigParameter objConf, String type) {

		SendXmlReturn objReturn = new SendXmlReturn();
		objReturn.setUrl("");
		objReturn.setXml("");
		String strUrl1 = "";
		String strUrl2 = "";
		// stabilisce a quale server si collega prima
		if (generator.nextInt(2) == 0) {
			strUrl1 = objConf.getServerAS();
			strUrl2 = objConf.getServerAS2();
		} else {
			strUrl1 = objConf.getServerAS2();
			strUrl2 = objConf.getServerAS();
		}

		// invia la richiesta al primo gateway
		objReturn.setXml(sendXMLUrl(strUrl1, strXml, objConf, type));

		// se la chiamata non funziona va sul server 2
		if (objReturn.getXml().equals("")) {
			objReturn.setXml(sendXMLUrl(strUrl2, strXml, objConf, type));
			if (!objReturn.getXml().equals("")) {
                objReturn.setUrl(strUrl2);
			}
		} else {
			objReturn.setUrl(strUrl1);
		}
		return objReturn;

	}

	// L'argomento type specifica se è richiesta una connessione sicura ai servizi RS.
	public static String sendXMLUrl(String strUrl, String strXml, ConfigParameter objConf,String type) {
	    
		String strReturn = "";
		try {
        	// Se type="RS" la URL deve essere HTTPS (o locale con enforce mode "S") e si usa il truststore RS.
            // Altrimenti il messaggio viene inviato senza truststore dedicato.
            if (type.equals("RS")) {
                URL url=new URL(strUrl);
                if (strUrl.toUpperCase(Locale.getDefault()).startsWith("HTTPS")||(objConf.getEnforceMode().equals("S")&&(url.getHost().equals("localhost")||
                  url.getHost().equals("127.0.0.1")))){
                    strReturn=it.ralvanex.urlutils.soap.SOAPConnection.sendXMLUrl2(strUrl, strXml,
                         objConf.getNetConf(), "\"\"", null, ArubaTrustStore.getTSRS(),false);
                }
                else {
                    PellaVelLogger.get().error("Tentativo di connessione a un GW non sicuro");
                    throw new IOException("Remote signature Must Be Secure...");
                }
            } else {
	            strReturn = it.ralvanex.urlutils.soap.SOAPConnection.sendXMLUrl2(strUrl, strXml,
	           		     objConf.getNetConf(), "\"\"", null, null,false); 
            }

		} catch (RuntimeException e) {
			PellaVelLogger.get().error(null,e);
		}
		catch(Exception ex) {
			PellaVelLogger.get().error(null,ex);
		}
		return strReturn;

	}

}
