package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.StreamUtils;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.java.utils.thread.PelnelioThreadFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

/**
 * Helpers for locating, locking and filling in the data directories shared between daemon processes.
 */
public final class DaemonUtils {

    public static final String RUNNING_FILE_NAME = ".running";
    public static final String VERSION_FILE_NAME = ".version";
    public static final String LOCK_FILE_NAME = ".lock";

    public static final String PROP_PORT_NUMBER = "port_number";
    public static final String PROP_PROCESS_ID = "process_id";

    private static Stream<Path> dataDirIterate(Path parent, ISlcDaemon creator) throws IOException {
        // The stream holds an open directory handle and must be closed. Both callers use
        // try-with-resources.
        return Files.list(parent)
                .filter(p -> p.getFileName().toString().startsWith(creator.daemonName())
                        && Files.isDirectory(p))
                .sorted((Path x, Path y) -> x.getFileName().toString()
                        .compareTo(y.getFileName().toString()));
    }

    /**
     * Search for a data-directory that may be being used by another Jar.
     * <p>This method will search for a .running file that may currently point to an existing process, OR a {@code .running} that just has an empty file, waiting for something to fill it in.</p>
     *
     * @param creator    the daemon creator that has information on how daemons and folders are named/located
     * @param ourVersion our version to search for and who we may ignore if found
     * @param logger     logging runtime
     * @return a search result
     * @throws IOException if any issues occurred whilst reading... ya know, shared data
     */
    public static DaemonSearchResult searchForMatchingOrAwaiting(ISlcDaemon creator,
                                                                 DaemonVersionInfo ourVersion,
                                                                 IInfoTracer logger) throws IOException {
        logger.daemonLog(() -> "Searching for matching/awaiting files for " + creator.daemonName() +
                (ourVersion != null ? " using version matching" : " ignoring versions"));
        Path parent = creator.location();
        if (!Files.isDirectory(parent)) {
            logger.daemonLog(() -> "Creator location " + creator.location() + " not even a directory.");
            return DaemonSearchResult.Nothing.INSTANCE;
        }

        // store all data directories that are in an awaiting state -- an empty .running file
        List<DataDirectoryStatus> awaitingData = new ArrayList<>();

        // the first complete .running file found
        DataDirectoryStatus existingDaemon = null;

        try (Stream<Path> dirs = dataDirIterate(parent, creator)) {

            // The first awaiting directory or the first live complete one ends the scan, so
            // awaitingData never holds more than one entry. Directories that check as empty have
            // just been cleaned or have no .running file, and are skipped.
            for (var dataDirectory : StreamUtils.iterableOf(dirs)) {


                Optional<DataDirectoryStatus> status = checkDataDirectory(dataDirectory, ourVersion, true, logger);

                if (status.isPresent()) {
                    var stat = status.get();
                    if (stat.runningFileStatus().isAwaiting()) {
                        logger.daemonLog(() -> "Found awaiting file: " + stat.runningFile());
                        awaitingData.add(stat);

                        // if we got an awaiting, we are done.
                        break;
                    } else {
                        // A present status that is neither awaiting nor carrying shared data is
                        // skipped. This happens, for example, when the .running file vanished
                        // between the existence check and the read.
                        if (stat.sharedData().isPresent()) {
                            var shared = stat.sharedData().get();
                            logger.daemonLog(() -> "Found a complete .running file: " + stat.runningFile() + "[ pid: " + shared.processId() + " ]");
                            existingDaemon = stat;
                            break;
                        }
                    }
                }
            }
        }

        if (existingDaemon != null) {
            assert existingDaemon.sharedData().isPresent() : "Detected an existing daemon but did not properly check shared data availability.";
            return new DaemonSearchResult.AcceptableDaemon(existingDaemon.sharedData().get());
        } else {
            if (!awaitingData.isEmpty()) {
                return new DaemonSearchResult.AwaitingFiles(Collections.unmodifiableList(awaitingData));
            }
            logger.daemonLog(() -> "No running daemons, no awaiting files. Nothing of any substance found");
            return DaemonSearchResult.Nothing.INSTANCE;
        }
    }

