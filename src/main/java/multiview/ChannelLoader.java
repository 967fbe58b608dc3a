/*
 * Runnable that queries the browsable channels through the given ContentResolver and stores the
 * resulting list in the activity's items field, which ChannelGroupClickListener filters.
 */
package multiview;

import android.content.ContentResolver;

import com.solrorio.tuner.multiview.MultiviewActivity;
import com.solrorio.tuner.util.ChannelUtil;

import java.util.List;

public final class ChannelLoader
    implements Runnable
{
    public final ContentResolver resolver;
    public final MultiviewActivity activity;

    public ChannelLoader(MultiviewActivity multiviewActivity, ContentResolver contentresolver)
    {
        activity = multiviewActivity;
        resolver = contentresolver;
    }

    public final void run()
    {
        List list;
        try
        {
            list = ChannelUtil.getBrowsableChannels(resolver);
            activity.items = list;
            Thread.sleep(200L);
            return;
        }
        catch (Exception exception)
        {
            // On any failure the trace is printed and items keeps its previous value.
            exception.printStackTrace();
            return;
        }
    }
}
