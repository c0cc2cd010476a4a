/*
 * Tests of the rules that generate, check and check-file rest on, driven through OpenPgpFiles and,
 * for the expiry warning, SigningKeysTool.run, always with a fixed Clock. Under src/test/resources
 * lies one key made by GnuPG (gpg-openpgp-public.asc and gpg-openpgp-secret.asc, passphrase
 * "fixture passphrase", created 2026-01-01 12:00 UTC, expiring 2027-01-01 12:00 UTC) and the same
 * key with its revocation (gpg-revoked-openpgp-public.asc). They carry what generate never writes:
 * old-format packets, S2K with SHA-1 and AES-128, a SHA-512 self-signature.
 */
package io.obronia.tools.signingkeystool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Tests of reading, pairing, expiry, damage and --force. */
final class OpenPgpFilesTest {

    /** The folder of the keys made by GnuPG. */
    static final Path GPG = Paths.get("src", "test", "resources");
    /** The fingerprint that gpg printed for its key. */
    static final String GPG_FINGERPRINT = "C1F59D9A58D720934E68409B3ED50D1DF994B43A";
    /** No passphrase available, as at a run without a terminal. */
    static final Passphrase NO_PASSPHRASE = confirm -> null;

    /** A pair made by this tool without --days, in the folder made. */
    @TempDir
    static Path made;
    /** The fingerprint of that pair, as generate reported it. */
    static String madeFingerprint;

    /** A fresh folder for each test. */
    @TempDir
    Path dir;

    /** Makes the pair in made. */
    @BeforeAll
    static void makePair() throws FailException {
        madeFingerprint = files(made, "made", SigningKeysToolTest.CLOCK).generate(3072, 0,
                SigningKeysToolTest.USER_ID, "made".toCharArray(), false).fingerprint;
    }

    /** The named pair in the folder, checked at the clock's time. */
    static OpenPgpFiles files(Path folder, String name, Clock clock) {
        return new OpenPgpFiles(folder, name, System.err, clock);
    }

    /** A clock fixed at the instant. */
    static Clock at(String instant) {
        return Clock.fixed(Instant.parse(instant), ZoneOffset.UTC);
    }

    /** The message of the FailException that the call must throw. */
    static String failure(Executable call) {
        return assertThrows(FailException.class, call).getMessage();
    }

    /** GnuPG's key reads with the values gpg printed, and its secret key unlocks. */
    @Test
    void aKeyMadeByGnuPgReadsAsGpgPrintedIt() throws FailException {
        OpenPgpFiles files = files(GPG, "gpg", at("2026-06-01T00:00:00Z"));
        OpenPgpFiles.Report report = files.checkFile(GPG.resolve("gpg-openpgp-public.asc"),
                SigningKeysToolTest.NEVER);
        assertEquals(GPG_FINGERPRINT, report.fingerprint);
        assertEquals(Arrays.asList("Fixture Signer <fixture@example.org>"), report.userIds);
        assertEquals("2027-01-01", KeyFiles.date(report.expires));

        OpenPgpFiles.Report secret = files.checkFile(GPG.resolve("gpg-openpgp-secret.asc"),
                confirm -> "fixture passphrase".toCharArray());
        assertEquals(OpenPgpFiles.Secret.PAIR_OK, secret.secret);
    }

    /** A key with a verified revocation signature fails. */
    @Test
    void aRevokedKeyIsRefused() {
        String message = failure(() -> files(GPG, "gpg", at("2026-06-01T00:00:00Z"))
                .checkFile(GPG.resolve("gpg-revoked-openpgp-public.asc"), NO_PASSPHRASE));
        assertTrue(message.contains("has been revoked"), message);
    }

    /** Past the expiry a key fails; within 30 days it warns; without --days it never expires. */
    @Test
    void expiry() throws FailException {
        String expired = failure(() -> files(GPG, "gpg", at("2027-01-02T00:00:00Z"))
                .check(NO_PASSPHRASE));
        assertTrue(expired.contains("expired on 2027-01-01"), expired);

        // Day 30 before the expiry counts as soon: a warning, and the run still passes.
        SigningKeysToolTest.Result soon = SigningKeysToolTest.run(at("2026-12-02T12:00:00Z"),
                NO_PASSPHRASE, "check", "--name", "gpg", "--dir", GPG.toString());
        assertEquals(0, soon.code, soon.err);
        assertTrue(soon.err.contains("expires in 30 days, on 2027-01-01"), soon.err);
        assertFalse(files(GPG, "gpg", at("2026-12-01T12:00:00Z")).check(NO_PASSPHRASE)
                .expiresSoon());

        OpenPgpFiles.Report never = files(made, "made", at("2100-01-01T00:00:00Z"))
                .check(NO_PASSPHRASE);
        assertNull(never.expires);
        assertFalse(never.expiresSoon());
    }