    /**
     * Reuses a data directory without a .running file, or creates a new one, and places an empty (awaiting) .running file in it.
     *
     * @param creator the daemon creator that has information on how daemons and folders are named/located
     * @param logger  logging runtime
     * @return the data directory holding the awaiting .running file
     * @throws IOException if directories or files could not be created
     */
    public static Path ensureCreatedNewAwaitingDataDirectory(ISlcDaemon creator, IInfoTracer logger) throws IOException {
        try {
            // Another process may create the location between the check and the call. The
            // exception is tolerated as long as something exists there afterwards.
            if (!Files.exists(creator.location())) {
                Files.createDirectories(creator.location());
            }
        } catch (FileAlreadyExistsException e) {
            if (!Files.exists(creator.location())) {
                throw new IOException("Creation of directory failed, but subsequent check shows it does not exist: " + e.getMessage(), e);
            }
        }

        try (Stream<Path> dirs = dataDirIterate(creator.location(), creator)) {
            for (var dataDirectory : StreamUtils.iterableOf(dirs)) {

                var runningFileExpected = dataDirectory.resolve(RUNNING_FILE_NAME);

                // The absence of .running is tested under the directory's .lock. This way two
                // processes cannot both claim the same unused directory.
                try (DataDirLock lock = acquireLock(dataDirectory.resolve(LOCK_FILE_NAME), logger)) {
                    if (!Files.exists(runningFileExpected)) {
                        // Removes a leftover .version before the empty .running marks the
                        // directory as awaiting. Checkers must not see an old version paired with
                        // the new claim.
                        cleanDataFolder(dataDirectory, logger);
                        Files.createFile(runningFileExpected);
                        logger.daemonLog(() -> "Reusing an old data directory: " + dataDirectory);
                        return dataDirectory;
                    }
                }
            }
        }


        // nothing was found? create a new folder
        var newDataFolder = creator.newFolder();
        try {
            // createDirectory, unlike createDirectories, fails when the folder already exists.
            // Only one process creates a given new folder; the loser ends up in the catch below.
            Files.createDirectory(newDataFolder);
            Path runningFile = newDataFolder.resolve(RUNNING_FILE_NAME);
            Files.createFile(runningFile);
            logger.daemonLog(() -> "Created a new data directory at " + newDataFolder);
        } catch (FileAlreadyExistsException e) {
            // do nothing -- this is fine; we'll just take over.
            logger.daemonLog(() -> "Another process beat us to creating " + newDataFolder);
        }

        return newDataFolder;
    }

