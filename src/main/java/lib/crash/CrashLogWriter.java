/*
 * Writes one crash record to a file, either appending or overwriting: a header line with the time
 * and thread name, then the exception's stack trace. The stream is closed even when writing fails.
 */
package lib.crash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CrashLogWriter {
	public static void writeCrashLog(File logFile, Throwable exc, Date when,
			Thread whichThread, boolean append) throws IOException {

		FileOutputStream os = new FileOutputStream(logFile, append);

		try {	
			PrintWriter pw = new PrintWriter(os);
			
			pw.println(when + "  UNCAUGHT EXCEPTION in thread " + whichThread.getName() + ":");
			exc.printStackTrace(pw);
			pw.flush();
			
		} finally {
			os.close();
		}		
	}
}
