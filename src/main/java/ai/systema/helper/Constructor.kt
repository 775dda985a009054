package ai.systema.helper

import ai.systema.model.Attribute

/**
 * Converts String into Attribute.
 */
fun String.toAttribute(): Attribute = Attribute(this)
