/*
 * Reads Systema tags off Android views and walks the view tree. A tag name is first turned into a
 * view tag id through the app's mapping, and a missing id or a missing tag yields null rather than
 * an error. hasSystemaTag and both tree searches are built on getSystemaTagVal, so they share its
 * null rules. findChildrenBySystemaTags walks down through ViewGroups,
 * getSystemaTagValueFromParentTree walks up through parents, and isVisibleOnScreen checks whether
 * a view is on screen.
 */
package ai.systema.android

import ai.systema.helper.logging.SystemaLogger
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * Reads a Systema tag from a [View].
 *
 * @param v the [View] to read the tag from
 * @param tagName the Systema tag name, e.g. `systema_product_id`
 * @param tagMapping the map from Systema tag names to the app's view tag ids
 * @return the tag value, or null if the view is null, the mapping has no id for [tagName] or the view has no such tag
 */
fun getSystemaTagVal(v: View?, tagName: String, tagMapping: Map<String, Int>): String? {
    // A name the mapping lacks returns null before the view is touched, even when the view is
    // non-null.
    val tagId = tagMapping[tagName] ?: return null
    // toString turns any stored tag object into text, so a non-String tag still counts as present.
    return v?.getTag(tagId)?.toString()
}

/**
 * Checks whether a [View] carries a Systema tag.
 *
 * @param v the [View] to check
 * @param tagName the Systema tag name
 * @param tagMapping the map from Systema tag names to the app's view tag ids
 * @return true if the view has a value for [tagName]
 */
fun hasSystemaTag(v: View?, tagName: String, tagMapping: Map<String, Int>): Boolean {
    return getSystemaTagVal(v, tagName, tagMapping) != null
}

/**
 * Collects the descendants of a [View] that carry every given Systema tag.
 *
 * @param v the [View] whose children are searched, at any depth
 * @param targetSystemaTags Systema tag names with the value each must have; the value `Any` accepts any value
 * @param tagMapping the map from Systema tag names to the app's view tag ids
 * @param matchingViews the list the matching views are added to, parents before their children
 */
fun findChildrenBySystemaTags(
    v: View,
    targetSystemaTags: Map<String, String>,
    tagMapping: Map<String, Int>,
    matchingViews: MutableList<View>,
) {
    // Only a ViewGroup has children; a leaf view ends this branch of the recursion.
    if (v !is ViewGroup) return
    for (i in 0 until v.childCount) {
        val child = v.getChildAt(i) ?: continue
        // Every target tag must match, and an empty target map matches every descendant. Example:
        // {systema_product_id: "Any"} accepts any view with a product id, while
        // {systema_product_id: "sh-001"} accepts only that id.
        val matches = targetSystemaTags.all { (tagName, value) ->
            val tagVal = getSystemaTagVal(child, tagName, tagMapping)
            tagVal != null && (value == "Any" || value == tagVal)
        }
        if (matches) {
            matchingViews.add(child)
        }
        // The recursion runs after the add, which gives the parent-before-child order, and a
        // matching view's own children are still searched.
        findChildrenBySystemaTags(child, targetSystemaTags, tagMapping, matchingViews)
    }
}

/**
 * Reads a Systema tag from the nearest ancestor of a [View] that carries it.
 * The view itself is not read, only its parents up to the root.
 *
 * @param v the [View] whose parent tree is searched
 * @param viewId the id of [v], used for logging
 * @param tagMapping the map from Systema tag names to the app's view tag ids
 * @param tagName the Systema tag name
 * @return the tag value of the nearest ancestor that has it, or null if none has
 */
fun getSystemaTagValueFromParentTree(v: View, viewId: Int, tagMapping: Map<String, Int>, tagName: String): String? {
    var parent = v.parent
    // The loop ends at the root, whose parent is either a ViewParent that is not a View or null
    // for a detached view.
    while (parent is View) {
        getSystemaTagVal(parent, tagName, tagMapping)?.let { return it }
        parent = parent.parent
    }
    SystemaLogger.debug("No $tagName found in the parent tree of view $viewId")
    return null
}

/**
 * Checks whether at least part of a [View] is shown on the screen: the view and its ancestors are
 * visible, it is attached to a window, and some of its area is not clipped away by its parents.
 *
 * @return true if part of the view is on screen
 */
fun View.isVisibleOnScreen(): Boolean {
    if (!isShown) return false
    val visibleRect = Rect()
    // getGlobalVisibleRect returns false when the view is wholly clipped, and the isEmpty check
    // also rejects a zero-area result.
    return getGlobalVisibleRect(visibleRect) && !visibleRect.isEmpty
}
