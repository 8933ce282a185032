/*
 * Drains one InputStream on its own thread into a StringBuffer. Whether a logger was passed
 * decides the mode. Without one, text is copied in raw 256-character chunks; with one, each line
 * is logged at info or severe and appended with a newline. Callers start the thread and should
 * join it before reading getBuffer or getExcepThrown.
 */
package org.melmevio.sparkapp.workflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

public class IOProcessHandler extends Thread {

	private InputStream 			inStream	= null;
	private StringBuffer			outBuf		= new StringBuffer();
	private Throwable				exception	= null;
	private Logger					logger = null;
	/**
	 * Null means no logger was given and selects raw-copy mode; true logs lines as severe, false
	 * as info.
	 */
	private Boolean					isErrorStream = null;
	
	public IOProcessHandler(InputStream inStream) {
		this.inStream = inStream;
	}

	public IOProcessHandler(InputStream inStream, Logger logger) {
		this.inStream = inStream;
		this.logger = logger;
		isErrorStream = false;
	}

	public IOProcessHandler(InputStream inStream, Logger logger, boolean isError) {
		this.inStream = inStream;
		this.logger = logger;
		isErrorStream = isError;
	}

	public StringBuffer getBuffer() {
		return outBuf;
	}
	
	public Throwable getExcepThrown() {
		return exception;
	}
	
	@Override
	public void run () {
		InputStreamReader	ir = null;
		BufferedReader		br = null;
		String				sLine;
		int					iLen;
		char[]	 			cBuffer = null;
		
		ir = new InputStreamReader(inStream);
		br = new BufferedReader(ir);
		// without a logger the stream is copied as raw characters
		if (isErrorStream == null)
			cBuffer = new char[256];
		try {
			while (true) {
				if (isErrorStream != null) {
					sLine = br.readLine(); 
					if (sLine == null)
						break;
					
					if (isErrorStream)
						logger.severe(sLine);
					else
						logger.info(sLine);
					// readLine strips line endings, so each line gets a plain "\n" back, turning
					// "\r\n" input into "\n".
					outBuf.append(sLine + "\n");
				}
				else {
					iLen = br.read(cBuffer, 0, cBuffer.length);
					if (iLen == -1)
						break;
					outBuf.append(cBuffer, 0, iLen);
				}
			}
		}
		catch (IOException e) {
			// Read failures are printed and recorded for getExcepThrown.
			e.printStackTrace();
			exception = e;
		}
		finally {
			if (br != null) {
				try {
					br.close(); }
				catch (IOException e) {
					// A close failure overwrites any read failure stored earlier, so only the last
					// exception is kept.
					exception = e;
				}
			}

			if (ir != null) {
				try {
					ir.close(); }
				catch (IOException e) {
					exception = e;
				}
			}			
		}
	}	
	
	
}
