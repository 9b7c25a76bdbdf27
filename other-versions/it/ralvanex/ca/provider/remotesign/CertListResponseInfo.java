package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.signservice.CertListResponse;

/**
 * This class extends the CertListResponse class and adds an extra field 
 * for the service URL that answered the certificate list request.
 */
public class CertListResponseInfo extends CertListResponse {
	
	/**
	 * Not part of the inherited CertListResponse data; it stays null until setServiceurl is
	 * called.
	 */
	private String gserviceurl;
	
	/**
	 * Returns the ASM service URL that has been used to collect the certificate list.
	 * 
	 * @return The ASM service URL.
	 */
	public String getServiceurl() {
		return gserviceurl;
	}
	
	/**
	 * Sets the ASM service URL that has been used to collect the certificate list.
	 * 
	 * @param serviceurl The ASM service URL.
	 */
	public void setServiceurl(String serviceurl) {
		// Stored as given, with no check for null or URL format.
		this.gserviceurl = serviceurl;
	}

}
