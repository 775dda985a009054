/*
 * Enum of accepted currencies, of which only AUD is defined.
 */
package ai.systema.constants

import kotlinx.serialization.Serializable

/**
 * Currencies the tracker accepts, sent as the constant's name.
 */
@Serializable
enum class Currency(val value: String) {
    AUD("AUD")
}
