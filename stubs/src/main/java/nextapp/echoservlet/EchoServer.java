/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nextapp.echo.Component;
import nextapp.echo.EchoInstance;
import nextapp.echo.Window;

/**
 * The servlet of one application: each HTTP session gets its own instance from newInstance(). A
 * request answers with the instance's main window as a plain-text component tree.
 */
public abstract class EchoServer extends HttpServlet {

    private static final Map<String, String> _oPeerBindings = new ConcurrentHashMap<String, String>();

    /** Creates the application instance of a new session. */
    public abstract EchoInstance newInstance();

    /** Binds a component class to its peer, by the rule "<component class>UI". */
    public static void loadPeerBindings(String componentClassName) {
        bindPeer(componentClassName, componentClassName + "UI");
    }

    public static void bindPeer(String componentClassName, String peerClassName) {
        _oPeerBindings.put(componentClassName, peerClassName);
    }

    /** The peer class bound to a component class, or null when none is. */
    public static String getPeerBinding(String componentClassName) {
        return _oPeerBindings.get(componentClassName);
    }

    /** The session's instance, made on the session's first request. */
    protected EchoInstance getInstance(HttpServletRequest req) {
        HttpSession session = req.getSession(true);
        String key = "Echo_" + getServletName();
        synchronized (session) {
            EchoInstance instance = (EchoInstance) session.getAttribute(key);
            if (instance == null) {
                instance = newInstance();
                session.setAttribute(key, instance);
            }
            return instance;
        }
    }

    public void process(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        Window window = getInstance(req).getDefaultWindow();
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter pw = resp.getWriter();
        pw.println(window.getTitle());
        printTree(window.getContent(), pw, 1);
        pw.flush();
    }

    /** Writes a component and its children, one a line, indented by depth. */
    public static void printTree(Component c, PrintWriter pw, int depth) {
        if (c == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(c.getClass().getName());
        String text = textOf(c);
        if (text != null) {
            sb.append(" \"").append(text).append('"');
        }
        if (!c.isVisible()) {
            sb.append(" (hidden)");
        }
        pw.println(sb);
        for (Component child : c.getComponents()) {
            printTree(child, pw, depth + 1);
        }
    }

    private static String textOf(Component c) {
        if (c instanceof nextapp.echo.Label) {
            return ((nextapp.echo.Label) c).getText();
        } else if (c instanceof nextapp.echo.AbstractButton) {
            return ((nextapp.echo.AbstractButton) c).getText();
        } else if (c instanceof nextapp.echo.TextField) {
            return ((nextapp.echo.TextField) c).getText();
        } else if (c instanceof nextapp.echo.SelectField) {
            Object item = ((nextapp.echo.SelectField) c).getSelectedItem();
            return item == null ? null : item.toString();
        }
        return null;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        process(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        process(req, resp);
    }
}
