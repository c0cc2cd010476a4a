/*
 * Checked exception for a run that fails, such as a key file that is missing, damaged, revoked,
 * expired, mismatched or not writable.
 */
package io.obronia.tools.signingkeystool;

/** A reason the command could not do its job. */
final class FailException extends Exception {

    private static final long serialVersionUID = 1L;

    FailException(String message) {
        super(message);
    }

    FailException(String message, Throwable cause) {
        super(message, cause);
    }
}
