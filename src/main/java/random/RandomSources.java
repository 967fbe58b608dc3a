/*
 * Chooses one shared RandomBase when the class loads, and provides a serializable wrapper whose
 * calls forward to it.
 */
package random;

import java.io.Serializable;

import platform.Platforms;
import randomimpl.PlatformRandom;
import sdk.SdkVersions;

public abstract class RandomSources {
    public static final SerializableRandom fallbackRandom = new SerializableRandom();
    public static final RandomBase random;

    // Uses the platform implementation unless the SDK version is known to be below 34.
    static {
        Platforms.current.getClass();
        Integer num = SdkVersions.Holder.sdkInt;
        // E.g. sdkInt 33 picks DefaultRandom, while 34, 35 or an unknown (null) value picks
        // PlatformRandom.
        random = (num != null && num.intValue() < 34 ? 0 : 1) != 0 ? new PlatformRandom() : new DefaultRandom();
    }

    public static final class SerializableRandom extends RandomSources implements Serializable {

        public final int nextIntFromDefault() {
            return RandomSources.random.nextInt2();
        }

        public final int nextIntBounded() {
            // Random.nextInt(bound) gives a value from 0 up to 2147418111 inclusive.
            return RandomSources.random.getImpl().nextInt(2147418112);
        }

        // Serialized as a placeholder that resolves back to the shared instance.
        private Object writeReplace() {
            SerializedHolder serializedHolder = SerializedHolder.instance;
            return serializedHolder;
        }

        public static final class SerializedHolder implements Serializable {
            private static final long serialVersionUID = 0;

            public static final SerializedHolder instance = new SerializedHolder();

            /**
             * A deserialized copy is the same object as fallbackRandom.
             */
            private final Object readResolve() {
                return RandomSources.fallbackRandom;
            }

        }
    }
}
