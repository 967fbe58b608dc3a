/*
 * Completion callback for an AsyncResult: with no throwable it stores the result in owner.value
 * and selects owner.scratch, otherwise it selects owner.ringBuffer; the getClass calls only throw
 * NullPointerException when their target is null.
 */
package com.solrorio.tuner.util;

import java.util.function.BiConsumer;

public final class ResultConsumer implements BiConsumer
{

    public final AsyncResult owner;

    public ResultConsumer(AsyncResult owner)
    {
        this.owner = owner;
    }

    @Override
    public final void accept(Object result, Object throwable)
    {
        Throwable err = (Throwable) throwable;
        Object chain;
        if (err == null)
        {
            owner.value = result;
            chain = owner.scratch;
        } else
        {
            Exception e = (Exception) err;
            owner.getClass();
            chain = owner.ringBuffer;
        }
        chain.getClass();
        owner.pool.getClass();
    }

}
