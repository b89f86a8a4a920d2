/*
 * Runs a Worker on the AsyncTaskLoader's background thread and wraps its data, any SimaException
 * it threw and its extra into one AsyncResult. While the loader is stopped, a finished result is
 * kept in data_ instead of being delivered. That result is handed over when loading starts again,
 * and reset drops it.
 */
package no.syromex;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class ServerLoader<D> extends AsyncTaskLoader<AsyncResult<D>>
{
    private Worker<D> worker_         = null;
    private AsyncResult<D> data_      = null;
    private boolean isStopped_        = false;
    
    public ServerLoader(Context context, Worker<D> worker)
    {
        super(context);
        worker_ = worker;
    }

    @Override
    public AsyncResult<D> loadInBackground()
    {
        AsyncResult<D> result = new AsyncResult<D>();
        D data = null;
        try
        {
            data = worker_.doWork();
        }
        catch (SimaException e)
        {
            // The exception goes into the result instead of propagating, so data stays null and
            // the extra is still read.
            e.printStackTrace();
            result.setException(e);
        }

        result.setData(data);
        result.setExtra(worker_.getExtra());

        return result;
    }

    @Override
    public void deliverResult(AsyncResult<D> data)
    {
        if (isStopped_)
        {
            data_ = data;
        }
        else
        {
            super.deliverResult(data);
        }
    }
    
    @Override
    protected void onStartLoading()
    {
        if (data_ != null)
        {               
            // data_ is not cleared after this redelivery, so each restart hands over the same
            // result again until onReset.
            super.deliverResult(data_);
        }
        isStopped_ = false;
        super.onStartLoading();
    }

    @Override
    protected void onStopLoading()
    {
        isStopped_ = true;
        super.onStopLoading();
    }
    
    @Override
    public void onCanceled(AsyncResult<D> data)
    {
        super.onCanceled(data);
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        data_ = null;
    }
}
