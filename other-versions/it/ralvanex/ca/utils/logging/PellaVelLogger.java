/*
 * Sets up one shared "PellaVel" logger when the class loads. It writes to a date-based file
 * handler only when the "log" folder under the user's home ".arDigiSign" directory already exists.
 * The get and set methods hand out or replace that static logger for every caller.
 */
package it.ralvanex.ca.utils.logging;

import java.io.File;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

	public class PellaVelLogger {

		private static Logger logger = null;
		private static Formatter formatter = new CustomFormatter();

		static {
			DateFileHandler dfh = null;
			try {
				logger = Logger.getLogger("PellaVel");
				// Parent handlers are turned off, so records reach only the handlers added here.
				logger.setUseParentHandlers(false);
				File logDir = null;
				String location;
				if ((location = System.getProperty("user.home")) != null) {
					location = location + File.separator + ".arDigiSign" + File.separator + "log" + File.separator;
					logDir = new File(location);
					// The directory is never created; if it is missing, the logger has no handlers
					// and the info record below is dropped.
					if (logDir.exists() && logDir.isDirectory()) {
						dfh = new DateFileHandler(logDir.getAbsolutePath(), "pellavel.", null);
						dfh.setFormatter(formatter);
						logger.addHandler(dfh);
					}
				}
				/**
				 * Init Completed !
				 */
				logger.info("PellaVel Creato File Di log App ...");
			} catch (Exception ioe) {
				// Setup failures go to a separate logger named after this class, since the shared
				// one may not be usable.
				Logger.getLogger(PellaVelLogger.class.getName()).log(Level.SEVERE, null, ioe);
			}

		}

		public static Logger get() {
			return PellaVelLogger.logger;
		}

		/**
		 * The replacement is seen by every later call to get.
		 */
		public static void set(Logger logger) {
			PellaVelLogger.logger = logger;
		}

	}
