package dranovel.wgf.base;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nextapp.echo.ImageReference;
import nextapp.echo.event.ImageUpdateEvent;
import nextapp.echo.event.ImageUpdateListener;
import nextapp.echoservlet.Alignment;
import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.ComponentStyle;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;
import nextapp.echoservlet.image.ImageManager;

/**
 * Rendering peer for FadeOutLabel. Any property or image change triggers a redraw. The icon is
 * served through an ImageManager that is created only once an icon exists.
 */
public class FadeOutLabelUI extends ComponentPeer implements Alignment, ImageUpdateListener, PropertyChangeListener {

    /**
     * The one key under which the icon is stored. The IMG src is looked up by the same key.
     */
    private static final String LABEL_IMAGE = "label";


    private ImageManager imageManager = null;

    /**
     * Creates an IMG element representing the icon.
     *
     * @param rc the relevant RenderingContext
     * @return the IMG element representing the icon
     */
    private Element createIconElement(RenderingContext rc) {
        // Expects an icon and an imageManager to exist. render calls this only when getIcon() is
        // non-null.
        ImageReference icon = ((FadeOutLabel) getComponent()).getIcon();

        Element iconImgElement = new Element("img", false);
        String uri = imageManager.getImageUri(rc.getConnection(), LABEL_IMAGE);
        iconImgElement.addAttribute("src", uri);
        iconImgElement.addAttribute("alt", "");
        iconImgElement.addAttribute("border", 0);
        // Width and height are written only when positive, otherwise the browser sizes the image.
        if (icon.getWidth() > 0) {
            iconImgElement.addAttribute("width", icon.getWidth());
        }
        if (icon.getHeight() > 0) {
            iconImgElement.addAttribute("height", icon.getHeight());
        }

        return iconImgElement;
    }

    /**
     * Retrieve the horizontal alignment of the content area.
     *
     * @return the alignment
     */
    public int getHorizontalAlignment() {
        return ((FadeOutLabel) getComponent()).getHorizontalAlignment();
    }

    /**
     * Retrieve the vertical alignment of the content area.
     *
     * @return the alignment
     */
    public int getVerticalAlignment() {
        return ((FadeOutLabel) getComponent()).getVerticalAlignment();
    }

    /**
     * @see nextapp.echo.event.ImageUpdateListener#imageUpdate(nextapp.echo.event.ImageUpdateEvent)
     */
    public void imageUpdate(ImageUpdateEvent e) {
        redraw();
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Every property change redraws, the icon change handled below included.
        redraw();

        if (FadeOutLabel.ICON_CHANGED_PROPERTY.equals(e.getPropertyName())) {
            // Created here on the first icon change when registration found no icon.
            if (imageManager == null) {
                imageManager = new ImageManager(this);
            }
            FadeOutLabel label = (FadeOutLabel) getComponent();
            imageManager.setImage(LABEL_IMAGE, label.getIcon());
        }
    }

    /**
     * @see nextapp.echoservlet.ComponentPeer#registered()
     */
    public void registered() {
        FadeOutLabel label = (FadeOutLabel) getComponent();
        label.addPropertyChangeListener(this);
        // A label without an icon gets no manager.
        if (label.getIcon() != null) {
            if (imageManager == null) {
                imageManager = new ImageManager(this);
            }
            imageManager.setImage(LABEL_IMAGE, label.getIcon());
        }
    }

    /**
     * @see nextapp.echoservlet.ComponentPeer#render(nextapp.echoservlet.RenderingContext,
     *      nextapp.echoservlet.html.Element)
     */
    public void render(RenderingContext rc, Element container) {
        FadeOutLabel label = (FadeOutLabel) getComponent();

        // Text plus icon uses a TriCellTable, text alone a bare text or SPAN, icon alone an IMG,
        // and neither renders nothing.
        if (label.getText() != null) {
            // If Label has icon and text, render using TriCellTable.
            if (label.getIcon() != null) {
                // Create ComponentStyle to apply to both elements in TriCellTable.
                ComponentStyle componentStyle = ComponentStyle.forComponent(this, 6);
                componentStyle.addElementType("td");
                String componentStyleClass = rc.getDocument().addStyle(componentStyle);

                // Create and configure TriCellTable.
                TriCellTable triCellTable = new TriCellTable(rc.getConnection(),
                        TriCellTable.getOrientation(label.getHorizontalTextPosition(), label.getVerticalTextPosition()),
                        label.getIconTextMargin()
                );

                // Add text content to TriCellTable.
                Element textTdElement = triCellTable.getTdElement(0);
                // Cell 0 holds the text and cell 1 the icon. The orientation comes from the text
                // positions.
                textTdElement.addText(label.getText());
                textTdElement.addAttribute("class", componentStyleClass);

                // Add icon content to TriCellTable.
                Element iconTdElement = triCellTable.getTdElement(1);
                iconTdElement.add(createIconElement(rc));
                iconTdElement.addAttribute("class", componentStyleClass);

                // Apply margin style to margin TD element.
                Element marginTdElement = triCellTable.getMarginTdElement(0);
                // getMarginTdElement can return null, so the shared class goes on the margin cell
                // only when it exists.
                if (marginTdElement != null) {
                    marginTdElement.addAttribute("class", componentStyleClass);
                }

                // Add TriCellTable to parent container.
                container.add(triCellTable);

                // Signal that cursor is on new line.
                rc.getDocument().setCursorOnNewLine(true);
            }

            // Label does NOT have both icon and text, render using SPAN without TriCellTable.
            else {
                // Optimized rendering (can omit SPAN altogether) if no style is applied.
                ComponentStyle componentStyle = ComponentStyle.forComponent(this, 0);
                // Without style attributes the text is added bare and no hide script is emitted.
                if (!componentStyle.hasAttributes()) {
                    container.addText(label.getText());
                    rc.getDocument().setCursorOnNewLine(false);
                } else {
                    // Render text inside SPAN with applied style; a script hides it after five seconds.
                    String spanClass = rc.getDocument().addStyle(componentStyle);
                    componentStyle.addElementType("span");
                    Element textSpanElement = new Element("span");
                    textSpanElement.setWhitespaceRelevant(true);
                    textSpanElement.addAttribute("class", spanClass);
                    // The script below looks the span up by this per-peer id, so both must use
                    // the same value.
                    String spanId = "dranovel_wfg_1212_" + System.identityHashCode(this);
                    textSpanElement.addAttribute("id", spanId);
                    textSpanElement.addText(label.getText());
                    // The script is written only for a visible label and placed before the span.
                    // It runs 5000 ms later, when the span exists.
                    if (label.isVisible()) {
                        Element js = new Element("script");
                        js.addText("setTimeout(function(){document.getElementById('" + spanId + "').hidden=true;},5000)");
                        container.add(js);
                    }
                    container.add(textSpanElement);
                    rc.getDocument().setCursorOnNewLine(false);
                }
            }
        } else {
            if (label.getIcon() != null) {
                // Label does NOT have text but does have icon, render just IMG without surrounding TriCellTable
                container.add(createIconElement(rc));
                rc.getDocument().setCursorOnNewLine(false);
            }
        }
    }

    /**
     * @see nextapp.echoservlet.ComponentPeer#unregistered()
     */
    public void unregistered() {
        getComponent().removePropertyChangeListener(this);
        if (imageManager != null) {
            // Drops the stored icon but keeps the manager.
            imageManager.setImage(LABEL_IMAGE, null);
        }
    }

    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.FadeOutLabel");
    }
}
