package dranovel.jobserver.core.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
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
}
