/*
 * Zero-argument function that is also a Kotlin Function of its result.
 */
package app.function;

public interface Func0<R> extends kotlin.Function<R>
{
	R invoke();
}
