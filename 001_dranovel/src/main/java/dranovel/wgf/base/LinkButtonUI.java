/*
 * Renders a LinkButton as an Echo button whose client action is a JavaScript snippet that opens
 * the button's URL in a named browser window. render adds the button element and a script include;
 * getScriptAction builds the snippet from the button's settings, and getFeatures formats size and
 * bar flags as the third window.open argument.
 */
package dranovel.wgf.base;

import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;
import nextapp.echoservlet.ui.AbstractButtonUI;
import nextapp.echoservlet.ui.ButtonRenderer;

public class LinkButtonUI extends AbstractButtonUI {

	public String getScriptAction(RenderingContext rc)
	{
		LinkButton button = (LinkButton)getComponent();
		// No URL means no click script at all.
		if(button.getUrl() == null)
		{
			return null;
		}
		String winName = button.getWindowName();
		StringBuffer script = new StringBuffer();
		String url = button.getUrl();
		String p = button.getUrlParams();
		String w = "";
		// With a close-window name, the window name gets the suffix held in window.js_rotatetag.
		// When rotating, the tag toggles between '' and 'a': for winName "w" the first click uses
		// "wa" (the tag starts undefined, so it becomes 'a'), the next "w", then "wa" again;
		// without rotation it is always "w".
		if(button.getCloseWindowName() != null)
		{
			if(button.isUseRotatingWindows()==false)
			{
				w = "window.js_rotatetag='';";
			}
			else
			{
				w = "if(window.js_rotatetag=='a') {window.js_rotatetag='';} else {window.js_rotatetag='a';}";
			}
			w += "var myWinName='"+winName+"'+window.js_rotatetag;";
			script.append(w);
			// Opens an empty window under the computed name first; in Firefox that window is
			// closed before the URL is opened under the same name.
			w = "js_somewin=window.open('',myWinName"+getFeatures(button)+");";
			script.append(w);
			w = "if(navigator.userAgent.indexOf('Firefox') > 0) {js_somewin.close();}";
			script.append(w);
			// The params follow the URL directly. Example: url "x",
			// params "?p" requests "x?p".
			w = "js_somewin=window.open('"+url+p+"',myWinName"+getFeatures(button)+");";
			script.append(w);
		}
		else
		{
			// open non existing window - HTML dependant behavior in case the windows doesn't exists
			w = "js_otherwin=window.open('','"+button.getWindowName()+"'"+getFeatures(button)+");";
			script.append(w);
			w = "js_otherwin.close();";
			script.append(w);
			w = "open_win('"+button.getUrl()+"', '"+button.getWindowName()+"'"+getFeatures(button)+");";
			script.append(w);
		}

		return script.toString();

	}

	public void render(RenderingContext rc, Element container) {

		// set active state

		this.renderedActive = getComponent().isEnabled();

		// create button element

		Element buttonElement = ButtonRenderer.getElement(rc, this);

		container.add(buttonElement);

		LinkButton button = (LinkButton)getComponent();

		rc.getDocument().addScriptInclude(LinkButtonScript.SERVICE_OPEN_WINDOW_SCRIPT);

	}

	public static void register() {

		EchoServer.loadPeerBindings("dranovel.wgf.base.LinkButton");

	}

	/**
	 * The result begins with a comma and quote so it can be appended directly after the
	 * window-name argument. Example: width 300, height -1, all flags false gives
	 * ",'width=300,status=no,scrollbars=no,resizable=no,toolbar=no,menubar=no'".
	 */
	private String getFeatures(LinkButton button)

	{

		StringBuffer feat = new StringBuffer();

		feat.append(",'");

		if (button.getWidth() != -1)

			feat.append("width=" + button.getWidth() + ",");

		if (button.getHeight() != -1)

			feat.append("height=" + button.getHeight() + ",");

		if (button.isStatusbar())

			feat.append("status=yes,");

		else

			feat.append("status=no,");

		if (button.isScrollbar())

			feat.append("scrollbars=yes,");

		else

			feat.append("scrollbars=no,");

		if (button.isResizable())

			feat.append("resizable=yes,");

		else

			feat.append("resizable=no,");

		if (button.isToolbar())

			feat.append("toolbar=yes,");

		else

			feat.append("toolbar=no,");

		// menubar is written last without a trailing comma, so the list stays well formed
		// whichever optional entries precede it.
		if (button.isMenubar())

			feat.append("menubar=yes");

		else

			feat.append("menubar=no");

		feat.append("'");

		return feat.toString();

	}
}
