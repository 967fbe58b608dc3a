package app.keys;

import com.google.crypto.tink.shaded.protobuf.j1_2;

import j4.f_2;

import java.security.MessageDigest;

/**
 * Keys compare and hash by the wrapped object; the digest feeds only its toString() bytes, so its
 * text form should be stable.
 */
public final class ObjectKey implements f_2
{
	public final Object object;

	public ObjectKey(Object object)
	{
		j1_2.f(object);
		this.object = object;
	}

	@Override
	public final void b(MessageDigest messageDigest)
	{
		messageDigest.update(object.toString().getBytes(f_2.a));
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
