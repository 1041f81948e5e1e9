package math

object MathUtils {
  fun coerceAtLeast(value: Long, minimumValue: Long): Long = value.coerceAtLeast(minimumValue)
}
