/*
 * Five-parameter Kotlin Function type whose only member is getValue, not invoke.
 */
package app.function;

public interface Func5<P1, P2, P3, P4, P5, R> extends kotlin.Function<R>
{
	Object getValue();
}
