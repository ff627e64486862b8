package tasks

/**
 * Stores the long through the device registry under the PreferenceKey(name) key.
 */
internal class SetLongTask(
    private val name: String,
    private val repository: Repository,
    private val value: Long
) {

    suspend fun run() {
        val key = PreferenceKey(name)
        val registry = ContextHelper.deviceRegistry(repository.context)

        registry.edit(
            PreferenceEdit(
                SetLongAction(key, value, null),
                null
            )
        )
    }

}
