/*
 * Runs a callable on CompletableFuture's default asynchronous executor and returns a container at
 * once. Completion is handed to a ResultConsumer built around that container, so value may still
 * be unset when runAsync returns.
 */
package com.solrorio.tuner.util;

import app.bundle.AesEaxKeyParser;
import app.bundle.BundleFactory;
import app.bundle.ResultDecoder;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the result of a callable that runs asynchronously.
 */
public final class AsyncResult<T> {
    public T value;

    public final BundleFactory ringBuffer = new BundleFactory(8);
    public final ResultDecoder pool = new ResultDecoder(8);
    public final AesEaxKeyParser scratch = new AesEaxKeyParser(5);

    public static <T> AsyncResult<T> runAsync(final Callable<T> input) {
        AsyncResult<T> container = new AsyncResult<>();
        CompletableFuture.supplyAsync(
                new CallableSupplier(input)
        ).whenComplete(new ResultConsumer(container));
        return container;
    }
}
