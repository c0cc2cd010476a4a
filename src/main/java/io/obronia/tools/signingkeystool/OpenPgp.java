/*
 * Reads, writes and protects version 4 OpenPGP RSA signing keys using only JDK primitives.
 * generate builds a self-certified key, protects the secret part and returns both armored blocks.
 * On input, text goes through dearmor, packets splits the bytes, and read parses the primary key.
 * read keeps only the user IDs, validity and revocation that come from signatures verifying
 * against the key itself, and Key.unlock then decrypts the secret part through unprotect and s2k.
 * Byte layouts come from small shared helpers (mpi, uint16, uint32, concat and the hash prefixes).
 * A key is signed and checked over the same byte sequence because certify and Sig.verify build it
 * from those same helpers.
 */
package io.obronia.tools.signingkeystool;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Self-contained OpenPGP (RFC 4880) support for version 4 RSA keys.
 *
 * <p>The packet format is implemented by hand and the cryptography uses only
 * the JDK (RSA signatures, SHA-256, SHA-1 for the key fingerprint, AES in CFB
 * mode for secret-key protection).
 *
 * <p>What is supported:
 * <ul>
 *   <li>algorithm RSA (public key algorithm id 1);</li>
 *   <li>packets: public key (6), secret key (5), user ID (13), signature (2),
 *       and the subkey packets (14/7) which end the primary key's part of
 *       the block;</li>
 *   <li>signatures: certifications (0x10 to 0x13) and key revocation (0x20),
 *       hash algorithms SHA-1/224/256/384/512 with PKCS#1 v1.5;</li>
 *   <li>secret parts: S2K usage 254 (simple, salted or iterated+salted S2K,
 *       AES-128/192/256 CFB + SHA-1 checksum), plus the unprotected usage 0;</li>
 *   <li>ASCII armor with CRC-24.</li>
 * </ul>
 *
 * <p>Other key algorithms, other key versions and other S2K variants are
 * rejected with a clear {@link FailException} instead of failing deep inside
 * the cipher stack.
 */
final class OpenPgp {

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private OpenPgp() {
    }

    // ---------------------------------------------------------------- constants

    /** Packet tags. */
    static final int TAG_SIGNATURE = 2;
    static final int TAG_SECRET_KEY = 5;
    static final int TAG_PUBLIC_KEY = 6;
    static final int TAG_SECRET_SUBKEY = 7;
    static final int TAG_USER_ID = 13;
    static final int TAG_PUBLIC_SUBKEY = 14;

    /**
     * The only public-key algorithm accepted, both in the key packet and in signatures; read and
     * Sig.parse reject or skip anything else.
     */
    static final int ALGO_RSA = 1;

    /**
     * OpenPGP hash algorithm ids. jdkSignatureName and digestName map exactly these five to JDK
     * names, and a signature using any other id never verifies here.
     */
    static final int HASH_SHA1 = 2;
    static final int HASH_SHA256 = 8;
    static final int HASH_SHA384 = 9;
    static final int HASH_SHA512 = 10;
    static final int HASH_SHA224 = 11;

    /**
     * Symmetric cipher ids accepted by unprotect, with key sizes of 16, 24 and 32 bytes; protect
     * always writes AES256.
     */
    static final int AES128 = 7;
    static final int AES192 = 8;
    static final int AES256 = 9;

    /**
     * certify always writes 0x13. read accepts any certification from 0x10 to 0x13 after a user
     * ID, and treats 0x20 as a key revocation only when it comes before the first user ID.
     */
    static final int SIG_POSITIVE_CERTIFICATION = 0x13;
    static final int SIG_KEY_REVOCATION = 0x20;

    // signature subpacket types
    static final int SUB_CREATION_TIME = 2;
    static final int SUB_KEY_EXPIRATION = 9;
    static final int SUB_ISSUER = 16;
    static final int SUB_PREFERRED_HASHES = 21;
    static final int SUB_KEY_FLAGS = 27;
    static final int SUB_ISSUER_FINGERPRINT = 33;

    /** Key usage flags: may certify and may sign. */
    static final int FLAGS_CERTIFY_AND_SIGN = 0x03;

    // S2K parameters written for newly protected keys: iterated and salted,
    // SHA-256, at the maximum iteration count of one coded octet.
    private static final int S2K_USAGE_SHA1 = 254;
    /**
     * Specifier 3 is what protect writes; unprotect also accepts 0 (no salt, hashed once) and 1
     * (salted, hashed once).
     */
    private static final int S2K_ITERATED_SALTED = 3;
    /**
     * Expands through s2kCount to (16 + 15) << (15 + 6) = 65011712 octets hashed per key-material
     * round.
     */
    private static final int S2K_CODED_COUNT = 0xFF;

    // ----------------------------------------------------------------- ASCII armor

    static final String PUBLIC_BLOCK = "PGP PUBLIC KEY BLOCK";
    static final String SECRET_BLOCK = "PGP PRIVATE KEY BLOCK";

    /**
     * Group 1 captures the block type, and the backreference makes the END line match that same
     * type. The lazy, DOTALL group 2 spans the body up to the first matching END line, which is
     * why only the first block is ever read.
     */
    private static final Pattern ARMOR = Pattern.compile(
            "-----BEGIN (PGP [A-Z ]+)-----\\r?\\n(.*?)\\r?\\n-----END \\1-----",
            Pattern.DOTALL);

    // ====================================================================== generate

    /** Result of {@link #generate generating} a key. */
    static final class Generated {
        final String publicArmored;
        final String secretArmored;

        Generated(String publicArmored, String secretArmored) {
            this.publicArmored = publicArmored;
            this.secretArmored = secretArmored;
        }
    }

