package dranovel.wgf.base;

import java.util.LinkedHashMap;
import java.util.Map;

import nextapp.echo.Component;
import nextapp.echo.Container;

/**
 * Holds named views and shows one of them at a time. Views that are SelectableViewListeners are
 * told when they are shown and when they are hidden.
 */
public class CardLayoutContainer extends Container {

    private final Map<String, Component> _oViews = new LinkedHashMap<String, Component>();
    private Component _oSelected = null;

    public CardLayoutContainer() {
    }

    /** Adds a view, hidden until selected. */
    public void addView(Component oView, String stName) {
        oView.setVisible(false);
        _oViews.put(stName, oView);
        add(oView);
    }

    /**
     * Shows the named view and hides the one shown before. Returns the view, or null when no view
     * has that name (then nothing changes).
     */
    public Component selectView(String stName) {
        Component oView = _oViews.get(stName);
        if (oView == null) {
            return null;
        }
        if (_oSelected != null && _oSelected != oView) {
            _oSelected.setVisible(false);
            if (_oSelected instanceof SelectableViewListener) {
                ((SelectableViewListener) _oSelected).selectionChange(false);
            }
        }
        _oSelected = oView;
        oView.setVisible(true);
        if (oView instanceof SelectableViewListener) {
            ((SelectableViewListener) oView).selectionChange(true);
        }
        return oView;
    }
}
