/*
 * Implements b_2 by handing each state passed to a to the stored produceNewData function.
 */
package app.datastore

import androidx.datastore.core.a_2
import androidx.datastore.core.b_2

class LambdaProducer<T>(
    val produceNewData: (a_2) -> T
) : b_2<T> {
    override fun a(state: a_2): T {
        return produceNewData.invoke(state)
    }
}
