/*
 * log and debug pass suppliers to write, which first reads the stored settings through
 * LogConfig.read and returns before any message is formatted when the level is filtered out. A
 * record that passes gets the calling class as its source and the thread's user name from
 * UserContext. It is appended as one line to the day's file, under a lock that keeps lines whole.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Writes each record as one JSON line (time, type, code, message, source, user) into a file per day
 * in the log folder of the stored log settings; records below their level are dropped. Never throws.
 */
public class Logger {
	private final String logDir;
	private final String etcDir;

	Logger(String logDir, String etcDir) {
		this.logDir = logDir;
		this.etcDir = etcDir;
	}

	public void log(Level level, LogCode code, String... values) {
		write(level, () -> code.getCode(), () -> text(code.message(), values));
	}

	public void debug(String message) {
		write(Level.DEBUG, () -> 0, () -> message);
	}

	public void debug(Throwable t) {
		write(Level.DEBUG, () -> 0, () -> String.valueOf(t));
	}

	/**
	 * With values, a message holding {0} is formatted; otherwise the values follow a colon, e.g.
	 * ("Failed", "a", "b") gives "Failed: a b" and ("", "a") gives "a".
	 */
	private static String text(String message, String... values) {
		if (values == null || values.length == 0) {
			return message;
		}
		if (message.contains("{0}")) {
			return MessageFormat.format(message, (Object[]) values);
		}
		return (message.isEmpty() ? "" : message + ": ") + String.join(" ", values);
	}

	private void write(Level level, IntSupplier code, Supplier<String> message) {
		try {
			LogConfig config = LogConfig.read(etcDir, logDir);
			// A higher ordinal is less severe: with WARNING (1) configured, INFO (2) and DEBUG (4)
			// return here.
			if (level.ordinal() > config.getLogLevel().ordinal()) {
				return;
			}
			// The first frame outside Logger belongs to the class that called log or debug.
			String source = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
					.filter(name -> !name.equals(Logger.class.getName())).findFirst().orElse(""));
			JSONObject record = new JSONObject().put("time", System.currentTimeMillis()).put("type", level.name())
					.put("code", code.getAsInt()).put("message", message.get()).put("source", source);
			String user = UserContext.getUserName();
			if (user != null && !user.isEmpty()) {
				record.put("user", user);
			}
			File dir = new File(config.getLogDir());
			// The name takes the local date at write time, so records after midnight go to a new
			// file.
			File file = new File(dir, LogConfig.FILE_PREFIX + LocalDate.now() + LogConfig.FILE_SUFFIX);
			// The lock is on the class, so it orders appends from all Logger instances in this
			// JVM.
			synchronized (Logger.class) {
				Files.createDirectories(dir.toPath());
				Files.write(file.toPath(), (record + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			// a record that cannot be written is dropped: logging never fails the caller
		}
	}
}
