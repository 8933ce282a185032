/*
 * Reads the classpath resource spark_default_log4j.properties, found relative to this class's
 * package, and returns its whole text.
 */
package org.melmevio.sparkapp.workflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SparkConfigTemplate {
	
	public   StringBuffer getLog4jConfig() throws IOException {
		StringBuffer configBufer = new StringBuffer();
		
		// If the resource is missing this is null, and the reader built below throws
		// NullPointerException.
		InputStream is = getClass().getResourceAsStream("spark_default_log4j.properties");
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(is));
		 
		char[] buf = new char[256];
		int numRead;

		try {
			while (true) {
				numRead = bufReader.read(buf);
				if (numRead == -1) 
					break;
				// Only numRead characters are appended, so a short last read does not copy
				// leftover characters.
				configBufer.append(buf, 0, numRead);
			}
		} finally {
			bufReader.close();
		}
		
		return configBufer;
		
	}

}