    /**
     * Checks a data directory status based on an input criteria.
     * <p>This method WILL CLEANUP any .running files that have a dead process id.</p>
     *
     * @param dataDir       the data directory to be looked at
     * @param ourInfo       our own daemon info whose criteria must match
     * @param checkVersions if true (and ourInfo is given), the .version file must match ourInfo
     * @param logger        the logging framework
     * @return an optional {@link DataDirectoryStatus}
     * @throws IOException any IO Exceptions during reading are encountered
     */
    public static Optional<DataDirectoryStatus> checkDataDirectory(Path dataDir,
                                                                   DaemonVersionInfo ourInfo,
                                                                   boolean checkVersions,
                                                                   IInfoTracer logger)
            throws IOException {
        if (Files.isRegularFile(dataDir)) {
            throw new IllegalArgumentException("Expecting data directory but got a file: " + dataDir);
        }

        logger.daemonLog(() -> "Checking data directory status of " + dataDir);

        Path runningFile = dataDir.resolve(RUNNING_FILE_NAME);
        if (!Files.exists(runningFile)) {
            logger.daemonLog(() -> "No .running file at " + runningFile);
            return Optional.empty();
        }
        RunningFileRead possibleFile = readRunningFile(runningFile);
        // Only a corrupted file is cleaned. Awaiting and no-file states, where the file vanished
        // after the exists check, are reported with no shared data.
        if (possibleFile instanceof RunningFileRead.EmptyStates) {
            if (possibleFile == RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE) {
                logger.daemonLog(() -> "Invalid .running file, so cleanup operation is occurring in " + dataDir);
                // After this cleanup the directory has no .running file, so
                // ensureCreatedNewAwaitingDataDirectory can reuse it.
                Files.delete(runningFile);
                Files.deleteIfExists(dataDir.resolve(VERSION_FILE_NAME));
                return Optional.empty();
            }
            logger.daemonLog(() -> "Awaiting or otherwise unknown .running file at " + dataDir);
            return Optional.of(new DataDirectoryStatus(null, possibleFile, dataDir));
        }
        assert possibleFile instanceof RunningFileRead.ProperFile : "Controlled interface RunningFileRead had an unaccounted for type added -- " + possibleFile.getClass().getName();
        SlcDaemonSharedData loadedShared = ((RunningFileRead.ProperFile) possibleFile).sharedData();

        Path versionFile = loadedShared.versionFile();
        // A filled .running file without a .version cannot be version-checked. Removing it returns
        // the directory to the reusable state.
        if (!Files.exists(versionFile)) {
            logger.daemonLog(() -> "valid .running file with no .version at " + loadedShared.dataFolder());
            Files.delete(runningFile);
            return Optional.empty();
        }
        // When ourInfo is null or checkVersions is false, a filled .running file is reported
        // without a version check, while its process is alive.
        if (ourInfo != null && checkVersions) {
            DaemonVersionInfo.VersionComparison sameVersion = ourInfo.strictVersionCompare(versionFile);
            switch (sameVersion) {
                case BROKEN -> {
                    logger.daemonLog(() -> "Broken .version file, performing cleanup operation in " + loadedShared.dataFolder());
                    Files.delete(versionFile);
                    Files.delete(runningFile);
                    return Optional.empty();
                }
                // A live daemon of another version is left untouched but is not reported. Its
                // files are removed only if its process is gone.
                case DIFFERENT -> {
                    cleanupIfNeeded(runningFile, versionFile, loadedShared, logger);
                    return Optional.empty();
                }
                case SAME -> {
                    // A matching version is reported only while its process is alive.
                    boolean hadToClean = cleanupIfNeeded(runningFile, versionFile, loadedShared, logger);
                    if (hadToClean) {
                        return Optional.empty();
                    }
                    return Optional.of(new DataDirectoryStatus(loadedShared, possibleFile, dataDir));
                }
                default -> throw new RuntimeException("Missing case statement: " + sameVersion);
            }
        } else {
            if (cleanupIfNeeded(runningFile, versionFile, loadedShared, logger)) {
                return Optional.empty();
            }
            logger.daemonLog(() -> "Data directory found at " + loadedShared.dataFolder());
            return Optional.of(new DataDirectoryStatus(loadedShared, possibleFile, dataDir));
        }
    }


    /**
     * Both pools use one daemon thread. Watchers never keep the JVM alive, and watch tasks of each
     * kind run one at a time.
     */
    private static final ExecutorService lockWatcherPool = Executors.newFixedThreadPool(1,
            PelnelioThreadFactory.withName("daemon-lock-watcher").setDaemon(true).create());

    private static final ExecutorService runningWatcherPool = Executors.newFixedThreadPool(1,
            PelnelioThreadFactory.withName("daemon-running-file-watcher").setDaemon(true).create());
    private static final int TOTAL_LOCK_ACQ_ATTEMPTS = 100;

    /**
     * Used both as the wait for an awaiting file to be filled and as the per-attempt wait for a
     * held lock.
     */
    private static final int TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S = 30;

    /**
     * Compares against the pid of the current JVM.
     */
    public static boolean isSharedDataOurs(SlcDaemonSharedData shared) {
        return shared.processId() == daemonProcessFunctions.currentProcessId();
    }

    /**
     * Performs an operation, but ONLY in case the pid in the .running file is not an active process.
     * <p>Does NOT do a version check.</p>
     * <p>This will not delete the data directory itself. It will ONLY delete the running file and .version file.</p>
     *
     * @param file     the .running file to check
     * @param versions the .version file to clean up
     * @param shared   the shared data read from the .running
     * @param logger   the logging framework
     * @return false if no cleanup occurred
     * @throws IOException if a file system operation was impacted during check
     */
    public static boolean cleanupIfNeeded(Path file,
                                          Path versions,
                                          SlcDaemonSharedData shared,
                                          IInfoTracer logger) throws IOException {
        // Files.delete throws if either file is absent. When the .version delete fails, the
        // .running file has already been removed.
        if (!daemonProcessFunctions.isProcessActive(shared.processId())) {
            logger.daemonLog(() -> "Data directory at " + shared.dataFolder() + " represents a non-running process, so it will be cleaned.");
            Files.delete(file);
            Files.delete(versions);
            return true;
        }
        return false;

    }

