/*
 * Hostname verifier whose verify returns true for every hostname and session.
 */
package it.ralvanex.ca.provider.remotesign;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class RSHostVerify implements HostnameVerifier {
    
   @Override
   public boolean verify(String hostname, SSLSession session) {
       return true;
   }
}
