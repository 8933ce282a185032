/*
 * Shared look-and-feel constants for the web screens: fonts, colors, panel insets, search label
 * text, list sizes and help window size. All are public static final values with no logic, so
 * editing one changes each screen that reads it.
 */
package dranovel.jobserver.webapp.common;

import nextapp.echo.Color;
import nextapp.echo.Font;

public class LookFeel
{
    //Fonts
	public static final Font LINK_TEXT = new Font(Font.ARIAL, 4, 11);
	public static final Font FONT_LIST_BOX_SMALL = new Font(Font.ARIAL, Font.PLAIN, 8);
	public static final Font TITLE_FONT = new Font(Font.ARIAL, 2, 18);
	/**
	 * Packed as 0xRRGGBB: red 0xA1 (161), green 0xC5 (197), blue 0xDF (223).
	 */
	public static final Color TOOLBAR_BG_COLOR = new Color(0xA1C5DF);
    public static final Color APP_BG_COLOR = Color.WHITE;
	public static final Font FOOTNOTE_FONT = new Font(Font.ARIAL, 2, 9);
	public static final Font HEADER_FONT = new Font(Font.ARIAL, Font.PLAIN, 14);
	public static final Font SMALL_HEADER_FONT = new Font(Font.ARIAL, Font.PLAIN, 12);
	public static final Font APP_RIGHTS_APP_HEADER = new Font(Font.ARIAL, Font.BOLD, 11);
	public static final Font MESOS_STATUS_FONT = new Font(Font.ARIAL, Font.BOLD, 12);
	public static final Font TABLE_SUB_ROW_FONT = new Font(Font.ARIAL, 2, 8);
	public static final Font TABLE_SUB_HEADER_FONT = new Font(Font.ARIAL, Font.BOLD, 8);
	public static final Font TABLE_SUB_HEADER_FONT_NOT_BOLD = new Font(Font.ARIAL, Font.PLAIN, 8);
	public static final Font TABLE_HEADER_FONT = new Font(Font.ARIAL, Font.BOLD, 10);
	public static final Color TABLE_HEADER_COLOR = new Color(191,191,227);
    /**
     * Row shades by gray level, from lightest to darkest: ODD2 at 242, EVEN at 232, ODD at 202.
     * Equal red, green and blue parts keep them neutral gray.
     */
    public static final Color ODD2_COLOR = new Color(242,242,242);
    public static final Color EVEN_COLOR = new Color(232,232,232);
    public static final Color ODD_COLOR = new Color(202,202,202);
    
    /**
     * Only the green channel is set, at 128 of 255.
     */
    public static final Color DARK_GREEN = new Color(0,128,0);
    /**
     * Just a number here; nothing in this class shortens text to it.
     */
    public static final int JOB_DROPDOWN_LIST_MAX_CHARS = 66;

    //These are the new font size definitions...
    public static final Font TEXT_FONT_7 = new Font(Font.ARIAL, Font.PLAIN, 7);
    public static final Font TEXT_FONT_8 = new Font(Font.ARIAL, Font.PLAIN, 8);
    public static final Font TEXT_FONT_9 = new Font(Font.ARIAL, Font.PLAIN, 9);
    public static final Font TEXT_FONT_10 = new Font(Font.ARIAL, Font.PLAIN, 10);

	//Sizes
    public static final int PANEL_HORIZONTAL_INSET = 10;
	/**
	 * OutputJavaBeanViewerPanel uses this as the height of the strut it adds first.
	 */
	public static final int PANEL_VERTICAL_INSET = 10;
	
	/**
	 * Label text only; the wildcard these labels mention is not handled in this class.
	 */
	public static final String SEARCH_PATTERN_JOB_LABEL = "Search by Job Name/ID (wildcard: *)";
	public static final String SEARCH_PATTERN_APP_LABEL = "Search by App Name/ID (wildcard: *)";
	public static final String SEARCH_SELECT_JOBS_LABEL = "Choose From Search Results";
	public static final String SEARCH_RESULTS_MATCHING_LABEL = "Refine Job Search";
	public static final String SEARCH_NO_MATCHES_FOUND_LABEL = "No Matches Found - Try Another Search";
	public static final String SEARCH_NO_SEARCH_ENTERED_LABEL = "No Search Pattern Entered Yet";
	public static final String SEARCH_TIME_RANGE_LABEL = "(Specify Time Range)";
	
	/**
	 * Item counts for various lists; the job search listbox and the job search dropdown share the
	 * same value, 100.
	 */
	public static final int LIST_SIZE_AUDIT_TRAIL=35;
	public static final int LIST_SIZE_JOB_SEARCH_LISTBOX=100;
	public static final int LIST_SIZE_SCHED_FORECAST=50;
	public static final int LIST_SIZE_SCHED_STATS_REPORT=50;
	public static final int LIST_SIZE_QUEUE=50;
	public static final int LIST_SIZE_SERVERLOG=50;
	public static final int LIST_SIZE_JOBSEARCH_DROPDOWN=100;
	public static final int LIST_SIZE_JOBLOG_SUMMARY = 50;
	public static final int LIST_SIZE_TASKBEANLOG = 50;

	public static final int HELP_WIN_WIDTH=570;
	public static final int HELP_WIN_HEIGHT=580;
	
}
