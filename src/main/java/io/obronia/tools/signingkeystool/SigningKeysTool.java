/*
 * The start of the signing-keys command. run reads the command and its options, hands them to
 * OpenPgpFiles and prints the Report; main only adds the terminal passphrase, the system clock and
 * the exit code. generate checks every argument and the existing files before it asks for a
 * passphrase, so a refused run costs neither typing nor RSA work.
 */
package io.obronia.tools.signingkeystool;

import java.io.Console;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The command line: generate, check and check-file. */
final class SigningKeysTool {

    /** How the command is used, printed after a usage error. */
    private static final String USAGE =
            "usage: signing-keys generate --name NAME --uid \"Name <email>\""
            + " [--dir DIR] [--bits 3072|4096] [--days N] [--force]\n"
            + "       signing-keys check --name NAME [--dir DIR]\n"
            + "       signing-keys check-file FILE\n";

    /** Holds only static methods, so it is never instantiated. */
    private SigningKeysTool() {
    }

    /** Runs the command with the passphrase typed at the terminal and exits with its code. */
    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err, Clock.systemUTC(),
                SigningKeysTool::askPassphrase));
    }

    /** Runs one command and returns the exit code: 0 success, 1 failure, 2 wrong usage. */
    static int run(String[] args, PrintStream out, PrintStream err, Clock clock,
                   Passphrase passphrase) {
        try {
            String command = args.length > 0 ? args[0] : "";
            OpenPgpFiles.Report report;
            if (command.equals("check-file") && args.length == 2) {
                report = new OpenPgpFiles(Paths.get(""), null, err, clock)
                        .checkFile(Paths.get(args[1]), passphrase);
            } else if (command.equals("check")) {
                Map<String, String> options = options(args, Arrays.asList("--name", "--dir"));
                report = files(options, err, clock).check(passphrase);
            } else if (command.equals("generate")) {
                Map<String, String> options = options(args, Arrays.asList(
                        "--name", "--uid", "--dir", "--bits", "--days", "--force"));
                report = generate(options, files(options, err, clock), out, passphrase);
            } else {
                throw new UsageException("Give one of the commands generate, check or check-file"
                        + " (check-file with one FILE).");
            }
            print(report, out);
            if (report.expiresSoon()) {
                err.println("signing-keys: warning: the key expires in " + report.daysLeft
                        + " days, on " + KeyFiles.date(report.expires) + ".");
            }
            return 0;
        } catch (FailException e) {
            err.println("signing-keys: " + e.getMessage());
            return 1;
        } catch (UsageException e) {
            err.println("signing-keys: " + e.getMessage());
            err.print(USAGE);
            return 2;
        }
    }

    /** Checks the arguments of generate, then makes the key once the passphrase is typed. */
    private static OpenPgpFiles.Report generate(Map<String, String> options, OpenPgpFiles files,
                                                PrintStream out, Passphrase passphrase)
            throws UsageException, FailException {
        String userId = options.get("--uid");
        OpenPgpFiles.requireUserId(userId);
        int bits = number(options, "--bits", OpenPgpFiles.DEFAULT_BITS);
        if (!OpenPgpFiles.isAllowedBits(bits)) {
            throw new UsageException("--bits " + bits + " is not allowed. Use one of "
                    + Arrays.toString(OpenPgpFiles.ALLOWED_BITS) + ".");
        }
        // Without --days the key never expires, which OpenPgpFiles reads from days 0.
        int days = number(options, "--days", 0);
        if (options.containsKey("--days") && days < 1) {
            throw new UsageException("--days must be a whole number of days, 1 or more.");
        }
        boolean force = options.containsKey("--force");
        files.requireNoFiles(force);
        char[] chars = passphrase.get(true);
        if (chars == null) {
            throw new FailException("generate needs a passphrase for the new key. Run it at a"
                    + " terminal and type one.");
        }
        try {
            OpenPgpFiles.Report report = files.generate(bits, days, userId, chars, force);
            out.println("Wrote " + files.secretFile() + " and " + files.publicFile() + ".");
            return report;
        } finally {
            Arrays.fill(chars, '\0');
        }
    }

    /** The key files named by --name in --dir, which defaults to the current folder. */
    private static OpenPgpFiles files(Map<String, String> options, PrintStream err, Clock clock)
            throws UsageException {
        String name = options.get("--name");
        if (name == null) {
            throw new UsageException("--name is missing.");
        }
        return new OpenPgpFiles(Paths.get(options.getOrDefault("--dir", "")), name, err, clock);
    }

    /** Reads "--option value" pairs and the flag --force after the command, allowing only these. */
    private static Map<String, String> options(String[] args, List<String> allowed)
            throws UsageException {
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String option = args[i];
            if (!allowed.contains(option)) {
                throw new UsageException("'" + option + "' is not an option of " + args[0] + ".");
            }
            if (option.equals("--force")) {
                options.put(option, "");
            } else if (i + 1 < args.length) {
                options.put(option, args[++i]);
            } else {
                throw new UsageException(option + " needs a value.");
            }
        }
        return options;
    }

    /** The whole number given for the option, or the default when the option is not given. */
    private static int number(Map<String, String> options, String option, int absent)
            throws UsageException {
        if (!options.containsKey(option)) {
            return absent;
        }
        try {
            return Integer.parseInt(options.get(option));
        } catch (NumberFormatException e) {
            throw new UsageException(option + " '" + options.get(option)
                    + "' is not a whole number.");
        }
    }

    /** Prints what the check found. */
    private static void print(OpenPgpFiles.Report report, PrintStream out) {
        out.println("Fingerprint: " + report.fingerprint);
        out.println("Key ID:      " + report.keyId);
        out.println("Bits:        " + report.bits);
        for (String userId : report.userIds) {
            out.println("User ID:     " + userId);
        }
        out.println("Created:     " + KeyFiles.date(report.created));
        out.println("Expires:     " + (report.expires == null ? "never"
                : KeyFiles.date(report.expires) + " (" + report.daysLeft + " days left)"));
        String secret;
        switch (report.secret) {
            case ABSENT:
                secret = "no secret key";
                break;
            case NOT_DECRYPTED:
                secret = "not tried, no passphrase given";
                break;
            default:
                secret = "unlocked, a test signature verified";
                break;
        }
        out.println("Secret key:  " + secret);
    }

    /**
     * Reads the passphrase at the terminal, twice when a new one is set. No terminal or an empty
     * answer gives null.
     */
    private static char[] askPassphrase(boolean confirm) throws FailException {
        Console console = System.console();
        if (console == null) {
            return null;
        }
        char[] first = console.readPassword(confirm ? "Passphrase for the new key: "
                : "Passphrase of the secret key (Enter to leave it untried): ");
        if (first == null || first.length == 0) {
            return null;
        }
        if (confirm) {
            char[] second = console.readPassword("The same passphrase again: ");
            boolean same = Arrays.equals(first, second);
            if (second != null) {
                Arrays.fill(second, '\0');
            }
            if (!same) {
                Arrays.fill(first, '\0');
                throw new FailException("The two passphrases differ. Nothing was written.");
            }
        }
        return first;
    }
}
