package math

object MathUtils {
  fun coerceAtLeast(value: Long, minimumValue: Long): Long = if (value < minimumValue) minimumValue else value
}
