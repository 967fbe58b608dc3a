/*
 * Eight-parameter Kotlin Function type that declares no invoke method.
 */
package app.function;

public interface Func8<P1, P2, P3, P4, P5, P6, P7, P8, R> extends kotlin.Function<R>
{
}
