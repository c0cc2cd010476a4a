/*
 * Small helpers for key files: writing a secret file that only its owner may read, and the day
 * that messages and reports show for a time.
 */
package io.obronia.tools.signingkeystool;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Set;

/** Helpers for writing key files and showing their dates. */
final class KeyFiles {

    /** rw-------: the owner may read and write, nobody else anything. */
    private static final Set<PosixFilePermission> OWNER_ONLY =
            PosixFilePermissions.fromString("rw-------");

    /** Holds only static helpers, so it is never instantiated. */
    private KeyFiles() {
    }

    /**
     * Writes the ASCII text to the file so that only its owner may read and write it. The
     * permissions are narrowed before the text is written, also when an existing file is replaced.
     * Where the file system has no POSIX permissions, the file is written all the same and a
     * warning naming it goes to err.
     */
    static void writeOwnerOnly(Path file, String text, PrintStream err) throws IOException {
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            if (Files.exists(file)) {
                Files.setPosixFilePermissions(file, OWNER_ONLY);
            } else {
                Files.createFile(file, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
            }
        } else {
            err.println("signing-keys: warning: this file system has no POSIX permissions, so "
                    + file + " may be readable by others. Keep it private.");
        }
        Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** The day of the instant as yyyy-MM-dd in UTC. */
    static String date(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC).toLocalDate().toString();
    }
}
