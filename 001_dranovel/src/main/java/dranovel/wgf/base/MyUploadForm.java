/*
 * Serves the HTML page of an upload form: a multipart POST form aimed at the peer's receiver
 * service, with a hidden file input that a styled label opens and whose change event submits the
 * form at once. A static counter gives each instance its own element id so the label's for
 * attribute finds its own input. submitController() sets a flag that makes later pages also
 * include the content-pane script and an action for the peer; clientAction clears it.
 */
package dranovel.wgf.base;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;

import nextapp.echoservlet.ClientObjects;
import nextapp.echoservlet.ComponentStyle;
import nextapp.echoservlet.Connection;
import nextapp.echoservlet.ContentPaneUI;
import nextapp.echoservlet.HtmlDocument;
import nextapp.echoservlet.Id;
import nextapp.echoservlet.filetransferui.UploadForm;
import nextapp.echoservlet.html.Element;
import nextapp.echoservlet.html.Html;
import nextapp.echoservlet.html.Script;
import nextapp.echoservlet.html.ScriptElement;
import nextapp.echoservlet.util.ContentType;

/**
 * An upload form with a hidden file field, opened through a styled label,
 * which submits as soon as a file has been selected.
 */
public class MyUploadForm extends UploadForm {

	/**
	 * Shared by all instances and changed only inside nextId under the class lock; BigInteger
	 * keeps the sequence from wrapping.
	 */
	private static BigInteger sequence = BigInteger.ZERO;

	private static final long serialVersionUID = 5906400560501131667L;

	/**
	 * Returns the current value, then increments it. Example: the first call returns "0", giving
	 * the first form the id "EFTL_MyUploadForm_0".
	 */
	protected static final String nextId() {
		String nextId;
		synchronized (MyUploadForm.class) {
			nextId = sequence.toString();
			sequence = sequence.add(BigInteger.ONE);
		}
		return nextId;
	}
	private MyUploadSelectUI ui;

	/**
	 * Drawn once per instance at construction, so the file input and its label in this form share
	 * this id and no other form's.
	 */
	private Id id = new Id("EFTL_MyUploadForm_"+nextId());

	public MyUploadForm(MyUploadSelectUI ui) {
		super(ui);
		this.ui = ui;
	}

	/**
	 * Set by submitController and cleared by clientAction; it decides only whether service adds
	 * the content-pane action script.
	 */
	private boolean submitController = false;

	/** @see nextapp.echoservlet.Action#clientAction(java.lang.String) */
	public void clientAction(String parameter) {
		submitController = false;
	}

	/** @see nextapp.echoservlet.CoreObject#getId() */
	public Id getId() {
		return id;
	}

	/** @see nextapp.echoservlet.service.Service#service(Connection) */
	public void service(Connection conn) throws IOException {
		MyUploadSelect uploadSelect = (MyUploadSelect) ui.getComponent();
		
		
		HtmlDocument htmlDocument = HtmlDocument.create(conn);
		Element fileField;
		
		// Centers the page content by styling the body element.
		ComponentStyle componentStyle = ComponentStyle.forComponent(ui);
		componentStyle.addAttribute("text-align", "center");
		componentStyle.addAttribute("vertical-align", "center");
		componentStyle.addElementType("body");
		String cellClass = htmlDocument.addStyle(componentStyle);
		htmlDocument.getBodyElement().addAttribute("class",cellClass);
		
		// Begin JavaScript section.

		// Add ContentPane scripts (include request service file and invoke action).
		if (submitController) {
			// The included script file and the action script are added together, with the action
			// set for the peer's id.
			htmlDocument.addScriptInclude(ContentPaneUI.SERVICE_CONTENT_PANE_SCRIPT);
			htmlDocument.addScript(ContentPaneUI.getScriptSetAction("\"" + ui.getId() + "\"", "\"\""), 
					2);
		}

		// Construct script which gets executed after a file is selected.
		Script script = new Script();
		// The flag stops a second submission when both the file input's change event and the send
		// button call EFTL_sendUpload.
		script.add(0, "var EFTL_uploadSent = false;");
		script.add(0, "function EFTL_sendUpload() {");
        script.add(1, "if (!EFTL_uploadSent) {");
		script.add(2, "EFTL_uploadSent = true;");
		// When a send button is shown, its label switches to the disabled text and it is disabled
		// before the form is submitted.
		if (uploadSelect.isSendButtonDisplayed()) {
			script.add(2, "document.forms[0].EFTL_sendButton.value=\"" +
                Script.encodeQuotedString(uploadSelect.getDisabledSendButtonText()) + 
                "\";");
			script.add(2, "document.forms[0].EFTL_sendButton.disabled = true;");
		}
        script.add(2, "EFTL_uploadSent = true;");
		script.add(2, "document.forms[0].submit();");
        script.add(1, "}");
		script.add(0, "}");

        // Add script
		ScriptElement scriptElement = new ScriptElement();
		scriptElement.add(script);
		htmlDocument.getBodyElement().add(scriptElement);

		// End JavaScript section.
	
		// Construct HTML body.
		
		// Locate the receiver service.
		String serviceUri = ClientObjects.getServiceUri(conn, ui.getReceiver());
		
		// Create FORM element.
		Element formElement = new Element("form");
		formElement.addAttribute("method", "POST");
		formElement.addAttribute("enctype", "multipart/form-data");
		formElement.addAttribute("action", serviceUri);
		htmlDocument.getBodyElement().add(formElement);

		// Add INPUT element.
		fileField = new Element("input", false);
		fileField.addAttribute("type", "file");
		fileField.addAttribute("name", "E_upfile");
		fileField.addAttribute("id",id.toString());
		// The input itself stays hidden; the label below, bound by its for attribute to the same
		// id, is what the user clicks to open the file chooser.
		fileField.addAttribute("style","display:none");
		fileField.addAttribute("onchange", "EFTL_sendUpload();");
		formElement.add(fileField);

		
		Element label = new Element("label");
		label.addAttribute("for",id.toString());
		label.addAttribute("style","border:1px solid #655; padding: 3px");
		label.addText("Select File");
		formElement.add(label);
		
		// Add INPUT element.
		if (uploadSelect.isSendButtonDisplayed()) {
			Element sendButton = new Element("input", false);
			sendButton.addAttribute("name", "EFTL_sendButton");
			sendButton.addAttribute("onclick", "EFTL_sendUpload();");
			sendButton.addAttribute("type", "button");
			// The button text is HTML-encoded here, while the disabled text in the script is
			// encoded as a quoted script string instead.
			sendButton.addAttribute("value", Html.encode(uploadSelect.getEnabledSendButtonText()));
			formElement.add(sendButton);
		}

		// Render document.
		conn.setContentType(ContentType.TEXT_HTML);
		// The writer is closed after rendering, so nothing more can be written to this response.
		PrintWriter pw = conn.getWriter();
		htmlDocument.render(pw);
		pw.close();
	}

	public void submitController() {
		submitController = true;
	}
}
