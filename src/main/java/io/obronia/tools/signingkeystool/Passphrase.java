/*
 * The source of the passphrase for a secret key, asked for only when a key is made or unlocked.
 */
package io.obronia.tools.signingkeystool;

/** Gives the passphrase of a secret key. */
interface Passphrase {

    /**
     * Returns the passphrase, or null when none is available, so the secret key is left untried.
     * With {@code confirm} true a new passphrase is being set, and it is asked twice.
     */
    char[] get(boolean confirm) throws FailException;
}
