/*
 * URL-encodes strings in UTF-8 form encoding and hashes them to lowercase hex SHA-256.
 */
package ai.systema.helper.internal

import java.net.URLEncoder

import org.apache.commons.codec.digest.DigestUtils

internal fun String.encodeUTF8(): String {
    return URLEncoder.encode(this, "UTF-8")
}

internal fun String.sha256Hex(): String {
    return DigestUtils.sha256Hex(this)
}
