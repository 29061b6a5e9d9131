package app.signature;

import java.security.MessageDigest;

import n2.j_2;

import p1.e_2;

public final class ObjectKey implements e_2 {

     private final Object key;

    public ObjectKey(Object object) {
        this.key = j_2.d(object);
    }

    @Override
    public void b(MessageDigest messageDigest) {
        // Only the key's toString() reaches the digest, encoded with the charset e_2.a.
        messageDigest.update(key.toString().getBytes(e_2.a));
    }

    /**
     * Equality and hash both come from the wrapped key alone, so they stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            final ObjectKey other = (ObjectKey) o;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{"
                + "object=" + key
                + '}';
    }
}
