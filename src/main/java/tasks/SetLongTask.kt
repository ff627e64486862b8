package tasks

import I.d_2
import I.h_2

/**
 * Stores the long through the device registry under the d_2(name) key.
 */
internal class SetLongTask(
    private val name: String,
    private val repository: Repository,
    private val value: Long
) {

    suspend fun run() {
        val key = d_2(name)
        val registry = ContextHelper.deviceRegistry(repository.context)

        registry.d(
            h_2(
                SetLongAction(key, value, null),
                null
            )
        )
    }

}
