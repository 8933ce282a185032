package dranovel.wgf.base;

import nextapp.echoservlet.Connection;
import nextapp.echoservlet.LayoutStrut;
import nextapp.echoservlet.html.Element;

/**
 * 
 * A simple class to optimize generating three-column table arrangements of
 * cells with margins between them. The class handles HORIZONTAL and
 * VERTICAL orientations, as well as user preferences for inverting side
 * cell positions (i.e., putting cell 1 on the left and cell 0 on the
 * right).
 *
 */
class TriCellTable
extends Element {

    // Bitwise flags for specifying constructor arguments.
    /**
     * For certain constructors, indicates whether the first cell should be
     * displayed at the right (inverted position, 
     * e.g., RightToLeft).
     */
    static final int INVERTED = 0x1;
    
    /**
     * For certain constructors, indicates that the cells are stacked
     * vertically instead of being placed side by side.
     */
    static final int VERTICAL = 0x2;

    /**
     * These values are combinations of the flags: LEFT_RIGHT is 0, RIGHT_LEFT is INVERTED,
     * TOP_BOTTOM is VERTICAL, and BOTTOM_TOP is both.
     */
    static final int LEFT_RIGHT = 0;
    
    static final int RIGHT_LEFT = 1;
    
    static final int TOP_BOTTOM = 2;
    
    static final int BOTTOM_TOP = 3;
    
    static int getOrientation(int orientation, int resizableIndex) {
        switch (resizableIndex) {
        case 1:
            return TOP_BOTTOM;
        case 16:
            return BOTTOM_TOP;
        default:
            // default orientation
            if (orientation == 2) {
                return LEFT_RIGHT;
            } else {
                return RIGHT_LEFT;
            }
        }
    }
        
    /**
     * Content cells. The constructors always fill every slot: indices 0..1 for the two-cell table,
     * 0..2 for the three-cell table.
     */
    private Element[] tds;

    /**
     * Margin cells. An entry stays null when its margin is not positive.
     */
    private Element[] marginTds = null;

    /**
     * Initialization constructor.
     * Do not use directly.
     */
    private TriCellTable() {
        // Border, padding and spacing are zero, so the strut cells are the only source of gaps.
        super("table");
        addAttribute("border", 0);
        addAttribute("cellpadding", 0);
        addAttribute("cellspacing", 0);
    }

    /**
     * Create a new two-cell TriCellTable.
     * 
     * @param conn the connection.
     * @param orientation the orientation, one of the following:
     *        LEFT_RIGHT, RIGHT_LEFT, TOP_BOTTOM, BOTTOM_TOP.
     * @param margin the margin size, in pixels
     */
    TriCellTable(Connection conn, int orientation, int margin) {
        this();

        marginTds = new Element[1];
        
        // Prepare cells
        tds = new Element[2];
        tds[0] = new Element("td");
        tds[0].setWhitespaceRelevant(true);

        tds[1] = new Element("td");
        tds[1].setWhitespaceRelevant(true);
        
        // With no margin, the margin cell stays null. addColumn and addRow skip it, so the two
        // cells sit directly next to each other.
        if (margin > 0) {
            marginTds[0] = new Element("td"); 
            marginTds[0].setWhitespaceRelevant(true);
            // A horizontal layout needs a strut that is margin pixels wide and one pixel high. A
            // vertical layout needs the reverse.
            if ((orientation & 0x2) == 0) { // horizontal
                marginTds[0].add(LayoutStrut.createElement(conn, margin, 1));
            } else { // vertical
                marginTds[0].add(LayoutStrut.createElement(conn, 1, margin));
            }
        }

        // Now add cells to column and render table.
        if ((orientation & 0x2) == 0) { // horizontal
            Element tr = new Element("tr");
            // With the inverted bit clear, cell 0 comes first (left or top). With it set, cell 1
            // comes first.
            if ((orientation & 0x1) == 0) { // left to right
                addColumn(tr, tds[0]);
                addColumn(tr, marginTds[0]);
                addColumn(tr, tds[1]);
            } else { // right to left
                addColumn(tr, tds[1]);
                addColumn(tr, marginTds[0]);
                addColumn(tr, tds[0]);
            }
            add(tr);
        } else { // vertical
            if ((orientation & 0x1) == 0) { // up to down
                addRow(tds[0]);
                addRow(marginTds[0]);
                addRow(tds[1]);
            } else { // down to up
                addRow(tds[1]);
                addRow(marginTds[0]);
                addRow(tds[0]);
            }
        }  
    }

    /**
     * Create a new TriCellTable.
     * 
     * @param conn the connection.
     * @param sideOrientation the orientation of cells 0 and 1, one of the
     *        following: LEFT_RIGHT, RIGHT_LEFT, TOP_BOTTOM, BOTTOM_TOP.
     * @param margin1 the size of margin 1, in pixels
     * @param middleOrientation the orientation of cell 2 relative to the
     *        other cells
     * @param margin2 the size of margin 2, in pixels
     */
    TriCellTable(Connection conn, 
            int sideOrientation, int margin1, int middleOrientation, int margin2) {
        this();

        marginTds = new Element[2];
        
        // Prepare cells
        tds = new Element[3];
        tds[0] = new Element("td");
        tds[0].setWhitespaceRelevant(true);

        tds[1] = new Element("td");
        tds[1].setWhitespaceRelevant(true);

        tds[2] = new Element("td");
        tds[2].setWhitespaceRelevant(true);

        // Margin1 separates cells 0 and 1 and follows sideOrientation. Margin2 separates cell 2
        // from them and follows middleOrientation.
        if (margin1 > 0 || margin2 > 0) {
            if (margin1 > 0) {
                marginTds[0] = new Element("td");
                marginTds[0].setWhitespaceRelevant(true);
                if ((sideOrientation & 0x2) == 0) { // horizontal
                    marginTds[0].add(LayoutStrut.createElement(conn, margin1, 1));
                } else { // vertical
                    marginTds[0].add(LayoutStrut.createElement(conn, 1, margin1));
                }
            }
            if (margin2 > 0) {
                marginTds[1] = new Element("td");
                marginTds[1].setWhitespaceRelevant(true);
                if ((middleOrientation & 0x2) == 0) { // horizontal
                    marginTds[1].add(LayoutStrut.createElement(conn, margin2, 1));
                } else { // vertical
                    marginTds[1].add(LayoutStrut.createElement(conn, 1, margin2));
                }
            }
        }

        // Now add cells to column and render table.
        if ((sideOrientation & 0x2) == 0) { // horizontal
            if ((middleOrientation & 0x2) == 0) {
                Element tr = new Element("tr");
                // When the middle orientation is inverted, cell 2 and its margin go before the
                // side cells. Otherwise they go after.
                if ((middleOrientation & 0x1) != 0) {
                    addColumn(tr, tds[2]);
                    addColumn(tr, marginTds[1]);
                }
                if ((sideOrientation & 0x1) == 0) { // left to right
                    addColumn(tr, tds[0]);
                    addColumn(tr, marginTds[0]);
                    addColumn(tr, tds[1]);
                } else { // right to left
                    addColumn(tr, tds[1]);
                    addColumn(tr, marginTds[0]);
                    addColumn(tr, tds[0]);
                }
                if ((middleOrientation & 0x1) == 0) {
                    addColumn(tr, marginTds[1]);
                    addColumn(tr, tds[2]);
                }
                add(tr);
            } else {
                // Cell 2 gets its own row spanning the side row: 3 columns (cell 0, margin, cell
                // 1), or 2 when margin1 is absent.
                int span = marginTds[0] != null ? 3 : 2;
                tds[2].addAttribute("colspan", span);
                if (marginTds[1] != null) {
                    marginTds[1].addAttribute("colspan", span);
                }
                if ((middleOrientation & 0x1) != 0) {
                    addRow(tds[2]);
                    addRow(marginTds[1]);
                }
                Element tr = new Element("tr");
                if ((sideOrientation & 0x1) == 0) { // left to right
                    addColumn(tr, tds[0]);
                    addColumn(tr, marginTds[0]);
                    addColumn(tr, tds[1]);
                } else { // right to left
                    addColumn(tr, tds[1]);
                    addColumn(tr, marginTds[0]);
                    addColumn(tr, tds[0]);
                }
                add(tr);
                if ((middleOrientation & 0x1) == 0) {
                    addRow(marginTds[1]);
                    addRow(tds[2]);
                }
            }
        } else { // vertical
            if ((middleOrientation & 0x2) == 0) { // left/right
                // Cell 2 sits beside the stacked side cells and spans their rows: 3 (cell 0,
                // margin, cell 1), or 2 without margin1.
                int span = marginTds[0] != null ? 3 : 2;
                tds[2].addAttribute("rowspan", span);
                if ( marginTds[1] != null) {
                    marginTds[1].addAttribute("rowspan", span);
                }
                // The first row holds cell 2, its margin and the first side cell. The remaining
                // side cells each get their own row.
                Element tr = new Element("tr");
                if ((middleOrientation & 0x1) != 0) {
                    addColumn(tr, tds[2]);
                    addColumn(tr, marginTds[1]);
                    if ((sideOrientation & 0x1) == 0) {
                        addColumn(tr, tds[0]);
                    } else {
                        addColumn(tr, tds[1]);
                    }
                } else {
                    if ((sideOrientation & 0x1) == 0) {
                        addColumn(tr, tds[0]);
                    } else {
                        addColumn(tr, tds[1]);
                    }
                    addColumn(tr, marginTds[1]);
                    addColumn(tr, tds[2]);
                }
                add(tr);
                // The margin and the second side cell follow in the rows that cell 2's rowspan
                // covers.
                addRow(marginTds[0]);
                if ((sideOrientation & 0x1) == 0) {
                    addRow(tds[1]);
                } else {
                    addRow(tds[0]);
                }
            } else { // above/below
                if ((middleOrientation & 0x1) != 0) {
                    addRow(tds[2]);
                    addRow(marginTds[1]);
                }
                if ((sideOrientation & 0x1) == 0) { // top to bottom
                    addRow(tds[0]);
                    addRow(marginTds[0]);
                    addRow(tds[1]);
                } else { // bottom to top
                    addRow(tds[1]);
                    addRow(marginTds[0]);
                    addRow(tds[0]);
                }
                if ((middleOrientation & 0x1) == 0) {
                    addRow(marginTds[1]);
                    addRow(tds[2]);
                }
            }
        }
    }

    private void addColumn(Element row, Element column) {
        if (column != null) {
            row.add(column);
        }
    }
    
    /**
     * Applies to every content cell and every non-null margin cell, but not to the table element
     * itself.
     */
    public void addGlobalAttribute(String name, String value) {
        for (int i =0; i < tds.length; ++i) {
            tds[i].addAttribute(name, value);
        }
        if (marginTds == null) {
            return;
        }
        for (int i=0; i < marginTds.length; ++i) {
            if (marginTds[i] == null) {
                continue;
            }
            marginTds[i].addAttribute(name, value);
        }
    }
        
    /**
     * A null cell adds no row, so an absent margin leaves no empty tr.
     */
    private void addRow(Element column) {
        if (column != null) {
            Element row = new Element("tr");
            row.add(column);
            add(row);
        }
    }
    
    /**
     * Gets the cell of this table, designated by the specified index.
     */
    Element getTdElement(int index) {
        return tds[index];
    }

    /**
     * Returns null when the margin at this index was not positive. The two-cell table has only
     * index 0.
     */
    Element getMarginTdElement(int index) {
        return marginTds[index];
    }
}
