package com.brirorel.brirorel_companion.utils.Exceptions;

//Exception para la carencia de conexion con la impresora.
public class PrinterOfflineException extends BrirorelException {
}
