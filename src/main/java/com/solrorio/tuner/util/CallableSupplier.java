/*
 * Adapts a Callable to a Supplier: get sleeps 10 ms, then returns the call's result, wrapping any
 * exception, including an interrupt during the sleep, in CompletionException.
 */
package com.solrorio.tuner.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public final class CallableSupplier implements Supplier
{

    public final Callable callable;

    public CallableSupplier(Callable callable)
    {
        this.callable = callable;
    }

    @Override
    public final Object get()
    {
        Callable c = this.callable;
        try
        {
            Thread.sleep(10L);
            return c.call();
        }
        catch (Exception e)
        {
            throw new CompletionException(e);
        }
    }
}
