/*
 * Declares a contract for producing an updatable compilation from a working compilation and a
 * configuration, with listener registration and queries for a recorded problem, completion and
 * offline status.
 */
package com.lanladex.updater;

import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.IOException;

public interface IUpdater {

    /**
     * Callers must handle AlreadyUptoDateException apart from IOException and
     * InterruptedException, since all three are declared checked exceptions.
     */
    public IUpdatableCompilation update(ICompilation workingCompilation, IUpdatableCompilation rcc, IWritableCompilation wcc, ILoaderConfiguration configuration) throws AlreadyUptoDateException, IOException, InterruptedException;

    public void addUpdateListener(IUpdaterListener listener);

    /**
     * Reports a failure as a returned Throwable instead of throwing it.
     */
    Throwable getProblem();

    public boolean isFinished();

    public boolean isOffline();
}
