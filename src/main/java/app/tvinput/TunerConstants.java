package app.tvinput;

import com.solrorio.tv.common.AppSettings;

public final class TunerConstants extends AppSettings{
    
    /**
     * Unset id. TunerChannelDataManager.NO_ID repeats it.
     */
    public static final int NO_ID = 0;
}
