/*
 * Turns byte counts, transfer rates and epoch milliseconds into display text. Sizes are divided by
 * 1024² and printed with one decimal in a Vietnamese locale, and times are formatted in the
 * device's default time zone.
 */
package telletix.store.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 字节/速度/时刻格式化。数值按 `Locale("vi","VN")` 以 `%.1f` 输出；
 * 时刻格式 `HH:mm` / `HH:mm, dd/MM` 按 `Locale.US`。
 */
internal object Fmt {
    private const val MB = 1024.0 * 1024.0
    private val vi = Locale("vi", "VN")

    /**
     * For example, 1572864 bytes is exactly 1.5 MB and prints as "1,5", because the Vietnamese
     * locale uses a comma as its decimal separator.
     */
    fun mbNumber(bytes: Long): String = String.format(vi, "%.1f", bytes / MB)

    /** 字节 → 兆字节数值加 ` MB` 后缀。 */
    fun mb(bytes: Long): String = "${mbNumber(bytes)} MB"

    /** 每秒字节 → 兆字节数值加 ` MB` 后缀。 */
    fun speed(bytesPerSecond: Long): String = String.format(vi, "%.1f MB", bytesPerSecond / MB)

    /** 时刻，格式 `HH:mm`。 */
    fun time(millis: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))

    /** 时刻加日期，格式 `HH:mm, dd/MM`。 */
    fun timeDate(millis: Long): String = SimpleDateFormat("HH:mm, dd/MM", Locale.US).format(Date(millis))
}
