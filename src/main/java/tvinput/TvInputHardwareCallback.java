package tvinput;

import android.os.IInterface;

/**
 * Binder callback of a hardware input owner ("com.galmetix.media.tv.ITvInputHardwareCallback").
 * This tuner has no hardware inputs, so no call is ever made on it.
 */
public interface TvInputHardwareCallback extends IInterface {
}
