/*
 * Checks calculateLevel on silence, on an empty array and on a constant 16384, whose 16384/32767
 * lies within 0.001 of 0.5.
 */
package level

import org.junit.Assert.assertEquals
import org.junit.Test

class LevelCalculatorTest {
  @Test
  fun levelIsRootMeanSquareOverFullScale() {
    assertEquals(0.0, LevelCalculator.calculateLevel(ShortArray(100)), 0.0)
    assertEquals(0.5, LevelCalculator.calculateLevel(ShortArray(100) { 16384 }), 0.001)
    assertEquals(0.0, LevelCalculator.calculateLevel(ShortArray(0)), 0.0)
  }
}
