/*
 * One test a command, each run through SigningKeysTool.run as main runs it, with a fixed Clock and
 * a typed-in passphrase. The pair that generate makes is shared by the tests of check and
 * check-file, so the RSA work is done once.
 */
package io.obronia.tools.signingkeystool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests of generate, check and check-file as the command line runs them. */
final class SigningKeysToolTest {

    /** The fixed time of every run that needs no other. */
    static final Clock CLOCK = Clock.fixed(Instant.parse("2026-12-16T10:00:00Z"), ZoneOffset.UTC);
    /** The user ID of the keys that the tests make. */
    static final String USER_ID = "Example Releases <releases@example.com>";
    /** The passphrase typed for the keys that the tests make. */
    static final Passphrase TYPED = confirm -> "correct horse".toCharArray();
    /** A passphrase source for runs that must stop before anything is typed. */
    static final Passphrase NEVER = confirm -> fail("the passphrase was asked for");

    /** The folder of the pair that generate makes. */
    @TempDir
    static Path keys;
    /** What that generate run returned and printed. */
    static Result generated;

    /** What one run returned and printed. */
    static final class Result {
        int code;
        String out;
        String err;
    }

    /** Runs the command line as main does, with the given clock and passphrase. */
    static Result run(Clock clock, Passphrase passphrase, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Result result = new Result();
        result.code = SigningKeysTool.run(args, new PrintStream(out, true), new PrintStream(err, true),
                clock, passphrase);
        result.out = new String(out.toByteArray(), StandardCharsets.UTF_8);
        result.err = new String(err.toByteArray(), StandardCharsets.UTF_8);
        return result;
    }

    /** Fails unless only the owner may read and write the file, where POSIX permissions exist. */
    static void assertOwnerOnly(Path file) throws IOException {
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            assertEquals("rw-------",
                    PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        }
    }

    /** Makes the pair that the tests of check and check-file read. */
    @BeforeAll
    static void generatePair() {
        generated = run(CLOCK, TYPED, "generate", "--name", "releases", "--uid", USER_ID,
                "--dir", keys.toString(), "--bits", "3072");
    }

    /** generate writes both files, the secret one owner-only, and unlocks what it wrote. */
    @Test
    void generateWritesAnOwnerOnlySecretFileAndAPublicFile() throws IOException {
        assertEquals(0, generated.code, generated.err);
        Path secret = keys.resolve("releases-openpgp-secret.asc");
        assertTrue(Files.exists(keys.resolve("releases-openpgp-public.asc")));
        assertOwnerOnly(secret);
        assertTrue(generated.out.contains("User ID:     " + USER_ID), generated.out);
        assertTrue(generated.out.contains("unlocked"), generated.out);
    }

    /** check unlocks the pair, and a wrong passphrase fails naming the secret file. */
    @Test
    void checkUnlocksThePairAndRefusesAWrongPassphrase() {
        Result good = run(CLOCK, TYPED, "check", "--name", "releases", "--dir", keys.toString());
        assertEquals(0, good.code, good.err);
        assertTrue(good.out.contains("unlocked"), good.out);

        Result wrong = run(CLOCK, confirm -> "wrong".toCharArray(),
                "check", "--name", "releases", "--dir", keys.toString());
        assertEquals(1, wrong.code);
        assertTrue(wrong.err.contains("releases-openpgp-secret.asc"), wrong.err);
    }

    /** check-file passes a public file with no secret key beside it. */
    @Test
    void checkFilePassesThePublicFileAlone() {
        Result result = run(CLOCK, NEVER, "check-file",
                keys.resolve("releases-openpgp-public.asc").toString());
        assertEquals(0, result.code, result.err);
        assertTrue(result.out.contains("Secret key:  no secret key"), result.out);
    }

    /** A refused --uid stops with exit code 2 before a passphrase is asked or a file written. */
    @Test
    void aRefusedUserIdIsAUsageErrorAndWritesNothing(@TempDir Path empty) throws IOException {
        Result result = run(CLOCK, NEVER, "generate", "--name", "releases", "--uid", "releases",
                "--dir", empty.toString(), "--bits", "3072");
        assertEquals(2, result.code);
        assertTrue(result.err.contains("usage:"), result.err);
        try (Stream<Path> files = Files.list(empty)) {
            assertFalse(files.findAny().isPresent());
        }
    }
}
