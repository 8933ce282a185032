package dranovel.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A switchable debug trace written to one file. print_1 to print_3 are levels of detail: a line is
 * written when debugging is on, its level is at most the set level, and the source's class is in
 * the class list ("ALL", or class names, simple or full, separated by commas or spaces).
 */
public final class Debug
{
    /** Whether this build carries the debug trace at all. */
    private static final boolean DEBUG_COMPILED = true;

    private static boolean _bDebug = false;
    private static int _iLevel = 0;
    private static String _stClasses = "ALL";
    private static Set<String> _oClassSet = null;
    private static String _stPath = null;
    private static PrintWriter _oOut = null;

    private Debug()
    {
    }

    public static boolean getDebugCompiled()
    {
        return DEBUG_COMPILED;
    }

    public static synchronized boolean getDebug()
    {
        return _bDebug;
    }

    public static synchronized void setDebug(boolean bDebug)
    {
        _bDebug = bDebug;
    }

    public static synchronized int getLevel()
    {
        return _iLevel;
    }

    public static synchronized void setLevel(int iLevel)
    {
        _iLevel = iLevel;
    }

    public static synchronized String getDebugClasses()
    {
        return _stClasses;
    }

    /** Null or blank means all classes. */
    public static synchronized void setDebugClasses(String stClasses)
    {
        if (stClasses == null || stClasses.trim().length() == 0 || stClasses.trim().equalsIgnoreCase("ALL"))
        {
            _stClasses = "ALL";
            _oClassSet = null;
        }
        else
        {
            _stClasses = stClasses.trim();
            _oClassSet = new HashSet<String>(Arrays.asList(_stClasses.split("[,\\s]+")));
        }
    }

    /** Later lines go to this file; its folder is made when the first line is written. */
    public static synchronized void setDebugPath(String stPath)
    {
        if (stPath != null && stPath.equals(_stPath))
            return;
        cleanup();
        _stPath = stPath;
    }

    /** Closes the debug file. */
    public static synchronized void cleanup()
    {
        if (_oOut != null)
        {
            _oOut.close();
            _oOut = null;
        }
    }

    public static void print_1(String stMsg, Object oSrc)
    {
        print(1, stMsg, null, oSrc);
    }

    public static void print_1(String stMsg, Throwable oThrow, Object oSrc)
    {
        print(1, stMsg, oThrow, oSrc);
    }

    public static void print_2(String stMsg, Object oSrc)
    {
        print(2, stMsg, null, oSrc);
    }

    public static void print_3(String stMsg, Object oSrc)
    {
        print(3, stMsg, null, oSrc);
    }

    private static synchronized void print(int iLevel, String stMsg, Throwable oThrow, Object oSrc)
    {
        if (!DEBUG_COMPILED || !_bDebug || iLevel > _iLevel || _stPath == null)
            return;
        Class<?> oClass = oSrc == null ? null : (oSrc instanceof Class ? (Class<?>) oSrc : oSrc.getClass());
        String stClass = oClass == null ? "-" : oClass.getName();
        if (_oClassSet != null && (oClass == null
                || !(_oClassSet.contains(stClass) || _oClassSet.contains(oClass.getSimpleName()))))
            return;
        try
        {
            if (_oOut == null)
            {
                File oFile = new File(_stPath);
                if (oFile.getParentFile() != null)
                    oFile.getParentFile().mkdirs();
                _oOut = new PrintWriter(new FileWriter(oFile, true), true);
            }
            _oOut.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                    + " [" + iLevel + "] [" + Thread.currentThread().getName() + "] " + stClass + ": " + stMsg);
            if (oThrow != null)
                oThrow.printStackTrace(_oOut);
        }
        catch (IOException e)
        {
            // A debug file that cannot be written must not break the caller.
        }
    }
}
