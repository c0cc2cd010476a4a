/*
 * Manages a named pair of ASCII-armored OpenPGP key files in one folder. generate makes an RSA key
 * through OpenPgp, writes the secret file owner-only and then the public file, and finally runs
 * check on what it just wrote. check requires the public file and only optionally the secret file;
 * when both exist, it demands equal fingerprints and proves the secret key with a test signature.
 * report then rejects revoked or expired keys and builds a Report, while checkFile does the same
 * for any single file without the pairing step. The injected Clock supplies both the creation time
 * and the "now" used for expiry.
 */
package io.obronia.tools.signingkeystool;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles the key files for OpenPGP signatures. Two files in the folder:
 * <ul>
 *   <li>{@code <name>-openpgp-secret.asc} — secret key, to sign with</li>
 *   <li>{@code <name>-openpgp-public.asc} — public key, to verify with</li>
 * </ul>
 */
final class OpenPgpFiles {

    /** The RSA length used when the user does not give one. */
    static final int DEFAULT_BITS = 4096;

    /** The lengths we allow from the user. */
    static final int[] ALLOWED_BITS = {3072, 4096};

    /** A user id of the form "Name <local@domain>". */
    private static final Pattern USER_ID =
            Pattern.compile("[^<>\\p{Cntrl}]*[^<>\\s\\p{Cntrl}] <[^<>\\s@]+@[^<>\\s@]+>");

    /** A fixed string that we sign and then verify. */
    private static final byte[] TEST_MESSAGE =
            "signing-keys check".getBytes(StandardCharsets.UTF_8);

    /**
     * Multiplying by this long constant widens the int day count, so large --days values cannot
     * overflow int. For example, 365 days becomes 31,536,000 seconds of validity.
     */
    private static final long SECONDS_PER_DAY = 24 * 60 * 60;

    private final Path folder;
    private final String name;
    private final PrintStream err;
    /**
     * The only time source: a fixed Clock makes both the created timestamp and the expiry verdicts
     * repeatable.
     */
    private final Clock clock;

    OpenPgpFiles(Path folder, String name, PrintStream err, Clock clock) {
        this.folder = folder;
        this.name = name;
        this.err = err;
        this.clock = clock;
    }

    /** The public key file. */
    Path publicFile() {
        // The path is rebuilt from folder and name on every call. Generate, check and
        // requireNoFiles therefore always agree on the file names.
        return folder.resolve(name + "-openpgp-public.asc");
    }

    /** The secret key file. */
    Path secretFile() {
        return folder.resolve(name + "-openpgp-secret.asc");
    }

    /** Whether the length is one we allow. */
    static boolean isAllowedBits(int bits) {
        // Only the exact lengths in ALLOWED_BITS pass, so 2048 or 3000 return false.
        for (int allowed : ALLOWED_BITS) {
            if (allowed == bits) {
                return true;
            }
        }
        return false;
    }

    /** Stops a user id that is missing, longer than 256 characters or not of the form "Name <email>". */
    static void requireUserId(String uid) throws UsageException {
        if (uid == null || uid.length() > 256 || !USER_ID.matcher(uid).matches()) {
            throw new UsageException("--uid '" + uid + "' is not allowed. Give it as \"Name <email>\","
                    + " such as \"Example Releases <releases@example.com>\".");
        }
    }

    /** Stops if a key would be replaced without --force. */
    void requireNoFiles(boolean force) throws FailException {
        if (force) {
            return;
        }
        // Either file alone blocks the run, so a half-written pair from an earlier failure also
        // needs --force.
        for (Path file : new Path[] {publicFile(), secretFile()}) {
            if (Files.exists(file)) {
                throw new FailException(file + " already exists. Use --force to replace it."
                        + " Anything signed with the old key stops verifying once the new public"
                        + " key is in place.");
            }
        }
    }

