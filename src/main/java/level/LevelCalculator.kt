package level

import kotlin.math.sqrt

object LevelCalculator {
  private const val FULL_SCALE = 32767.0

  /**
   * Root mean square of the 16-bit samples over full scale: 0.0 for silence and for no samples,
   * about 0.5 for a constant 16384.
   */
  fun calculateLevel(samples: ShortArray): Double {
    if (samples.isEmpty()) {
      return 0.0
    }
    var sumOfSquares = 0.0
    for (sample in samples) {
      sumOfSquares += sample.toDouble() * sample
    }
    return sqrt(sumOfSquares / samples.size) / FULL_SCALE
  }
}
