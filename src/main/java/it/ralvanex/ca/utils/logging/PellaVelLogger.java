/*
 * Builds one shared SLF4J logger that writes to a rolling file. It is created lazily by get() from
 * the default fields, or directly through either initLogger overload. The folder-based overload
 * picks a base directory from the platform and system properties, builds the file path and passes
 * it to the path-based overload. That overload uses the ConfigParameter logger level to clear or
 * create the folder, sets the Trace defaults and creates a DEBUG or INFO logger. The setters
 * affect only later initialization, and release() makes the next get() rebuild the logger.
 */
package it.ralvanex.ca.utils.logging;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PellaVelLogger {
	private static final String DEFAULT_LOGFILE_PATTERN = "-%d{MM-dd-yyyy}-%i.log.gz";
	private static final String DEFAULT_LOG_CRON = "0 0 0 1/1 * ? *";
	/**
	 * Megabyte limit passed to setSpaceRolling for the file appender.
	 */
	private static final int DEFAULT_LOG_MAXSIZE_MB = 100;

	/**
	 * Set true only once a file logger exists in an existing folder; cleared on any caught failure
	 * and by release().
	 */
	private static boolean bIsInitialized = false;
	private static Logger  logger         = null;
	private static String  loggerFilePath = "";

	private static String  defLogFolder     = ".arDigiSign";
	private static String  defLogFileName   = "arDigiSign.log";
	private static String  defLogAppName    = "PellaVel";
	private static boolean defLogDelete     = true;
	private static boolean defUseLogSubFolder = true;
	
	/**
	 * Passed to ConfigParameter when the logger level is read, so it must be set before the first
	 * initialization.
	 */
	private static int runtimeType = ConfigParameter.CONFIG_RUNTIMETYPE_APP;
	

	private static void initLogger() {
		initLogger(defLogFolder, defLogFileName, defLogAppName, defLogDelete, defUseLogSubFolder);
	}

	public static void initLogger(String logDirName, String logName, String appName, boolean deleteLogFolder,
			boolean useLogSubFolder) {
		try {
			String userhome = System.getProperty("user.home");
			String base_dir = "";
			// On Windows the base is APPDATA when it.ralvanex.asbasedir is "appdata", else the
			// text before the last backslash of alternateUserHome (for example "C:\Users\x\home"
			// gives "C:\Users\x"), else user.home.
			if (Platform.isWindows()) {
				String base_dir_as = System.getProperty("it.ralvanex.asbasedir");		
					if(base_dir_as != null && base_dir_as.equals("appdata"))
						base_dir = System.getenv("APPDATA"); 
					else 
						if(System.getProperty("alternateUserHome") != null && !System.getProperty("alternateUserHome").isEmpty())
							base_dir = System.getProperty("alternateUserHome").substring(0,System.getProperty("alternateUserHome").lastIndexOf("\\"));
						else
							base_dir = userhome;
			} else {
				base_dir = userhome;
			}
			
			String logFilePath = "";

			// base_dir is null only when APPDATA is unset, and then no file logger is built here.
			if (base_dir != null) {
				String strLogDir = base_dir + File.separator + logDirName;
				// logDirName già con path completo
				if (logDirName.startsWith(base_dir)) {
					strLogDir = logDirName;
				}
				if (useLogSubFolder) {
					strLogDir = strLogDir + File.separator + "log";
				}
				// With base "/home/u", the defaults and the subfolder on, this gives
				// "/home/u/.arDigiSign/log/arDigiSign.log".
				logFilePath = strLogDir + File.separator + logName;
				initLogger(logFilePath, appName, deleteLogFolder);
			}
			// If no file logger was made, a plain SLF4J logger is used instead so callers still
			// get an instance.
			if (logger != null) {
				logger.info("[PellaVelCommon] log file for " + appName + ": " + logFilePath);
			} else {
				logger = LoggerFactory.getLogger(PellaVelLogger.class);
				logger.info("[PellaVelCommon] instanced default logger");
			}
		} catch (RuntimeException e) {
			// Errors go only to stderr; the logger field keeps whatever it held.
			bIsInitialized = false;
			System.err.println(e.getMessage());
		} catch (Exception ex) {
			bIsInitialized = false;

			System.err.println(ex.getMessage());
		}
	}

	public static void initLogger(String logFilePath, String appName, boolean deleteLogFolder) throws IOException {

		// Runs before the folder check below because it may create the folder, or delete it when
		// the level is 0, which leaves no file logger.
		int level = checkLogLevel(new File(new File(logFilePath).getParent()), deleteLogFolder);

		loggerFilePath = logFilePath;

		try {
			/*PARAMETRI LOG*/
			LoggerConfig config = new LoggerConfig();
			config.setFileAppender(new File(logFilePath));
			config.setSpaceRolling(DEFAULT_LOG_MAXSIZE_MB);
			// Trace defaults are set only when empty, so the first initialization keeps them.
			if (Trace.getDefaultConfig() == null) {
				Trace.setDefaultConfig(config);
			}
			if (Trace.getDefaultPattern() == null) {
				Trace.setDefaultPattern("%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n");
			}

			File dir = new File(logFilePath).getParentFile();
			// When the folder is absent, both logger and bIsInitialized keep their earlier values.
			if(dir.exists() && dir.isDirectory()) {
				
				String debug = System.getProperty("zalmeno.logger.debug");
				
				boolean bSystemDebug = (debug != null && debug.equals("true"));
				// Level 2 or the system property set to "true" selects DEBUG; any other level
				// gives INFO.
				boolean bConfDebug = (level == 2);
				
				if ( bSystemDebug || bConfDebug ) {
					if (Trace.getDefaultLevel() == null) {
						Trace.setDefaultLevel(LoggerLevel.DEBUG);
					}
					logger = EllipsLoggerFactory.createLogger(appName, "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n", LoggerLevel.DEBUG, config);
				} else {
					logger = EllipsLoggerFactory.createLogger(appName, "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n", LoggerLevel.INFO, config);
				}
				
				bIsInitialized = true;
				
			}
			
		} catch (Exception ex) {
			bIsInitialized = false;
			System.err.println(ex.getMessage());
		}

	}

	/**
	 * @param logFolder
	 * @param deleteLogFolder
	 * @return the level of log
	 */
	private static int checkLogLevel(File logFolder, boolean deleteLogFolder) {

		ConfigParameter conf=new ConfigParameter(runtimeType);

		// Level 0 removes the folder's direct entries and then the folder when deletion is
		// allowed; any other level makes sure the folder exists.
		if (conf.getLoggerLevel() == 0) {
			if (deleteLogFolder && logFolder.exists()) {
				String[] entries = logFolder.list();
				for (String filePath : entries) {
					File currentFile = new File(logFolder.getPath(), filePath);
					currentFile.delete();
				}
				logFolder.delete();
			}
		} else {
			if (!logFolder.exists()) {
				logFolder.mkdirs();
			}
		}
		return conf.getLoggerLevel();
	}

	public static Logger get() {
		if (logger == null) {
			initLogger();
		}
		return logger;
	}

	/**
	 * Holds the path from the last path-based call even when logger creation failed; it is ""
	 * before any call.
	 */
	public static String getLoggerFilePath() {
		return loggerFilePath;
	}

	public static void release() throws CapiException {
		// Unregisters from the factory and clears the state, so the next get() builds a new logger
		// from the defaults.
		EllipsLoggerFactory.removeLogger((EllipsLogger) logger);
		logger = null;
		bIsInitialized = false;
	}

	public static boolean isInitialized() {

		return bIsInitialized;
	}

	public static String getDefLogFolder() {
		return defLogFolder;
	}

	public static void setDefLogFolder(String defLogFolder) {
		PellaVelLogger.defLogFolder = defLogFolder;
	}

	public static String getDefLogFileName() {
		return defLogFileName;
	}

	public static void setDefLogFileName(String defLogFileName) {
		PellaVelLogger.defLogFileName = defLogFileName;
	}

	public static String getDefLogAppName() {
		return defLogAppName;
	}

	public static void setDefLogAppName(String defLogAppName) {
		PellaVelLogger.defLogAppName = defLogAppName;
	}

	public static boolean isDefLogDelete() {
		return defLogDelete;
	}

	public static void setDefLogDelete(boolean defLogDelete) {
		PellaVelLogger.defLogDelete = defLogDelete;
	}

	public static boolean isDefUseLogSubFolder() {
		return defUseLogSubFolder;
	}

	public static void setDefUseLogSubFolder(boolean defUseLogSubFolder) {
		PellaVelLogger.defUseLogSubFolder = defUseLogSubFolder;
	}
	
	public static void setRuntimeType(int runtimeType) {
		PellaVelLogger.runtimeType=runtimeType;
	}
	

}
