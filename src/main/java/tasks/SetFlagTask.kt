package tasks

import I.d_2
import I.h_2

internal class SetFlagTask(
    private val name: String,
    private val repository: Repository,
    private val value: Boolean
) {

    suspend fun run() {
        // The flag is stored under d_2(name), not under name itself.
        val key = d_2(name)

        ContextHelper.deviceRegistry(repository.context).d(
            h_2(
                SetFlagAction(key, value, null),
                null
            )
        )
    }

}
