/*
 * Holds the settings of a button that opens a URL in a browser window: the URL, target window
 * name, extra URL parameters, popup size, the bar and resize flags, and a close-window name that
 * selects the rotating-window script. It only stores values; LinkButtonUI reads them through the
 * getters when it builds the click script and the window.open feature string.
 */
package dranovel.wgf.base;

import nextapp.echo.AbstractButton;
import nextapp.echo.ImageReference;

public class LinkButton extends AbstractButton {

	/**
	 * Appended directly after the URL with no separator, and only in the branch taken when a
	 * close-window name is set.
	 */
	private String urlParams = "";

	/**
	 * Consulted by LinkButtonUI only when the close-window name is non-null.
	 */
	private boolean useRotatingWindows = false;

	/**
	 * LinkButtonUI only tests this against null: non-null selects the rotating-window script, null
	 * the open_win call.
	 */
	private String stCloseWindowName = null;

	/**
	 * While null, LinkButtonUI.getScriptAction returns null, so the button gets no open-window
	 * script.
	 */
	private String stUrl = null;

	private String stWindowName = "_blank";

	private boolean bIsResizable = false;

	private boolean bIsScrollbar = false;

	private boolean bIsStatusbar = false;

	private boolean bIsMenubar = false;

	private boolean bIsToolbar = false;

	/**
	 * -1 means the size is left out of the feature string.
	 */
	private int iHeight = -1;

	private int iWidth = -1;

	public LinkButton() {

	}

	/**
	 * Leaves the URL null, so until setUrl or setURL is called no script action is produced.
	 */
	public LinkButton(String text) {

		super();

		setText(text);
	}

	public LinkButton(String text, String url, String winName) {

		this(text, null, url, winName);

	}

	/**
	 * Defaults the target window to "_blank".
	 */
	public LinkButton(String text, String url) {

		this(text, null, url, "_blank");

	}

	public LinkButton(ImageReference icon, String url, String winName) {

		this(null, icon, url, winName);

	}

	public LinkButton(String text, ImageReference icon, String url, String winName) {

		super();

		setIcon(icon);

		setText(text);

		stUrl = url;

		stWindowName = winName;
	}

	public String getUrlParams() {
		return urlParams;
	}

	public void setUrlParams(String urlParams) {
		this.urlParams = urlParams;
	}
	public boolean isUseRotatingWindows() {
		return useRotatingWindows;
	}

	public void setUseRotatingWindows(boolean useRotatingWindows) {
		this.useRotatingWindows = useRotatingWindows;
	}
	public void setCloseWindowName(String stCloseWindowName) {
		this.stCloseWindowName = stCloseWindowName;
	}

	public String getCloseWindowName() {
		return stCloseWindowName;
	}

	/**
	 * Assigns the same field as setUrl.
	 */
	public void setURL(String url) {

		stUrl = url;

	}

	public void setWindowName(String string) {

		stWindowName = string;

	}

	public int getHeight() {

		return iHeight;

	}

	public void setHeight(int i) {

		iHeight = i;

	}

	public int getWidth() {

		return iWidth;

	}

	public void setWidth(int i) {

		iWidth = i;

	}

	public void setStatusbar(boolean b) {

		bIsStatusbar = b;

	}

	public boolean isStatusbar() {

		return bIsStatusbar;

	}

	public void setMenubar(boolean b) {

		bIsMenubar = b;

	}

	public boolean isMenubar() {

		return bIsMenubar;

	}

	public void setToolbar(boolean b) {

		bIsToolbar = b;

	}

	public boolean isToolbar() {

		return bIsToolbar;

	}

	public void setResizable(boolean b) {

		bIsResizable = b;

	}

	public boolean isResizable() {

		return bIsResizable;

	}

	public void setScrollbar(boolean b) {

		bIsScrollbar = b;

	}

	public boolean isScrollbar() {

		return bIsScrollbar;

	}

	public String getUrl() {

		return stUrl;

	}

	public void setUrl(String url) {

		stUrl = url;

	}

	public String getWindowName() {

		return stWindowName;

	}

}
