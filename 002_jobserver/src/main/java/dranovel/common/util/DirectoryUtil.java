package dranovel.common.util;

import java.io.File;

public final class DirectoryUtil
{
    private DirectoryUtil()
    {
    }

    /** Deletes the file or folder, with everything under it. A missing path is left alone. */
    public static void deleteDirList(File oDir)
    {
        File[] oChildren = oDir.listFiles();
        if (oChildren != null)
        {
            for (File oChild : oChildren)
                deleteDirList(oChild);
        }
        oDir.delete();
    }
}
