/*
 * Wraps one SignHashInnerRequest behind a getter and setter, and exposes the string constant
 * SHA256.
 */
package it.sellatec.ellips.capi.rs.util;

public class SignHashRequest {
	
	private SignHashInnerRequest request;
	
	public SignHashInnerRequest getRequest() {
		return request;
	}

	public void setRequest(SignHashInnerRequest request) {
		this.request = request;
	}

	public static final String TYPE_SHA256 = "SHA256";
}
