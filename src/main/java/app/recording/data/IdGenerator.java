/*
 * Holds a thread-safe long counter starting at zero; the two static instances each keep their own
 * count.
 */
package app.recording.data;

import java.util.concurrent.atomic.AtomicLong;

public final class IdGenerator {
    public final AtomicLong value;

    public static final IdGenerator FIRST = new IdGenerator();
    public static final IdGenerator SECOND = new IdGenerator();

    public IdGenerator() {
        this.value = new AtomicLong(0);
    }
}
