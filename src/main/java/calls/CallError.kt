package calls

/**
 * The error that a SuspendableCall receives, and that ThrowingCall and EmptyCall throw.
 */
class CallError(message: String? = null) : Exception(message)
