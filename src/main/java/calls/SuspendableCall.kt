/*
 * A suspending call that takes a CallError and returns a T.
 */
package calls

interface SuspendableCall<T> {
  suspend fun call(error: CallError): T
}
