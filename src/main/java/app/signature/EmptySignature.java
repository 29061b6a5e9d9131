package app.signature;

import java.security.MessageDigest;

import p1.e_2;

/**
 * A signature that does not modify the data.
 */
public final class EmptySignature implements e_2 {
    /**
     * One shared instance; the private constructor keeps callers from making others.
     */
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {
    }

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    /**
     * Adds no bytes to the digest.
     */
    @Override
    public void b(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
