package com.brirorel.brirorel_companion.utils.Exceptions;

/**
 * Checked, and a BrirorelException subtype, so any catch of BrirorelException also handles it.
 */
public class BrirorelComandoErroneoException extends BrirorelException {
    public BrirorelComandoErroneoException(String message) {
        super(message);
    }
}
