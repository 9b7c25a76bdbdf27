package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.signservice.CertListResponse;

/**
 * Adds the service URL to the inherited response fields; the field is package-private, so this
 * package can also set it directly.
 */
public class CertListResponseInfo extends CertListResponse
{
	
	/**
	 * URL mediante il quale associare un certificato di firma a un utente
	 * @return URL mediante il quale associare un certificato di firma a un utente
	 */
	public String getServiceurl() {
		return serviceurl;
	}
	
	/**
	 * Setta la URL mediante il quale associare un certificato di firma a un utente
	 * @param serviceurl URL mediante il quale associare un certificato di firma a un utente
	 */
	public void setServiceurl(String serviceurl) {
		this.serviceurl = serviceurl;
	}
	
	// URL mediante il quale associare un certificato di firma a un utente
	String serviceurl;

}
