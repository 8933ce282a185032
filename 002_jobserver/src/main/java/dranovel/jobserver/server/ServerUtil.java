/*
 * Sets JSUncaughtExceptionHandler as the default handler for uncaught exceptions. The setter is
 * static, so the handler covers every thread in the JVM, not only the current one.
 */
package dranovel.jobserver.server;

public class ServerUtil {
	static void setJobServerDefaultUncaughtExceptionHandler() {
		Thread currentThread = Thread.currentThread();
		currentThread.setDefaultUncaughtExceptionHandler(new JSUncaughtExceptionHandler());
	}
}
