/*
 * copyFile creates missing parent folders first. Without overwrite, an existing target throws
 * FileAlreadyExistsException; a bare file name has no parent and is copied into the working
 * directory.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public class FileUtil {

    /** Copies a file, creating the target's folders; an existing target is replaced only when overwrite is set. */
    public static void copyFile(String src, String dest, boolean overwrite) throws IOException {
        Path target = Path.of(dest);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        if (overwrite) {
            Files.copy(Path.of(src), target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(Path.of(src), target);
        }
    }
}
