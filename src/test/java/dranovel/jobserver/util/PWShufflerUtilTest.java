/*
 * Round-trips a password through PWShufflerUtil's wackUsingDes and unwackUsingDes. It also checks
 * that unwackUsingDes throws PWShuffleException for a string that never came from wackUsingDes.
 */
package dranovel.jobserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PWShufflerUtilTest
{
    @Test
    public void storedPasswordDecodesToWhatWasEncoded() throws Exception
    {
        String stStored = PWShufflerUtil.wackUsingDes("s3cr\u00e9t pass");
        // The stored form must not show the leading clear text, and the input's non-ASCII
        // character must come back unchanged.
        assertFalse(stStored.contains("s3cr"));
        assertEquals("s3cr\u00e9t pass", PWShufflerUtil.unwackUsingDes(stStored));
    }

    @Test
    public void aValueThatWasNeverEncodedIsRefused()
    {
        try
        {
            PWShufflerUtil.unwackUsingDes("plain-text");
            fail("a clear password is not a stored one");
        }
        catch (PWShuffleException e)
        {
            // expected
        }
    }
}