    /** Makes a new key and writes both files. */
    Report generate(int bits, int days, String userId, char[] passphrase, boolean force)
            throws FailException {
        // The existing-file check runs before key generation, so a refusal costs no RSA work.
        requireNoFiles(force);
        // The creation time is in epoch seconds. Validity is given relative to it, so expiry is
        // created plus days times 86,400.
        long created = clock.instant().getEpochSecond();
        OpenPgp.Generated made;
        try {
            made = OpenPgp.generate(bits, userId, created, days * SECONDS_PER_DAY, passphrase,
                    new SecureRandom());
        } catch (GeneralSecurityException e) {
            throw new FailException("Could not make the OpenPGP key: " + e, e);
        }
        try {
            Files.createDirectories(folder);
            // The secret file is written first. Files.write with default options creates or
            // truncates the public file, which is how --force overwrites it.
            KeyFiles.writeOwnerOnly(secretFile(), made.secretArmored, err);
            Files.write(publicFile(), made.publicArmored.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new FailException("Could not write the OpenPGP key in " + folder + ": " + e, e);
        }
        // This re-reads the files from disk to prove the written pair round-trips. unlockAndTest
        // zeroes the array it gets, so the lambda hands over a clone; otherwise the caller's
        // passphrase would be wiped.
        return check(confirm -> passphrase.clone());
    }

    /** Checks the key files: they match and work together, the key is usable, and how long it is good for. */
    Report check(Passphrase passphrase) throws FailException {
        Path publicFile = publicFile();
        // Only the public file is mandatory; a folder holding just the public key still passes
        // with Secret.ABSENT.
        if (!Files.exists(publicFile)) {
            throw new FailException("Missing " + publicFile
                    + ". The public key file must be there.");
        }
        OpenPgp.Key publicKey = read(publicFile);
        if (publicKey.isSecret()) {
            throw new FailException(publicFile
                    + " holds a secret key. Keep secret keys out of the public file.");
        }

        Secret secret = Secret.ABSENT;
        Path secretFile = secretFile();
        if (Files.exists(secretFile)) {
            OpenPgp.Key secretKey = read(secretFile);
            if (!secretKey.isSecret()) {
                throw new FailException(secretFile + " holds a public key, not a secret key.");
            }
            // Byte-wise fingerprint equality ties the two files to the same key before any
            // passphrase is asked for.
            if (!Arrays.equals(secretKey.fingerprint(), publicKey.fingerprint())) {
                throw new FailException(secretFile + " is for key " + secretKey.fingerprintHex()
                        + ", but " + publicFile + " is for key " + publicKey.fingerprintHex() + ".");
            }
            secret = unlockAndTest(secretKey, secretFile, passphrase);
        }
        return report(publicKey, publicFile, secret);
    }

    /**
     * Checks one key file without the key-pair match of {@link #check}. A secret key in the file
     * is unlocked and tested.
     */
    Report checkFile(Path file, Passphrase passphrase) throws FailException {
        OpenPgp.Key key = read(file);
        // Public-only files skip the passphrase entirely and report ABSENT.
        Secret secret = key.isSecret() ? unlockAndTest(key, file, passphrase) : Secret.ABSENT;
        return report(key, file, secret);
    }

    /**
     * Unlocks the secret key and checks the result with a test signature: signs a fixed string
     * and verifies it with the matching public key, so both the stored numbers and the
     * passphrase are proved in one go. Returns {@link Secret#NOT_DECRYPTED} if no passphrase
     * is given.
     */
    private Secret unlockAndTest(OpenPgp.Key key, Path file, Passphrase passphrase)
            throws FailException {
        // A null result means no passphrase is available. That is not treated as an error, so the
        // key is simply left untried.
        char[] chars = passphrase.get(false);
        if (chars == null) {
            return Secret.NOT_DECRYPTED;
        }
        try {
            PrivateKey privateKey;
            try {
                privateKey = key.unlock(chars);
            } catch (FailException e) {
                // The error is rewrapped only to prefix the file path, so the user sees which file
                // failed to unlock.
                throw new FailException(file + ": " + e.getMessage(), e);
            }
            // Signing with the unlocked private key and verifying with the same Key's public part
            // catches a wrong passphrase that still decrypts, or a corrupted private value, in one
            // step.
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey);
            signer.update(TEST_MESSAGE);
            byte[] signature = signer.sign();
            Signature checker = Signature.getInstance("SHA256withRSA");
            checker.initVerify(key.publicKey());
            checker.update(TEST_MESSAGE);
            if (!checker.verify(signature)) {
                throw new FailException(file
                        + ": the secret key does not sign what the public key verifies.");
            }
            return Secret.PAIR_OK;
        } catch (GeneralSecurityException e) {
            throw new FailException("Could not sign and verify a test string with " + file + ": " + e, e);
        } finally {
            // The passphrase is zeroed on every path, including unlock failure and a failed
            // verify.
            Arrays.fill(chars, '\0');
        }
    }

