/*
 * Answers the JDK's Authenticator challenges from a ConfigParameter: SOCKS requests get SOCKS
 * proxy credentials, HTTP proxy challenges get HTTP proxy credentials, and other HTTP challenges
 * for either configured TSA URL get TSA credentials.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.logging.Level;

public class SimpleAutenticator extends Authenticator {
	ConfigParameter conf;

	public SimpleAutenticator(ConfigParameter objConf) {
		this.conf =objConf;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		PellaVelLogger.get().info("Protocol:"+this.getRequestingProtocol());
		PellaVelLogger.get().info("Prompt:"+this.getRequestingPrompt());
		PellaVelLogger.get().info("Scheme:"+this.getRequestingScheme());
		PellaVelLogger.get().info("Type:"+this.getRequestorType().toString());
		
		
		// Stays null when no branch matches, which the JDK reads as no credentials available.
		PasswordAuthentication objReturn=null;
		if (this.getRequestingProtocol().toUpperCase().startsWith("SOCKS")){
			// The SOCKS branch is gated on the proxy host being set, not on the SOCKS user.
			if (conf.getSocksProxy() != null && !conf.getSocksProxy().equals("")){
				objReturn=new PasswordAuthentication(conf.getSocksUserProxy(), conf.getSocksPasswordProxy().toCharArray());
			}
		}
		
		// The prefix also matches HTTPS, so both schemes share these rules.
		if (this.getRequestingProtocol().toUpperCase().startsWith("HTTP")){
			
			// A SERVER requestor type falls through to the exact TSA URL comparison.
			if (this.getRequestorType().toString().toUpperCase().equals("PROXY")){
				if (conf.getUserProxy() != null && !conf.getUserProxy().equals("")){
					objReturn=new PasswordAuthentication(conf.getUserProxy(), conf.getPasswordProxy().toCharArray());
				}				
			}else if (this.getRequestingURL() != null && (this.getRequestingURL().toString().equals(conf.getTSAUrl()) || this.getRequestingURL().toString().equals(conf.getTSAAlternativeUrl()))){
				// Non-proxy HTTP requests authenticate only against the TSA server
				objReturn=new PasswordAuthentication(conf.getTSAUser(), conf.getTSAPassword().toCharArray());
			}
		}
		
		return objReturn;
		
	}
}