    /**
     * Generates a complete version 4 RSA signing key: a master key with
     * certify+sign usage flags, SHA-256/384/512 as preferred hashes,
     * a certification on the user ID, and the secret part protected with
     * the passphrase (S2K usage 254, AES-256).
     *
     * @param bits        key size
     * @param userId      the user ID of the key (e.g. an email address)
     * @param created     creation time, seconds since the epoch
     * @param validSeconds validity period, seconds from creation; {@code 0} = never expires
     * @param passphrase  passphrase protecting the secret part
     */
    static Generated generate(int bits, String userId, long created,
                              long validSeconds, char[] passphrase,
                              SecureRandom random) throws GeneralSecurityException {
        // The generator's key size is the only size check; the modulus length is whatever the JDK
        // produces for bits.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, random);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();

        // The public body is built once and reused for the fingerprint, the certification hash and
        // both the public and secret packets, so all of them refer to identical bytes.
        byte[] publicBody = publicKeyBody(created, pub.getModulus(), pub.getPublicExponent());
        byte[] fingerprint = fingerprint(publicBody);
        byte[] uid = userId.getBytes(StandardCharsets.UTF_8);

        // Self-signature: certification over key + user ID, preferring SHA-512.
        ByteArrayOutputStream hashed = new ByteArrayOutputStream();
        subpacket(hashed, SUB_CREATION_TIME, uint32(created));
        // validSeconds passes through uint32, which keeps only its low 32 bits; 0 is written as is
        // and read back as never expiring.
        subpacket(hashed, SUB_KEY_EXPIRATION, uint32(validSeconds));
        subpacket(hashed, SUB_KEY_FLAGS, new byte[]{FLAGS_CERTIFY_AND_SIGN});
        subpacket(hashed, SUB_PREFERRED_HASHES,
                new byte[]{HASH_SHA512, HASH_SHA384, HASH_SHA256});
        // The issuer-fingerprint data is the key version octet 4 followed by the 20-byte SHA-1
        // fingerprint, 21 bytes in total.
        subpacket(hashed, SUB_ISSUER_FINGERPRINT,
                concat(new byte[]{4}, fingerprint)); // version + fingerprint
        ByteArrayOutputStream unhashed = new ByteArrayOutputStream();
        // The key ID is the last 8 of the 20 fingerprint bytes, the same bytes Key.keyId shows as
        // the last 16 hex digits. It sits in the unhashed area, which read skips without using.
        subpacket(unhashed, SUB_ISSUER,
                Arrays.copyOfRange(fingerprint, 12, 20)); // key ID

        byte[] signature = certify(priv, publicBody, uid,
                hashed.toByteArray(), unhashed.toByteArray());

        // The secret part: d, p, q, u — with p < q.
        BigInteger p = priv.getPrimeP();
        BigInteger q = priv.getPrimeQ();
        // OpenPGP stores u as p^-1 mod q with p < q. The JDK does not promise that order, so the
        // primes are swapped when needed before u is computed.
        if (p.compareTo(q) > 0) {
            BigInteger t = p;
            p = q;
            q = t;
        }
        BigInteger u = p.modInverse(q);
        byte[] plain = concat(mpi(priv.getPrivateExponent()), mpi(p), mpi(q), mpi(u));
        // A secret-key body is the full public body followed by the protected secret fields, so
        // read can split it at the end of the public MPIs.
        byte[] secretBody = concat(publicBody, protect(plain, passphrase, random));
        // The clear MPIs are zeroed once protect has encrypted them; only the encrypted copy stays
        // in secretBody.
        Arrays.fill(plain, (byte) 0);

        byte[] uidPacket = packet(TAG_USER_ID, uid);
        byte[] sigPacket = packet(TAG_SIGNATURE, signature);
        // The same user ID and signature packets go into both blocks, so the public and secret
        // blocks carry one identical certification.
        byte[] publicBlock = concat(
                packet(TAG_PUBLIC_KEY, publicBody), uidPacket, sigPacket);
        byte[] secretPacket = packet(TAG_SECRET_KEY, secretBody);
        byte[] secretBlock = concat(secretPacket, uidPacket, sigPacket);
        // The armored text is produced before the byte arrays holding the secret body are zeroed.
        // Reordering these lines would armor zeros.
        String secretArmored = armor(SECRET_BLOCK, secretBlock);
        Arrays.fill(secretBlock, (byte) 0);
        Arrays.fill(secretPacket, (byte) 0);
        Arrays.fill(secretBody, (byte) 0);

        return new Generated(armor(PUBLIC_BLOCK, publicBlock), secretArmored);
    }

    /** Public-key packet body: version, creation time, algorithm, n and e. */
    static byte[] publicKeyBody(long created, BigInteger n, BigInteger e) {
        // Version octet 4, four-octet creation time, algorithm 1, then n and e as MPIs. read
        // parses exactly this order and takes the position after e as the end of the body.
        return concat(new byte[]{4}, uint32(created), new byte[]{ALGO_RSA},
                mpi(n), mpi(e));
    }

    /** V4 fingerprint: SHA-1 over the hash prefix plus the public-key body. */
    static byte[] fingerprint(byte[] publicBody) {
        try {
            // The digest input is 0x99, the two-octet body length, then the body, so the same key
            // bytes always give the same 20-byte fingerprint.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(keyHashPrefix(publicBody));
            return sha1.digest(publicBody);
        } catch (GeneralSecurityException e) {
            // SHA-1 is a required JDK algorithm, so this failure is turned into an unchecked
            // exception rather than declared.
            throw new IllegalStateException("SHA-1 is missing from this JVM", e);
        }
    }

