package no.syromex;

import android.os.Bundle;

/**
 * What a ServerLoader hands over: the worker's data, the SimaException it threw (data is then
 * null) and the worker's extra Bundle.
 */
public class AsyncResult<D>
{
    private D data_;
    private SimaException exception_;
    private Bundle extra_;

    public AsyncResult()
    {
    }

    public void setData(D data)
    {
        data_ = data;
    }

    public D getData()
    {
        return data_;
    }

    public void setException(SimaException exception)
    {
        exception_ = exception;
    }

    public SimaException getException()
    {
        return exception_;
    }

    public void setExtra(Bundle extra)
    {
        extra_ = extra;
    }

    public Bundle getExtra()
    {
        return extra_;
    }
}