    /** Builds the report and checks that the key is neither revoked nor expired. */
    private Report report(OpenPgp.Key key, Path file, Secret secret) throws FailException {
        // Revocation is checked before expiry, so a key that is both revoked and expired reports
        // as revoked.
        if (key.revoked) {
            throw new FailException("The key " + key.fingerprintHex() + " in " + file
                    + " has been revoked.");
        }
        Instant expires = null;
        long daysLeft = 0;
        // A validSeconds of zero means the key never expires: expires stays null and daysLeft
        // stays 0.
        if (key.validSeconds != 0) {
            expires = Instant.ofEpochSecond(key.created + key.validSeconds);
            Instant now = clock.instant();
            // When now equals expires exactly, the key still passes, with 0 days left.
            if (now.isAfter(expires)) {
                throw new FailException("The key expired on " + KeyFiles.date(expires) + " ("
                        + file + "). Extend it with gpg --quick-set-expire, or generate a new key.");
            }
            long millisLeft = Duration.between(now, expires).toMillis();
            long day = 24L * 60 * 60 * 1000;
            // This is ceiling division. For example, 36 hours left is 129,600,000 ms, and
            // (129,600,000 + 86,399,999) / 86,400,000 gives 2 days.
            daysLeft = (millisLeft + day - 1) / day;
        }
        return new Report(key, expires, daysLeft, secret);
    }

    /** Reads a key file, making sure the format and the content are what they should be. */
    private static OpenPgp.Key read(Path file) throws FailException {
        String text;
        try {
            // Armored text is ASCII, so decoding as UTF-8 leaves it unchanged. Stray non-ASCII
            // bytes then fail in dearmor rather than here.
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FailException("Cannot read " + file + ": " + e, e);
        }
        OpenPgp.Armored armored;
        try {
            armored = OpenPgp.dearmor(text);
        } catch (IllegalArgumentException e) {
            throw new FailException(file + " is not an ASCII-armored OpenPGP key: "
                    + e.getMessage(), e);
        }
        // Both block types are accepted here; check and checkFile decide afterwards whether a
        // public or secret key is the right fit for the file.
        if (!armored.type.equals(OpenPgp.PUBLIC_BLOCK)
                && !armored.type.equals(OpenPgp.SECRET_BLOCK)) {
            throw new FailException(file + " holds a " + armored.type + ", not an OpenPGP key.");
        }
        try {
            // Parse failures are rewrapped so that every message names the offending file.
            return OpenPgp.read(armored.data);
        } catch (FailException e) {
            throw new FailException(file + " is not a key this tool can check: "
                    + e.getMessage(), e);
        }
    }

    /** Whether the secret key could be tested, and how it went. */
    enum Secret {
        /** There is no secret key. */
        ABSENT,
        /** No passphrase was given, so the key was not tried. */
        NOT_DECRYPTED,
        /** The secret key was unlocked and successfully signed a fixed string. */
        PAIR_OK
    }

    /** What the check found. */
    static final class Report {
        final int bits;
        final String fingerprint;
        final String keyId;
        final List<String> userIds;
        /** When the key was made. */
        final Instant created;
        /** When the key expires; null means it never expires. */
        final Instant expires;
        /** Days until expiry, rounded up. */
        final long daysLeft;
        final Secret secret;

        Report(OpenPgp.Key key, Instant expires, long daysLeft, Secret secret) {
            this.bits = key.bits();
            this.fingerprint = key.fingerprintHex();
            this.keyId = key.keyId();
            this.userIds = key.userIds;
            this.created = Instant.ofEpochSecond(key.created);
            this.expires = expires;
            this.daysLeft = daysLeft;
            this.secret = secret;
        }

        /**
         * Day 30 counts as soon, and keys with no expiry are never flagged.
         */
        boolean expiresSoon() {
            return expires != null && daysLeft <= 30;
        }
    }
}
