package tvinput;

import android.os.IInterface;

/**
 * Binder interface of an acquired hardware input ("com.galmetix.media.tv.ITvInputHardware"). This
 * tuner has no hardware inputs, so nothing is ever handed out under it.
 */
public interface TvInputHardware extends IInterface {
}
