/*
 * Holds the outcome of checking one timestamp token: the token, its imprint algorithm name and a
 * Signer with certificate and signature results. TSAUtil.verifyMark fills it through the setters.
 */
package it.ralvanex.ca.tsd;

import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.Signer;

import org.bouncycastle.tsp.TimeStampToken;

public class MarkVerify {
	
	private Signer signer;
	private TimeStampToken token=null;
	
	private boolean internal=false;
	private String imprintalgo;
	
	
	public String getImprintalgo() {
		return imprintalgo;
	}
	public void setImprintalgo(String imprintalgo) {
		this.imprintalgo = imprintalgo;
	}
	public boolean isInternal() {
		return internal;
	}
	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	public Signer getSigner() {
		return signer;
	}
	public void setSigner(Signer signer) {
		this.signer = signer;
	}

	public TimeStampToken getToken() {
		return token;
	}
	public void setToken(TimeStampToken token) {
		this.token = token;
	}
@Override
public String toString() {
		
		return signer.toString();
	}
	


/**
 * True only when the signer's certificate passes the TSA-scope check and the signer is flagged
 * valid; needs setSigner called first.
 */
public boolean isValid(){
if( this.getSigner().getCert().isValid(X509Verify.CERT_SCOPE_TSA) && this.getSigner().isValidsignature())
	return true;
else
	return false;
	
}
	

}