    /**
     * @return same as {@link DaemonUtils#cleanupIfNeeded(Path, Path, SlcDaemonSharedData, IInfoTracer)}
     * @throws IOException in case of issue during shared access
     */
    public static boolean cleanupIfNeeded(SlcDaemonSharedData shared, IInfoTracer logger) throws IOException {
        return cleanupIfNeeded(shared.runningFile(), shared.versionFile(), shared, logger);
    }

    /**
     * This method essentially cleans out running files or version files.
     * <p>This is only safe if called whilst .lock is held.</p>
     *
     * @param dataFolder the data folder to clean
     * @param logger     the logging framework
     * @throws IOException if a file could not be deleted
     */
    public static void cleanDataFolder(Path dataFolder, IInfoTracer logger) throws IOException {
        logger.daemonLog(() -> "Running a cleanup on data folder " + dataFolder);
        var possibleVersion = dataFolder.resolve(VERSION_FILE_NAME);
        // deleteIfExists makes this cleanup tolerant of files that are already gone.
        if (Files.deleteIfExists(possibleVersion)) {
            logger.daemonLog(() -> "Removed version file: " + possibleVersion);
        }
        var possibleRunning = dataFolder.resolve(RUNNING_FILE_NAME);
        if (Files.deleteIfExists(possibleRunning)) {
            logger.daemonLog(() -> "Removed running file: " + possibleRunning);
        }
    }


    public static RunningFileRead readRunningFile(Path sharedFile) {
        if (!Files.isRegularFile(sharedFile)) {
            return RunningFileRead.EmptyStates.NO_RUNNING_FILE;
        }

        long readPid;
        int readPort;
        try {
            Properties readProps = FileUtils.readProperties(sharedFile.toFile());
            // An empty .running file, as made by Files.createFile, parses to no properties and
            // means awaiting. A file holding only comment lines reads the same way.
            if (readProps.isEmpty()) {
                return RunningFileRead.EmptyStates.AWAITING_RUNNING_FILE;
            }
            if (!readProps.containsKey(PROP_PROCESS_ID) || !readProps.containsKey(PROP_PORT_NUMBER)) {
                // corrupted running file
                return RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE;
            }
            // For example, "process_id=4242" and "port_number=8080" give pid 4242 and port 8080. A
            // value that is not a number makes the file count as corrupted.
            readPid = Long.parseLong(readProps.getProperty(PROP_PROCESS_ID));
            readPort = Integer.parseInt(readProps.getProperty(PROP_PORT_NUMBER));
        } catch (NumberFormatException | IOException e) {
            Log.info("Issue interpreting shared file " + sharedFile + " due to " + e.getMessage(), e);
            return RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE;
        }
        // The data folder is taken as the .running file's parent directory.
        return new RunningFileRead.ProperFile(new SlcDaemonSharedData(readPort, readPid, sharedFile.getParent(), false));
    }

    /**
     * Writes our process id and port into an existing .running file and replaces the .version file, whilst holding the .lock.
     *
     * @param versioning    our daemon version, written to the .version file
     * @param dataDirectory the data directory holding the .running file
     * @param creator       the daemon creator
     * @param portNumber    the port our daemon listens on
     * @param logger        the logging framework
     * @return the written shared data, or empty if there was no data directory or .running file
     * @throws IOException if writing or locking fails
     */
    public static Optional<SlcDaemonSharedData> fillInRunning(DaemonVersionInfo versioning,
                                                              Path dataDirectory,
                                                              ISlcDaemon creator,
                                                              int portNumber,
                                                              IInfoTracer logger) throws IOException {
        if (!Files.exists(dataDirectory)) {
            logger.daemonLog(() -> "Cannot fill in .running file when data directory does not exist.");
            return Optional.empty();
        }
        if (Files.isRegularFile(dataDirectory)) {
            throw new IllegalArgumentException("Passed data folder points to a file: " + dataDirectory);
        }
        Properties props = new Properties();
        long pid = daemonProcessFunctions.currentProcessId();
        props.setProperty(PROP_PROCESS_ID, String.valueOf(pid));
        props.setProperty(PROP_PORT_NUMBER, String.valueOf(portNumber));
        Path lockFile = dataDirectory.resolve(LOCK_FILE_NAME);
        Path runningFile = dataDirectory.resolve(RUNNING_FILE_NAME);
        try (DataDirLock lock = acquireLock(lockFile, logger)) {
            logger.daemonLog(() -> "Acquired lock for writing out full .running file process id and port data: "
                    + runningFile + " pid " + pid + "port" + portNumber);
            // Only an existing, awaiting .running file is filled in. A directory cleaned in the
            // meantime is not brought back.
            if (!Files.isRegularFile(runningFile)) {
                logger.daemonLog(() -> "Nothing to do -- the .running file did NOT exist. " + runningFile);
                return Optional.empty();
            }
            // The .version is written before the .running contents, and both happen under the lock,
            // so a search that holds no lock never sees a filled .running without its .version.
            String versionFileContents = versioning.versionContent();
            Path versionFile = dataDirectory.resolve(VERSION_FILE_NAME);
            if (Files.exists(versionFile)) {
                Files.delete(versionFile);
            }
            FileUtils.writeFileContents(versionFile.toFile(), versionFileContents);
            // newOutputStream truncates the existing file. Its modification time changes, which is
            // what waitForRunningInternal watches for.
            try (OutputStream sharedStream = Files.newOutputStream(runningFile)) {
                props.store(sharedStream, "Autogenerated: do not manually edit, move, or remove! Basically don't touch.");
            }
            logger.daemonLog(() -> ".running file written out with pid and port info successfully: " + runningFile);
            return Optional.of(new SlcDaemonSharedData(portNumber, pid, dataDirectory, true));
        }
    }