    /** V4 RSA positive certification of the user ID with SHA-256. */
    private static byte[] certify(PrivateKey key, byte[] publicBody, byte[] uid,
                                  byte[] hashedSubpackets,
                                  byte[] unhashedSubpackets) throws GeneralSecurityException {
        // The head is version, signature type, public-key algorithm, hash algorithm, a two-octet
        // hashed-subpacket length and the hashed subpackets. It is both part of the hashed data
        // and the start of the emitted packet.
        byte[] head = concat(new byte[]{4, SIG_POSITIVE_CERTIFICATION, ALGO_RSA, HASH_SHA256},
                uint16(hashedSubpackets.length), hashedSubpackets);
        // Hashed input in order: 0x99 key prefix and body, 0xB4 user-ID prefix and UID, the head,
        // and the 6-octet trailer. Sig.verify rebuilds exactly this sequence, so the two must
        // change together.
        byte[] toHash = concat(keyHashPrefix(publicBody), publicBody,
                uidHashPrefix(uid), uid, head, trailer(head));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(toHash);
        // SHA256withRSA hashes toHash itself and applies PKCS#1 v1.5 padding, so the code never
        // passes a precomputed digest to the signer.
        byte[] rsa = signer.sign();
        // The first two octets of the same SHA-256 digest are stored in clear so that readers can
        // reject a mismatch before running RSA.
        byte[] left16 = Arrays.copyOf(
                MessageDigest.getInstance("SHA-256").digest(toHash), 2);
        // The packet body is head, unhashed length and subpackets, the 2-octet quick check, then
        // the RSA value as an MPI; mpi drops the sign octet that BigInteger may add.
        return concat(head, uint16(unhashedSubpackets.length), unhashedSubpackets,
                left16, mpi(new BigInteger(1, rsa)));
    }

    // ============================================================== secret protection

    /**
     * Protects the secret parts with S2K usage 254: usage octet, cipher id,
     * S2K type and hash, 8-byte salt, coded iteration count, 16-byte CFB IV,
     * then d-p-q-u whose SHA-1 checksum is encrypted along with them.
     */
    private static byte[] protect(byte[] plain, char[] passphrase,
                                  SecureRandom random) throws GeneralSecurityException {
        // Each call draws a fresh salt and IV, so protecting the same key twice gives different
        // ciphertext.
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        // Iterated and salted SHA-256 over 65011712 octets, producing a 32-byte AES-256 key.
        byte[] key = s2k(HASH_SHA256, salt, s2kCount(S2K_CODED_COUNT),
                passphrase, 32);
        // Usage 254 appends the 20-byte SHA-1 of the clear MPIs and encrypts it with them;
        // unprotect checks it after decryption to detect a wrong passphrase.
        byte[] withChecksum = concat(plain, MessageDigest.getInstance("SHA-1").digest(plain));
        try {
            // CFB without padding: the ciphertext has exactly the length of the MPIs plus 20, and
            // no block alignment is needed.
            Cipher aes = Cipher.getInstance("AES/CFB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(iv));
            byte[] encrypted = aes.doFinal(withChecksum);
            // Output layout: usage 254, cipher 9, S2K type 3, hash 8, 8-byte salt, coded count
            // 0xFF, 16-byte IV, then the ciphertext. unprotect reads the fields back in this
            // order.
            return concat(new byte[]{(byte) S2K_USAGE_SHA1, AES256,
                            S2K_ITERATED_SALTED, HASH_SHA256},
                    salt, new byte[]{(byte) S2K_CODED_COUNT}, iv, encrypted);
        } finally {
            // The derived key and the clear checksum buffer are zeroed on every path, including
            // when the cipher throws.
            Arrays.fill(key, (byte) 0);
            Arrays.fill(withChecksum, (byte) 0);
        }
    }

    // ============================================================== key block model

    /**
     * A parsed key block, reduced to what this tool needs; its user IDs,
     * validity and revocation come only from self-signatures that verify.
     */
    static final class Key {
        /**
         * These bytes must stay identical to the input, because the fingerprint, the key ID and
         * every signature-hash prefix are computed from them.
         */
        final byte[] publicBody;
        final long created;
        final BigInteger n;
        final BigInteger e;
        /**
         * Contains only UIDs with at least one verified certification, in first-seen order and
         * without duplicates; read never builds a Key with this list empty.
         */
        final List<String> userIds;
        /** Master validity in seconds from creation; {@code 0} = never expires. */
        final long validSeconds;
        /**
         * True only when a key revocation signature, placed before any user ID, verified against
         * this key.
         */
        final boolean revoked;
        /** Secret part as found (protected or clear), or {@code null} for a public key. */
        final byte[] secretPart;

        Key(byte[] publicBody, long created, BigInteger n, BigInteger e,
            List<String> userIds, long validSeconds, boolean revoked,
            byte[] secretPart) {
            this.publicBody = publicBody;
            this.created = created;
            this.n = n;
            this.e = e;
            this.userIds = userIds;
            this.validSeconds = validSeconds;
            this.revoked = revoked;
            this.secretPart = secretPart;
        }

        byte[] fingerprint() {
            // Recomputed by SHA-1 on every call, not cached.
            return OpenPgp.fingerprint(publicBody);
        }

        String fingerprintHex() {
            return hex(fingerprint());
        }

        String keyId() {
            String fpr = fingerprintHex();
            // The last 16 hex digits are the last 8 fingerprint octets. For a 40-digit fingerprint
            // this is substring(24).
            return fpr.substring(fpr.length() - 16);
        }

        int bits() {
            // The exact bit length of n, so a modulus with a clear top bit reports fewer bits than
            // a nominal size would.
            return n.bitLength();
        }

        boolean isSecret() {
            return secretPart != null;
        }

        PublicKey publicKey() throws GeneralSecurityException {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(n, e));
        }

        /** Decrypts the secret parts with the passphrase (only meaningful for secret keys). */
        PrivateKey unlock(char[] passphrase) throws FailException {
            // Calling this on a public-only key is a programming error, so it throws unchecked
            // instead of a FailException.
            if (secretPart == null) {
                throw new IllegalStateException("not a secret key");
            }
            try {
                return unprotect(this, passphrase);
            } catch (GeneralSecurityException | RuntimeException ex) {
                // Both JDK crypto errors and runtime errors from malformed secret data, such as
                // buffer underflow, become one user-facing FailException that carries the cause's
                // message.
                throw new FailException(
                        "Cannot decrypt the secret key: " + ex.getMessage(), ex);
            }
        }
    }

