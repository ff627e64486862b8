/*
 * Saves value under key by calling repository.updateString from run.
 */
package tasks

internal class SaveStringTask(
    private val repository: Repository,
    private val key: String,
    private val value: String
) {

    suspend fun run() {
        repository.updateString(key, value)
    }

}
