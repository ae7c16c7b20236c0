package com.pelnelio.java.utils.zip;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.api.ICanceler;
import com.pelnelio.java.utils.function.ThrowableConsumer;
import com.pelnelio.java.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for zipping and unziping file groups
 */
public class ZipUtils
{
    private static final int BUFFER_SIZE = 1024;
    /**
     * 4.75 × 1024³ bytes, counted on uncompressed data written.
     */
    private static final long MAX_CONTENT_SIZE = 5100273664L; // 4.75GB
    private static final int MAX_FILE_COUNT = 8192;

    /**
     * Zip file group. A simple POJO to group a set of files
     * and relativize them against a new directory path in a
     * zip archive.
     */
    public static class FileGroup
    extends ZipFileGroup
    {
        public FileGroup(File baseDir, String zipPath)
        {
            super(baseDir, zipPath);
        }
    }

    /**
     * Zip file groups to zip file
     * Utility method to add files to zip; relativize all file paths
     * in parent folder of zip file. Expand directories -- caller is
     * required to pass list of actual files to add, not just directories!
     * @param zippath the path of the final zip file
     * @return the final zip file
     * @throws IOException {@code zipFiles}
     */
    public static File zipFiles(String zippath, List<? extends FileGroup> groups)
    throws IOException
    {
        File zipFile = new File(zippath);
        // Never cancels, so the archive is complete unless an I/O error is thrown.
        zipFiles(zipFile, groups, ICanceler.NEVER_CANCEL);
        return zipFile;
    }

    /**
     * Zip file groups to zip file.
     * Utility method to add files to zip; relativize all file paths
     * in parent folder of zip file. Expand directories -- caller is
     * required to pass list of actual files to add, not just directories!
     * @param zippath the zip file to create
     * @param groups list of file groups to add to zip file
     * @return the created zip file
     * @throws IOException {@code zipFiles}
     */
    public static File zipArchiveFiles(String zippath, List<? extends FileGroup> groups)
    throws IOException
    {
        return zipFiles(zippath, groups);
    }

    /**
     * Unzip content at given URL to directory.
     * @param zip the URL where zip file content can be found
     * @param outputDirectory the output directory to write unziped content
     * @throws IOException {@code unzip}
     */
    public static void unzip(URL zip, File outputDirectory)
    throws IOException
    {
        unzip(zip, outputDirectory, false);
    }

    /**
     * Unzip content at given URL to directory
     * @param zip the URL where the zip file can be found
     * @param outputDirectory the output directory
     * @param setPerms true to apply the permission flags stored in the entries
     * @throws IOException {@code unzip}
     */
    public static void unzip(URL zip, File outputDirectory, boolean setPerms)
    throws IOException
    {
        unzip(zip, outputDirectory, null, setPerms, s -> {});
    }

    /**
     * Unzip content at given URL to directory
     * @param zip the URL where the zip file can be found
     * @param outputDirectory the output directory
     * @param dirNames the set of top level directory names to add. If null, all directories will be used.
     * @param setPerms true to apply the permission flags stored in the entries
     * @param operationCallback called with the name of each entry being extracted.
     * @throws IOException {@code unzip}
     */
    public static void unzip(URL zip, File outputDirectory, String[] dirNames, boolean setPerms,
        Consumer<String> operationCallback)
    throws IOException
    {
        unzip(zip, outputDirectory, dirNames, setPerms, MAX_FILE_COUNT, MAX_CONTENT_SIZE, operationCallback);
    }

