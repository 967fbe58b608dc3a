/*
 * Adds nextInt2, which returns nextInt from the subclass's Random.
 */
package random;

import java.util.Random;

public abstract class RandomBase extends RandomSources {

    public abstract Random getImpl();

    public final int nextInt2() {
        return getImpl().nextInt();
    }
}
