package dranovel.jobserver.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The versions of a tasklet's input bean: the times at which each becomes effective, oldest
 * first, as "yyyy-MM-dd-HH-mm" (a version is kept to the minute).
 */
public class EpochWrapper implements Serializable
{
    public static final String EPOCH_PATTERN = "yyyy-MM-dd-HH-mm";

    public ArrayList<String> calEffList = new ArrayList<String>();
}
