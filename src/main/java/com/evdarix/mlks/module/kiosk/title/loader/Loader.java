/*
 * Holds the single callback that subclasses report to: onResult with a value of type A, or
 * onComplete when there is nothing to deliver.
 */
package com.evdarix.mlks.module.kiosk.title.loader;

public abstract class Loader<R, A> {

    protected Callback<A> listener;

    public void setCallback(Callback<A> listener) {
        this.listener = listener;
    }

    public interface Callback<A> {

        void onResult(A result);

        void onComplete();
    }
}
