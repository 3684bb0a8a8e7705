package cern.configdb.fesa.server.test;

import cern.configdb.fesa.server.ServerMain;

/**
 * This class is a utility to make it easier to run the server with local test settings.
 */
public class ServerLauncher {

    /**
     * @param args Arguments that are passed to the server.
     */
    public static void main(final String[] args) {
        // This is a Windows path for local runs. Both properties are set before ServerMain.main so
        // the server sees them at startup.
        System.setProperty("oracle.net.tns_admin", "C:\\Oracle\\");
        System.setProperty("fesa.server.configuration", "resources/server-local.properties");
        // ServerMain is the class that launches the server.
        ServerMain.main(args);

    }
}
