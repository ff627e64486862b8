package tasks

import I.d_2
import I.h_2

/**
 * Stores the double through the device registry under the d_2(name) key.
 */
internal class SetDoubleTask(
    private val name: String,
    private val repository: Repository,
    private val value: Double
) {

    suspend fun run() {
        val key = d_2(name)
        val registry = ContextHelper.deviceRegistry(repository.context)

        registry.d(
            h_2(
                SetDoubleAction(key, value, null),
                null
            )
        )
    }

}
