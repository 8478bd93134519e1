// Stand-in for the jkhttp HTTP library (not served): a request, built as QKTransaction builds it.
package com.quickjoy.lib.jkhttp;

public class Request {
    final String url;
    final String method;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
    }

    public static class Builder {
        private String url;
        private String method = "GET";

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder get() {
            this.method = "GET";
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
