package org.melmevio.sparkapp.workflow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

/*
 * Spark app uses log4j to log messages
 * This class reads Spark Log4J messages written into a file and passes them to a logger
 */

public class SparkLog4jFileReader extends Thread {
	
	public enum SparkLogType { INFO, WARN, ERROR };
	
	private Throwable ex  = null;
	
	private SparkLogType logType = SparkLogType.INFO;
	
	private RandomAccessFile inputStream;
	
	private StringBuffer outBuf = new StringBuffer();
	
	private Logger logger;
	
	private boolean halt = false;
	
	private boolean realtimeLog = true;
	
	public SparkLog4jFileReader(File inFile, Logger inLog4jLogger, SparkLogType inLogtype, boolean isRealTime) throws FileNotFoundException {
		inputStream = new RandomAccessFile(inFile,"r");
		logType = inLogtype;
		realtimeLog = isRealTime;
		logger = inLog4jLogger;
	}
	
	public StringBuffer getBuffer() {
		return outBuf;
	}
	
   public Throwable getExcepThrown() {
      return ex;
   }	
   
   public synchronized void halt() {
		halt=true;
		notifyAll();
	}
   
   @Override
	public synchronized void run() {
	   
	   String val = null;   
	   	   
	   try {
		   while (true) {
	        	// RandomAccessFile.readLine maps each byte to one char, so multi-byte characters
	        	// are not decoded.
	        	val = inputStream.readLine();
	        	if (val == null) {
	        			// EOF
	        			if (halt) {
	        				return;
		        		}
	        			wait(1000);
	        			
	        	}
	        	else {
	        		if (logType == SparkLogType.INFO) {
	       			logger.info(val);
	        		} else if (logType == SparkLogType.ERROR) {
	        			logger.severe(val);
	        		} else {
	        			logger.warning(val);
	        		}
	        		outBuf.append(val + "\n");	// also save to buffer
	        	}
	        }	
	   }
	   // clean up
	   catch (IOException | InterruptedException e) {
		   ex = e;
		   e.printStackTrace();
	   } 
	   finally {
		   if (inputStream != null) {
			   try {
				   inputStream.close();
			   } catch (IOException e) {
				   // ex is also set by a failed close. Read errors in the loop are printed, recorded
				   // in ex and end the thread.
				   ex = e;
			   }
		   }
		   if (inputStream != null) {
			   try {
				   inputStream.close();
			   } catch (IOException e) {
				   ex = e;
			   }
		   }		
	   }
   }
}
