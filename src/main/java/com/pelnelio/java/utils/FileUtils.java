package com.pelnelio.java.utils;

import com.pelnelio.java.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class FileUtils {

    private FileUtils() {

    }

    public static Charset defaultCharset() {
        return StandardCharsets.UTF_8;
    }

    public static Path resolve(final Path workingDirectory, final String path) {
        final Path cliPath = createCliFile(path).toPath();
        if (workingDirectory == null) {
            return cliPath;
        }
        // Path.resolve returns an absolute cliPath unchanged, ignoring workingDirectory.
        return workingDirectory.resolve(cliPath);
    }

    public static Optional<Path> tryRelativise(final Path first, final Path second) {
        // relativize needs two paths of the same kind, and the root check also keeps paths on
        // different Windows drives, such as C:\ and D:\, apart.
        if (first.isAbsolute() && second.isAbsolute() && Objects.equals(first.getRoot(), second.getRoot())) {
            return Optional.of(first.relativize(second));
        }
        return Optional.empty();
    }

    public static File createCliFile(final String path) {
        return createCliFile(path, HostUtils.userHome());
    }

    // "~" is expanded only on its own or before a separator; "~user/x" and "a/~" are left as they
    // are. Null yields an empty path, which resolve turns into the working directory itself.
    private static File createCliFile(final String path, final String userHome) {
        if (path == null) {
            return new File("");
        }
        if ("~".equals(path)) {
            return new File(userHome);
        }
        if (path.startsWith("~/") || (HostUtils.isWindows() && path.startsWith("~\\"))) {
            return new File(userHome, path.substring(2));
        }
        return new File(path);
    }

    public static String getUniqueFileName(final File fileDir, final String fileName, final String... otherNewFiles) {
        return getUniqueFileName(fileName, null, fileDir, otherNewFiles);
    }

    public static String getUniqueFileName(
            final String fileName, final String fileExtension, final File fileDir, final String... otherNewFiles) {
        final Set<String> fileSet = new HashSet<>();
        fillSetWithFiles(fileSet, fileDir, otherNewFiles);
        return doGetUniqueFileName(fileName, fileExtension, fileSet);
    }

    // Names are lower-cased with Locale.ROOT so lookups ignore case and do not depend on the
    // default locale. A fileDir that is missing or not a directory lists as null and adds nothing.
    public static void fillSetWithFiles(final Set<String> fileSet, final File fileDir, final String... otherNewFiles) {
        if (otherNewFiles != null) {
            for (final String otherProj : otherNewFiles) {
                fileSet.add(otherProj.toLowerCase(Locale.ROOT));
            }
        }
        if (fileDir != null) {
            final String[] dirFiles = fileDir.list();
            if (dirFiles != null) {
                for (final String file : dirFiles) {
                    fileSet.add(file.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    public static String getUniqueFileName(final String fileName, final Set<String> fileSet) {
        return doGetUniqueFileName(fileName, null, fileSet);
    }

    @Deprecated
    public static String doGetUniqueFileName(final String fileName, final Set<String> fileSet) {
        return getUniqueFileName(fileName, fileSet);
    }

    private static String doGetUniqueFileName(final String fileName, final String fileExtension, final Set<String> fileSet) {
        return doGetUniqueFileName(fileName, fileExtension, "_", "", fileSet);
    }

    public static String getUniqueFileName(final String fileName, final String beginStr, final String endStr, final Set<String> fileSet) {
        return doGetUniqueFileName(fileName, null, beginStr, endStr, fileSet);
    }

    // Lookups are lower-cased with Locale.ROOT, so fileSet must hold lower-cased names, as
    // fillSetWithFiles produces them. Example: "Proj" with {"proj", "proj_2"} and the default "_"
    // and "" gives "Proj_3".
    private static String doGetUniqueFileName(final String fileName, String fileExtension,
                                              final String beg, final String end, final Set<String> fileSet) {
        if (fileExtension == null) {
            fileExtension = "";
        }
        // "txt" becomes ".txt"; any value already containing a dot, such as ".txt", is used
        // unchanged.
        if (!fileExtension.isEmpty() && !fileExtension.contains(".")) {
            fileExtension = "." + fileExtension;
        }
        if ((fileSet != null) && (!fileSet.isEmpty()) && (fileName != null)) {
            if (fileSet.contains((fileName + fileExtension).toLowerCase(Locale.ROOT))) {
                // Only suffixes 2 through 100 are tried; if all are taken the loop ends and the
                // unsuffixed name is returned.
                for (int unique = 2; unique <= 100; unique++) {
                    final StringBuilder sb = new StringBuilder(fileName).append(beg).append(unique).append(end).append(fileExtension);
                    final String newFileName = sb.toString();
                    if (!fileSet.contains(newFileName.toLowerCase(Locale.ROOT))) {
                        return newFileName;
                    }
                }
            }
            return fileName + fileExtension;
        }
        return fileName + fileExtension;
    }

    public static Collection<File> findMatchingFiles(final File contentRoot, final String glob, final int depth) throws IOException {
        return findMatchingFiles(contentRoot, depth, glob);
    }

    public static Collection<File> findMatchingFiles(final File contentRoot, final int depth,
                                                     final String... globs) throws IOException {
        final Collection<File> matchedFiles = new ArrayList<>();
        final List<PathMatcher> matchers = Stream.of(globs)
                .map(glob -> FileSystems.getDefault().getPathMatcher("glob:**/" + glob))
                .collect(Collectors.toList());
        // depth 0 visits only contentRoot itself and depth 1 its direct children. Entries at the
        // depth limit, directories included, reach visitFile, so a directory there can be matched
        // and returned.
        Files.walkFileTree(contentRoot.toPath(), EnumSet.noneOf(FileVisitOption.class), depth, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                if (matchers.stream().anyMatch(matcher -> matcher.matches(file))) {
                    matchedFiles.add(file.toFile());
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                // Entries that cannot be read are skipped instead of aborting the walk.
                return FileVisitResult.CONTINUE;
            }
        });

        return matchedFiles;
    }

    public static char[] readFileContents(final File file, final String encoding) throws IOException {
        try (final InputStream fis = new BufferedInputStream(new FileInputStream(file))) {
            return readInputStreamContentsAndClose(fis, encoding);
        }
    }

    public static String readFileContents(final Path file, final Charset encoding) throws IOException {
        try (final BufferedReader reader = Files.newBufferedReader(file, encoding)) {
            final char[] results = readReaderContentsAndClose(reader);
            return String.valueOf(results);
        }
    }

    public static char[] readInputStreamContentsAndClose(final InputStream is, final String encoding) throws IOException {
        try (final Reader reader = createInputStreamReader(is, encoding)) {
            return readReaderContentsAndClose(reader);
        }
    }

    // The reader is closed here as well, and the callers' try-with-resources then close it again,
    // which a Closeable allows without effect.
    public static char[] readReaderContentsAndClose(final Reader reader) throws IOException {
        final char[] buf = new char[1024];
        int len = 0;
        final StringBuffer sb = new StringBuffer();
        while ((len = reader.read(buf)) > 0) {
            sb.append(buf, 0, len);
        }
        reader.close();
        return sb.toString().toCharArray();
    }

    public static void writeFileContents(final Path path, final String contents, final Charset charset)
            throws IOException {
        // Existing content is truncated and a missing file is created.
        try (BufferedWriter writer = Files.newBufferedWriter(path, charset, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            writer.write(contents);
        }
    }

    public static void writeFileContents(final File file, final String text) throws IOException {
        writeFileContents(file, text.toCharArray(), null);
    }

    public static void writeFileContents(final File file, final char[] text, final String encoding) throws IOException {
        // A null encoding writes UTF-8. An unknown name fails before the file is opened.
        final String charset = encoding(encoding).name();
        writeOutputStreamContentsAndClose(new FileOutputStream(file), text, charset);
    }

    public static void writeLines(final File file, final Collection<String> content) throws IOException {
        writeLines(file, content, defaultCharset());
    }

    public static void writeLines(final File file, final Collection<String> content, final Charset encoding) throws IOException {
        try (final PrintWriter pw = new PrintWriter(file, encoding)) {
            final Iterator<String> i = content.iterator();
            while (i.hasNext()) {
                pw.println(i.next());
            }
        }
    }

    public static void appendLinesToFile(final File file, final Collection<String> content) throws IOException {
        // FileWriter uses the JVM default charset here, not defaultCharset(); true opens the file
        // for appending.
        try (final FileWriter fw = new FileWriter(file, true);
             final BufferedWriter bw = new BufferedWriter(fw);
             final PrintWriter pw = new PrintWriter(bw)) {
            content.forEach(pw::println);
        }
    }

    public static void writeOutputStreamContentsAndClose(final OutputStream os, final char[] text, final String encoding)
            throws IOException {
        final Writer writer = new OutputStreamWriter(os, encoding(encoding));
        writeWriterContentsAndClose(writer, text);
    }

    public static void writeWriterContentsAndClose(final Writer writer, final char[] text) throws IOException {
        // The writer is closed even when writing fails.
        try {
            writer.write(text, 0, text.length);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    public static File[] listFilesInTree(final File dir, final boolean recordDirectories, final FileFilter filter) {
        final List<File> files = new ArrayList<File>();
        listFilesInTreeHelper(files, dir, filter, recordDirectories);
        return files.toArray(new File[files.size()]);
    }

    // Pre-order: a directory is recorded before its contents. The starting dir is recorded whether
    // or not the filter accepts it; a subdirectory the filter rejects is neither recorded nor
    // entered.
    private static void listFilesInTreeHelper(final List<File> files, final File dir,
                                              final FileFilter filter, final boolean recordDirectories) {
        if (recordDirectories) {
            files.add(dir);
        }

        final File[] allEntries = dir.listFiles();
        if (allEntries == null) {
            return;
        }

        for (final File fileOrDir : allEntries) {
            if (!fileOrDir.getName().equals(".") && !fileOrDir.getName().equals("..")) {
                if (fileOrDir.isDirectory()) {
                    if ((filter == null) || filter.accept(fileOrDir)) {
                        listFilesInTreeHelper(files, fileOrDir, filter, recordDirectories);
                    }
                } else {
                    if ((filter == null || filter.accept(fileOrDir))) {
                        files.add(fileOrDir);
                    }
                }
            }
        }
    }

    // Serves copyFile only as a per-key lock; values are never stored.
    private static final ConcurrentHashMap<Object, ?> syncMap = new ConcurrentHashMap<>(128, 0.5f, 64);

    public static void copyFile(final File from, final File to) throws IOException {
        // compute holds the map's lock for the key `to` while the lambda runs, so copies to an
        // equal File wait for each other. File equality compares path strings, so two different
        // spellings of one file do not wait. The lambda returns null, so no entry is ever stored
        // and the map stays empty.
        try {
            // Serialize concurrent copies to the same destination file.
            syncMap.compute(to, (k, v) -> {
                try {
                    // A read-only target on Windows would stop REPLACE_EXISTING from overwriting
                    // it, so the DOS read-only flag is cleared first.
                    if (to.exists() && !to.canWrite() && HostUtils.isWindows()) {
                        //remove readonly attribute
                        Files.setAttribute(to.toPath(), "dos:readonly", false);
                    }
                    // COPY_ATTRIBUTES carries over the source's timestamps; the step below
                    // replaces the modification time with the time of the copy.
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    //Set last modified time.
                    try {
                        //A failure to update the timestamp does not fail the copy.
                        Files.setLastModifiedTime(to.toPath(), FileTime.from(Instant.now()));
                    } catch (final IOException ignored) {
                    }
                } catch (final IOException ioe) {
                    // The compute lambda cannot throw the checked IOException from Files.copy, so
                    // it is wrapped here and unwrapped below; callers still receive the original
                    // IOException.
                    throw new UncheckedIOException(ioe);
                }
                return null;
            });
        } catch (final UncheckedIOException re) {
            throw re.getCause();
        }
    }

    // `in` is closed only after the output file has been closed; if copying throws, `in` is left
    // open for the caller.
    public static void copyFile(final InputStream in, final File to) throws IOException {
        try (final FileOutputStream out = new FileOutputStream(to)) {

            final byte[] buffer = new byte[4096];
            int len;

            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }

        in.close();
    }

    public static void copyTree(final File from, final File to, final FileFilter filter) throws IOException {
        if (!from.exists()) {
            throw new IOException("Source of copy '" + from.getName() + "' doesn't exist");
        }
        // Compared by canonical path so that different spellings of the same location are caught.
        if (to.getCanonicalPath().equals(from.getCanonicalPath())) {
            throw new IOException("'" + from.getName() + "' cannot copy to itself");
        }

        if (from.isDirectory()) {
            // The filter applies to directories too; a rejected directory is not copied at all.
            final File[] children = from.listFiles(filter);

            to.mkdirs();

            for (final File kid : children) {
                final File curto = new File(to, kid.getName());
                copyTree(kid, curto, filter);
            }
        } else {
            copyFile(from, to);
        }
    }

    // Copies the children of `from` into `to` without creating a directory named after `from`.
    // Only `from` itself is exempt from the filter.
    public static void copyTreeNoParent(final File from, final File to, final FileFilter filter) throws IOException {
        if (!from.isDirectory()) {
            throw new IOException("Source is not a directory");
        }
        final File[] files = from.listFiles(filter);

        to.mkdirs();
        for (final File file : files) {
            final File curto = new File(to, file.getName());

            if (file.isDirectory()) {
                copyTree(file, curto, filter);
            } else {
                copyFile(file, curto);
            }
        }
    }

    // Children are visited only when enterDirectory returns true. In that case exitDirectory
    // always follows, even when listing fails or the visitor throws.
    public static void accept(final File dir, final IFileVisitor visitor) {
        if (visitor.enterDirectory(dir)) {
            try {
                final File[] ents = dir.listFiles();
                if (ents == null) {
                    return;
                }

                for (final File ent : ents) {
                    if (ent.isDirectory()) {
                        accept(ent, visitor);
                    } else {
                        visitor.visitFile(ent);
                    }
                }
            } finally {
                visitor.exitDirectory(dir);
            }
        }
    }

    public static void deleteDirectoryContents(final File dir) throws IOException {
        // Each direct subdirectory gets up to three attempts 500 ms apart; plain files in dir get
        // one attempt.
        deleteDirectoryContents(dir, 500, 3);
    }

    // Subdirectories are removed first, each through its own retry loop. Then the directory is
    // listed again and the remaining entries are deleted, and the first one that fails aborts with
    // IOException. A missing dir lists as null and is treated as empty.
    private static void deleteDirectoryContents(
            final File dir, final int timeout, final int retries) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteDirectoryAndContents(file, timeout, retries);
                }
            }
        }
        files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (!file.delete()) {
                    throw new IOException("Failed to delete " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Deletes a directory and its contents. Up to three attempts are made, waiting 500ms after
     * each failed attempt before retrying.
     *
     * @param dir Directory
     * @throws IOException if the directory could not be deleted
     */
    public static void deleteDirectoryAndContents(final File dir) throws IOException {
        deleteDirectoryAndContents(dir, 500, 3);
    }

    // `retries` counts total attempts, not extra ones. With 3 there are up to three attempts and
    // two sleeps of `timeout` ms, and no sleep follows the last failure. A value of 0 or 1 gives a
    // single attempt.
    private static void deleteDirectoryAndContents(
            final File dir, final int timeout, final int retries) throws IOException {
        int retryCount = 0;
        do {
            try {
                // Nested levels get retries 0, so only this level retries. A failure deep in the
                // tree propagates up here, and the whole subtree is attempted again after the
                // sleep.
                deleteDirectoryContents(dir, 50, 0);
                // A directory that is already gone is not an error.
                if (dir.exists()) {
                    if (!dir.delete()) {
                        throw new IOException("Failed to delete " + dir.getAbsolutePath());
                    }
                }
                return;
            } catch (final IOException e) {
                retryCount++;
                if (retryCount >= retries) {
                    throw e;
                }
                LangUtilities.sleepSafely(timeout);
            }
        } while (true);
    }

    public static File stripExtension(final File file) {
        if (file == null) {
            return null;
        }
        final String newName = FileUtils.stripExtension(file.getName());
        return new File(file.getParentFile(), newName);
    }

    // The last dot is searched for in the whole string, so pass a bare file name.
    public static String stripExtension(final String fileName) {
        String result = fileName;
        if (fileName != null) {
            final int pos = fileName.lastIndexOf('.');
            // pos >= 1 keeps names that start with a dot: ".bashrc" stays ".bashrc", and "a.b.c"
            // becomes "a.b".
            if (pos >= 1) {
                result = fileName.substring(0, pos);
            }
        }
        return result;
    }

    public static String getExtension(final File file) {
        if (file == null) {
            return null;
        }
        return getExtension(file.getName());
    }

    public static String getExtension(final String fileName) {
        String result = null;
        if (fileName != null) {
            final int pos = fileName.lastIndexOf('.');
            // No dot gives null: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc" and "name." gives
            // "".
            if (pos >= 0) {
                result = fileName.substring(pos + 1);
            }
        }
        return result;
    }

    /**
     * Returns the name of the given file, i.e. the last segment of its path.
     * If the input is null, the output is also null.
     *
     * @param fullPath The file path.
     * @return The last path segment, or null.
     */
    public static String getLastPathSegment(final File fullPath) {
        if (fullPath != null) {
            return fullPath.getName();
        }
        return null;
    }

    /**
     * Resolves the given path segment as a child of fullPath.
     * If either argument is null, fullPath is returned unchanged.
     *
     * @param fullPath    The parent path
     * @param pathSegment The path segment to append
     * @return the combined path
     */
    public static File addLastPathSegment(final File fullPath, final String pathSegment) {
        if (fullPath == null || pathSegment == null) {
            return fullPath;
        }
        return new File(fullPath, pathSegment);
    }

    /**
     * Returns a new file with the given extension in place of the old one. If the old file name has no
     * extension, the given extension is added to the file name.<br>
     * Examples:<br>
     * fullPath = "Hallo/test.htm" extension = "jpg" &rarr Hallo/test.jpg<br>
     * fullPath = "Hallo/test" extension = "tmp" &rarr Hallo/test.tmp<br>
     *
     * @param fullPath  The old full file path with extension
     * @param extension The new file extension without dot separator
     * @return the new file path with the changed extension
     */
    public static File replaceFileExtension(final File fullPath, final String extension) {
        if (fullPath == null) {
            return fullPath;
        }
        // Only the last extension is replaced: "a.tar.gz" with "zip" gives "a.tar.zip". A null
        // extension only removes the old one.
        File updated = removeFileExtension(fullPath);
        updated = addFileExtension(updated, extension);
        return updated;
    }

    /**
     * Returns a new file whose name is the old name followed by a dot and the given extension.
     * If either argument is null, fullPath is returned unchanged.<br>
     * Examples:<br>
     * fullPath = "test/xxx" extension = "php"   &rarr test/xxx.php<br>
     * fullPath = null extension = "php" &rarr null<br>
     *
     * @param fullPath  The old full file path
     * @param extension The file extension to add, without dot separator
     * @return the new file path with the added extension
     */
    public static File addFileExtension(final File fullPath, final String extension) {
        if (fullPath == null || extension == null) {
            return fullPath;
        }
        return new File(fullPath.getParentFile(), fullPath.getName() + "." + extension);
    }

    public static File removeFileExtension(final File fullPath) {
        if (fullPath == null) {
            return fullPath;
        }

        String name = fullPath.getName();
        final int index = name.lastIndexOf('.');
        if (index > 0) {
            name = name.substring(0, index);
            return new File(fullPath.getParentFile(), name);
        }

        return fullPath;
    }

    public static long getFileSize(final File file) {
        long sz = 0L;
        if (file != null && file.exists()) {
            // Files.walk does not follow symbolic links.
            try (Stream<Path> fileStream = Files.walk(file.toPath())) {
                sz = fileStream.mapToLong(p -> p.toFile().length()).sum();
            } catch (final IOException | UncheckedIOException e) {
                // The sum is assigned only after a complete walk, so on an error, also one met
                // during the walk, 0 is returned, as it is for a null or missing file.
                Log.error("Could not calculate file size, " + file.getPath(), e);
            }
        }
        return sz;
    }

    public static File fileFromUrl(final URL url) {
        File f = null;
        //Use toURI in order to support files with whitespace
        try {
            // File(URI) accepts only a hierarchical file: URI. That rejection and a
            // URISyntaxException from toURI both lead to the fallback, whose getPath leaves
            // escapes such as "%20" undecoded.
            f = new File(url.toURI());
        } catch (final Exception e) {
            //The URL cannot be converted to a file URI; fall back to its path
            f = new File(url.getPath());
        }

        return f;
    }

    public static List<String> readLines(final File f) throws IOException {
        // Uses the JVM's default charset, not this class's defaultCharset(), which is UTF-8.
        return readLines(f, Charset.defaultCharset());
    }

    public static List<String> readLines(final File f, final Charset encoding) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            return readLines(is, encoding);
        }
    }

    public static List<String> readLines(final InputStream is) throws IOException {
        return readLines(is, Charset.defaultCharset());
    }

    // Neither the reader nor `is` is closed here; the caller owns the stream.
    public static List<String> readLines(final InputStream is, final Charset encoding) throws IOException {
        final List<String> lines = new ArrayList<String>();
        final BufferedReader reader = new BufferedReader(createInputStreamReader(is, encoding));
        String line = null;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    public static boolean fileExists (String s) {
        if (s == null)
            return false;

        try {
            File f = new File(s);
            if (!f.exists()) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    // Also true when dir equals parent. Paths are compared absolute, not canonical, so ".."
    // segments and links are not resolved.
    public static boolean isChildDirectory(File parent, File dir) {
        if (parent == null) {
            return false;
        }
        parent = parent.getAbsoluteFile();
        dir = dir.getAbsoluteFile();
        do {
            if (dir.equals(parent)) {
                return true;
            }
        } while ((dir = dir.getParentFile()) != null);

        return false;
    }

    public static boolean isValidDirectory(final String path) {
        if (!TextUtils.isBlank(path)) {
            final File file = new File(path);
            return file.isDirectory();
        }
        return false;
    }

    // Uses the canonical file, so links and ".." are resolved before comparison. A null file gives
    // an empty list; a failure to canonicalise gives null.
    private static List<String> getPathList(final File f) {
        List<String> l = new ArrayList<String>();

        if (f == null) {
            return l;
        }

        try {
            File r = f.getCanonicalFile();
            while (r != null) {
                l.add(r.getName());
                r = r.getParentFile();
            }
        } catch (final IOException e) {
            Log.warning("Cannot get path list from file: " + f, e);
            l = null;
        }

        return l;
    }

    // Both lists run from the file name up to the root, as getPathList builds them, and the root
    // contributes an empty name. Example: home /a/b gives [b, a, ""] and f /a/c/d.txt gives
    // [d.txt, c, a, ""]. The shared "" and "a" are dropped, "b" becomes "../", and "c" and "d.txt"
    // are appended, giving "../c/d.txt".
    public static String matchPathLists(final List<String> r, final List<String> f, String filePathSeparator) {
        if (filePathSeparator == null) {
            filePathSeparator = File.separator;
        }
        // A path that could not be canonicalised has no list, and so no relative path.
        if (r == null || f == null) {
            return null;
        }
        int i;
        int j;
        String s;
        // lists are ordered from the file up to the root; compare from the root end
        s = "";
        i = r.size() - 1;
        j = f.size() - 1;

        // first eliminate common root
        while ((i >= 0) && (j >= 0) && (r.get(i).equals(f.get(j)))) {
            i--;
            j--;
        }

        // for each remaining level in the home path, add a ..
        for (; i >= 0; i--) {
            s += ".." + filePathSeparator;
        }

        // for each level in the file path, add the path
        for (; j >= 1; j--) {
            // Index 0 is left for the file name so that it gets no trailing separator.
            s += f.get(j) + filePathSeparator;
        }

        // file name
        if (j > -1) {
            s += f.get(j);
        }

        // A trailing separator remains when f is an ancestor of home: home /a/b with f /a gives
        // "../", trimmed to "..".
        if (s.endsWith(filePathSeparator)) {
            s = s.substring(0, s.length() - filePathSeparator.length());
        }

        // Identical paths leave nothing, which is reported as ".".
        if (s.isEmpty()) {
            s = ".";
        }
        return s;
    }

    public static String getRelativePath(final File home, final File f) {
        return matchPathLists(getPathList(home), getPathList(f), null);
    }

    public static String getRelativePath(final File home, final File f, final String filePathSeparator) {
        return matchPathLists(getPathList(home), getPathList(f), filePathSeparator);
    }

    private static Map<String, String> readKeyValueMap(final LineNumberReader reader) throws IOException {
        // Keeps file order; a repeated key takes the last value but keeps its first position.
        final Map<String, String> map = new LinkedHashMap<String, String>();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // Only a '#' in the first column marks a comment. Lines that TextUtils.readKeyValue
            // rejects are dropped silently.
            if (line.startsWith("#")) {
                continue;
            }
            if (line.length() == 0) {
                continue;
            }
            final String[] keyValue = TextUtils.readKeyValue(line);
            if (keyValue == null) {
                continue;
            }
            map.put(keyValue[0], TextUtils.escapeValue(keyValue[1]));
        }
        return map;
    }

    private static List<String[]> readKeyValueList(final LineNumberReader reader) throws IOException {
        final List<String[]> list = new ArrayList<String[]>();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            if (line.startsWith("#")) {
                continue;
            }
            if (line.length() == 0) {
                continue;
            }
            final String[] keyValue = TextUtils.readKeyValue(line);
            if (keyValue == null) {
                continue;
            }
            // Unlike the map form, every repeated key is kept, in file order.
            list.add(new String[] {keyValue[0], TextUtils.escapeValue(keyValue[1])});
        }
        return list;
    }

    public static Map<String, String> readKeyValueMap(final File propertyFile) throws IOException {
        try (final LineNumberReader reader =
                     new LineNumberReader(createInputStreamReader(new FileInputStream(propertyFile), defaultCharset()))) {
            return readKeyValueMap(reader);
        }
    }

    public static Map<String, String> readKeyValueMap(final URL propertyFile) throws IOException {
        try (final LineNumberReader reader =
                     new LineNumberReader(createInputStreamReader(propertyFile.openStream(), defaultCharset()))) {
            return readKeyValueMap(reader);
        }
    }

    public static List<String[]> readKeyValueList(final URL propertyFile) throws IOException {
        try (final LineNumberReader reader =
                     new LineNumberReader(createInputStreamReader(propertyFile.openStream(), defaultCharset()))) {
            return readKeyValueList(reader);
        }
    }

    private static Reader createInputStreamReader(final InputStream is, final String encoding) throws UnsupportedEncodingException {
        return createInputStreamReader(is, encoding(encoding));
    }

    private static Reader createInputStreamReader(
            final InputStream is, final Charset encoding) throws UnsupportedEncodingException {
        return new InputStreamReader(is, encoding(encoding));
    }

    private static Charset encoding(final Charset encoding) {
        return encoding == null ? defaultCharset() : encoding;
    }

    private static Charset encoding(final String encoding) {
        // Null falls back to UTF-8; an unknown name throws an unchecked exception from
        // Charset.forName.
        return encoding == null ? defaultCharset() : Charset.forName(encoding);
    }

    public static Properties readProperties(final File file) throws IOException {
        if (file.exists() && file.canRead()) {
            final Properties p = new Properties();
            try (final InputStream is = new FileInputStream(file)) {
                p.load(is);
                return p;
            }
        } else {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }

    public static void writeProperties(final Properties p, final File file) throws IOException {
        // Only an existing, readable file is overwritten; a missing one raises
        // FileNotFoundException instead of being created.
        if (file.exists() && file.canRead()) {
            try (final OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                p.store(os, "");
            }
        } else {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }

    public static File locate(final List<File> paths, final String name) {
        for (final File p : paths) {
            final File x = new File(p, name);
            if (x.exists()) {
                return x;
            }
        }
        return null;
    }

    public static File locate(final File directory, final String[] names) {
        for (final String n : names) {
            final File f = new File(directory, n);
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Checks if a given file matches a specified Glob in the internal Java Glob format
     * Glob format on Windows: https://docs.oracle.com/javase/tutorial/essential/io/fileOps.html#glob
     * Glob format on UNIX: https://docs.oracle.com/javase/tutorial/essential/io/fileOps.html#glob
     *
     * @param f the file to match against the Glob
     * @param glob the glob, must be in the internal Java Glob format
     * @return {@code true} if the file matches the specified Glob, {@code false} otherwise
     */
    public static boolean matchesGlob(final File f, final String glob) {
        final String actualGlobUsed;
        final Path matchingPath;
        if (HostUtils.isWindows()) {
            // Backslash is the escape character in glob syntax; here every backslash becomes a
            // separator, so escapes cannot be used on Windows.
            if (glob.contains("\\")) {
                //Patterns on Windows usually contain backslashes. BUT java needs slash patterns.
                actualGlobUsed = glob.replaceAll(Pattern.quote("\\"), "/");
            } else {
                //User already specified a good glob.
                actualGlobUsed = glob;
            }
            //Paths on Windows usually contain backslashes. BUT java needs slash paths.
            final String s = f.getAbsolutePath().replaceAll(Pattern.quote("\\"), "/");
            matchingPath = Paths.get(s);
        } else {
            actualGlobUsed = glob;
            // Off Windows the path is matched as given, so a relative File is matched as a
            // relative path.
            matchingPath = f.toPath();
        }

        //Prefix the glob syntax if it is not given.
        final String usedGlob;
        if (actualGlobUsed.startsWith("glob:")) {
            usedGlob = actualGlobUsed;
        } else {
            usedGlob = "glob:" + actualGlobUsed;
        }
        final PathMatcher pm = FileSystems.getDefault().getPathMatcher(usedGlob);
        return pm.matches(matchingPath);
    }

    public static void setExecutable(final File f) {
        if (!f.canExecute()) {
            // setExecutable(true) sets the owner's execute bit only. Failure is logged, not
            // thrown.
            if (!f.setExecutable(true)) {
                Log.warning("Failed to set file as executable: " + f.getAbsolutePath());
            }
        }
    }

    public static Path toPathNullable(final File target) {
        if (target == null) {
            return null;
        }
        return target.toPath();
    }

    /**
     * Returns {@code true} if the two specified {@link Path objects} are considered to be the
     * same file.
     *
     * <p> If two {@code Path} objects are {@link Path#equals equal} then this method
     * returns {@code true} without checking if the file exists. If the two {@code Path}
     * objects are associated with different providers, or, are associated with the
     * {@link FileSystems#getDefault default provider} then this method invokes the
     * {@link java.nio.file.spi.FileSystemProvider#isSameFile} method to test if the
     * file locations represent the same file.
     *
     * <p> If either path is {@code null}, {@code false} is returned. If the files cannot be
     * accessed, the normalized paths are compared instead.
     *
     * <p> If the file system and files remain static then this method implements
     * an equivalence relation for non-null {@code Paths}.
     *
     * <ul>
     * <li>It is <i>reflexive</i>: for {@code Path} {@code f}, {@code isSameFile(f,f)}
     * should return {@code true}.
     * <li>It is <i>symmetric</i>: for two {@code Paths} {@code f} and {@code g},
     * {@code isSameFile(f,g)} will equal {@code isSameFile(g,f)}.
     * <li>It is <i>transitive</i>: for three {@code Paths}
     * {@code f}, {@code g}, and {@code h}, if {@code isSameFile(f,g)} returns {@code
     * true} and {@code isSameFile(g,h)} returns {@code true}, then {@code
     * isSameFile(f,h)} will return {@code true}.
     * </ul>
     *
     * @param path  one path to the file
     * @param path2 the other path
     * @return {@code true} if, and only if, the two paths locate the same file
     */
    public static boolean isSameFile(final Path path, final Path path2) {
        if (path == null || path2 == null) {
            //No path specified
            return false;
        }
        try {
            // Files.isSameFile throws when the paths differ and either file cannot be accessed.
            // The fallback comparison is purely lexical, so a relative and an absolute path to one
            // file compare unequal.
            return Files.isSameFile(path, path2);
        } catch (final IOException ignored) {
            //The files could not be accessed; fall back to comparing the normalized paths.
            final Path first = path.normalize();
            final Path second = path2.normalize();
            return first.equals(second);
        }
    }
}
