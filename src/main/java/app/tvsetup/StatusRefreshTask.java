/*
 * Runnable posted from onStart that redraws the channel row after its title is set, swallowing any
 * exception such as one from a detached fragment.
 */
package app.tvsetup;

public final class StatusRefreshTask
        implements Runnable
{
    public final BaseChannelSetupFragment fragment;
    public final int position;

    public StatusRefreshTask(BaseChannelSetupFragment fragment, int position)
    {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void run()
    {
        try
        {
            fragment.notifyActionChanged(position);
        } catch (final Exception ignore)
        {
        }
    }
}