    /**
     * Acquires a {@code .lock} file by creating it and writing our process id into it.
     * <p>If the lock exists, waits for its deletion; on timeout, a lock owned by a dead process (or holding no valid pid) is removed.</p>
     *
     * @param lockFile                 the .lock file to look for
     * @param totalAttempts            the total number of acquisition attempts before giving up
     * @param waitTimePerLockInSeconds how long to wait for an existing lock to be deleted
     * @param logger                   logging mechanism
     * @param testInject               optional hook run right before the lock creation attempt
     * @return AutoClosable lock so you don't forget to unlock lol
     * @throws IOException if this fails at retrieving a lock or cleanup fails in some manner
     */
    public static DataDirLock acquireLockInternal(Path lockFile,
                                                  int totalAttempts,
                                                  int waitTimePerLockInSeconds,
                                                  IInfoTracer logger,
                                                  Runnable testInject) throws IOException {
        int attemptsRemaining = totalAttempts;
        // BREAK CONDITION = lock acquired successfully
        while (true) {
            // A missing or non-directory parent fails immediately instead of using up attempts.
            if (!Files.isDirectory(lockFile.getParent())) {
                throw new LockFileAcquisitionException("Can not even try to acquire lock at " + lockFile + " as the parent directory " +
                        ((Files.exists(lockFile.getParent())) ? "is a file." : "doesn't exist."));
            }
            if (Files.exists(lockFile)) {
                // wait until it is not there.
                logger.daemonLog(() -> ".lock exists: " + lockFile + ". We will now wait...");

                WaitForLockFileDeletion theLockWatcher = new WaitForLockFileDeletion(lockFile);
                try {
                    Future<?> await = lockWatcherPool.submit(theLockWatcher);
                    await.get(waitTimePerLockInSeconds, TimeUnit.SECONDS);
                } catch (TimeoutException timeout) {

                    // some long operation happened, or this is deadlocked, so check whether the process id in the .lock is still active
                    // -- we CANNOT just delete it, as that could let several daemons start at once.
                    logger.daemonLog(() -> ".lock timeout -- checking if it is referring to a dead process: " + lockFile);
                    // Deletes the lock only when its recorded owner is no longer running or it
                    // holds no number. If the owner is still alive, this throws and the whole
                    // acquisition fails instead of retrying.
                    repairDeadLock(lockFile, waitTimePerLockInSeconds, logger);
                } catch (ExecutionException ex) {
                    throw new LockFileAcquisitionException(".lock file failed to be acquired due to unexpected issue during execution: " + ex.getMessage(), ex);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and the method goes on to the creation
                    // attempt. It does not abandon the acquisition.
                    logger.daemonLog(() -> "Unexpected thread interruption whilst waiting for lock file: " + lockFile);
                    Thread.currentThread().interrupt();
                } finally {
                    // Stops the spinning watcher task whether the wait ended, timed out or failed.
                    // lockWatcherPool has a single thread, so a task left spinning would hold up
                    // every later lock wait in this JVM.
                    theLockWatcher.stop = true;
                }
            }

            // Runs between the wait and the creation so a test can create competing locks inside
            // that window.
            if (testInject != null) {
                testInject.run();
            }

            try {
                // createFile is the atomic claim: exactly one process can create the file, and
                // every other one gets FileAlreadyExistsException. The pid is written only after
                // creation, so for a moment the lock exists but is empty.
                Files.createFile(lockFile);
                try (BufferedWriter lockWriter = Files.newBufferedWriter(lockFile, StandardCharsets.UTF_8)) {
                    // repairDeadLock reads this first line to decide whether a timed-out lock can
                    // be deleted.
                    lockWriter.append(String.valueOf(daemonProcessFunctions.currentProcessId())); // keep a record of the owning process id for stale lock detection
                }
                logger.daemonLog(() -> "Lock created: " + lockFile);


                return new DataDirLock(lockFile);

            } catch (FileAlreadyExistsException | AccessDeniedException e) {
                logger.daemonLog(() -> "Process contention with creating a new lock, so we will try again: "
                        + lockFile + ". We ran into " + e.getClass().getCanonicalName() + " with message " + e.getMessage());
                int remainingSnapshot = attemptsRemaining;
                logger.daemonLog(() -> "Lock not acquired: " + lockFile + ". Will try again. There are " + remainingSnapshot + " attempts remaining.");
                // The post-decrement is compared against zero, so only create failures are
                // counted. Time spent waiting for deletion never is. With totalAttempts = 100 the
                // exception comes on the 102nd failed creation, when the counter has already
                // reached -1.
                if (attemptsRemaining-- < 0) {
                    throw new LockFileAcquisitionException("Tried many too many times (" + totalAttempts + ") to acquire the .lock file and failed. Please ensure that this program has the correct privileges to write to this file, as well as read/write within the data folder.");
                }
            }
        }
    }

