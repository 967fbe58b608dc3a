/*
 * Declares a factory whose create takes a context, two ColorInfo values, a flag, an executor and a
 * Callback that declares no methods.
 */
package app.bundle;

import android.content.Context;

import java.util.concurrent.Executor;

public interface ServiceFactory {
  public interface Factory {
    ServiceFactory create(
        Context context,
        DebugViewProvider listener,
        ColorInfo transformer,
        ColorInfo muxer,
        boolean produceCompletionState,
        Executor encoderFactoryExecutor,
        Callback encoderFactoryCallback);
  }

  public interface Callback {}

}
