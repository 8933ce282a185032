package dranovel.jobserver.webapp.sys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web tier as a servlet container does: the web application <EJS_HOME>/sys/app/webapps/
 * jobserver (its WEB-INF/web.xml) under /jobserver on js.serverHostname, port js.webServerHttpPort, on
 * this JVM's class path. SysConfigServlet starts first and builds the shared services; the JVM ends
 * when that fails. Then, as a user's browser would, it opens the rights application (a new
 * RightsServlet instance) logged in as admin/admin, prints the window's component tree, and keeps
 * serving. EJS_HOME comes from -DEJS_HOME or the environment.
 */
public final class StartWebTier {

    private StartWebTier() {
    }

    public static void main(String[] args) throws Exception {
        String stHome = System.getProperty("EJS_HOME", System.getenv("EJS_HOME"));
        if (stHome == null) {
            System.err.println("Set EJS_HOME (environment or -DEJS_HOME)");
            System.exit(2);
        }
        System.setProperty("EJS_HOME", stHome);
        // Jetty would log through the class path's slf4j, which Mule's is too old for.
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
        int iPort = Integer.parseInt(System.getProperty("js.webServerHttpPort", "8080"));
        // the address agents and external job JVMs reach this host by (ResourceFactory.getMainWebServerUrl)
        String stHost = System.getProperty("js.serverHostname", "127.0.0.1");

        Server oServer = new Server();
        ServerConnector oConnector = new ServerConnector(oServer);
        oConnector.setHost(stHost);
        oConnector.setPort(iPort);
        oServer.addConnector(oConnector);
        WebAppContext oApp = new WebAppContext();
        oApp.setContextPath("/jobserver");
        oApp.setResourceBase(new File(stHome, "sys/app/webapps/jobserver").getAbsolutePath());
        oApp.setParentLoaderPriority(true);
        oApp.setThrowUnavailableOnStartupException(true);
        oServer.setHandler(oApp);
        oServer.start();
        System.out.println("Web tier started: http://" + stHost + ":" + iPort + "/jobserver");

        String stUrl = "http://" + stHost + ":" + iPort + "/jobserver/rights?username=" + URLEncoder.encode("admin", "UTF-8")
                + "&password=" + URLEncoder.encode("admin", "UTF-8");
        HttpURLConnection oCon = (HttpURLConnection) new URL(stUrl).openConnection();
        int iStatus = oCon.getResponseCode();
        InputStream oIn = iStatus < 400 ? oCon.getInputStream() : oCon.getErrorStream();
        ByteArrayOutputStream oBody = new ByteArrayOutputStream();
        if (oIn != null) {
            oIn.transferTo(oBody);
            oIn.close();
        }
        System.out.println("GET /jobserver/rights as admin: HTTP " + iStatus);
        System.out.print(oBody.toString("UTF-8"));
        System.out.flush();
        oServer.join();
    }
}
