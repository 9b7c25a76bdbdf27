/*
 * Collects the names of JVM system properties as string constants; each constant is a lookup key,
 * such as for System.getProperty, not the value itself.
 */
package it.ralvanex.ca.constants;

/**
 * Costanti delle system properties richieste dalle classi ion questa libreria.
 *
 */
public class SysProps {
	
	public static final String JAVA_VERSION = "java.version";                            

	//Typical values: "\n" e "\r\n" on Windows
	public static final String LINE_SEPARATOR = "line.separator";                        

	public static final String USER_DIR = "user.dir";                               

	public static final String USER_HOME = "user.home";

	public static final String USER_LANGUAGE = "user.language";

	public static final String USER_NAME = "user.name";
	
	/**
	 * The keys from here down are not standard Java properties; they have a value only when set,
	 * for example with -Dname=value or System.setProperty.
	 */
	public static final String ZALMENO_DEFAULT_IGNOREATR = "zalmeno.default.ignoreatr";                

	public static final String ZALMENO_DEFAULT_PREFERPDFCADES = "zalmeno.default.preferpdfcades";           

	public static final String ZALMENO_DEFAULT_RSDOMAIN = "zalmeno.default.rsdomain";                 

	public static final String ZALMENO_DEFAULT_TSAURL = "zalmeno.default.tsaurl";                   

	public static final String ZALMENO_LOGGER_DEBUG = "zalmeno.logger.debug";                    

	public static final String IT_RALVANEX_ASBASEDIR = "it.ralvanex.asbasedir";                 
}
