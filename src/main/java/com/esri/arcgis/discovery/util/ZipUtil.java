package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Zip helpers. */
public class ZipUtil {

    /** Extracts every entry of the zip file into destDir; entries that would land outside it are refused. */
    public static void unzip(String zip, String destDir) throws IOException {
        // The destination is normalized once, so each normalized entry path is compared with it by
        // whole name elements: with /tmp/out, the entry ../x resolves to /tmp/x and is refused,
        // and /tmp/outer would not count as inside.
        Path dest = Path.of(destDir).toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Path.of(zip)))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    // Entries extracted before the refused one stay in place.
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parents are created here too, because an archive need not list directory
                    // entries; existing files are replaced.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry, because ZipInputStream reports end of stream
                    // at each entry's end.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
