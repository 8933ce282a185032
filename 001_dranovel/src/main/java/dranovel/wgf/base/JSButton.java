package dranovel.wgf.base;

/**
 * A button whose click runs script in the browser. Its peer is JSButtonUI.
 */
public class JSButton extends nextapp.echo.Button {
}
