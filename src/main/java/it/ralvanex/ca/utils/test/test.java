/*
 * Manual run that launches a file path and the "calc" command through ApplicationUtils.
 */
package it.ralvanex.ca.utils.test;

import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.util.logging.Level;

public class test {
	
	public static void main(String[] args) {
		
		try {
			ApplicationUtils.launch("H:\\PDFTest\\test.txt", null);
			ApplicationUtils.launch("calc", null);
			// Exit is reached only if both launches return without throwing.
			System.exit(0);
		} catch (Exception ex) {
			PellaVelLogger.get().error(null, ex);
		}
		
		
	}
	
}
