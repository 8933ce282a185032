package dranovel.wgf.base;

/**
 * A view of a CardLayoutContainer that is told when it is shown (true) and when another view takes
 * its place (false).
 */
public interface SelectableViewListener {

    void selectionChange(boolean selected);
}
