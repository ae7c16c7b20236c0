package com.pelnelio.java.utils.log;

import com.pelnelio.java.utils.Time;
import com.pelnelio.java.utils.enums.Severity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A TopicLog is a way to create a group of log files. Each subsystem gets its own log so that debugging a subsystem is simpler than looking
 * for log entries across all subsystems.
 * <p>
 * In order to prevent repeating logic for each topic log, this class is used to set up a logger. The caller must provide an ITopicLogControl
 * that provides the file paths for the logs and decides whether file and console logging are enabled.
 * <p>
 * Call the <b>shutdown</b> method to close the log file and release resources. Call <b>log</b> to write to the log.
 * <p>
 * A primary log and a backup log are kept. When the primary log exceeds 50 MB at the time it is opened, it is moved to the backup log and a
 * new primary log is started.
 * <p>
 * Each time the log file is opened a simple header line with the current time is written to it.
 */


public final class TopicLog implements ILogger {
	/**
	 * Size above which the primary log is moved to the backup log when it is opened.
	 */
	private static final long LOG_FILE_LIMIT_BYTES = 50 * 1024 * 1024;
	
	/**
	 * Volatile so the unsynchronized first read in readyToWriteFile sees a writer published under
	 * the lock.
	 */
	private volatile PrintWriter writer;
	private final Object semaphore = new Object();

	private final String name;

	private final ITopicLogControl logControl;

	/**
	 * @param logControl
	 *            Supplies the log paths and the logging settings.
	 * @param name
	 *            Name to help identity the logger in case of an error.
	 */
	public TopicLog(final ITopicLogControl logControl, final String name){
		this.name = name;
		this.logControl = logControl;
	}
	
	public TopicLog(final ITopicLogControl logControl) {
		this(logControl, "new");
	}
	
	public final void log(final String text) {
		for (final PrintWriter pw : readyToWrite()) {
			// Every line is prefixed with a timestamp and flushed at once, so nothing is lost if
			// the process dies.
			pw.println(ts() + text);
			pw.flush();
		}
	}

	public final void log(final Throwable t) {
		for (final PrintWriter pw : readyToWrite()) {
			pw.println(ts() + "Exception: " + t.getMessage());
			t.printStackTrace(pw);
			pw.flush();
		}
	}

	@Override
	public final void log(final Severity severity, final String message, final Throwable throwable) {
		for (final PrintWriter pw : readyToWrite()) {
			// A null severity drops the message line, but the stack trace is still written.
			if (severity != null) {
				pw.println(ts() + severity.name() + ": " + message);
			}
			if (throwable != null) {
				throwable.printStackTrace(pw);
			}
			pw.flush();
		}
	}

	public final void log(final String text, final Throwable t) {
		for (final PrintWriter pw : readyToWrite()) {
			if (text != null) {
				pw.println(ts() + text);
			}
			if (t != null) {
				pw.println(ts() + "Exception: " + t.getMessage());
				t.printStackTrace(pw);
			}
			pw.flush();
		}
	}

	public final void shutdown() {
		final PrintWriter localWriter = writer;
		if (localWriter != null) {
			localWriter.close();
			writer = null;
		}
		// The console writer from logControl is closed as well. The file writer is cleared, so a
		// later log call reopens the file.
		logControl.consoleWriter().ifPresent(PrintWriter::close);
	}
	
	private String ts() {
		return Time.formatMillisecondDayTime(System.currentTimeMillis()) + ": ";
	}
	
	
	/**
	 * An empty list means the log call writes nothing. The console comes first, then the file.
	 */
	private List<PrintWriter> readyToWrite() {
		final List<PrintWriter> writers = new ArrayList<>();

		PrintWriter consoleWriter = readyToWriteConsole();
		if(consoleWriter != null) {
			writers.add(consoleWriter);
		}

		if(readyToWriteFile()) {
			// Read once: a shutdown on another thread may clear the field after the check.
			final PrintWriter fileWriter = writer;
			if(fileWriter != null) {
				writers.add(fileWriter);
			}
		}
		
		return writers;
	}

	private PrintWriter readyToWriteConsole() {
		final PrintWriter consoleWriter = logControl.consoleWriter().orElse(null);
		return logControl.isConsoleLoggingEnabled() ? consoleWriter : null;
	}

	private boolean dontBother = false;
	private boolean readyToWriteFile() {
		PrintWriter localWriter = writer;
		boolean ready;
		
		if (logControl.isLoggingEnabled()) {
			if (localWriter == null) {
				synchronized (semaphore) {
					
					// Re-read under the lock because another thread may have opened the file while
					// this one waited.
					localWriter = writer;
					if (localWriter == null) {

						// Open the primary log file
						final File logfile = logControl.resolvePath(false).toFile();

						try {
							// If the log is too large, then move it out of the way to backup and start writing a new log.
							if (logfile.exists() && (logfile.length() > LOG_FILE_LIMIT_BYTES)) {
								final File backup = logControl.resolvePath(true).toFile();
								if (backup.exists()) {
									// The old backup is removed first because File.renameTo may
									// fail when the target exists on some platforms.
									Files.delete(backup.toPath());
								}
								if(logfile.renameTo(backup) == false) {
									// The error is reported once per instance. Later calls retry
									// the rename silently and keep returning false.
									if(dontBother == false) {
										dontBother = true;
										Log.error("Logging Disabled! Failed to move primary log to backup log for " + name + " at " + logfile);
									}
									localWriter = null;
									return false;
								}
							}

							// Append mode keeps the existing content of a file still under the
							// limit.
							localWriter = new PrintWriter(new FileOutputStream(logfile, true));
							localWriter.println(ts() + "Log started.");
							localWriter.flush();
							ready = true;
						} catch (final Exception e) {
							Log.error("Could not create " + name + " log at: " + logfile + ": " + e.getMessage());
							// The writer stays null, so the next log call tries to open the file
							// again and logs the error again.
							localWriter = null;
							ready = false;
						}

					} else {
						ready = true;
					}

					writer = localWriter;
					return ready;
				}
			}
			ready = true;
		} else {
			// Disabling logging closes the file. Enabling it again reopens it with a new header
			// line.
			if(localWriter != null) {
				synchronized (semaphore) {
					if (localWriter != null) {
						localWriter.close();
						writer = null;
					}
				}
			}
			ready = false;
		}

		return ready;

	}

	public final File getPrimaryLogFile() {
		return logControl.resolvePath(false).toFile();
	}
	
	public final File getBackupLogFile() {
		return logControl.resolvePath(true).toFile();
	}
	
}
