/*
 * Runs RecordingSync.syncRecordings with the context held by the given RefreshTask and discards
 * any exception it throws.
 */
package app.channelsync;

import app.recording.RecordingSync;

public final class ProviderRefreshRunnable implements Runnable
{
	public final RefreshTask task;

    public ProviderRefreshRunnable(RefreshTask task)
    {
        this.task = task;
    }

    @Override
    public final void run()
    {
        try{
           RecordingSync.syncRecordings(task.context);    	
        } catch (Exception e){

        }  
    }
}
