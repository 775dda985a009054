/*
 * Shared Json setups: one for encoding that drops default-valued properties, and a permissive one
 * accepting unknown keys, lenient syntax, special floats and absent nulls.
 */
package ai.systema.helper.internal

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

internal val JsonNoDefaults: Json = Json {
    encodeDefaults = false
}

@ExperimentalSerializationApi
internal val JsonNonStrict: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    allowSpecialFloatingPointValues = true
    encodeDefaults = true
    explicitNulls = false
}
