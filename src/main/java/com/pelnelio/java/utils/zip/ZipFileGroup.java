package com.pelnelio.java.utils.zip;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ZipFileGroup class for adding files to a zip file. A simple utility to add
 * java.io.File objects to a zip file under a new relative path. By default, a
 * zip path will be based on the path of the file relative to the base directory.
 */
public class ZipFileGroup
{
    /**
     * Keyed by canonical file and kept in insertion order. Adding a file again replaces its zip
     * path but keeps its first position.
     */
    private final Map<File, String> entries = new LinkedHashMap<File, String>();
    private final String zipPath;
    private File baseDir;
    private int prefixStart;

    /**
     * Create a file group, a set of files that will be relativized and
     * added to a zip file.
     * @param baseDir the base directory for file entries
     * @param zipPath the path in the zip file where entries will be added
     */
    public ZipFileGroup(File baseDir, String zipPath)
    {
        this.zipPath = zipPath;
        try {
            // Canonical form resolves ".", ".." and links, so the prefix test in addFile compares
            // paths built the same way. The absolute path is the fallback when that fails.
            this.baseDir = baseDir.getCanonicalFile();
        } catch (IOException e) {
            this.baseDir = baseDir.getAbsoluteFile();
        }
        // Index where the relative part starts, skipping the separator unless the base path
        // already ends with one. Example: base "/a/b" (length 4) gives 5, so "/a/b/c/d.txt" maps
        // to "c/d.txt". Base "/" gives 1.
        this.prefixStart = this.baseDir.getPath().length();
        if (!this.baseDir.getPath().endsWith("/") && !this.baseDir.getPath().endsWith("\\")) {
            prefixStart++;
        }
    }

    /**
     * Add a file to the zipPath in the zip file, relative to the base directory
     * @param filePath the path to the target file
     */
    public void addFile(String filePath)
    {
        addFile(filePath, null);
    }

    /**
     * Add a file to the zipPath in the zip file, relative to the base directory
     * with an alternative path in the zip file
     * @param filePath the path to the target file
     * @param zipPath the path in the zip file, or null to use the relative path of the file
     */
    public void addFile(String filePath, String zipPath)
    {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        addFile(new File(filePath), zipPath);
    }

    /**
     * Add a file to the zipPath in the zip file, relative to the base directory
     * @param file the target file, should be within the file group's baseDir
     */
    public void addFile(File file)
    {
        addFile(file, null);
    }

    /**
     * Add a file to the zipPath in the zip file, relative to the base directory
     * with an alternative path in the zip file
     * @param file the target file, should be within the file group's baseDir
     * @param zipPath the path in the zip file, or null to use the relative path of the file
     */
    public void addFile(File file, String zipPath)
    {
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            file = file.getAbsoluteFile();
        }
        // Files outside the base directory are dropped without a message.
        if (!file.toPath().startsWith(baseDir.toPath())) {
            return;
        }
        // Directories are never recorded. Callers add their files one by one.
        if (file.isDirectory()) {
            Log.warning("not adding " + file + " to file group -- expand directories in caller");
            return;
        }
        // A null or empty zip path falls back to the path relative to the base directory, written
        // with the platform separator.
        if (TextUtils.isEmpty(zipPath)) {
            zipPath = file.getPath().substring(prefixStart);
        }
        entries.put(file, zipPath);
    }

    /**
     * Add specified files to the zip file, relativizing into zip file
     */
    public void addFiles(boolean allowDots, File... files)
    {
        if (files == null) {
            return;
        }
        for (File file: files) {
            // The relative path is cut from the path as given, so each file's path must begin with
            // the base directory path string.
            String zipPath = file.getPath().substring(prefixStart);
            String name = file.getName();
            if (!allowDots && name.startsWith(".")) {
                // Without allowDots, a leading-dot name keeps its directory but becomes the name
                // without the dot followed by the full name: "sub/.cfg" turns into "sub/cfg.cfg".
                zipPath = zipPath.substring(0, zipPath.length() - name.length()) + name.substring(1) + name;
            }
            addFile(file, zipPath);
        }
    }

    /**
     * Add all files that are relative to the baseDir
     * @param allowDots whether to allow file names to start with dots
     */
    public void addAllFiles(boolean allowDots)
    {
        File[] allFiles = FileUtils.listFilesInTree(baseDir, false, null);
        addFiles(allowDots, allFiles);
    }

    /**
     * Get an unmodifiable view of the file entries zipPath in this file group.
     * @return an unmodifiable view of the file entries
     */
    public Map<File, String> getEntries()
    {
        return Collections.unmodifiableMap(entries);
    }

    /**
     * Get the zipPath in the zip file for these entries
     * @return the zipPath in the zip file for these entries.
     */
    public String getZipPath()
    {
        return zipPath;
    }
}