    /** The two files must hold the public and the secret part of one key; the secret is optional. */
    @Test
    void pairing() throws IOException, FailException {
        Files.copy(GPG.resolve("gpg-openpgp-public.asc"), dir.resolve("mixed-openpgp-public.asc"));
        Files.copy(made.resolve("made-openpgp-secret.asc"), dir.resolve("mixed-openpgp-secret.asc"));
        String mixed = failure(() -> files(dir, "mixed", SigningKeysToolTest.CLOCK)
                .check(SigningKeysToolTest.NEVER));
        assertTrue(mixed.contains(GPG_FINGERPRINT) && mixed.contains(madeFingerprint), mixed);

        Files.copy(GPG.resolve("gpg-openpgp-secret.asc"), dir.resolve("secret-openpgp-public.asc"));
        String secret = failure(() -> files(dir, "secret", SigningKeysToolTest.CLOCK)
                .check(SigningKeysToolTest.NEVER));
        assertTrue(secret.contains("holds a secret key"), secret);

        String missing = failure(() -> files(dir, "missing", SigningKeysToolTest.CLOCK)
                .check(SigningKeysToolTest.NEVER));
        assertTrue(missing.startsWith("Missing "), missing);

        Files.copy(GPG.resolve("gpg-openpgp-public.asc"), dir.resolve("alone-openpgp-public.asc"));
        assertEquals(OpenPgpFiles.Secret.ABSENT, files(dir, "alone", SigningKeysToolTest.CLOCK)
                .check(SigningKeysToolTest.NEVER).secret);
    }

    /** A changed, cut or unarmored file fails with its own reason. */
    @Test
    void damage() throws IOException {
        String[] lines = new String(Files.readAllBytes(GPG.resolve("gpg-openpgp-public.asc")),
                StandardCharsets.US_ASCII).split("\n");
        OpenPgpFiles files = files(dir, "gpg", SigningKeysToolTest.CLOCK);

        StringBuilder changed = new StringBuilder(String.join("\n", lines));
        int at = lines[0].length() + 1 + lines[1].length() + 1 + 10;
        changed.setCharAt(at, changed.charAt(at) == 'A' ? 'B' : 'A');
        Path changedFile = Files.write(dir.resolve("changed.asc"),
                changed.toString().getBytes(StandardCharsets.US_ASCII));
        String crc = failure(() -> files.checkFile(changedFile, NO_PASSPHRASE));
        assertTrue(crc.contains("CRC-24"), crc);

        String cut = String.join("\n", Arrays.copyOf(lines, 4)) + "\n" + lines[lines.length - 1];
        Path cutFile = Files.write(dir.resolve("cut.asc"), cut.getBytes(StandardCharsets.US_ASCII));
        String truncated = failure(() -> files.checkFile(cutFile, NO_PASSPHRASE));
        assertTrue(truncated.contains("truncated"), truncated);

        Path plain = Files.write(dir.resolve("plain.asc"),
                "not a key".getBytes(StandardCharsets.US_ASCII));
        String noArmor = failure(() -> files.checkFile(plain, NO_PASSPHRASE));
        assertTrue(noArmor.contains("is not an ASCII-armored OpenPGP key"), noArmor);
    }

    /** An existing pair is refused before any prompt and kept, and --force replaces it. */
    @Test
    void forceReplacesAPairAndNothingElseDoes() throws IOException {
        Path publicFile = Files.copy(GPG.resolve("gpg-openpgp-public.asc"),
                dir.resolve("gpg-openpgp-public.asc"));
        Path secretFile = Files.copy(GPG.resolve("gpg-openpgp-secret.asc"),
                dir.resolve("gpg-openpgp-secret.asc"));
        byte[] oldPublic = Files.readAllBytes(publicFile);
        byte[] oldSecret = Files.readAllBytes(secretFile);
        String[] generate = {"generate", "--name", "gpg", "--uid", SigningKeysToolTest.USER_ID,
                "--dir", dir.toString(), "--bits", "3072"};

        SigningKeysToolTest.Result refused = SigningKeysToolTest.run(SigningKeysToolTest.CLOCK,
                SigningKeysToolTest.NEVER, generate);
        assertEquals(1, refused.code);
        assertTrue(refused.err.contains("already exists"), refused.err);
        assertArrayEquals(oldPublic, Files.readAllBytes(publicFile));
        assertArrayEquals(oldSecret, Files.readAllBytes(secretFile));

        String[] force = Arrays.copyOf(generate, generate.length + 1);
        force[generate.length] = "--force";
        SigningKeysToolTest.Result replaced = SigningKeysToolTest.run(SigningKeysToolTest.CLOCK,
                SigningKeysToolTest.TYPED, force);
        assertEquals(0, replaced.code, replaced.err);
        assertFalse(replaced.out.contains(GPG_FINGERPRINT), replaced.out);
        assertTrue(replaced.out.contains("unlocked"), replaced.out);
        SigningKeysToolTest.assertOwnerOnly(secretFile);
    }
}
