package com.lanladex.updater;

/**
 * Receives the progress and the end of an update.
 */
public interface IUpdaterListener {

    public void progress(int current, int max);

    /**
     * @param ifAny the failure, null on success
     */
    public void updateFinished(Throwable ifAny);
}
