/*
 * Groups the failure from each host attempt, using the last failure as the cause.
 */
package ai.systema.exception

/**
 * An empty list makes last() throw NoSuchElementException while this is being built.
 */
class UnreachableHostsException(val exceptions: List<Throwable>):
    SystemaRuntimeException("Unreachable Hosts", exceptions.last()) {

    constructor(vararg exceptions: Throwable): this(exceptions.toList())
}
