/*
 * Implements two launcher commands that work from files on disk: exporting logs into a zip, and
 * printing a version read from a changelog next to the launcher's code. Log export gathers the
 * core log from the user home and the .log files in a workspace metadata folder, then zips them by
 * bare file name. Version printing takes the first changelog line containing a dotted number. Both
 * report problems through the context and return an exit code instead of throwing, while sourceLoc
 * finds the folder holding the launcher's code.
 */
package slc.launcher.utils;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.HostUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.api.ICanceler;
import com.pelnelio.java.utils.zip.ZipFileGroup;
import com.pelnelio.java.utils.zip.ZipUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import slc.launcher.context.SlcCliContext;

public final class SlcCmdUtils
{
  public static final String UC_LOG_LOC = ".uc/uc.core.log";
  public static final String STUDIO_WORKSPACE_LOC = "SimplicityStudio/uc_workspace/";

  private SlcCmdUtils()
  {
    // Nothing to do here.
  }

  public static ISlcExitCode exportLogs(final SlcCliContext context, final String exportLogs)
  {

    final List<Path> logFiles = new ArrayList<>();
    final Path userHome = HostUtils.userHomeFile().toPath();

    final Path ucLog = userHome.resolve(UC_LOG_LOC);
    // A missing core log is skipped silently; only a regular file is added.
    if (Files.isRegularFile(ucLog))
    {
      logFiles.add(ucLog);
    }

    // Add logs that are in the workspace.
    Path eclipseWorkspaceLoc = userHome.resolve(STUDIO_WORKSPACE_LOC);
    // A workspace given in the args is resolved against the working directory and replaces the
    // default Studio workspace under the user home.
    if (TextUtils.hasContent(context.args().workspaceLoc))
    {
      eclipseWorkspaceLoc = context.resolvePath(context.args().workspaceLoc);
    }
    final Path eclipseLogFolder = eclipseWorkspaceLoc.resolve(".metadata/");
    try (final Stream<Path> files = Files.list(eclipseLogFolder);)
    {
      // Files.list reads only direct children, so logs in subfolders are not taken. If the folder
      // cannot be listed, an error is printed and export goes on with whatever else was found.
      files.filter(p -> p.getFileName().toString().endsWith(".log")).forEachOrdered(logFiles::add);
    }
    catch (final IOException e)
    {
      context.printErr("Failed to find application log files!", e);
    }
    // Neither source having any logs counts as success.
    if (logFiles.isEmpty())
    {
      context.print("No logs to export.");
      return SlcExitCodes.EXIT_OK;
    }

    // Entries take bare file names, dropping their source folders. Each group is based on its
    // log's root, so logs outside the user home, such as a -data workspace, are kept.
    final List<ZipFileGroup> zipGroups = new ArrayList<>();
    for (final Path logFile : logFiles)
    {
      final ZipFileGroup zipGroup = new ZipFileGroup(logFile.toAbsolutePath().getRoot().toFile(), "");
      zipGroup.addFile(logFile.toFile(), logFile.getFileName().toString());
      zipGroups.add(zipGroup);
    }
    // The argument names a folder, and the zip is always uc_log.zip inside it; for example, "out"
    // becomes the working directory's out/uc_log.zip.
    final Path exportPath = context.resolvePath(exportLogs).resolve("uc_log.zip");
    try
    {
      Files.createDirectories(exportPath.getParent());
      ZipUtils.zipFiles(exportPath.toFile(), zipGroups, ICanceler.NEVER_CANCEL);
    }
    catch (final IOException e)
    {
      context.printErr("Failed to export logs!", e);
      return SlcExitCodes.GENERAL_ERROR;
    }
    return SlcExitCodes.EXIT_OK;
  }

  public static ISlcExitCode printVersion(final SlcCliContext context)
  {
    final Path versionFile = sourceLoc().resolve("changelog");
    try
    {
      // asPredicate searches for the pattern anywhere in the line, so "Version 2.1 notes" matches
      // and the whole trimmed line is printed, not just the number.
      final Predicate<String> versionMatcher = Pattern.compile("\\d(?:\\.\\d)*").asPredicate();
      for (final String line : FileUtils.readLines(versionFile.toFile()))
      {
        final String trimmedLine = line.trim();
        if (versionMatcher.test(trimmedLine))
        {
          context.print(trimmedLine);
          return SlcExitCodes.EXIT_OK;
        }
      }
      context.printErr("Changelog file is incorrectly formatted. Cannot determine version.");
      return SlcExitCodes.INVALID_FORMAT;
    }
    catch (final IOException e)
    {
      context.printErr("Failed to read changelog", e);
      return SlcExitCodes.GENERAL_ERROR;
    }
  }

  public static Path sourceLoc()
  {
    try
    {
      // Takes the parent of the code source location, which is the folder holding the jar when run
      // from one.
      return Path.of(SlcCmdUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParent();
    }
    catch (final URISyntaxException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
