/*
 * Wraps a path to a temporary file or directory so that try-with-resources removes it on close;
 * the factories either create a new temp entry or adopt an existing path.
 */
package com.pelnelio.java.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Temporary file or directory that can be auto deleted
 */
public final class TemporaryFile implements AutoCloseable {

	private Path tempFile;

	public static TemporaryFile directory(String prefix) throws IOException {
		return new TemporaryFile(Files.createTempDirectory(prefix));
	}

	public static TemporaryFile file(String prefix, String suffix) throws IOException {
		return new TemporaryFile(Files.createTempFile(prefix, suffix));
	}

	/**
	 * Nothing is created here, yet close() still deletes the given path.
	 */
	public static TemporaryFile existing(Path tempFile) {
		return new TemporaryFile(tempFile);
	}

	private TemporaryFile(Path tempFile) {
		this.tempFile = tempFile;
	}

	public Path path() {
		return tempFile;
	}

	public String toString() {
		return path().toString();
	}

	@Override
	public void close() throws IOException {
		FileUtils.deleteDirectoryAndContents(tempFile.toFile());
	}
}
