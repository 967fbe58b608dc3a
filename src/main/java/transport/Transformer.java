/*
 * Single-method function that turns a T into a U.
 */
package transport;

public interface Transformer<T, U> {
    U apply(T t);
}
