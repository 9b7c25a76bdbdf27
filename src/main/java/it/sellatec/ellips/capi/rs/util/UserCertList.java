package it.sellatec.ellips.capi.rs.util;

import java.util.List;

/**
 * Risposta di listCert: i certificati dell'utente sulle due applicazioni di firma
 */
public class UserCertList {

	private List<Cert> app1;

	private List<Cert> app2;

	public List<Cert> getApp1() {
		return app1;
	}

	public List<Cert> getApp2() {
		return app2;
	}
}
