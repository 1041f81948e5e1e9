/*
 * Implements the suspendable call by always throwing the given error.
 */
package voice.errors

import calls.CallError
import calls.SuspendableCall

class EmptyCall<T> : SuspendableCall<T> {
  override suspend fun call(error: CallError): T = throw error
}
