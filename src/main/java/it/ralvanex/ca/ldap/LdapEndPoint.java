/*
 * Holds one LDAP directory's display name, URL, search base and bind credentials as plain mutable
 * fields; findByName connects anonymously to getUrl and searches under getBase.
 */
package it.ralvanex.ca.ldap;

import java.io.Serializable;

public class LdapEndPoint implements Serializable {
	private String name;
	private String url;
	/**
	 * A null base makes findByName search from the empty name instead.
	 */
	private String base;
	private String username;
	private String pwd;

	public LdapEndPoint(String name, String url, String base, String username, String pwd) {
		this.name = name;
		this.url = url;
		this.base = base;
		this.username = username;
		this.pwd = pwd;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		// Returns only the name, so a null name prints as null.
		return name;
	}
}
