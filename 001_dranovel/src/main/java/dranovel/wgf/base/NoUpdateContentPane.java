package dranovel.wgf.base;

/**
 * A content pane that is not drawn again when its children change. Its peer is NoUpdateContentPaneUI.
 */
public class NoUpdateContentPane extends nextapp.echo.ContentPane {
}
