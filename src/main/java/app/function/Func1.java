/*
 * One-argument function that is also a Kotlin Function of its result.
 */
package app.function;

public interface Func1<P1, R> extends kotlin.Function<R>
{
	R invoke(P1 p1);
}
