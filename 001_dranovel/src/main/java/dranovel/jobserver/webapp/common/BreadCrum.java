package dranovel.jobserver.webapp.common;

/**
 * The way back out of a screen that a module embeds under one of its own views: goBack shows the
 * view the user came from.
 */
public interface BreadCrum
{
    void goBack();
}
