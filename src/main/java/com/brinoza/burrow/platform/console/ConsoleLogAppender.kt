package com.brinoza.burrow.platform.console

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.ThrowableProxyUtil
import ch.qos.logback.core.AppenderBase

/**
 * Tees every log event into the in-memory console ring buffer (see [ConsoleLineSink]).
 *
 * Both append paths are best-effort: a failure formatting or writing one record must never break the
 * logging call itself, so everything is wrapped and swallowed.
 *
 * The stack trace of an attached throwable is written line by line, capped at [maxTraceLines]
 * non-blank lines.
 */
class ConsoleLogAppender : AppenderBase<ILoggingEvent>() {
    private val maxTraceLines = 80

    override fun append(event: ILoggingEvent) {
        try {
            val logger = shortName(event.loggerName)
            val level = event.level.levelStr
            ConsoleLineSink.write(event.timeStamp, level, logger, stripAnsi(event.formattedMessage))
            val proxy = event.throwableProxy
            if (proxy != null) {
                // Blank lines are dropped before the cap is applied, so the 80-line limit counts
                // only non-blank lines. The sequence is lazy, so lines past the cap are never
                // stripped or written.
                val lines = ThrowableProxyUtil.asString(proxy).lines().asSequence()
                    .filter { it.isNotBlank() }.take(maxTraceLines)
                // Each trace line becomes its own record, with the same timestamp, level and
                // logger as the message it belongs to.
                for (t in lines) ConsoleLineSink.write(event.timeStamp, level, logger, stripAnsi(t))
            }
        } catch (_: Throwable) {
            // never propagate out of a log append
        }
    }

    /**
     * "a.b.Foo" becomes "Foo"; a name with no dot is returned whole.
     */
    private fun shortName(logger: String): String = logger.substringAfterLast('.')

    /**
     * The regex is skipped when no ESC is present, which is the usual case.
     */
    private fun stripAnsi(text: String): String = if (ESC in text) ANSI.replace(text, "") else text

    private companion object {
        // Character ESC built from its ASCII code.
        private val ESC = 27.toChar()

        // 7-bit CSI escape sequences (`ESC [ … final-byte`).
        private val ANSI = Regex("$ESC\\[[0-?]*[ -/]*[@-~]")
    }
}
