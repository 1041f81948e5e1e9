/*
 * Checks that ThrowingCall and EmptyCall each rethrow the very CallError passed to call.
 */
package voice.errors

import calls.CallError
import calls.SuspendableCall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class CallsTest {
  @Test
  fun throwingAndEmptyCallsThrowTheErrorTheyAreGiven() = runBlocking {
    for (call in listOf<SuspendableCall<String>>(ThrowingCall(), EmptyCall())) {
      // A fresh error for each call, so assertSame ties each throw to its own call.
      val error = CallError("call failed")
      try {
        call.call(error)
        fail("${call.javaClass.simpleName} returned")
      } catch (thrown: CallError) {
        assertSame(error, thrown)
      }
    }
  }
}
