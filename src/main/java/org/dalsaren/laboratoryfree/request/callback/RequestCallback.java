/*
 * Request lifecycle hooks: runInBackground turns the raw response string into a Result, while
 * canContinue defaults to true and onIntercept declines by default.
 */
package org.dalsaren.laboratoryfree.request.callback;

public abstract class RequestCallback<Result>
{
    public void onPrepare()
    {

    }

    public abstract void onFailure();

    public boolean canContinue()
    {
        return true;
    }

    public abstract Result runInBackground(String data);

    public boolean onIntercept(int statusCode, Result result)
    {
        return false;
    }

    public abstract void onSuccess(Result result);

    public void onFinish()
    {

    }
}
