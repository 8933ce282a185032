/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.util.Map;
import java.util.TreeMap;

/** A table of cells addressed by column and row; each cell holds components. */
public class Grid extends Component {

    public static final int UNITS_PIXEL = 1;
    public static final int UNITS_PERCENT = 2;

    private final Map<Long, Cell> _oCells = new TreeMap<Long, Cell>();
    private final Map<Integer, Integer> _oRowHeights = new TreeMap<Integer, Integer>();
    private int _iColumns = 0;
    private int _iRows = 0;
    private int _iBorderSize = 0;
    private Color _oBorderColor = null;
    private int _iCellMargin = 0;
    private int _iWidth = -1;
    private int _iWidthUnits = UNITS_PIXEL;
    private int _iHeight = -1;
    private int _iHeightUnits = UNITS_PIXEL;

    /** A cell of a grid. */
    public static class Cell extends Component {

        private int _iHorizontalAlignment = 2;
        private int _iVerticalAlignment = 4;
        private int _iColumnSpan = 1;
        private int _iRowSpan = 1;
        private boolean _bLineWrap = true;
        private Insets _oInsets = null;

        public Cell() {
        }

        public int getHorizontalAlignment() {
            return _iHorizontalAlignment;
        }

        public void setHorizontalAlignment(int alignment) {
            _iHorizontalAlignment = alignment;
        }

        public int getVerticalAlignment() {
            return _iVerticalAlignment;
        }

        public void setVerticalAlignment(int alignment) {
            _iVerticalAlignment = alignment;
        }

        public int getColumnSpan() {
            return _iColumnSpan;
        }

        public void setColumnSpan(int span) {
            _iColumnSpan = span;
        }

        public int getRowSpan() {
            return _iRowSpan;
        }

        public void setRowSpan(int span) {
            _iRowSpan = span;
        }

        public boolean isLineWrap() {
            return _bLineWrap;
        }

        public void setLineWrap(boolean b) {
            _bLineWrap = b;
        }

        public Insets getInsets() {
            return _oInsets;
        }

        public void setInsets(Insets insets) {
            _oInsets = insets;
        }
    }

    /** The number of columns and rows in use. */
    public static class Size {

        private final int _iWidth;
        private final int _iHeight;

        Size(int width, int height) {
            _iWidth = width;
            _iHeight = height;
        }

        public int getWidth() {
            return _iWidth;
        }

        public int getHeight() {
            return _iHeight;
        }
    }

    public Grid() {
    }

    /** Adds the component to the cell at column x, row y (made on first use) and returns the cell. */
    public Cell add(int x, int y, Component c) {
        long key = ((long) y << 32) | (x & 0xffffffffL);
        Cell cell = _oCells.get(key);
        if (cell == null) {
            cell = new Cell();
            _oCells.put(key, cell);
            super.add(cell);
            _iColumns = Math.max(_iColumns, x + 1);
            _iRows = Math.max(_iRows, y + 1);
        }
        cell.add(c);
        return cell;
    }

    /** The cell at column x, row y, or null when nothing was added there. */
    public Cell getCell(int x, int y) {
        return _oCells.get(((long) y << 32) | (x & 0xffffffffL));
    }

    public void removeAll() {
        super.removeAll();
        _oCells.clear();
        _iColumns = 0;
        _iRows = 0;
    }

    public Size getSize() {
        return new Size(_iColumns, _iRows);
    }

    public int getBorderSize() {
        return _iBorderSize;
    }

    public void setBorderSize(int size) {
        _iBorderSize = size;
    }

    public Color getBorderColor() {
        return _oBorderColor;
    }

    public void setBorderColor(Color c) {
        _oBorderColor = c;
    }

    public int getCellMargin() {
        return _iCellMargin;
    }

    public void setCellMargin(int margin) {
        _iCellMargin = margin;
    }

    public int getWidth() {
        return _iWidth;
    }

    public void setWidth(int width) {
        _iWidth = width;
    }

    public int getWidthUnits() {
        return _iWidthUnits;
    }

    public void setWidthUnits(int units) {
        _iWidthUnits = units;
    }

    public int getHeight() {
        return _iHeight;
    }

    public void setHeight(int height) {
        _iHeight = height;
    }

    public int getHeightUnits() {
        return _iHeightUnits;
    }

    public void setHeightUnits(int units) {
        _iHeightUnits = units;
    }

    public void setRowHeight(int row, int height) {
        _oRowHeights.put(row, height);
    }

    public int getRowHeight(int row) {
        Integer h = _oRowHeights.get(row);
        return h == null ? -1 : h;
    }
}
