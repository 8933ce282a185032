/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint.ui;

import nextapp.echoservlet.EchoServer;

/** Binds the EchoPoint components the admin UI uses to their peers (echopoint.ui.<Name>UI). */
public class Installer {

    private static final String[] COMPONENTS = {"echopoint.PushButton", "echopoint.ConfirmButton",
            "echopoint.GroupBox", "echopoint.HorizontalPanel", "echopoint.Separator", "echopoint.DateField",
            "echopoint.DatePicker", "echopoint.TimeField"};

    public static void register() {
        for (String c : COMPONENTS) {
            EchoServer.bindPeer(c, "echopoint.ui." + c.substring(c.lastIndexOf('.') + 1) + "UI");
        }
    }
}
