package dranovel.jobserver.core.log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The log file of one tasklet run (ResourceFactory.getTaskLogFilePath), written gzip-compressed.
 * The stream is sync-flushed on flush(), so what was flushed can be read while the tasklet still
 * runs; close() writes the end of the compressed stream and closes the file.
 */
public class CompressLogHandler extends StreamHandler {

	/**
	 * Opens the file, making it and its folders when missing. An existing file (a run of the same
	 * tasklet started again) is appended to as a further gzip member, which gzip readers read on
	 * after the first.
	 */
	public CompressLogHandler(String stFilePath) throws IOException {
		File oFile = new File(stFilePath);
		File oDir = oFile.getParentFile();
		if (oDir != null && !oDir.isDirectory() && !oDir.mkdirs()) {
			throw new IOException("Could not make task log folder " + oDir.getPath());
		}
		setFormatter(new SimpleFormatter());
		setOutputStream(new GZIPOutputStream(new FileOutputStream(oFile, true), true));
	}

	/** The text of a log file written by this handler (all its members); empty when there is none. */
	public static String read(String stFilePath) throws IOException {
		File oLog = new File(stFilePath);
		if (!oLog.exists()) {
			return "";
		}
		InputStream oIn = new GZIPInputStream(new FileInputStream(oLog));
		try {
			ByteArrayOutputStream oOut = new ByteArrayOutputStream();
			try {
				oIn.transferTo(oOut);
			} catch (EOFException e) {
				// the tasklet still runs: the stream ends after the last flush, before its trailer
			}
			return oOut.toString("UTF-8");
		} finally {
			oIn.close();
		}
	}
}
