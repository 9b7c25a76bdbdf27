/*
 * Posts an XML request to one of two configured servers, picked at random, and falls back to the
 * other when the first gives no data. The result records the reply and the URL that answered. An
 * empty string marks failure throughout, so an empty reply also counts as a failure.
 */
package it.ralvanex.ca.provider.remotesign;

import it.sellatec.ellips.capi.core.Trace;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;
import it.ralvanex.ca.utils.ConfigParameter;

import java.nio.charset.Charset;
import java.util.Random;

import org.slf4j.Logger;

public class OSCOnnection {

    /**
     * Shared by all callers. nextInt(2) yields 0 or 1 with equal odds, which splits first attempts
     * evenly between the two servers.
     */
    static Random generator = new Random();

    private static final Logger logger = Trace.getLogger("General");

    public static SendXmlReturn sendXML(String strXml, ConfigParameter objConf) {
	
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
		objReturn.setXml(sendXMLUrl(strUrl1, strXml, objConf));
	
		// se la chiamata non funziona va sul server 2
		if (objReturn.getXml().equals("")) {
	    	objReturn.setXml(sendXMLUrl(strUrl2, strXml, objConf));
        	if (!objReturn.getXml().equals("")) {
        		objReturn.setUrl(strUrl2);
            }
		} 
		else {
			objReturn.setUrl(strUrl1);
		}
		// If both attempts come back empty, url and xml both stay empty.
		return objReturn;

    }

    public static String sendXMLUrl(String strUrl, String strXml, ConfigParameter objConf) {
		UrlClient client = new UrlClient(objConf.getNetConf(), logger);

		// Sends the TSA user and password from objConf; the last two arguments are null.
		URLCredentials credentials = new URLCredentials(objConf.getTSAUser(),objConf.getTSAPassword(),null,null);   
		
                RequestData reqData = new RequestData();
                reqData.setPostdata(strXml.getBytes(Charset.defaultCharset()));
                reqData.setType("OS");
                UrlReturn ret = client.downloadUrl(strUrl, reqData, credentials);

                // Any status other than OK is logged and mapped to the empty string that sendXML
                // treats as failure.
                if(!ret.getStatus().equals("OK")){
                     logger.error(ret.getStatusMessage());
                     return "";
                }
		return new String(ret.getData(), Charset.defaultCharset());
    }

}
