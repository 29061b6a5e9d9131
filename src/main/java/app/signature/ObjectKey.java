/*
 * Wraps any object as a Glide Key: equals and hashCode delegate to the wrapped object, while the
 * disk-cache digest receives only its toString bytes, so unequal objects that print the same text
 * write identical digest input.
 */
package app.signature;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

public final class ObjectKey implements Key {

     private final Object key;

    public ObjectKey(Object object) {
        // Glide's checkNotNull throws for a null object, so the key is never null.
        this.key = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only the key's toString() reaches the digest, encoded with the charset Key.CHARSET.
        messageDigest.update(key.toString().getBytes(CHARSET));
    }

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
