package dranovel.wgf.base;

/**
 * A text field for a date, with a picker beside it. Its peer is DatePickFieldUI.
 */
public class DatePickField extends nextapp.echo.TextField {
}
