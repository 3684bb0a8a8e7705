/*
 * Starts the server by loading the Spring context from the classpath, first defaulting the
 * configuration system property when none was given.
 */
package cern.configdb.fesa.server;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServerMain {

	private static final String FESA_SERVER_CONFIGURATION = "fesa.server.configuration";
	private static final Logger LOGGER = Logger.getLogger(ServerMain.class);	
	
	public static void main(String[] args) {
		// A value supplied on the command line with -D is kept; the default is used only when the
		// property is absent, and it is set before the context is created so startup code sees it.
		if(System.getProperty(FESA_SERVER_CONFIGURATION) == null) {
			System.setProperty(FESA_SERVER_CONFIGURATION, "resources/server-pro.properties");
		}
		new ClassPathXmlApplicationContext("resources/server-context.xml");
		LOGGER.info(String.format("==== Server started with configuration '%s' ====",System.getProperty(FESA_SERVER_CONFIGURATION)));
	}	
}