    // ======================================================================= reading

    /**
     * Parses a key block and checks its version and algorithm. User IDs, the
     * validity and the revocation state are taken only from signatures that
     * verify against the key itself, so unsigned or forged ones are ignored.
     */
    static Key read(byte[] block) throws FailException {
        // Only the first packet is treated as the primary key; everything after it is scanned in
        // order by the loop below.
        List<Packet> packets = packets(block);
        if (packets.isEmpty()
                || (packets.get(0).tag != TAG_PUBLIC_KEY
                && packets.get(0).tag != TAG_SECRET_KEY)) {
            throw new FailException(
                    "it does not start with an OpenPGP public or secret key packet");
        }
        Packet primary = packets.get(0);
        ByteBuffer in = ByteBuffer.wrap(primary.body);
        int version = in.get() & 0xFF;
        if (version != 4) {
            throw new FailException("the key is OpenPGP version " + version
                    + "; this tool reads version 4 keys");
        }
        // The four-octet creation time is unsigned; masking keeps values above 2^31 positive.
        long created = in.getInt() & 0xFFFFFFFFL;
        int algorithm = in.get() & 0xFF;
        if (algorithm != ALGO_RSA) {
            throw new FailException("the key's algorithm is " + algorithm
                    + ", not RSA (1); this tool reads RSA keys");
        }
        BigInteger n = readMpi(in);
        BigInteger e = readMpi(in);
        // The exact public-key body segment, copied out before the secret
        // part that may follow it in the same packet.
        byte[] publicBody = Arrays.copyOf(primary.body, in.position());
        // For a secret key the remaining octets (S2K usage onward) are kept as is; unprotect
        // parses them only when unlock is called.
        byte[] secretPart = primary.tag == TAG_SECRET_KEY
                ? Arrays.copyOfRange(primary.body, in.position(), primary.body.length)
                : null;

        PublicKey verifyKey;
        try {
            verifyKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(n, e));
        } catch (GeneralSecurityException ex) {
            throw new FailException("the RSA public key does not load: " + ex, ex);
        }
        // The signature byte length for this modulus, e.g. 2048 bits gives (2048 + 7) / 8 = 256.
        // leftPad pads the signature value to this length.
        int modulusBytes = (n.bitLength() + 7) / 8;

