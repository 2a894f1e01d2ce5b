package com.google.firebase.auth;

/**
 * Stand-in for Firebase sign-in, which is not served: it is not rebuilt, only enough for the app
 * to run. The signed-in account is a setting, the system properties cuenta.email, cuenta.nombre
 * and cuenta.foto; without them a plain non-admin account is signed in. signOut() leaves
 * cuenta.email empty, and an empty cuenta.email means nobody is signed in.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instancia = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instancia;
    }

    public FirebaseUser getCurrentUser() {
        String email = System.getProperty("cuenta.email", "operador@mail.example");
        if (email.isEmpty()) return null;
        return new FirebaseUser(System.getProperty("cuenta.nombre", "Operador"), email,
                System.getProperty("cuenta.foto"));
    }

    public void signOut() {
        System.setProperty("cuenta.email", "");
    }
}
