/*
 * Wraps any non-null object as a Glide cache key. Equality and hashing delegate to the wrapped
 * object, and the disk-cache digest is fed the bytes of its toString() in Glide's key charset.
 */
package app.keys;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements Key
{
	public final Object object;

	public ObjectKey(Object object)
	{
		Preconditions.checkNotNull(object);
		this.object = object;
	}

	@Override
	public final void updateDiskCacheKey(MessageDigest messageDigest)
	{
		// Only the string form reaches the digest, so two objects with equal toString() output
		// share a disk-cache entry even when equals() tells them apart.
		messageDigest.update(object.toString().getBytes(CHARSET));
	}

	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof ObjectKey)
		{
			ObjectKey other = (ObjectKey) o;
			return object.equals(other.object);
		}else
			return false;
	}

	@Override
	public final int hashCode()
	{
		return object.hashCode();
	}

	@Override
	public final String toString()
	{
		return (new StringBuilder()).append("ObjectKey{object=").append(object).append('}').toString();
	}
}
