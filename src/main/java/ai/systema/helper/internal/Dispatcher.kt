/*
 * Shared coroutine dispatcher for internal work, backed by the Default pool.
 */
package ai.systema.helper.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal val applicationDispatcher: CoroutineDispatcher = Dispatchers.Default
