package dranovel.wgf.base;

/**
 * An icon that shows that work is in progress. Its peer is ProgressIconUI.
 */
public class ProgressIcon extends nextapp.echo.Label {
}
