// Stand-in for Firebase Auth's ActionCodeSettings (no registry serves firebase-auth): the settings of an
// e-mail link; the stand-in sends no mail, so nothing reads them.
package com.google.firebase.auth;

public class ActionCodeSettings {

    private ActionCodeSettings() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings();
        }
    }
}
