package it.ralvanex.cms;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.x509.X509Verify;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.SignerInfo;

/*
 * Esito della verifica di un firmatario (o controfirmatario) di una busta CAdES
 */
public class Signer {

	private SignerInfo info;
	private X509Verify cert;
	private int signer_id;
	private int signerdeep;
	private boolean countersig = false;
	private boolean internal = false;
	private Date verdate;
	private Date signingTime;
	private boolean duplicated_signingtime = false;
	private String digestalgo;
	private String encryptionalgo;
	private boolean ssv2Att = false;
	private boolean messageDigestAtt = false;
	private boolean contenteTypeAtt = false;
	private boolean validsignature = false;
	private List<Signer> countersigner = new ArrayList<Signer>();
	private List<MarkVerify> mark = new ArrayList<MarkVerify>();

	public SignerInfo getInfo() {
		return info;
	}
	public void setInfo(SignerInfo info) {
		this.info = info;
	}
	public X509Verify getCert() {
		return cert;
	}
	public void setCert(X509Verify cert) {
		this.cert = cert;
	}
	public int getSigner_id() {
		return signer_id;
	}
	public void setSigner_id(int signer_id) {
		this.signer_id = signer_id;
	}
	public void setSignerdeep(int signerdeep) {
		this.signerdeep = signerdeep;
	}
	public void setCountersig(boolean countersig) {
		this.countersig = countersig;
	}
	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	public void setVerdate(Date verdate) {
		this.verdate = verdate;
	}
	public Date getSigningTime() {
		return signingTime;
	}
	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}
	public void setDuplicated_signingtime(boolean duplicated_signingtime) {
		this.duplicated_signingtime = duplicated_signingtime;
	}
	public void setDigestalgo(String digestalgo) {
		this.digestalgo = digestalgo;
	}
	public void setEncryptionalgo(String encryptionalgo) {
		this.encryptionalgo = encryptionalgo;
	}
	public void setSsv2Att(boolean ssv2Att) {
		this.ssv2Att = ssv2Att;
	}
	public void setMessageDigestAtt(boolean messageDigestAtt) {
		this.messageDigestAtt = messageDigestAtt;
	}
	public void setContenteTypeAtt(boolean contenteTypeAtt) {
		this.contenteTypeAtt = contenteTypeAtt;
	}
	public boolean isValidsignature() {
		return validsignature;
	}
	public void setValidsignature(boolean validsignature) {
		this.validsignature = validsignature;
	}
	public List<Signer> getCountersigner() {
		return countersigner;
	}
	public List<MarkVerify> getMark() {
		return mark;
	}

	/*
	 * Firma valida: impronta e firma corrette, certificato qualificato valido alla data e non revocato
	 */
	public boolean isValid() {
		return validsignature && cert != null && cert.isValid(X509Verify.CERT_SCOPE_SIGNATURE)
				&& cert.getCertstatus() == X509Verify.CERT_STATUS_OK;
	}

	@Override
	public String toString() {
		return cert != null ? cert.toString() : "";
	}
}
