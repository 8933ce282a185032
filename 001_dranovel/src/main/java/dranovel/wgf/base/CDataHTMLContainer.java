package dranovel.wgf.base;

/**
 * A container holding HTML text that is passed through as is. Its peer is CDataHTMLContainerUI.
 */
public class CDataHTMLContainer extends nextapp.echo.Container {
}
