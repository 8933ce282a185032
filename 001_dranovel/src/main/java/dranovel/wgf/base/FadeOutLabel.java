package dranovel.wgf.base;

import nextapp.echo.Component;
import nextapp.echo.ImageReference;
import nextapp.echo.Style;

/**
 * Label holding text and an optional icon. Every setter fires a property change with old and new
 * value, and FadeOutLabelUI redraws on each one.
 */
public class FadeOutLabel extends Component {

    /**
     * Style key mapping to horizontal alignment:
     * integer equating to an <code>Alignment</code> constant.
     * The <code>horizontalAlignment</code> property is consulted only if the
     * Label has an associated icon.
     */
    public static final String STYLE_HORIZONTAL_ALIGNMENT = "horizontalAlignment";

    /**
     * Style key mapping to horizontal text position:
     * integer equating to an <code>Alignment</code> constants.
     * The <code>horizontalTextPosition</code> property is consulted only if the
     * Label has both associated text and an icon.
     */
    public static final String STYLE_HORIZONTAL_TEXT_POSITION = "horizontalTextPosition";

    /**
     * Style key specifying icon/text margin.
     * Map to int values.  If not specified, defaults to default measurement (3).
     */
    public static final String STYLE_ICON_TEXT_MARGIN = "iconTextMargin";

    /**
     * Style key mapping to vertical alignment:
     * integer equating to an <code>Alignment</code> constant.
     * The <code>verticalAlignment</code> property is consulted only if the
     * Label has an associated icon.
     */
    public static final String STYLE_VERTICAL_ALIGNMENT = "verticalAlignment";

    /**
     * Style key mapping to vertical text position:
     * integer equating to an <code>Alignment</code> constants.
     * The <code>verticalTextPosition</code> property is consulted only if the
     * Label has both associated text and an icon.
     */
    public static final String STYLE_VERTICAL_TEXT_POSITION = "verticalTextPosition";

    /**
     * Property indicating change to <code>horizontalAlignment</code> property.
     */
    public static final String HORIZONTAL_ALIGNMENT_CHANGED_PROPERTY = "horizontalAlignment";

    /**
     * Property indicating change to <code>horizontalTextPosition</code> property.
     */
    public static final String HORIZONTAL_TEXT_POSITION_CHANGED_PROPERTY = "horizontalTextPosition";

    /**
     * Property indicating a change of the <code>icon</code> property.
     */
    public static final String ICON_CHANGED_PROPERTY = "icon";

    /**
     * Property indicating change to <code>iconTextMargin</code> property.
     */
    public static final String ICON_TEXT_MARGIN_CHANGED_PROPERTY = "iconTextMargin";

    /**
     * Property indicating a change of the <code>text</code> property.
     */
    public static final String TEXT_CHANGED_PROPERTY = "text";

    /**
     * Property indicating change to <code>verticalAlignment</code> property.
     */
    public static final String VERTICAL_ALIGNMENT_CHANGED_PROPERTY = "verticalAlignment";

    /**
     * Property indicating change to <code>verticalTextPosition</code> property.
     */
    public static final String VERTICAL_TEXT_POSITION_CHANGED_PROPERTY = "verticalTextPosition";

    private String text = null;
    private ImageReference icon = null;
    /**
     * Layout defaults stay in effect until a setter or applyStyle replaces them. The margin of 3
     * matches the default given for STYLE_ICON_TEXT_MARGIN.
     */
    private int iconTextMargin = 3;
    private int horizontalAlignment = 2;
    /**
     * Text positions and the icon margin matter only when both text and icon are set, because only
     * then does the peer build a TriCellTable.
     */
    private int horizontalTextPosition = 8;
    private int verticalAlignment = 4;
    private int verticalTextPosition = 4;


    /**
     * Creates a <code>Label</code> with no text or icon.
     */
    public FadeOutLabel() {
        // With neither text nor icon the peer renders nothing for this label.
        this(null, null);
    }

    /**
     * Creates a <code>Label</code> with text.
     *
     * @param text the text
     */
    public FadeOutLabel(String text) {
        this(text, null);
    }

    /**
     * Creates a <code>Label</code> with an icon
     *
     * @param icon the icon
     */
    public FadeOutLabel(ImageReference icon) {
        this(null, icon);
    }

    /**
     * Creates a <code>Label</code> with both text and an icon.
     *
     * @param text the text
     * @param icon the icon
     */
    public FadeOutLabel(String text, ImageReference icon) {
        super();
        // Both go through the setters rather than the fields, so each value fires its property
        // event. The icon fires before the text.
        setIcon(icon);
        setText(text);
    }

