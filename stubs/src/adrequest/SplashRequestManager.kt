// Stand-in for the ad SDK's request manager: the splash requests that the host keeps pending.
package adrequest

object SplashRequestManager {
    private val operations = mutableSetOf<String>()
    val notifications = mutableSetOf<String>()

    fun addOperation(id: String) {
        operations.add(id)
        notifications.add(id)
    }

    fun hasOperation(id: String?): Boolean = id in operations

    fun cancelOperation(id: String?) {
        operations.remove(id)
    }

    fun cancelNotification(id: String?) {
        notifications.remove(id)
    }
}
