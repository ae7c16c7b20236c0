/*
 * Tests ZipUtils packing files into archives and unpacking them. The setup builds tree/base
 * holding an executable a.sh, sub/b.txt and the dot file sub/.cfg, with tree/outside.txt beside
 * base. File groups map files to entry names relative to a base folder, under an optional zip path
 * prefix. Zipping works through the groups or a whole folder and polls a canceler as it goes.
 * Unzipping can filter by folder, restore permissions, report each entry, and refuses archives
 * past count or size limits or with entries that leave the target folder.
 */
package com.pelnelio.java.utils.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.api.ICanceler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {
	@TempDir
	Path dir;
	private Path base;

	@BeforeEach
	void files() throws Exception {
		base = Files.createDirectories(dir.resolve("tree/base/sub"));
		Files.writeString(base.resolve("b.txt"), "bb");
		Files.writeString(base.resolve(".cfg"), "c");
		// base is created as tree/base/sub so the sub files can be written, then moved up to
		// tree/base.
		base = base.getParent();
		Files.writeString(base.resolve("a.sh"), "echo a");
		base.resolve("a.sh").toFile().setExecutable(true);
		Files.writeString(dir.resolve("tree/outside.txt"), "o");
	}

	@Test
	void fileGroupsZipWithRelativeNamesUnderTheirZipPath() throws Exception {
		// Only two entries survive, in the order added: b.txt as docs/sub/b.txt and a.sh under its
		// given name as docs/bin/run.sh. outside.txt lies outside the base folder, and the sub
		// directory adds no entry. In plain, the missing file is skipped and a null zip path gives
		// no prefix.
		ZipUtils.FileGroup group = new ZipUtils.FileGroup(base.toFile(), "docs");
		group.addFile(base.resolve("sub/b.txt").toString());
		group.addFile(dir.resolve("tree/outside.txt").toFile());
		group.addFile(base.resolve("a.sh").toFile(), "bin/run.sh");
		group.addFile(base.resolve("sub").toFile());
		ZipFileGroup plain = new ZipFileGroup(base.toFile(), null);
		plain.addFile(base.resolve("missing.txt").toFile());
		plain.addFile(base.resolve("a.sh").toFile());

		File zip = ZipUtils.zipArchiveFiles(dir.resolve("g.zip").toString(), List.of(group));
		assertEquals(List.of("docs/sub/b.txt", "docs/bin/run.sh"), names(zip));
		ZipUtils.zipFiles(dir.resolve("p.zip").toFile(), List.of(plain), ICanceler.NEVER_CANCEL);
		assertEquals(List.of("a.sh"), names(dir.resolve("p.zip").toFile()));
	}

	@Test
	void addingFilesWithAndWithoutDotFiles() {
		ZipFileGroup dots = new ZipFileGroup(base.toFile(), "");
		dots.addAllFiles(true);
		// addAllFiles(true) takes every file under base, dot files included, giving exactly 3
		// entries named relative to base with an empty prefix.
		assertTrue(dots.getEntries().containsValue("sub/.cfg"), dots.getEntries().toString());
		assertEquals(3, dots.getEntries().size());

		ZipFileGroup noDots = new ZipFileGroup(base.toFile(), "");
		// With false, a dot file is dropped even when passed by name.
		noDots.addFiles(false, base.resolve("sub/.cfg").toFile(), base.resolve("sub/b.txt").toFile());
		assertTrue(noDots.getEntries().values().stream().noneMatch(name -> name.startsWith("sub/.")),
				noDots.getEntries().toString());
		assertTrue(noDots.getEntries().containsValue("sub/b.txt"));
	}

	@Test
	void zippingADirectoryOrGroupsStopsWhenCanceled() throws Exception {
		File all = dir.resolve("all.zip").toFile();
		ZipUtils.zipDirectory(all, base.toFile(), ICanceler.NEVER_CANCEL);
		assertEquals(List.of(".cfg", "a.sh", "b.txt"), names(all).stream().map(n -> Path.of(n).getFileName().toString())
				.sorted().toList());

		AtomicInteger polls = new AtomicInteger();
		File part = dir.resolve("part.zip").toFile();
		// The canceler answers false on the first poll and true from the second on, so zipping
		// stops before all three files. Only "fewer than 3" is asserted, since the entry count
		// depends on where the polls fall.
		ZipUtils.zipDirectory(part, base.toFile(), () -> polls.incrementAndGet() > 1);
		assertTrue(names(part).size() < 3, names(part).toString());

		ZipFileGroup group = new ZipFileGroup(base.toFile(), null);
		group.addFiles(true, base.resolve("a.sh").toFile(), base.resolve("sub/b.txt").toFile());
		polls.set(0);
		// On the same pattern for groups, exactly a.sh, the first file added, is written before
		// the cancel takes hold.
		ZipUtils.zipFiles(part, List.of(group), () -> polls.incrementAndGet() > 1);
		assertEquals(List.of("a.sh"), names(part));
	}

	@Test
	void unzipAllOrNamedFoldersWithPermissionsAndCallback() throws Exception {
		File zip = dir.resolve("d.zip").toFile();
		ZipUtils.zipDirectory(zip, dir.resolve("tree").toFile(), ICanceler.NEVER_CANCEL);
		URL url = zip.toURI().toURL();

		List<String> seen = new ArrayList<>();
		// Only entries under the "base" folder are extracted, and true restores the executable bit
		// on a.sh. The callback gets each extracted name relative to the archive root, such as
		// base/sub/b.txt, and never outside.txt.
		ZipUtils.unzip(url, dir.resolve("out").toFile(), new String[] { "base" }, true, seen::add);
		assertTrue(Files.isExecutable(dir.resolve("out/base/a.sh")));
		assertEquals("bb", Files.readString(dir.resolve("out/base/sub/b.txt")));
		assertFalse(Files.exists(dir.resolve("out/outside.txt")));
		assertFalse(seen.contains("outside.txt"));
		assertTrue(seen.contains("base/sub/b.txt"), seen.toString());

		// The two-argument form extracts every entry, including outside.txt.
		ZipUtils.unzip(url, dir.resolve("every").toFile());
		assertTrue(Files.exists(dir.resolve("every/outside.txt")));
	}

	@Test
	void archivesPastTheLimitsOrLeavingTheFolderAreRefused() throws Exception {
		File zip = dir.resolve("d.zip").toFile();
		ZipUtils.zipDirectory(zip, base.toFile(), ICanceler.NEVER_CANCEL);
		URL url = zip.toURI().toURL();
		String many = assertThrows(IOException.class,
				() -> ZipUtils.unzip(url, dir.resolve("o1").toFile(), null, false, 2, 1000, s -> {})).getMessage();
		assertTrue(many.contains("too many files"), many);
		String large = assertThrows(IOException.class,
				() -> ZipUtils.unzip(url, dir.resolve("o2").toFile(), null, false, 10, 3, s -> {})).getMessage();
		assertTrue(large.contains("too large"), large);

		File evil = dir.resolve("evil.zip").toFile();
		// The "../" entry would land outside o3, so unzip must throw before writing escaped.txt
		// into dir.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(evil.toPath()))) {
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write('x');
			out.closeEntry();
		}
		assertThrows(IOException.class, () -> ZipUtils.unzip(evil.toURI().toURL(), dir.resolve("o3").toFile()));
		assertFalse(Files.exists(dir.resolve("escaped.txt")));
	}

	/**
	 * Entry names in archive order, for the order-sensitive assertions above.
	 */
	private static List<String> names(File zip) throws IOException {
		try (ZipFile file = new ZipFile(zip)) {
			return file.stream().map(ZipEntry::getName).toList();
		}
	}
}
