/*
 * Exercises FileUtils inside a fresh JUnit temporary directory per test. The tests cover path
 * resolution with '~' and relative forms, text, key-value and properties files, tree copying,
 * listing, visiting and deleting, and globs, unique names and extensions. Each test first builds
 * its files with java.nio and then checks the FileUtils results, mostly as sets of paths relative
 * to the temporary directory.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {
	@TempDir
	Path dir;

	@Test
	void pathsResolveAgainstTheWorkingDirectoryAndTheHome() {
		Path home = Path.of(System.getProperty("user.home"));
		// A leading '~/' is expected to resolve against user.home instead of the base directory,
		// while a '~' elsewhere in a name stays literal.
		assertEquals(home.resolve("x"), FileUtils.resolve(dir, "~/x"));
		assertEquals(home.toFile(), FileUtils.createCliFile("~"));
		assertEquals(dir.resolve("rel"), FileUtils.resolve(dir, "rel"));
		// An absolute argument ignores the base directory.
		assertEquals(Path.of("/abs"), FileUtils.resolve(dir, "/abs"));
		assertEquals(dir.resolve("a~"), FileUtils.resolve(dir, "a~"));
		assertEquals(Optional.of(Path.of("b")), FileUtils.tryRelativise(dir, dir.resolve("b")));

		// Going from /a/b to /a/c/d.txt climbs one level and then descends, joined with the given
		// separator; a parent gives '..' and the same directory gives '.'.
		assertEquals("../c/d.txt", FileUtils.getRelativePath(new File("/a/b"), new File("/a/c/d.txt"), "/"));
		assertEquals("..", FileUtils.getRelativePath(new File("/a/b"), new File("/a"), "/"));
		assertEquals(".", FileUtils.getRelativePath(new File("/a"), new File("/a"), "/"));
		// The parent comes first: a path two levels down counts as a child, and the reverse order
		// does not.
		assertTrue(FileUtils.isChildDirectory(dir.toFile(), dir.resolve("x/y").toFile()));
		assertFalse(FileUtils.isChildDirectory(dir.resolve("x").toFile(), dir.toFile()));
	}

	@Test
	void contentsLinesKeyValuesAndProperties() throws Exception {
		File text = dir.resolve("text.txt").toFile();
		// The é checks that the text survives a round trip through UTF-8.
		FileUtils.writeFileContents(text, "héllo");
		assertEquals("héllo", new String(FileUtils.readFileContents(text, "UTF-8")));
		FileUtils.writeLines(text, List.of("a", "b"));
		FileUtils.appendLinesToFile(text, List.of("c"));
		assertEquals(List.of("a", "b", "c"), FileUtils.readLines(text, StandardCharsets.UTF_8));

		// The input mixes a comment, a key and value with spaces, a line without '=', a repeated
		// key and an escaped tab. The map keeps the last value of k and turns the escape into a
		// real tab.
		File keyValues = Files.writeString(dir.resolve("kv"), "# comment\nk = v\nnot a pair\nk=w\ntab=a\\tb\n").toFile();
		assertEquals(Map.of("k", "w", "tab", "a\tb"), FileUtils.readKeyValueMap(keyValues));
		// The list form keeps every pair in file order, duplicates included, and reads through a
		// URL.
		List<String[]> list = FileUtils.readKeyValueList(keyValues.toURI().toURL());
		assertEquals(List.of("k=v", "k=w", "tab=a\tb"), list.stream().map(kv -> kv[0] + "=" + kv[1]).collect(Collectors.toList()));

		File props = dir.resolve("p.properties").toFile();
		Properties p = new Properties();
		p.setProperty("a", "1");
		// writeProperties is expected to fail while the target file does not exist, and to succeed
		// once it has been created.
		assertThrows(FileNotFoundException.class, () -> FileUtils.writeProperties(p, props));
		Files.createFile(props.toPath());
		FileUtils.writeProperties(p, props);
		assertEquals("1", FileUtils.readProperties(props).getProperty("a"));
	}

	@Test
	void copyingListingVisitingAndDeletingTrees() throws Exception {
		Path from = Files.createDirectories(dir.resolve("from/sub"));
		Files.writeString(from.resolve("keep.txt"), "k");
		Files.writeString(from.resolve("skip.tmp"), "s");
		Files.writeString(dir.resolve("from/top.txt"), "top");
		File src = dir.resolve("from").toFile();

		// The filter drops names ending in .tmp, so only keep.txt and top.txt arrive, placed
		// directly under the target.
		FileUtils.copyTree(src, dir.resolve("to").toFile(), f -> !f.getName().endsWith(".tmp"));
		assertEquals(Set.of("to/sub/keep.txt", "to/top.txt"), relative(FileUtils.listFilesInTree(dir.resolve("to").toFile(), false, null)));
		// A null filter copies everything, the .tmp file included.
		FileUtils.copyTreeNoParent(src, dir.resolve("flat").toFile(), null);
		assertTrue(Files.exists(dir.resolve("flat/sub/skip.tmp")));
		// Copying a tree onto itself must throw; any exception type passes.
		assertThrows(Exception.class, () -> FileUtils.copyTree(src, src, null));
		FileUtils.copyFile(dir.resolve("from/top.txt").toFile(), dir.resolve("copy.txt").toFile());
		assertEquals("top", Files.readString(dir.resolve("copy.txt")));
		// With the flag set, the listing also holds the directories, the root included.
		assertEquals(Set.of("from", "from/sub", "from/sub/keep.txt", "from/sub/skip.tmp", "from/top.txt"),
				relative(FileUtils.listFilesInTree(src, true, null)));
		assertEquals(3, FileUtils.getFileSize(dir.resolve("from/top.txt").toFile()));
		// A missing file reports size 0 instead of failing.
		assertEquals(0, FileUtils.getFileSize(dir.resolve("none").toFile()));

		List<String> visits = new ArrayList<>();
		FileUtils.accept(src, new IFileVisitor() {
			@Override
			public boolean enterDirectory(File d) {
				visits.add("enter " + d.getName());
				// Returning false for sub asks accept to skip its children; the checks below
				// expect that sub is then neither visited inside nor exited.
				return !d.getName().equals("sub");
			}

			@Override
			public void visitFile(File file) {
				visits.add("file " + file.getName());
			}

			@Override
			public void exitDirectory(File d) {
				visits.add("exit " + d.getName());
			}
		});
		// The order among siblings depends on the file system listing, so only membership is
		// checked.
		assertTrue(visits.containsAll(List.of("enter from", "enter sub", "file top.txt", "exit from")), visits.toString());
		assertFalse(visits.contains("exit sub") || visits.contains("file keep.txt"), visits.toString());

		// Empties the directory but keeps it, unlike deleteDirectoryAndContents below.
		FileUtils.deleteDirectoryContents(src);
		assertArrayEquals(new String[0], src.list());
		FileUtils.deleteDirectoryAndContents(dir.resolve("to").toFile());
		assertFalse(Files.exists(dir.resolve("to")));
	}

	@Test
	void globsNamesAndExtensions() throws Exception {
		Files.createDirectories(dir.resolve("a/b"));
		Files.writeString(dir.resolve("a/one.txt"), "");
		Files.writeString(dir.resolve("a/b/two.txt"), "");
		// At depth 2 only a/one.txt is found. The depth 3 call below also reaches a/b/two.txt, and
		// its *.md pattern matches nothing.
		assertEquals(Set.of("a/one.txt"), relative(FileUtils.findMatchingFiles(dir.toFile(), "*.txt", 2).toArray(new File[0])));
		assertEquals(2, FileUtils.findMatchingFiles(dir.toFile(), 3, "*.txt", "*.md").size());
		// A pattern without a prefix works like one with 'glob:'; the second check fails only
		// because one.txt is not under b.
		assertTrue(FileUtils.matchesGlob(dir.resolve("a/b/two.txt").toFile(), "**/b/*.txt"));
		assertFalse(FileUtils.matchesGlob(dir.resolve("a/one.txt").toFile(), "glob:**/b/*.txt"));

		// 'a' already exists in the temporary directory, so the first free name is a_2.
		assertEquals("a_2", FileUtils.getUniqueFileName(dir.toFile(), "a"));
		// Taken names compare without case: proj and proj_2 are taken, so Proj_3 is returned,
		// keeping the given case.
		assertEquals("Proj_3", FileUtils.getUniqueFileName("Proj", Set.of("proj", "proj_2")));
		// one.txt exists in a, so the suffix goes before the extension.
		assertEquals("one_2.txt", FileUtils.getUniqueFileName("one", "txt", dir.resolve("a").toFile()));
		// A leading dot alone is no extension, and only the last extension counts: gz from
		// a.tar.gz, null when there is none.
		assertEquals(".bashrc", FileUtils.stripExtension(".bashrc"));
		assertEquals("gz", FileUtils.getExtension("a.tar.gz"));
		assertNull(FileUtils.getExtension("noext"));
		assertEquals(new File("d/a.tar.zip"), FileUtils.replaceFileExtension(new File("d/a.tar.gz"), "zip"));
		// Returns the first candidate directory that holds the name: dir has no b, but a does.
		assertEquals(dir.resolve("a/b").toFile(), FileUtils.locate(List.of(dir.toFile(), dir.resolve("a").toFile()), "b"));
		// Among several names, the first one present wins: x is missing and one.txt exists.
		assertEquals(dir.resolve("a/one.txt").toFile(), FileUtils.locate(dir.resolve("a").toFile(), new String[] { "x", "one.txt" }));
	}

	/**
	 * Makes paths relative to the temporary directory, as a set, so listing order does not matter.
	 */
	private Set<String> relative(File[] files) {
		return Arrays.stream(files).map(f -> dir.relativize(f.toPath()).toString()).collect(Collectors.toSet());
	}
}
