// Stand-in for the jkhttp HTTP library (not served): the reply of a call.
package com.quickjoy.lib.jkhttp;

public class Response {
    private final String body;

    Response(String body) {
        this.body = body;
    }

    public String asString() {
        return body;
    }
}
