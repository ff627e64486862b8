package tasks

/**
 * Stores the double through the device registry under the PreferenceKey(name) key.
 */
internal class SetDoubleTask(
    private val name: String,
    private val repository: Repository,
    private val value: Double
) {

    suspend fun run() {
        val key = PreferenceKey(name)
        val registry = ContextHelper.deviceRegistry(repository.context)

        registry.edit(
            PreferenceEdit(
                SetDoubleAction(key, value, null),
                null
            )
        )
    }

}
