/*
 * Adds progress reporting and an empty default completion hook to RequestCallback.
 */
package org.dalsaren.laboratoryfree.request.callback;

public abstract class ProgressCallback<Result> extends RequestCallback
{
    public abstract void onProgress(long total, long current, double rate);

    public void onComplete()
    {
    }
}
