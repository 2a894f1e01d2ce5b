package com.brirorel.brirorel_companion.utils.Exceptions;

/**
 * Unchecked and outside the BrirorelException family, so those catch blocks never stop it.
 */
public class BrirorelCrashTestDummyException extends RuntimeException{
    public BrirorelCrashTestDummyException(String message){
        super(message);
    }
}
