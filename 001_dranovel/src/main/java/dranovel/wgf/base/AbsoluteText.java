package dranovel.wgf.base;

/**
 * A text placed at an absolute position on the page. Its peer is AbsoluteTextUI.
 */
public class AbsoluteText extends nextapp.echo.Label {
}
