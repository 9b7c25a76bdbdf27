/*
 * Factory that picks an ISmsProvider implementation by name, ignoring case, and passes it the
 * logger and the network config.
 */
package it.ralvanex.ca.sms;

import it.ralvanex.urlutils.NetworkConfig;

import org.slf4j.Logger;

public class SmsService {
	
	public static final String MOBYT = "MOBYT";
	public static final String MOBYTOLD = "MOBYTOLD";
	
	public static ISmsProvider getInstance(Logger logger, String providerName, NetworkConfig netConf) throws SmsProviderException {

		// Null, empty or MOBYTOLD selects the form-based provider. For example, "mobyt" gives the
		// REST provider and "xyz" throws.
		if(((null==providerName) || (providerName.isEmpty())) || (providerName.equalsIgnoreCase(MOBYTOLD))) {
			return new SmsMobytOld(logger, netConf); // DEFAULT
		} else if (providerName.equalsIgnoreCase(MOBYT)) {
			return new SmsMobyt(logger, netConf);
		} else throw new SmsProviderException("UNKNOWN SMS PROVIDER");		
	}
}
