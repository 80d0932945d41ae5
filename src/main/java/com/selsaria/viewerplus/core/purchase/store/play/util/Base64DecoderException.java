package com.selsaria.viewerplus.core.purchase.store.play.util;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String s) {
        super(s);
    }
}