    /**
     * Unzip content at the given URL to directory
     * @param zip the URL where zip file content can be found
     * @param outputDirectory the output directory to write unzipped content
     * @param dirNames the set of top level directory names to add. If null, all directories will be used.
     * @param setPerms true to apply the permission flags stored in the entries
     * @param operationCallback called with the name of each entry being extracted.
     * @param maxFiles the maximum number of files allowed
     * @param maxSize the maximum number of bytes allowed
     * @throws IOException {@code unzip}
     */
    public static void unzip(URL zip, File outputDirectory, String[] dirNames, boolean setPerms,
        int maxFiles, long maxSize, Consumer<String> operationCallback)
    throws IOException
    {
        // Normalized and absolute so getUnzippedFile compares entry paths in the same form.
        Path outPath = outputDirectory.toPath().normalize().toAbsolutePath();

        Set<String> dirNameSet = (dirNames == null ? null : new HashSet<String>(Arrays.asList(dirNames)));

        int numFiles = 0;
        long totalSize = 0;
        try (ZipInputStream zis = new ZipInputStream(zip.openStream())) {
            // now iterate over all zip file entries
            ZipEntry nextEntry;
            byte[] buff = new byte[BUFFER_SIZE];
            while((nextEntry = zis.getNextEntry()) != null) {

                // The filter matches the first name element of each entry. Skipped entries never
                // reach the callback and do not count toward the limits.
                if (dirNameSet != null) {
                    String firstSegment = Path.of(nextEntry.getName()).getName(0).toString();
                    if (!dirNameSet.contains(firstSegment)) {
                        continue;
                    }
                }
                operationCallback.accept(nextEntry.getName());

                if (nextEntry.isDirectory()) {
                    // Every entry path is checked against the output directory before anything is
                    // created, so names whose ".." climbs out throw IOException.
                    Path dir = getUnzippedFile(outPath, nextEntry.getName());
                    Files.createDirectories(dir);
                } else {
                    Path entryPath = getUnzippedFile(outPath, nextEntry.getName());
                    Files.createDirectories(entryPath.getParent());
                    try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(entryPath.toFile()))) {
                        int cnt;
                        while ((cnt = zis.read(buff)) != -1) {
                            fos.write(buff, 0, cnt);
                            // The total is checked after each write, so up to one buffer beyond
                            // maxSize may reach disk before the IOException.
                            totalSize += cnt;
                            if (totalSize > maxSize) {
                                throw new IOException("Zip file is too large to unzip!");
                            }
                        }
                        zis.closeEntry();
                    }

                    // Counted after the file is written, so the file that exceeds maxFiles is
                    // already on disk. Directory entries are not counted.
                    if (++numFiles > maxFiles) {
                        throw new IOException("Zip file has too many files to unzip!");
                    }

                    if (setPerms) {
                        byte[] extra = nextEntry.getExtra();
                        if (extra != null && extra.length > 0) {
                            boolean success = true;
                            // Bits use the layout setMinimalPermission writes: 0x04 read, 0x02
                            // write, 0x01 execute. Passing false as ownerOnly grants each one to
                            // all users. Rights are only added, never removed.
                            if ((extra[0] & 0x04) != 0) {
                                success &= entryPath.toFile().setReadable(true, false);
                            }
                            if ((extra[0] & 0x02) != 0) {
                                success &= entryPath.toFile().setWritable(true, false);
                            }
                            if ((extra[0] & 0x01) != 0) {
                                success &= entryPath.toFile().setExecutable(true, false);
                            }
                            if (!success) {
                                Log.warning("Failed to update permissions for " + entryPath);
                            }
                        }
                    }
                }
            }
        }
    }

    private static Path getUnzippedFile(Path outDir, String entryName)
    throws IOException
    {
        Path entryPath = outDir.resolve(entryName).normalize().toAbsolutePath();
        // Path.startsWith compares whole name elements, so "/out2/x" is not taken as inside
        // "/out".
        if (entryPath.startsWith(outDir)) {
            return entryPath;
        }
        throw new IOException("Attempting to expand outside of expansion directory! "
                        + "Expanded path '" + entryPath + "' is outside of expansion root '" + outDir + "'");
    }

    public static void zipDirectory(File zipFile, File directory, ICanceler monitor)
    throws IOException
    {
        // Entry names are relative to the directory itself, so its own name is not part of them.
        // Empty directories produce no entries.
        doRunZip(zipFile, (zipStream) -> addZipDirectory(zipStream, directory, directory.toPath(), monitor));
    }

    private static void addZipDirectory(ZipOutputStream zipStream, File directory, Path root, ICanceler monitor)
    throws IOException
    {
        // listFiles returns null when the path is not a readable directory. Nothing is added then.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        else {
            byte[] buff = new byte[1000];
            for (File file: files) {
                if (monitor.isCanceled()) {
                    throw new CancellationException();
                }
                if (file.isDirectory()) {
                    addZipDirectory(zipStream, file, root, monitor);
                } else {
                    String zipPath = root.relativize(file.toPath()).toString();
                    zipFile(zipStream, buff, file, zipPath, monitor);
                }
            }
        }
    }

    public static void zipFiles(File zippath, List<? extends ZipFileGroup> groups, ICanceler monitor)
    throws IOException
    {
        doRunZip(zippath, out -> doZipFileGroups(zippath, groups, monitor, out));
    }

    /**
     * Zip file groups to zip file.
     * Utility method to add files to zip; relativize all file paths
     * in parent folder of zip file. Expand directories -- caller is
     * required to pass list of actual files to add, not just directories!
     * @param zippath the zip file to create
     * @param groups list of file groups to add to zip file
     * @param monitor the file operation monitor
     * @throws IOException {@code zipFiles}
     */
    public static void zipArchiveFiles(File zippath, List<? extends ZipFileGroup> groups, ICanceler monitor)
    throws IOException
    {
        zipFiles(zippath, groups, monitor);
    }

    // out is closed by the caller
    private static void doZipFileGroups(File zippath, List<? extends ZipFileGroup> groups, ICanceler monitor,
        ZipOutputStream out)
    {
        byte[] buff = new byte[BUFFER_SIZE];
        // Null groups are skipped. A group's zip path, when present, prefixes every entry followed
        // by "/".
        for (ZipFileGroup group: groups) {
            if (group == null) {
                continue;
            }
            String groupZipPath = "";
            if (TextUtils.hasContent(group.getZipPath())) {
                groupZipPath = group.getZipPath() + "/";
            }
            for (Map.Entry<File, String> entry: group.getEntries().entrySet()) {
                File file = entry.getKey();
                // A missing file is skipped and any other failure but a cancel is logged, so one bad
                // file does not stop the remaining entries.
                try {
                    zipFile(out, buff, file, groupZipPath + entry.getValue(), monitor);
                } catch (FileNotFoundException nfe) {
                    // file not found, skip over this one...
                } catch (CancellationException e) {
                    throw e;
                } catch (Throwable t) {
                    Log.error("Error adding file " + file + " to " + zippath, t);
                }
            }
       }
    }

    /**
     * A null target creates nothing. An existing file at the target is overwritten.
     */
    private static void doRunZip(File zipFile, ThrowableConsumer<ZipOutputStream, IOException> consumer)
    throws IOException
    {
        if (zipFile == null) {
            return;
        }
        // Closing the stream finishes the archive. A CancellationException is swallowed here, so a
        // cancelled run returns normally and leaves an archive holding the entries written before
        // the cancel.
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            consumer.accept(zipStream);
        } catch (CancellationException e) {
            // ignore
        } catch (IOException e) {
            throw e;
        }
    }

    private static void zipFile(ZipOutputStream zipStream, byte[] buff, File file, String path, ICanceler monitor)
    throws IOException, FileNotFoundException
    {
        ZipEntry zipEnt = new ZipEntry(path);

        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            // The entry's local header is written by putNextEntry, so it follows the file being
            // opened and its permissions being set.
            setMinimalPermission(file, zipEnt);
            zipStream.putNextEntry(zipEnt);
            int cnt;
            while (true) {
                // Polled before each buffer so a cancel takes effect within one read of a large
                // file.
                if (monitor.isCanceled()) {
                    throw new CancellationException();
                }
                cnt = is.read(buff);
                if (cnt == -1) {
                    break;
                }
                zipStream.write(buff, 0, cnt);
            }
        }
        zipStream.closeEntry();
    }

    /**
     * Stores the file's access rights as a single extra byte, in the layout the unzip methods read
     * back when setPerms is true.
     */
    private static void setMinimalPermission(File file, ZipEntry zipEnt)
    {
        byte[] extra = new byte[1];
        extra[0] = 0;
        if (file.canRead()) {
            extra[0] |= 0x04;
        }
        if (file.canWrite()) {
            extra[0] |= 0x02;
        }
        if (file.canExecute()) {
            extra[0] |= 0x01;
        }
        zipEnt.setExtra(extra);
    }

}
