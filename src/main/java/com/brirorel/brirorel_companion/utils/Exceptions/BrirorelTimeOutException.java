package com.brirorel.brirorel_companion.utils.Exceptions;

//Especifica cuando un timeout se produce en BrirorelCompanion.
public class BrirorelTimeOutException extends BrirorelException {
    /**
     * Carries no message, so getMessage() returns null for a timeout.
     */
    public BrirorelTimeOutException() { }
}