    private static void repairDeadLock(Path lockFile, int waitTimePerLockInSeconds, IInfoTracer logger) throws LockFileAcquisitionException {
        try(BufferedReader reader = Files.newBufferedReader(lockFile, StandardCharsets.UTF_8)) {
            String processIdMaybe = reader.readLine();
            try {
                long processId = Long.parseLong(processIdMaybe);
                if (daemonProcessFunctions.isProcessActive(processId)) {
                    // the owner is still alive, so the lock cannot be repaired
                    throw new LockFileAcquisitionException(".lock file may be stale -- no deletion attempt detected after " +
                            waitTimePerLockInSeconds +
                            " seconds, and it is still owned by a currently running process.");
                }
                // the owning process is no longer running, so the lock is stale
                logger.daemonLog(() -> "Repairing stale .lock at " + lockFile + " held by dead process " + processId);
                Files.delete(lockFile);
                // completely purge the lock
            } catch (NumberFormatException ex) {
                // not even a valid number: just repair and get on with it...
                logger.daemonLog(() -> ".lock at " + lockFile + " + doesn't even make sense. First line was not a number: " + processIdMaybe);
                Files.delete(lockFile);
            }
        } catch (IOException ex) {
            // A read failure caused by the lock disappearing means its owner released it.
            // Returning lets the caller's loop retry the creation. This also covers the delete
            // above finding the file already gone.
            if (Files.exists(lockFile)) {
                throw new LockFileAcquisitionException("Could not read .lock file at " + lockFile + " to determine deadness state due to " + ex.getMessage(), ex);
            }
            // otherwise -- all good :)
        }
    }

    private static final class WaitForLockFileDeletion implements Callable<Boolean> {
        private final Path lockFile;

        public WaitForLockFileDeletion(Path lockFile) {
            this.lockFile = lockFile;
        }

        @Override
        public Boolean call() throws Exception {
            // Busy-polls until the lock is gone or the caller sets stop.
            while (!stop && Files.exists(lockFile)) {
                Thread.onSpinWait();
            }
            // The result is true only when the lock was seen deleted before stop was set.
            return !stop;
        }
        volatile boolean stop = false;
    }

