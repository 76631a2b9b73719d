// Stand-in for the Facebook SDK (not the real one): the unchecked error handed to
// FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
