/*
 * Manual check that launches a file and the calculator through ApplicationUtils and requests the
 * time from wwv.nist.gov, logging any exception through PellaVelLogger.
 */
package it.ralvanex.ca.utils.test;

import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.SntpClient;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

public class Test {

	public static void main(String[] args) {
			
		 try { 

			 ApplicationUtils.launch("H:\\PDFTest\\test.txt", null);	
			 ApplicationUtils.launch("calc", null);	

			SntpClient ntp_cli = new SntpClient();
			ntp_cli.requestTime("wwv.nist.gov", 4000);
			
		     System.exit(0);
		        }
		        catch( Exception ex) {
		               PellaVelLogger.get().error(null, ex);
		        }	
	}

}
