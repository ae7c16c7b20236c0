package com.pelnelio.java.utils;

import java.io.File;

/**
 * Visitor for FileUtils.accept.
 */
public interface IFileVisitor {
	/**
	 * @return true to visit the directory's children
	 */
	boolean enterDirectory(File dir);

	void visitFile(File file);

	void exitDirectory(File dir);
}
