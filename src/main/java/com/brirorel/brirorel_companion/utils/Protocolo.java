/*
 * Holds the fixed command strings the app sends to its devices, the email lists used for role
 * checks, and a decoder for one-letter event codes. Query commands end in finCadena and can be
 * sent as they are. Set commands end in '=', so the caller must append the value. In the label and
 * GPS arrays, index i holds the command for slot i+1.
 */
package com.brirorel.brirorel_companion.utils;

public class Protocolo {
    /**
     * Utils.isAdmin reads this list and needs an exact, case-sensitive match with an entry, so
     * case and spacing must be the same. Both developer addresses also appear here, so developers
     * pass the admin check too.
     */
    public static final String[] admins = {"info@vendor.example", "dev1@mail.example", "dev2@mail.example", "admin1@mail.example", "admin2@mail.example"};
    /**
     * Utils.isDeveloper reads this list with the same exact, case-sensitive match that it uses for
     * admins.
     */
    public static final String[] developers = {"dev1@mail.example", "dev2@mail.example"};

    //OAUTH2
    public static final String idToken = "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com";

    //Comandos**********************************************************************************************
    public static final char finCadena = '\n';

    public static final boolean RECONNECTION_ENABLED = false;

    public static final String saveRESET = "FM+SAVE.RESET" + finCadena;

    public static final String GET_INTERNAL_OFFSET = "FM+INTERNAL_OFFSET" + finCadena;
    /**
     * Set prefixes like this one have no terminator, so whoever builds the message appends the
     * value and any finCadena.
     */
    public static final String SET_INTERNAL_OFFSET = "FM+INTERNAL_OFFSET=";

    public static final String GET_EXTERNAL_OFFSET = "FM+OFFSET" + finCadena;
    public static final String SET_EXTERNAL_OFFSET = "FM+OFFSET=";

    public static final String setGPS = "FM+SYS.GPS=";
    /**
     * Unlike most queries here, this one ends in '?' and has no finCadena.
     */
    public static final String getGPS = "FM+SYS.GPS?";

    public static final String GET_CTEMP = "FM+SYS.CTEMP"+ finCadena;
    public static final String SET_CTEMP = "FM+SYS.CTEMP=";

    public static final String GET_MTEMP = "FM+SYS.MTEMP"+ finCadena;
    public static final String SET_MTEMP = "FM+SYS.MTEMP=";

    public static final String GET_KTTL = "FM+KTTL" + finCadena;
    public static final String SET_KTTL = "FM+KTTL=";

    public static final String GET_BACH = "FM+SYS.BACH" + finCadena;
    public static final String SET_BACH = "FM+SYS.BACH=";

    public static final String GET_TKINC = "FM+TKINC" + finCadena;
    public static final String SET_TKINC = "FM+TKINC=";

    public static final String GET_TKCPY = "FM+TKCPY" + finCadena;
    public static final String SET_TKCPY = "FM+TKCPY=";

    public static final String PTR = "FM+PTR" + finCadena;

    //PROTOCOLO DE FLUJOS FM+ACM|ACMC|LOG|RESET|TTL|TIME|DAY|MON|YEAR
    public static final String ALIVE = "FM+ALIVE" + finCadena;
    public static final String RESET = "FM+RESET" + finCadena;
    public static final String TIME = "FM+TIME" + finCadena;
    public static final String HOUR = "FM+HOUR=";
    public static final String MIN = "FM+MIN=";
    public static final String SEC = "FM+SEC=";
    public static final String DAY = "FM+DAY=";
    public static final String MON = "FM+MON=";
    public static final String YEAR = "FM+YEAR=";

    public static final String TTL = "FM+TTL" + finCadena;
    public static final String ACM = "FM+ACM" + finCadena;
    public static final String LOG = "FM+LOG" + finCadena;

    public static final String GET_SYS_PRINTER = "FM+SYS.PRINTER" + finCadena;

    /**
     * Uses the same FM+SEC prefix as SEC, but it ends in finCadena instead of '=', so it is the
     * query form rather than the set form.
     */
    public static final String TIMESTAMP = "FM+SEC" + finCadena;

    public static final String TEMP = "FM+TEMP" + finCadena;
    public static final String GET_TEMP_PROM = "FM+TEMP_PROM" + finCadena;

    public static final String RATE = "FM+RATE" + finCadena;
    public static final String ACMC = "FM+ACMC" + finCadena;

    public static final String error = "ERROR" + finCadena;


    /**
     * Index i holds the set prefix for label i+1, so setLABEL[0] is FM+LAB1=. The eight entries
     * line up by index with getLABEL.
     */
    public static final String[] setLABEL = {
            "FM+LAB1=",
            "FM+LAB2=",
            "FM+LAB3=",
            "FM+LAB4=",
            "FM+LAB5=",
            "FM+LAB6=",
            "FM+LAB7=",
            "FM+LAB8="
    };

    public static final String[] getLABEL = {
            "FM+LAB1" + finCadena,
            "FM+LAB2" + finCadena,
            "FM+LAB3" + finCadena,
            "FM+LAB4" + finCadena,
            "FM+LAB5" + finCadena,
            "FM+LAB6" + finCadena,
            "FM+LAB7" + finCadena,
            "FM+LAB8" + finCadena
    };

    public static final String[] setGpsLABEL = {
            "FM+GPS1=",
            "FM+GPS2=",
            "FM+GPS3="
    };

    /**
     * Unlike getLABEL, these entries have no finCadena. Index i addresses GPS slot i+1, the same
     * as in setGpsLABEL.
     */
    public static final String[] getGpsLABEL = {
            "FM+GPS1",
            "FM+GPS2",
            "FM+GPS3"
    };

    /**
     * Maps a one-character event code to a Spanish description. The code is lowercased first, so
     * "B" and "b" both give "Fluido dinamico". "0" comes back unchanged, and any other input,
     * including longer strings, gives "EVENTO ERRONEO". A null argument throws
     * NullPointerException at toLowerCase.
     */
    public static String traducirEvento(String protocoloEvento) {
        String evento;
        switch (protocoloEvento.toLowerCase()) {
            case "a":
                evento = "Muestreo normal";
                break;
            case "b":
                evento = "Fluido dinamico";
                break;
            case "c":
                evento = "Fluido estatico";
                break;
            case "d":
                evento = "Caudal inestable";
                break;
            case "e":
                evento = "Reset de ACM";
                break;
            case "f":
                evento = "Ingreso de password erroneo";
                break;
            case "g":
                evento = "Ingreso de password correcto";
                break;
            case "h":
                evento = "Se reinicio el sistema";
                break;
            case "i":
                evento = "Sistema se apago";
                break;
            case "j":
                evento = "Sistema se enciende";
                break;
            case "k":
                evento = "LF_PADDING";
                break;
            case "l":
                evento = "Fecha modificada";
                break;
            case "m":
                evento = "Ticket impreso";
                break;
            case "0":
                evento = "0";
                break;
            default:
                evento = "EVENTO ERRONEO";
                break;
        }
        return evento;
    }
}
