@file:JvmName("ItemContainerKt")

package ai.systema.model.tracker.view

/**
 * Returns a read-only one-entry map keyed "recId", the same type as an ItemContainer.recItems
 * element.
 */
fun prepContainerItem(recId: String): Map<String, String> {
    val item = mapOf(
        "recId" to recId
    )
    return item
}
