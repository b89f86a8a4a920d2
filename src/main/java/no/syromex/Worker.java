/*
 * Unit of background work that returns a D or throws SimaException, with an optional Bundle of
 * extra input set through setExtra before it runs.
 */
package no.syromex;

import android.os.Bundle;

public abstract class Worker<D> {

    protected Bundle extra_;

    public abstract D doWork() throws SimaException;

    public void setExtra(Bundle extra) {
        this.extra_=extra;
    }

    public Bundle getExtra() {
        return this.extra_;
    }

}
