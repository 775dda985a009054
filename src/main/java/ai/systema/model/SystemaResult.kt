/*
 * Holds either a value or an error, never both, because the constructor is private and each
 * factory fills exactly one slot. Success is judged by a null error, so a successful result may
 * still carry a null value.
 */
package ai.systema.model

/**
 * The outcome of an SDK call: a value, or the error that stopped it.
 */
class SystemaResult<T> private constructor(
    private val value: T?,
    private val error: Throwable?
) {
    fun isSuccessful(): Boolean = error == null

    /** The value; throws the error when the call failed. */
    @Suppress("UNCHECKED_CAST")
    fun value(): T = if (error == null) value as T else throw error

    /** The error; throws when the call succeeded. */
    fun error(): Throwable = error ?: throw IllegalStateException("The call succeeded")

    companion object {
        fun <T> success(value: T): SystemaResult<T> = SystemaResult(value, null)
        fun <T> error(throwable: Throwable): SystemaResult<T> = SystemaResult(null, throwable)
    }
}
