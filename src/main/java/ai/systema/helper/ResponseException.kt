package ai.systema.helper

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.readBytes

/**
 * Extension function to read the response body of a ResponseException as a UTF-8 string.
 */
suspend fun ResponseException.readContent() = String(response.readBytes())
