package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for the signed-in Firebase account (see FirebaseAuth): name, mail and photo address.
 */
public class FirebaseUser {

    private final String displayName;
    private final String email;
    private final String photoUrl;

    FirebaseUser(String displayName, String email, String photoUrl) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** Null when the account has no photo. */
    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