    /**
     * Checks a .running file to see if it represents a pending process that should be waited on, and if it is viable based on a daemon version.
     * @param awaitingFiles the awaiting files paths
     * @param ourVersion our daemon version to match against
     * @return what is found
     * @throws RunningFileWaitTimeExceededException if waiting failed due to an issue with thread execution
     * @throws IOException if the files could not be accessed
     */
    public static Optional<SlcDaemonSharedData> waitForRunning(List<Path> awaitingFiles,
                                                               DaemonVersionInfo ourVersion,
                                                               IInfoTracer logger) throws RunningFileWaitTimeExceededException, IOException {
        return waitForRunningInternal(awaitingFiles, ourVersion, TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S, logger);
    }

    public static Optional<SlcDaemonSharedData> waitForRunning(List<Path> awaitingFiles,
                                                               DaemonVersionInfo ourVersion,
                                                               int timeoutInSeconds,
                                                               IInfoTracer logger) throws RunningFileWaitTimeExceededException, IOException {
        // Only a negative timeout falls back to the default. Zero is passed through, so anything
        // not already modified times out at once.
        return waitForRunningInternal(awaitingFiles, ourVersion, (timeoutInSeconds < 0) ? TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S : timeoutInSeconds, logger);
    }

    /**
     * Acquires a {@code .lock} file with the default number of attempts and wait time.
     *
     * @param lockFile the lock file to "acquire" through File API Access
     * @param logger   the logging runtime
     * @return the held lock
     * @throws IOException if access is denied or other various serious conditions
     */
    public static DataDirLock acquireLock(Path lockFile,
                                          IInfoTracer logger) throws IOException {
        // Allows up to 100 creation attempts, with a wait of up to 30 seconds each time an
        // existing lock is found.
        return acquireLockInternal(lockFile, TOTAL_LOCK_ACQ_ATTEMPTS,  TOTAL_WAIT_FOR_AWAITING_FILE_FILLED_IN_S, logger, null);
    }

    public static Optional<SlcDaemonSharedData> waitForRunningInternal(List<Path> awaitingFiles,
                                                                       DaemonVersionInfo ourVersion,
                                                                       int timeoutInSeconds,
                                                                       IInfoTracer logger) throws RunningFileWaitTimeExceededException, IOException {
        for (Path running : awaitingFiles) {
            logger.daemonLog(() -> "Waiting for " + running + " to fill with contents.");
            // NOTE: running files are assumed to be in .lock protected data folders
            Path home = running.getParent();

            Path lockFile = home.resolve(LOCK_FILE_NAME);

            // The value stays -1 when the file was corrupted, missing or of another version. In
            // that case no wait happens and the next path is tried.
            long lastModifiedTsMs = -1; // -1 means the .running file was not in an awaiting state
            // get lock
            try (DataDirLock lock = acquireLock(lockFile, logger)) {
                // what state is the .running in?
                RunningFileRead result = readRunningFile(running);
                // With a null ourVersion, any filled .running file is accepted. An awaiting or
                // corrupted read has no connected daemon and never matches.
                if (checkDaemonVersion(ourVersion, result.connectedDaemon())) {
                    // this was fast :)
                    logger.daemonLog(() -> ".running file must have already been filled in: " + running);
                    return result.connectedDaemon();
                } else if (result.isAwaiting()) {
                    lastModifiedTsMs = Files.getLastModifiedTime(running).toMillis();

                }
            }
            // if it is an awaiting file, wait for it to be modified for only a certain amount of time
            if (lastModifiedTsMs != -1) {
                // SPIN WAIT until the file is modified again
                final long lastModifiedConst = lastModifiedTsMs;

                // Runs on the single-thread runningWatcherPool. A task still spinning from an
                // earlier directory delays this one, because each task polls until the timestamp
                // changes or the file becomes unreadable.
                Future<?> futureResult = runningWatcherPool.submit(() -> {
                    waitForRunningFileModification(running, lastModifiedConst);
                });
                try {
                    futureResult.get(timeoutInSeconds, TimeUnit.SECONDS);
                    // if we're here, see if we can re-acquire the lock and if it is now matching

                    logger.daemonLog(() -> ".running file at " + running + " detected modified! Checking for viability.");
                    RunningFileRead secondResult = null;
                    try (DataDirLock secondLock = acquireLock(lockFile, logger)) {
                        secondResult = readRunningFile(running);
                    }
                    // A modified file that is still awaiting, corrupted or of another version is
                    // not viable. The loop then moves on to the next path without cleaning this
                    // directory.
                    if (checkDaemonVersion(ourVersion, secondResult.connectedDaemon())) {
                        logger.daemonLog(() -> ".running file at " + running + " is viable!");
                        return secondResult.connectedDaemon();
                    }
                } catch (TimeoutException ex) {
                    logger.daemonLog(() -> "A .running file in awaiting state took more than " + timeoutInSeconds + " whilst waiting for a proper Daemon process to fill it with content.");
                    // Removing the .running file also ends the watcher task. Its next
                    // getLastModifiedTime call throws and completes the future exceptionally. That
                    // task is never cancelled on timeout and would otherwise keep the single
                    // watcher thread busy. A file filled in meanwhile has changed and ended it too,
                    // and is kept: it is checked again under the lock.
                    try (DataDirLock cleanLock = acquireLock(lockFile, logger)) {
                        if (readRunningFile(running).isAwaiting()) {
                            cleanDataFolder(home, logger);
                        }
                    }
                } catch (ExecutionException ex) {
                    throw new RunningFileWaitTimeExceededException("A .running file in awaiting state could not be waited for due to an issue with thread execution: " + ex.getMessage(), ex);
                } catch (InterruptedException ex) {
                    futureResult.cancel(true);
                    Thread.currentThread().interrupt();
                    continue; // go to the next folder
                }
            }
        }
        logger.daemonLog(() -> "No viable .running files found whilst waiting on all of " + awaitingFiles);
        return Optional.empty();
    }

