// Stand-in for the Facebook SDK's FacebookException (social sign-in and sharing, not served by Maven
// Central).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
