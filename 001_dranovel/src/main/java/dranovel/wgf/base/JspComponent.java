package dranovel.wgf.base;

/**
 * A component whose content comes from a JSP fragment of the web application. Its peer is JspComponentUI.
 */
public class JspComponent extends nextapp.echo.Component {
}
