package com.brirorel.brirorel_companion.utils.Exceptions;

//Exception para la carencia de conexion con un dispositivo.
public class FlowmeterOfflineException extends BrirorelException{

    private enum Dispositivo{
        CAUDALIMETRO,
        IMPRESORA;
    }

    private String mensaje;
    public FlowmeterOfflineException(){
        super();
    }
    /**
     * The text is kept only in mensaje and is not passed to super, so getMessage() returns null
     * here.
     */
    public FlowmeterOfflineException(String mensaje) {
        this.mensaje = mensaje;
    }

}
