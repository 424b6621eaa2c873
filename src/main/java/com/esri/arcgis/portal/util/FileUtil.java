/*
 * Wraps java.nio file operations behind string paths: reading and writing whole files, copying and
 * deleting folder trees, moving, and path checks. Writing and copying create missing folders, and
 * an overwrite flag decides what happens to existing files.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** File helpers; text is UTF-8. */
public class FileUtil {

    public static String readFileAsString(String path) throws IOException {
        // Files.readString decodes UTF-8 and throws on malformed bytes.
        return Files.readString(Path.of(path));
    }

    /** Writes the text, creating the folders; an existing file is replaced only when overwrite is set. */
    public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
        Path file = Path.of(path);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        if (overwrite) {
            // Without options, the file is created or truncated.
            Files.writeString(file, text);
        } else {
            // With CREATE_NEW, the write throws FileAlreadyExistsException when the file exists.
            Files.writeString(file, text, StandardOpenOption.CREATE_NEW);
        }
    }

    /** Copies the folder's tree into dest; existing files are replaced only when overwrite is set, else kept. */
    public static void copyDir(String src, String dest, boolean overwrite) throws IOException {
        Path from = Path.of(src);
        Path to = Path.of(dest);
        List<Path> paths;
        // The walk is collected and closed before copying. Files.walk lists each folder before its
        // children, so every target folder exists before its files are copied.
        try (Stream<Path> walk = Files.walk(from)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path path : paths) {
            Path target = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else if (overwrite) {
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            } else if (!Files.exists(target)) {
                Files.copy(path, target);
            }
        }
    }

    public static void copyFile(String src, String dest, boolean overwrite) throws IOException {
        com.esri.arcgis.discovery.util.FileUtil.copyFile(src, dest, overwrite);
    }

    /** Deletes the folder and all it holds; true when it is gone. */
    public static boolean deleteDir(String dir) {
        Path root = Path.of(dir);
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when it is deleted. Failed single deletes are ignored and show only in the
                // final check.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                return false;
            }
        }
        // A folder that never existed counts as deleted, so the result is true.
        return !Files.exists(root);
    }

    public static void renameTo(String src, String dest) throws IOException {
        // Files.move without options throws when dest already exists.
        Files.move(Path.of(src), Path.of(dest));
    }

    public static boolean canWrite(String path) {
        return Files.isWritable(Path.of(path));
    }

    public static boolean isSameDir(File a, File b) throws IOException {
        // Canonical forms resolve links and . or .. parts, so two spellings of the same folder
        // compare equal.
        return a.getCanonicalFile().equals(b.getCanonicalFile());
    }

    public static String getNormalizedPath(String path) {
        // normalize only drops . parts and resolvable .. parts; for example, a/./b/../c gives a/c.
        // It does not touch the file system or make the path absolute.
        return Path.of(path).normalize().toString();
    }

    /** The class's resource of that name, or null when there is none (a blank name names none). */
    public static InputStream getFileResourceAsStream(Class<?> cls, String name) {
        // Relative names are looked up beside the class's package; names starting with / are
        // looked up from the class path root.
        return name == null || name.isEmpty() ? null : cls.getResourceAsStream(name);
    }
}
