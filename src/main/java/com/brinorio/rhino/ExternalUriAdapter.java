package com.brinorio.rhino;

/**
 * Flows that leave the application for a URI (web page, phone number, map).
 */
public class ExternalUriAdapter {
    public static class ExternalUriAction implements Flow {
        private String uri;

        public ExternalUriAction(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }
}
