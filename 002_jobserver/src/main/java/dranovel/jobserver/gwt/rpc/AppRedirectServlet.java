package dranovel.jobserver.gwt.rpc;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * appRedirect: the host page of a tasklet's GWT weblet or viewer, in the frame the admin UI opens.
 * The frame's URL carries the weblet's parameters packed into one, js_superarg
 * ("js_appjobtype=..&js_uitype=..&..&js_webletdir=www-gwt/<tasklet>/<www|www-dynamic>/<Module>/<Module>.nocache.js");
 * appRedirect redirects to itself with them unpacked, so the module reads them from its page's
 * URL. With js_webletdir it answers the page: standards mode, the module's nocache.js as its
 * script (a module file under www-gwt/ of the web application; 404 when it is not compiled).
 */
public class AppRedirectServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest oReq, HttpServletResponse oResp) throws IOException
    {
        String stSuperArg = oReq.getParameter("js_superarg");
        if (stSuperArg != null)
        {
            StringBuilder oUrl = new StringBuilder("appRedirect?anyid=");
            oUrl.append(URLEncoder.encode(String.valueOf(oReq.getParameter("anyid")), "UTF-8"));
            for (String stPair : stSuperArg.split("&"))
            {
                int i = stPair.indexOf('=');
                if (i <= 0)
                    continue;
                oUrl.append('&').append(URLEncoder.encode(stPair.substring(0, i), "UTF-8")).append('=')
                    .append(URLEncoder.encode(stPair.substring(i + 1), "UTF-8"));
            }
            oResp.sendRedirect(oUrl.toString());
            return;
        }
        String stModule = oReq.getParameter("js_webletdir");
        if (stModule == null || !stModule.startsWith("www-gwt/") || !stModule.endsWith(".nocache.js")
            || stModule.contains("..") || stModule.contains("\\") || stModule.indexOf('"') >= 0 || stModule.indexOf('<') >= 0)
        {
            oResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "js_webletdir must name a GWT module under www-gwt/");
            return;
        }
        String stRealPath = getServletContext().getRealPath("/" + stModule);
        if (stRealPath == null || !new File(stRealPath).isFile())
        {
            oResp.sendError(HttpServletResponse.SC_NOT_FOUND, "The GWT module " + stModule + " is not compiled");
            return;
        }
        oResp.setContentType("text/html;charset=UTF-8");
        oResp.setHeader("Cache-Control", "no-cache");
        PrintWriter oOut = oResp.getWriter();
        oOut.println("<!DOCTYPE html>");
        oOut.println("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        oOut.println("<script type=\"text/javascript\" src=\"" + stModule + "\"></script></head>");
        oOut.println("<body></body></html>");
        oOut.flush();
    }
}
