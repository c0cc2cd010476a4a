/*
 * Checked exception for wrong command usage, such as a refused --uid value.
 */
package io.obronia.tools.signingkeystool;

/** A problem with how the command is used. */
final class UsageException extends Exception {

    private static final long serialVersionUID = 1L;

    UsageException(String message) {
        super(message);
    }
}
