/*
 * Writes a boolean to the device registry obtained from repository.context, wrapping a
 * SetFlagAction in a PreferenceEdit with both trailing arguments null.
 */
package tasks

internal class SetFlagTask(
    private val name: String,
    private val repository: Repository,
    private val value: Boolean
) {

    suspend fun run() {
        // The flag is stored under PreferenceKey(name).
        val key = PreferenceKey(name)

        ContextHelper.deviceRegistry(repository.context).edit(
            PreferenceEdit(
                SetFlagAction(key, value, null),
                null
            )
        )
    }

}
