package dranovel.wgf.base;

/**
 * A list box showing several rows at once. Its peer is ListBoxAdvUI.
 */
public class ListBoxAdv extends nextapp.echo.SelectField {
}