    /**
     * Requires shared data. With ourVersion null the version is not compared at all; otherwise
     * only SAME is accepted.
     */
    private static boolean checkDaemonVersion(DaemonVersionInfo ourVersion, Optional<SlcDaemonSharedData> shared) {
        if (shared.isPresent()) {
            var data = shared.get();
            if ((ourVersion == null) || (ourVersion.strictVersionCompare(data.versionFile()) == DaemonVersionInfo.VersionComparison.SAME)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Closing deletes the .lock file. Files.delete throws if another process already removed it.
     */
    public static final class DataDirLock implements AutoCloseable {
        private final Path lockFile;

        private DataDirLock(Path lockFile) {
            this.lockFile = lockFile;
        }

        @Override
        public void close() throws IOException {
            Files.delete(lockFile);
        }
    }

    /**
     * Compares timestamps at millisecond resolution. The loop ends when the time changes or when
     * reading it fails, for example once the file has been deleted.
     */
    private static void waitForRunningFileModification(Path running, long lastModifiedTsMs) {
        try {
            long currentModifiedTsMs = lastModifiedTsMs;
            while (currentModifiedTsMs == lastModifiedTsMs && !Thread.currentThread().isInterrupted()) {
                Thread.onSpinWait();
                currentModifiedTsMs = Files.getLastModifiedTime(running).toMillis();
            }
        } catch (IOException ex) {
            // surfaces through the future as an ExecutionException
            throw new UncheckedIOException(ex.getMessage(), ex);
        }
    }

    public interface IDaemonProcessFunctions {
        long currentProcessId();

        boolean isProcessActive(long pid);
    }

    private enum DaemonProcessFunctions implements IDaemonProcessFunctions {

        INSTANCE;

        @Override
        public long currentProcessId() {
            return ProcessHandle.current().pid();
        }

        @Override
        public boolean isProcessActive(long pid) {
            // This only asks whether some process with this pid currently exists.
            return !ProcessHandle.of(pid).isEmpty();
        }
    }

    /**
     * Swapped only by the JUnit-guarded methods below, so tests can simulate live and dead owners.
     */
    private static IDaemonProcessFunctions daemonProcessFunctions = DaemonProcessFunctions.INSTANCE;

    /**
     * Returns the previous functions so a test can put them back.
     */
    public static IDaemonProcessFunctions mockOutProcessFunctions(IDaemonProcessFunctions newFunctions) {
        if (!RuntimeUtils.isJUnitRunning()) {
            throw new RuntimeException("Mocking out static functions is only allowed in JUnit tests. This should not be called in production code!");
        }
        var old = daemonProcessFunctions;
        daemonProcessFunctions = newFunctions;
        return old;
    }

    public static void mockRestoreProcessFunctions() {
        if (!RuntimeUtils.isJUnitRunning()) {
            throw new RuntimeException("Mocking out static functions is only allowed in JUnit tests. This should not be called in production code!");
        }
        daemonProcessFunctions = DaemonProcessFunctions.INSTANCE;
    }


}
