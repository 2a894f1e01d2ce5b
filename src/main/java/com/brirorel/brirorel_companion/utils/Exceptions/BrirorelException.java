/*
 * Checked base exception of the app; catching it also catches its subclasses.
 */
package com.brirorel.brirorel_companion.utils.Exceptions;

//Exception generica prestablecida para BrirorelCompanion.
public class BrirorelException extends Exception{

    public BrirorelException() {
    }

    public BrirorelException(String message) {
        super(message);
    }

}
