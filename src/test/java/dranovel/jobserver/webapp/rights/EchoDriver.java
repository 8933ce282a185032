package dranovel.jobserver.webapp.rights;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nextapp.echo.AbstractButton;
import nextapp.echo.Component;
import nextapp.echo.EchoInstance;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;

import dranovel.wgf.base.AuthEchoServer;

/**
 * Plays the servlet container and the browser for the rights screens: one HTTP session per
 * object, its first request logs in with a name and password; then the user works the session's
 * components (the stand-in's doAction/userInput/userSelect).
 */
public class EchoDriver
{
    private final Map<String, Object> _oSession = new HashMap<String, Object>();
    private final AuthEchoServer _oServlet;
    private String _stStatus;
    private String _stBody;

    public EchoDriver(AuthEchoServer oServlet)
    {
        _oServlet = oServlet;
    }

    /** A servlet configured with these init parameters (name, value, ...), whose log goes to stdout. */
    public static <T extends AuthEchoServer> T servlet(T oServlet, String... stParams) throws Exception
    {
        Map<String, Object> oConfig = new HashMap<String, Object>();
        for (int i = 0; i < stParams.length; i += 2)
            oConfig.put("getInitParameter:" + stParams[i], stParams[i + 1]);
        oConfig.put("getServletContext", Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class[] {ServletContext.class}, (p, m, a) -> {
                    if (m.getName().equals("log"))
                        System.out.println(a[0]);
                    return null;
                }));
        oServlet.init(proxy(ServletConfig.class, oConfig));
        return oServlet;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> oType, final Map<String, Object> oAnswers)
    {
        return (T) Proxy.newProxyInstance(oType.getClassLoader(), new Class[] {oType}, (p, m, a) -> {
            String stKey = m.getName() + (a != null && a.length > 0 && a[0] instanceof String ? ":" + a[0] : "");
            if (m.getName().equals("sendError"))
                oAnswers.put("status", a[0] + " " + a[1]);
            if (m.getName().equals("setAttribute"))
                oAnswers.put("getAttribute:" + a[0], a[1]);
            Object o = oAnswers.containsKey(stKey) ? oAnswers.get(stKey) : oAnswers.get(m.getName());
            if (o == null && m.getReturnType() == boolean.class)
                return false;
            return o;
        });
    }

    /** One request of this session; returns the status ("200" or "401 <message>"). */
    public String request(String stUser, String stPassword) throws Exception
    {
        Map<String, Object> oReq = new HashMap<String, Object>();
        oReq.put("getSession", proxy(HttpSession.class, _oSession));
        oReq.put("getParameter:username", stUser);
        oReq.put("getParameter:password", stPassword);
        Map<String, Object> oResp = new HashMap<String, Object>();
        StringWriter oOut = new StringWriter();
        oResp.put("getWriter", new PrintWriter(oOut));
        _oServlet.process(proxy(HttpServletRequest.class, oReq), proxy(HttpServletResponse.class, oResp));
        _stStatus = oResp.containsKey("status") ? (String) oResp.get("status") : "200";
        _stBody = oOut.toString();
        return _stStatus;
    }

    public String body()
    {
        return _stBody;
    }

    public EchoInstance instance()
    {
        for (Object o : _oSession.values())
            if (o instanceof EchoInstance)
                return (EchoInstance) o;
        throw new AssertionError("no instance in the session");
    }

    public Component window()
    {
        return instance().getDefaultWindow().getContent();
    }

    /** The first component of the type under the root, depth first. */
    public static <T extends Component> T find(Component oRoot, Class<T> oType)
    {
        if (oType.isInstance(oRoot))
            return oType.cast(oRoot);
        for (Component c : oRoot.getComponents())
        {
            T o = find(c, oType);
            if (o != null)
                return o;
        }
        return null;
    }

    /** The button (or label) with this text under the root. */
    public static <T extends Component> T find(Component oRoot, Class<T> oType, String stText)
    {
        if (oType.isInstance(oRoot) && stText.equals(textOf(oRoot)))
            return oType.cast(oRoot);
        for (Component c : oRoot.getComponents())
        {
            T o = find(c, oType, stText);
            if (o != null)
                return o;
        }
        return null;
    }

    private static String textOf(Component c)
    {
        if (c instanceof Label)
            return ((Label) c).getText();
        if (c instanceof AbstractButton)
            return ((AbstractButton) c).getText();
        return null;
    }

    /** The first component of the cell in column iCol of the grid row where stLabel is shown. */
    public static Component inRow(Component oRoot, String stLabel, int iCol)
    {
        Label oLabel = find(oRoot, Label.class, stLabel);
        Component oCell = oLabel.getParent();
        Grid oGrid = (Grid) oCell.getParent();
        for (int y = 0; y < oGrid.getSize().getHeight(); y++)
            for (int x = 0; x < oGrid.getSize().getWidth(); x++)
                if (oGrid.getCell(x, y) == oCell)
                    return oGrid.getCell(iCol, y).getComponents()[0];
        throw new AssertionError("no row " + stLabel);
    }

    /** The user types into the text field of the row labelled stLabel. */
    public static void type(Component oRoot, String stLabel, String stText)
    {
        ((TextField) inRow(oRoot, stLabel, 1)).userInput(stText);
    }

    public static void click(Component oRoot, String stButton)
    {
        find(oRoot, AbstractButton.class, stButton).doAction();
    }

    /** The user picks the entry shown as stItem in the first select field under the root. */
    public static void select(Component oRoot, String stItem)
    {
        SelectField oField = find(oRoot, SelectField.class);
        for (int i = 0; i < oField.getModel().size(); i++)
            if (oField.getModel().get(i).toString().equals(stItem))
            {
                oField.userSelect(i);
                return;
            }
        throw new AssertionError("no entry " + stItem);
    }

    /** The visible error text under the root, or null. */
    public static String error(Component oRoot)
    {
        dranovel.jobserver.webapp.common.AppErrorLabel o = find(oRoot, dranovel.jobserver.webapp.common.AppErrorLabel.class);
        return o.isVisible() ? o.getText() : null;
    }
}
