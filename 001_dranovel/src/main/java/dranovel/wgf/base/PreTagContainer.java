package dranovel.wgf.base;

/**
 * A container whose content is shown preformatted, as in a pre tag. Its peer is PreTagContainerUI.
 */
public class PreTagContainer extends nextapp.echo.Container {
}
