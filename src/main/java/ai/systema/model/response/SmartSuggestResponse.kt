/*
 * Describes the smart-suggest reply for kotlinx.serialization; every key is required, and the
 * nested results object holds the suggestion lists.
 */
package ai.systema.model.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SmartSuggestResponse(
    @SerialName("query")
    val query: String,
    @SerialName("results")
    val results: SmartSuggestResult,
    @SerialName("time")
    val time: String,
    @SerialName("result_id")
    val resultId: String
)
