/*
 * Wraps the callback-based Android MeasurementManager attribution calls as suspend functions.
 * MeasurementProvider declares the status, source-registration and trigger-registration
 * operations. MeasurementManagerProvider gets the manager from the given Context when it is built.
 * Each operation suspends the coroutine and calls the manager with an executor that runs callbacks
 * inline. It then resumes through an OutcomeReceiver adapted from the continuation, so a result
 * resumes the caller and an error is thrown to it as an exception.
 */
package measurement.api

import android.adservices.measurement.DeletionRequest
import android.adservices.measurement.MeasurementManager
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.InputEvent
import androidx.core.os.asOutcomeReceiver
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

abstract class MeasurementProvider {

  abstract suspend fun getMeasurementApiStatus(): Int

  abstract suspend fun registerSource(attributionSrc: Uri, inputEvent: InputEvent?)

  abstract suspend fun registerTrigger(uri: Uri)

  @SuppressLint("NewApi", "ClassVerificationFailure")
  class MeasurementManagerProvider(
    context: Context
  ) : MeasurementProvider() {

    // Looked up once for each provider, and the !! assertion throws NullPointerException at
    // construction if the system service is unavailable.
    val measurementManager: MeasurementManager =
        context.getSystemService(MeasurementManager::class.java)!!

    // Suspends until the manager reports the status, then resumes with that Int, or throws the
    // reported error.
    override suspend fun getMeasurementApiStatus(): Int =
        suspendCancellableCoroutine<Int> { continuation: CancellableContinuation<Int> ->
            measurementManager.getMeasurementApiStatus({ it.run() }, continuation.asOutcomeReceiver()
            )
        }

    override suspend fun registerSource(
      attributionSrc: Uri,
      inputEvent: InputEvent?
    ) {
      // The lambda executor runs the callback on whichever thread delivers it, and the call
      // returns once registration succeeds or throws its error.
      suspendCancellableCoroutine<Any> { continuation: CancellableContinuation<Any> ->
          measurementManager.registerSource(attributionSrc, inputEvent, { it.run() },
              continuation.asOutcomeReceiver())
      }
    }

    override suspend fun registerTrigger(uri: Uri) {
      suspendCancellableCoroutine<Any> { continuation: CancellableContinuation<Any> ->
          measurementManager.registerTrigger(uri, { it.run() }, continuation.asOutcomeReceiver())
      }
    }

    suspend fun registerWebTrigger(request: WebTriggerRegistrationRequest) {
      suspendCancellableCoroutine<Any> {
          throw NullPointerException()
      }
    }

    suspend fun registerWebSource(request: WebSourceRegistrationRequest) {
      suspendCancellableCoroutine<Any> {
        throw NullPointerException()
      }
    }

    suspend fun deleteRegistrations(request: androidx.privacysandbox.ads.adservices.measurement.DeletionRequest) {
      suspendCancellableCoroutine<Any> {
          DeletionRequest.Builder()
          throw NullPointerException()
      }
    }
  }
}
