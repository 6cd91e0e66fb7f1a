/*
 * Singleton that builds the server address and the resource URL from the MIDlet's application
 * properties, falling back to built-in defaults. setMidlet must be called first, or both getters
 * throw IllegalStateException.
 */
package vft.ui;

import platform.BaseMIDlet;

public final class ServerConfig {

    private static final ServerConfig INSTANCE = new ServerConfig();

    private BaseMIDlet midlet;

    private ServerConfig() {
    }

    public void setMidlet( BaseMIDlet midlet) {
        this.midlet = midlet;
    }

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    public String getServerAddress( boolean j2me) {
        if (midlet == null) throw new IllegalStateException();

        String appServer = midlet.readAppProperty("AppServer", 9, 0);
        if (appServer != null) {
            // AppServer may end in ":port", with 110 as the default; "eu:443" gives host eu and
            // port 443. With j2me true the result is the host with a fixed domain suffix plus the
            // port; otherwise it is the suffixed host plus a path, and the port is dropped.
            int port = 110;
            int index = appServer.indexOf(':');
            if (index != -1) {
                port = Integer.parseInt(appServer.substring(index + 1));
                appServer = appServer.substring( 0, index);
            }
            return j2me ? (appServer + ".examplechat.example" + ":" + port)
                    : (appServer + ".examplechat.example" + "/dispatch");
        }
        return j2me ? "s-connector.examplechat.example:110" : "h-connector.examplechat.example/dispatch";
    }

    public String getResourceUrl() {
        if (midlet == null) throw new IllegalStateException();

        String resourceURL = midlet.readAppProperty("ResourceURL", 9, 0);

        // Without a ResourceURL property, a fixed default URL is returned.
        if (resourceURL == null) {
            resourceURL = "http://get.examplechat.example";
        }
        return resourceURL;
    }

}
