/*
 * Three-argument function that is also a Kotlin Function of its result.
 */
package app.function;

public interface Func3<P1, P2, P3, R> extends kotlin.Function<R>
{
	R invoke(P1 p1, P2 p2, P3 p3);
}