        // Walk the primary key's own packets: user IDs with their
        // certifications, and key-level revocation signatures. Subkeys end
        // the primary key's part of the block.
        List<String> userIds = new ArrayList<>();
        // Starting at -1 lets the first verified certification always win, even one with creation
        // time 0 or no creation-time subpacket.
        long newest = -1;
        long validSeconds = 0;
        boolean revoked = false;
        // Tracks the most recent user ID, so each certification is checked against the UID packet
        // that precedes it.
        byte[] currentUid = null;
        for (int i = 1; i < packets.size(); i++) {
            Packet p = packets.get(i);
            // The loop stops at the first subkey; signatures and user IDs after it never count
            // toward the primary key.
            if (p.tag == TAG_PUBLIC_SUBKEY || p.tag == TAG_SECRET_SUBKEY) {
                break;
            }
            if (p.tag == TAG_USER_ID) {
                currentUid = p.body;
            } else if (p.tag == TAG_SIGNATURE) {
                Sig sig = Sig.parse(p.body);
                if (sig == null) {
                    continue; // not a version 4 RSA signature
                }
                // A key revocation is hashed over the key alone, so it only counts before any user
                // ID; a 0x20 after a UID is ignored.
                if (sig.type == SIG_KEY_REVOCATION && currentUid == null) {
                    if (sig.verify(verifyKey, modulusBytes,
                            concat(keyHashPrefix(publicBody), publicBody))) {
                        revoked = true;
                    }
                } else if (sig.type >= 0x10 && sig.type <= 0x13 && currentUid != null) {
                    byte[] material = concat(keyHashPrefix(publicBody), publicBody,
                            uidHashPrefix(currentUid), currentUid);
                    if (sig.verify(verifyKey, modulusBytes, material)) {
                        String uid = new String(currentUid, StandardCharsets.UTF_8);
                        // Several certifications on one UID add it only once.
                        if (!userIds.contains(uid)) {
                            userIds.add(uid);
                        }
                        // The newest certification's key-expiration
                        // subpacket (0 = never) wins.
                        if (sig.created >= newest) {
                            newest = sig.created;
                            validSeconds = sig.keyExpiration;
                        }
                    }
                }
            }
        }
        // A block whose every UID certification fails to verify is rejected outright, so callers
        // never see a key without an identity.
        if (userIds.isEmpty()) {
            throw new FailException(
                    "it has no user ID with a valid self-signature from the key");
        }
        return new Key(publicBody, created, n, e, userIds, validSeconds,
                revoked, secretPart);
    }

    /** The validation-relevant parts of one signature packet. */
    private static final class Sig {
        int type;
        int hashAlgorithm;
        /**
         * Holds the six fixed octets plus the hashed subpackets: exactly what the trailer's length
         * counts and what is hashed again in verify.
         */
        byte[] head; // version .. hashed subpackets, for the trailer
        byte[] left16;
        BigInteger value;
        long created;
        long keyExpiration;

        /**
         * Returns null for signatures this reader cannot check (not version 4, or not RSA), so
         * read skips them. Any malformed layout throws instead.
         */
        static Sig parse(byte[] body) throws FailException {
            try {
                ByteBuffer in = ByteBuffer.wrap(body);
                if ((in.get() & 0xFF) != 4) {
                    return null;
                }
                Sig s = new Sig();
                s.type = in.get() & 0xFF;
                int algorithm = in.get() & 0xFF;
                s.hashAlgorithm = in.get() & 0xFF;
                int hashedLength = in.getShort() & 0xFFFF;
                byte[] hashed = new byte[hashedLength];
                in.get(hashed);
                // 6 covers version, type, algorithm, hash algorithm and the two-octet length. With
                // 10 hashed octets the head is the first 16 body octets.
                s.head = Arrays.copyOf(body, 6 + hashedLength);
                int unhashedLength = in.getShort() & 0xFFFF;
                // The unhashed area is skipped without being read, so subpackets placed there
                // cannot affect validity.
                in.position(in.position() + unhashedLength); // never trusted
                s.left16 = new byte[2];
                in.get(s.left16);
                // The algorithm is checked only after the fixed fields are consumed, so a
                // truncated non-RSA packet still raises the damage error.
                if (algorithm != ALGO_RSA) {
                    return null;
                }
                s.value = readMpi(in);
                // Pick the validity fields out of the hashed subpackets.
                ByteBuffer sub = ByteBuffer.wrap(hashed);
                // Each subpacket is its length (covering the type octet), the type, and length - 1
                // data octets. Walking stops exactly at the end of the hashed area.
                while (sub.hasRemaining()) {
                    int length = subpacketLength(sub);
                    // The critical bit is stripped and not acted on, so an unknown critical
                    // subpacket is simply ignored.
                    int type = sub.get() & 0x7F; // high bit = critical
                    byte[] data = new byte[length - 1];
                    sub.get(data);
                    // Only well-formed 4-octet values are taken; a subpacket of another size
                    // leaves the field at 0. A later duplicate overwrites an earlier one.
                    if (type == SUB_CREATION_TIME && data.length == 4) {
                        s.created = ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
                    } else if (type == SUB_KEY_EXPIRATION && data.length == 4) {
                        s.keyExpiration = ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
                    }
                }
                return s;
            } catch (RuntimeException e) {
                throw new FailException("a signature packet is damaged", e);
            }
        }

        /** Verifies the RSA signature over {@code material} plus this signature's trailer. */
        boolean verify(PublicKey key, int modulusBytes, byte[] material) {
            // An unknown hash id makes the signature count as not verified, rather than as an
            // error.
            String name = jdkSignatureName(hashAlgorithm);
            if (name == null) {
                return false;
            }
            try {
                // Callers pass the key, or key plus UID, material; the head and trailer are
                // appended here, mirroring what certify hashed.
                byte[] toHash = concat(material, head, trailer(head));
                byte[] digest = MessageDigest.getInstance(digestName(hashAlgorithm))
                        .digest(toHash);
                // Comparing the stored two octets with the recomputed digest rejects most wrong
                // material without an RSA operation.
                if (digest[0] != left16[0] || digest[1] != left16[1]) {
                    return false; // cheap mismatch before the RSA operation
                }
                Signature verifier = Signature.getInstance(name);
                verifier.initVerify(key);
                verifier.update(toHash);
                // BigInteger may add a sign octet or lose leading zero octets, so the value is
                // normalised to the modulus length before the check.
                return verifier.verify(leftPad(value.toByteArray(), modulusBytes));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return false;
            }
        }
    }

    /**
     * Names the JDK signature algorithm, which also applies PKCS#1 v1.5, for each supported
     * OpenPGP hash id; null marks an unsupported id.
     */
    private static String jdkSignatureName(int hashAlgorithm) {
        switch (hashAlgorithm) {
            case HASH_SHA1:
                return "SHA1withRSA";
            case HASH_SHA256:
                return "SHA256withRSA";
            case HASH_SHA384:
                return "SHA384withRSA";
            case HASH_SHA512:
                return "SHA512withRSA";
            case HASH_SHA224:
                return "SHA224withRSA";
            default:
                return null;
        }
    }

    /**
     * The same mapping for MessageDigest names. Unlike jdkSignatureName it throws, which s2k
     * relies on to reject an unsupported S2K hash.
     */
    private static String digestName(int hashAlgorithm) throws GeneralSecurityException {
        switch (hashAlgorithm) {
            case HASH_SHA1:
                return "SHA-1";
            case HASH_SHA256:
                return "SHA-256";
            case HASH_SHA384:
                return "SHA-384";
            case HASH_SHA512:
                return "SHA-512";
            case HASH_SHA224:
                return "SHA-224";
            default:
                throw new GeneralSecurityException(
                        "hash algorithm " + hashAlgorithm + " is not supported");
        }
    }

    // ================================================================ unprotection

    /** Recovers the private key from a (possibly protected) secret part. */
    private static PrivateKey unprotect(Key key, char[] passphrase)
            throws GeneralSecurityException {
        ByteBuffer in = ByteBuffer.wrap(key.secretPart);
        int usage = in.get() & 0xFF;
        byte[] plain;
        if (usage == 0) {
            // Usage 0 means unprotected: everything after the usage octet is read directly as the
            // MPIs.
            plain = Arrays.copyOfRange(key.secretPart, 1, key.secretPart.length);
        } else if (usage != S2K_USAGE_SHA1) {
            throw new GeneralSecurityException("S2K usage " + usage
                    + " is not supported (only 254 and 0)");
        } else {
            int cipher = in.get() & 0xFF;
            int keySize;
            switch (cipher) {
                case AES128:
                    keySize = 16;
                    break;
                case AES192:
                    keySize = 24;
                    break;
                case AES256:
                    keySize = 32;
                    break;
                default:
                    throw new GeneralSecurityException("cipher " + cipher
                            + " is not supported (only AES)");
            }
            int specifier = in.get() & 0xFF;
            int hash = in.get() & 0xFF;
            // Simple S2K (type 0) keeps this empty salt and count 0, so s2k hashes the passphrase
            // octets once.
            byte[] salt = new byte[0];
            long count = 0;
            if (specifier == 1 || specifier == S2K_ITERATED_SALTED) {
                salt = new byte[8];
                in.get(salt);
            } else if (specifier != 0) {
                throw new GeneralSecurityException(
                        "S2K type " + specifier + " is not supported");
            }
            // Type 1 is salted but not iterated: count stays 0, and s2k hashes salt plus
            // passphrase exactly once.
            if (specifier == S2K_ITERATED_SALTED) {
                count = s2kCount(in.get() & 0xFF);
            }
            byte[] iv = new byte[16];
            in.get(iv);
            // Everything after the IV is ciphertext: the encrypted MPIs followed by their 20-byte
            // SHA-1.
            byte[] encrypted = new byte[in.remaining()];
            in.get(encrypted);

            byte[] aesKey = s2k(hash, salt, count, passphrase, keySize);
            try {
                Cipher aes = Cipher.getInstance("AES/CFB/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                        new IvParameterSpec(iv));
                byte[] withChecksum = aes.doFinal(encrypted);
                // Any valid plaintext holds at least the 20-byte SHA-1 trailer; anything shorter
                // cannot be split.
                if (withChecksum.length < 20) {
                    throw new GeneralSecurityException("the secret part is too short");
                }
                plain = Arrays.copyOf(withChecksum,
                        withChecksum.length - 20);
                // The SHA-1 checksum catches a wrong passphrase reliably.
                byte[] checksum = Arrays.copyOfRange(withChecksum,
                        withChecksum.length - 20, withChecksum.length);
                Arrays.fill(withChecksum, (byte) 0);
                // A wrong passphrase yields a different AES key, so the decrypted trailer will not
                // match the SHA-1 of the decrypted MPIs. isEqual compares the whole array.
                if (!MessageDigest.isEqual(checksum,
                        MessageDigest.getInstance("SHA-1").digest(plain))) {
                    // The bad plaintext is zeroed before throwing, because the outer finally that
                    // does this is only reached on the success path.
                    Arrays.fill(plain, (byte) 0);
                    throw new GeneralSecurityException(
                            "the passphrase is wrong (the SHA-1 checksum does not match)");
                }
            } finally {
                // The derived AES key is zeroed whether decryption succeeds, the checksum fails or
                // the cipher throws.
                Arrays.fill(aesKey, (byte) 0);
            }
        }
        try {
            ByteBuffer mpis = ByteBuffer.wrap(plain);
            BigInteger d = readMpi(mpis);
            BigInteger p = readMpi(mpis);
            BigInteger q = readMpi(mpis);
            // u is not read: the JCA CRT coefficient q^-1 mod p is computed instead.
            if (!p.multiply(q).equals(key.n)) {
                throw new GeneralSecurityException(
                        "the secret primes do not belong to the public key");
            }
            // The JDK CRT spec wants d mod (p-1), d mod (q-1) and q^-1 mod p. All three are
            // computed here, so the stored p and q may come in either order.
            return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                    key.n, key.e, d, p, q,
                    d.mod(p.subtract(BigInteger.ONE)),
                    d.mod(q.subtract(BigInteger.ONE)),
                    q.modInverse(p)));
        } finally {
            // The decrypted MPI bytes are zeroed on every path once the key object is built or
            // refused.
            Arrays.fill(plain, (byte) 0);
        }
    }

    // ========================================================================= S2K

    /** RFC 4880 §3.7.1.3 coded iteration count expansion. */
    static long s2kCount(int coded) {
        // The low nibble plus 16 is shifted left by the high nibble plus 6. For example 0x60 gives
        // 16 << 12 = 65536, and 0xFF gives 31 << 21 = 65011712.
        return (16L + (coded & 15)) << ((coded >> 4) + 6);
    }

    /**
     * Iterated+salted S2K: the salted passphrase is hashed repeatedly over a
     * stream of at least the requested count octets, in progressively longer
     * contexts (more leading zero octets) until enough key material exists.
     */
    static byte[] s2k(int hashAlgorithm, byte[] salt, long count,
                      char[] passphrase, int keyLength) throws GeneralSecurityException {
        // The passphrase is encoded as UTF-8. The encoder's backing array is zeroed after the
        // copy, and the copy itself right after it joins the salt.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(passphrase));
        byte[] pass = new byte[encoded.remaining()];
        encoded.get(pass);
        Arrays.fill(encoded.array(), (byte) 0);
        byte[] data = concat(salt, pass);
        Arrays.fill(pass, (byte) 0);
        // If the count is smaller than salt plus passphrase, the whole string is still hashed
        // once. The zero counts used by S2K types 0 and 1 rely on this.
        long total = Math.max(count, data.length);
        // Pre-compute the repeated stream once (about 64 KiB); re-hashing
        // it does not alter the RFC result and keeps hashing cheap.
        int copies = Math.max(1, 65536 / Math.max(1, data.length));
        byte[] repeated = new byte[copies * data.length];
        for (int i = 0; i < copies; i++) {
            System.arraycopy(data, 0, repeated, i * data.length, data.length);
        }
        try {
            byte[] key = new byte[keyLength];
            int filled = 0;
            int context = 0;
            // Each round restarts the digest with one more leading zero octet. With SHA-256 and 32
            // key bytes one round suffices; with SHA-1 and 32 bytes, round 0 gives 20 bytes and
            // round 1 the remaining 12.
            while (filled < keyLength) {
                MessageDigest md = MessageDigest.getInstance(digestName(hashAlgorithm));
                md.update(new byte[context]); // `context` leading zero octets
                long left = total;
                // Feeds exactly total octets. The last chunk may stop in the middle of a copy,
                // which is what the stream truncation requires.
                while (left > 0) {
                    int n = (int) Math.min(left, repeated.length);
                    md.update(repeated, 0, n);
                    left -= n;
                }
                byte[] digest = md.digest();
                int take = Math.min(digest.length, keyLength - filled);
                System.arraycopy(digest, 0, key, filled, take);
                filled += take;
                Arrays.fill(digest, (byte) 0);
                context++;
            }
            return key;
        } finally {
            Arrays.fill(data, (byte) 0);
            Arrays.fill(repeated, (byte) 0);
        }
    }

    // ========================================================================= armor

    /** Wraps a key block in OpenPGP ASCII armor (type e.g. "PGP PUBLIC KEY BLOCK"). */
    static String armor(String type, byte[] data) {
        // The MIME encoder wraps the Base64 body at 64 characters with LF line endings. The blank
        // line written after BEGIN stands for an empty header section.
        String base64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(data);
        int crc = crc24(data);
        // The 24-bit CRC is written as three big-endian octets, which Base64 turns into exactly
        // four characters. dearmor relies on that four-character length.
        String checksum = Base64.getEncoder().encodeToString(new byte[]{
                (byte) (crc >> 16),
                (byte) (crc >> 8),
                (byte) crc
        });
        return "-----BEGIN " + type + "-----\n\n"
                + base64 + "\n"
                + "=" + checksum + "\n"
                + "-----END " + type + "-----\n";
    }

    /** The dearmored content of an ASCII-armored block. */
    static final class Armored {
        final String type;
        final byte[] data;

        Armored(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Strips the armor from the <em>first</em> block found in {@code text} and
     * verifies the CRC-24 checksum when present. Consequence (a known
     * simplification): a file carrying several key blocks — a ring — is read
     * only up to its first block.
     *
     * @throws IllegalArgumentException if no armored block is present
     */
    static Armored dearmor(String text) {
        // find takes the first armored block anywhere in the text, so surrounding prose is
        // ignored.
        Matcher m = ARMOR.matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException("no -----BEGIN PGP ...----- block was found");
        }
        String[] lines = m.group(2).split("\\r?\\n", -1);
        int i = 0;
        // Headers are only assumed when the first line looks like "Name: value". They are skipped
        // up to the blank line, which is itself then appended as an empty string.
        if (lines.length > 0 && lines[0].contains(": ")) {
            // "Header: value" lines up to the blank line.
            while (i < lines.length && !lines[i].trim().isEmpty()) {
                i++;
            }
        }
        StringBuilder base64 = new StringBuilder();
        String checksum = null;
        for (; i < lines.length; i++) {
            String line = lines[i].trim();
            // The checksum is recognised only as "=" plus four characters. Anything after it, and
            // anything not matching that form, is treated differently: lines after it are ignored,
            // non-matching lines are decoded as Base64.
            if (line.startsWith("=") && line.length() == 5) {
                checksum = line.substring(1);
                break;
            }
            base64.append(line);
        }
        // The basic decoder throws IllegalArgumentException on characters outside the Base64
        // alphabet, the same exception type this method uses for its own errors.
        byte[] data = Base64.getDecoder().decode(base64.toString());
        // A block without a checksum line is accepted unchecked; only a present CRC is enforced.
        if (checksum != null) {
            byte[] c = Base64.getDecoder().decode(checksum);
            int expected = (c[0] & 0xFF) << 16 | (c[1] & 0xFF) << 8 | (c[2] & 0xFF);
            if (expected != crc24(data)) {
                throw new IllegalArgumentException(
                        "the CRC-24 checksum does not match: the file was changed or damaged");
            }
        }
        return new Armored(m.group(1), data);
    }

    /** OpenPGP CRC-24 (RFC 4880 §6.1). */
    static int crc24(byte[] data) {
        // The initial value and polynomial are those given for OpenPGP CRC-24. Each input octet is
        // XORed into the top of the 24-bit register, then shifted out bit by bit.
        int crc = 0xB704CE;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 16;
            for (int i = 0; i < 8; i++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        // Bits above 24 are dropped so that the result fits the three octets that armor writes.
        return crc & 0xFFFFFF;
    }

    // =========================================================== packets and fields

    /** A parsed OpenPGP packet: content tag plus body. */
    static final class Packet {
        final int tag;
        final byte[] body;

        Packet(int tag, byte[] body) {
            this.tag = tag;
            this.body = body;
        }
    }

    /**
     * Encodes a new-format packet with a one-, two- or five-octet body length;
     * partial lengths are never written.
     */
    static byte[] packet(int tag, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bit 7 set marks a packet header and bit 6 set marks the new format, with the tag in the
        // low six bits. For example, tag 6 gives 0xC6.
        out.write(0xC0 | tag); // new format
        int length = body.length;
        if (length < 192) {
            out.write(length);
        } else if (length < 8384) {
            out.write(((length - 192) >> 8) + 192);
            out.write((length - 192) & 0xFF);
        } else {
            // 0xFF announces a four-octet big-endian length for bodies of 8384 octets or more.
            out.write(0xFF);
            out.write(uint32(length), 0, 4);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Splits packet data — old or new format — into its packets. Compressed,
     * literal or encrypted payload packets are accepted as opaque bodies; the
     * gate in {@link #read} only uses the key, user ID and signature packets.
     */
    static List<Packet> packets(byte[] data) throws FailException {
        List<Packet> packets = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(data);
        try {
            while (in.hasRemaining()) {
                int first = in.get() & 0xFF;
                // Every packet header must have the top bit set; a clear bit means the input is
                // not OpenPGP packet data at all.
                if ((first & 0x80) == 0) {
                    throw new FailException("it is not OpenPGP data (bad packet header)");
                }
                int tag;
                long length;
                if ((first & 0x40) != 0) { // new format
                    tag = first & 0x3F;
                    int l = in.get() & 0xFF;
                    if (l < 192) {
                        length = l;
                    } else if (l < 224) {
                        // Inverse of the two-octet length in packet: first octet 193 and second 10
                        // give (1 << 8) + 10 + 192 = 458.
                        length = ((l - 192) << 8) + (in.get() & 0xFF) + 192;
                    } else if (l == 0xFF) {
                        length = in.getInt() & 0xFFFFFFFFL;
                    } else {
                        throw new FailException(
                                "it uses partial packet lengths, which key blocks do not");
                    }
                } else { // old format
                    // Old format keeps the tag in bits 5 to 2 and the length type in bits 1 and 0.
                    // Type 3 (indeterminate) takes everything that remains.
                    tag = (first >> 2) & 0x0F;
                    switch (first & 0x03) {
                        case 0:
                            length = in.get() & 0xFF;
                            break;
                        case 1:
                            length = in.getShort() & 0xFFFF;
                            break;
                        case 2:
                            length = in.getInt() & 0xFFFFFFFFL;
                            break;
                        default:
                            length = in.remaining();
                            break;
                    }
                }
                // Checking against what remains prevents allocating a huge body from a corrupt
                // length, and makes the int cast below lossless.
                if (length > in.remaining()) {
                    throw new FailException("a packet is cut short: the data was truncated");
                }
                byte[] body = new byte[(int) length];
                in.get(body);
                packets.add(new Packet(tag, body));
            }
            return packets;
        } catch (BufferUnderflowException e) {
            throw new FailException("a packet header is cut short: the data was truncated", e);
        }
    }

    // ---------------------------------------------------------- subpackets

    /** Appends one signature subpacket (length, type, data). */
    private static void subpacket(ByteArrayOutputStream out, int type, byte[] data) {
        // The length octet counts the type octet plus the data, written as a single octet. That is
        // the one-octet form read back by subpacketLength.
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /** Reads one subpacket length (RFC 4880 §5.2.3.1). */
    private static int subpacketLength(ByteBuffer in) {
        int l = in.get() & 0xFF;
        if (l < 192) {
            return l;
        }
        if (l < 255) {
            // Values 192 to 254 start a two-octet length using the same offset-by-192 arithmetic
            // as packet headers.
            return ((l - 192) << 8) + (in.get() & 0xFF) + 192;
        }
        // 255 is followed by a four-octet length, returned as a signed int.
        return in.getInt();
    }

    // ----------------------------------------------------------- field helpers

    /** MPI encoding: two-octet bit length followed by the magnitude octets. */
    static byte[] mpi(BigInteger value) {
        // toByteArray adds a leading zero octet when the top bit is set (e.g. 0x80 becomes 00 80);
        // it is dropped because the MPI bit count already fixes the length.
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return concat(uint16(value.bitLength()), bytes);
    }

    /** Reads one MPI and advances the buffer. */
    private static BigInteger readMpi(ByteBuffer in) {
        // The two-octet bit count determines the octet count. For example, 2048 bits gives 256
        // octets and 17 bits gives 3, read as an unsigned magnitude.
        int bits = in.getShort() & 0xFFFF;
        byte[] bytes = new byte[(bits + 7) / 8];
        in.get(bytes);
        return new BigInteger(1, bytes);
    }

    /** Hash prefix §5.2.4 for a version 4 public key. */
    private static byte[] keyHashPrefix(byte[] publicBody) {
        // 0x99 followed by the two-octet body length. The fingerprint and every key-bound
        // signature hash begin with these same three octets.
        return concat(new byte[]{(byte) 0x99}, uint16(publicBody.length));
    }

    /** Hash prefix §5.2.4 for a user ID packet body. */
    private static byte[] uidHashPrefix(byte[] uid) {
        // 0xB4 followed by a four-octet length precedes the UID bytes in certification hashes, in
        // both certify and Sig.verify.
        return concat(new byte[]{(byte) 0xB4}, uint32(uid.length));
    }

    /** The version 4 signature trailer (§5.2.4). */
    private static byte[] trailer(byte[] head) {
        // Octets 4 and 0xFF, then the head length as four octets. For a 40-octet head the trailer
        // is 04 FF 00 00 00 28.
        return concat(new byte[]{4, (byte) 0xFF}, uint32(head.length));
    }

    /** Strips a leading zero (the MPI round-up octet) and left-pads to {@code length}. */
    private static byte[] leftPad(byte[] bytes, int length) {
        // An extra sign octet makes the array one longer than the modulus; the leading octets are
        // cut so exactly length octets remain.
        if (bytes.length > length && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
        }
        if (bytes.length >= length) {
            return bytes;
        }
        // A value with leading zero octets is shorter than the modulus; here it is right-aligned
        // in a zero-filled array, e.g. 255 octets become 256 with one 00 in front.
        byte[] padded = new byte[length];
        System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
        return padded;
    }

    /**
     * Big-endian two octets; bits above 16 are dropped.
     */
    static byte[] uint16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Big-endian four octets; higher bits of the long are dropped, so times and lengths wrap
     * modulo 2^32.
     */
    static byte[] uint32(long value) {
        return new byte[]{
                (byte) (value >> 24), (byte) (value >> 16),
                (byte) (value >> 8), (byte) value
        };
    }

    /**
     * Joins the parts in argument order into a fresh array; every part must be non-null.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Two uppercase hex digits per octet, with no separators; a 20-byte fingerprint gives 40
     * characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }
}