    /**
     * @see nextapp.echo.Component#applyStyle(Style)
     */
    public void applyStyle(Style newStyle) {
        // The base style is applied first. After that, only keys present in the style are applied,
        // so missing keys leave the current values unchanged.
        super.applyStyle(newStyle);
        if (newStyle.hasAttribute(STYLE_HORIZONTAL_ALIGNMENT)) {
            setHorizontalAlignment(newStyle.getIntegerAttribute(STYLE_HORIZONTAL_ALIGNMENT));
        }
        if (newStyle.hasAttribute(STYLE_HORIZONTAL_TEXT_POSITION)) {
            setHorizontalTextPosition(newStyle.getIntegerAttribute(STYLE_HORIZONTAL_TEXT_POSITION));
        }
        if (newStyle.hasAttribute(STYLE_ICON_TEXT_MARGIN)) {
            setIconTextMargin(newStyle.getIntegerAttribute(STYLE_ICON_TEXT_MARGIN));
        }
        if (newStyle.hasAttribute(STYLE_VERTICAL_ALIGNMENT)) {
            setVerticalAlignment(newStyle.getIntegerAttribute(STYLE_VERTICAL_ALIGNMENT));
        }
        if (newStyle.hasAttribute(STYLE_VERTICAL_TEXT_POSITION)) {
            setVerticalTextPosition(newStyle.getIntegerAttribute(STYLE_VERTICAL_TEXT_POSITION));
        }
    }


    /**
     * Returns the horizontal alignment of the content area.
     *
     * @return the alignment
     * @see nextapp.echo.Alignment
     */
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Returns the horizontal text position.
     *
     * @return the text position
     * @see nextapp.echo.Alignment
     */
    public int getHorizontalTextPosition() {
        return horizontalTextPosition;
    }

    /**
     * Returns the icon to be displayed by the <code>Label</code>.
     *
     * @return the icon
     */
    public ImageReference getIcon() {
        return icon;
    }

    /**
     * Returns the margin between the text and icon.
     *
     * @return the margin between icon and text
     */
    public int getIconTextMargin() {
        return iconTextMargin;
    }


    /**
     * Returns the text to be displayed by the <code>Label</code>.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the vertical alignment of the content area.
     *
     * @return the alignment
     * @see nextapp.echo.Alignment
     */
    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Returns the vertical text position.
     *
     * @return the text position
     * @see nextapp.echo.Alignment
     */
    public int getVerticalTextPosition() {
        return verticalTextPosition;
    }


    /**
     * Sets the horizontal alignment.
     *
     * @param newValue the new alignment
     * @see nextapp.echo.Alignment
     */
    public void setHorizontalAlignment(int newValue) {
        int oldValue = horizontalAlignment;
        horizontalAlignment = newValue;
        firePropertyChange(HORIZONTAL_ALIGNMENT_CHANGED_PROPERTY, oldValue, newValue);
    }

    /**
     * Sets the horizontal position of the text relative to the icon.
     *
     * @param newValue the new position
     * @see nextapp.echo.Alignment
     */
    public void setHorizontalTextPosition(int newValue) {
        int oldValue = horizontalTextPosition;
        horizontalTextPosition = newValue;
        firePropertyChange(HORIZONTAL_TEXT_POSITION_CHANGED_PROPERTY, oldValue, newValue);
    }

    /**
     * Sets the icon to be displayed by the <code>Label</code>.
     *
     * @param newValue the new icon
     */
    public void setIcon(ImageReference newValue) {
        ImageReference oldValue = icon;
        icon = newValue;
        // The peer answers this event by storing the new icon, null included, in its ImageManager.
        firePropertyChange(ICON_CHANGED_PROPERTY, oldValue, icon);
    }

    /**
     * Sets the margin between the label icon and text if both icon and text
     * are present.
     *
     * @param newValue the new margin
     */
    public void setIconTextMargin(int newValue) {
        int oldValue = iconTextMargin;
        iconTextMargin = newValue;
        // The peer reads the margin only when both icon and text are present.
        firePropertyChange(ICON_TEXT_MARGIN_CHANGED_PROPERTY, oldValue, newValue);
    }

    /**
     * Sets the text to be displayed by the <code>Label</code>.
     *
     * @param newValue the new text
     */
    public void setText(String newValue) {
        String oldValue = text;
        text = newValue;
        // Null text with an icon renders just the image. Null text without an icon renders
        // nothing.
        firePropertyChange(TEXT_CHANGED_PROPERTY, oldValue, newValue);
    }

    /**
     * Sets the vertical alignment.
     *
     * @param newValue the new alignment
     * @see nextapp.echo.Alignment
     */
    public void setVerticalAlignment(int newValue) {
        int oldValue = verticalAlignment;
        verticalAlignment = newValue;
        firePropertyChange(VERTICAL_ALIGNMENT_CHANGED_PROPERTY, oldValue, newValue);
    }

    /**
     * Sets the vertical position of the text relative to the icon.
     *
     * @param newValue the new position
     * @see nextapp.echo.Alignment
     */
    public void setVerticalTextPosition(int newValue) {
        int oldValue = verticalTextPosition;
        verticalTextPosition = newValue;
        firePropertyChange(VERTICAL_TEXT_POSITION_CHANGED_PROPERTY, oldValue, newValue);
    }

}
