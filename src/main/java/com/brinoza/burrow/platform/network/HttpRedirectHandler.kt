package com.brinoza.burrow.platform.network

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import io.netty.handler.ssl.SslHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

/**
 * Detects plain HTTP requests arriving on the TLS port and answers them with a redirect to https.
 * TLS traffic is passed on by removing this handler from the pipeline.
 */
class HttpRedirectHandler(
    private val port: Int
) : ByteToMessageDecoder() {

    override fun decode(ctx: ChannelHandlerContext, input: ByteBuf, out: MutableList<Any>) {
        // The pipeline config runs on every connector: on any port but the TLS one (the plain
        // HTTP port, where ACME challenges arrive) this handler steps aside.
        if ((ctx.channel().localAddress() as? InetSocketAddress)?.port != port) {
            ctx.pipeline().remove(this)
            return
        }

        // SslHandler.isEncrypted needs a full 5-byte TLS record header to decide.
        if (input.readableBytes() < MIN_HEADER_BYTES) {
            return
        }

        if (SslHandler.isEncrypted(input, false)) {
            // On removal the decoder passes its buffered bytes on to the next handler, so the TLS
            // handshake bytes are kept.
            ctx.pipeline().remove(this)
            return
        }

        val headerEnd = findHeaderEnd(input)
        if (headerEnd < 0) {
            // Caps buffering at 8192 bytes for a request whose headers never end.
            if (input.readableBytes() > MAX_PENDING_BYTES) {
                ctx.close()
            }
            return
        }

        val headers = input.toString(
            input.readerIndex(),
            headerEnd - input.readerIndex(),
            StandardCharsets.ISO_8859_1
        )
        // The whole buffer, body included, is consumed so decode is not called again for these
        // bytes. The connection closes after the reply.
        input.skipBytes(input.readableBytes())

        val redirectUrl = buildRedirectUrl(headers, ctx)
        if (redirectUrl == null) {
            ctx.close()
            return
        }

        logger.info("Plain HTTP on the HTTPS port; redirecting to {}", redirectUrl)

        val response = buildString {
            append("HTTP/1.1 308 Permanent Redirect\r\n")
            append("Location: ").append(redirectUrl).append("\r\n")
            append("Content-Length: 0\r\n")
            append("Connection: close\r\n\r\n")
        }
        ctx.writeAndFlush(Unpooled.copiedBuffer(response, StandardCharsets.ISO_8859_1))
            .addListener(ChannelFutureListener.CLOSE)
    }

    // Returns the index just past the "\r\n\r\n" terminating the headers, or -1 if not yet received
    private fun findHeaderEnd(buf: ByteBuf): Int {
        val start = buf.readerIndex()
        val end = buf.writerIndex()
        // Stops three short of the writer index so position + 3 stays readable.
        for (position in start until end - 3) {
            if (buf.getByte(position) == '\r'.code.toByte() &&
                buf.getByte(position + 1) == '\n'.code.toByte() &&
                buf.getByte(position + 2) == '\r'.code.toByte() &&
                buf.getByte(position + 3) == '\n'.code.toByte()
            ) {
                return position + 4
            }
        }
        return -1
    }

    private fun buildRedirectUrl(headers: String, ctx: ChannelHandlerContext): String? {
        val lines = headers.split("\r\n")
        val requestLine = lines.firstOrNull() ?: return null
        val parts = requestLine.split(' ')
        if (parts.size < 3 || !parts[2].startsWith("HTTP/")) return null

        // Absolute-form targets and other targets not starting with "/" fall back to "/".
        val path = parts[1].takeIf { it.startsWith("/") } ?: "/"
        // A lone CR or LF in the target would end the Location header early.
        if ('\r' in path || '\n' in path) return null
        // Drops a trailing port: "example.com:8080" becomes "example.com".
        val host = lines.drop(1)
            .firstOrNull { it.startsWith("Host:", ignoreCase = true) }
            ?.substringAfter(':')
            ?.trim()
            ?.substringBeforeLast(':')

        // Restricting host characters keeps CR, LF and spaces out of the Location header.
        if (host.isNullOrBlank() || !VALID_HOST.matches(host)) return null
        val authority = if (port == 443) host else "$host:$port"
        return "https://$authority$path"
    }

    private companion object {
        private val logger: Logger = LoggerFactory.getLogger(HttpRedirectHandler::class.java)

        const val MIN_HEADER_BYTES = 5
        const val MAX_PENDING_BYTES = 8192
        private val VALID_HOST = Regex("^[A-Za-z0-9.\\-\\[\\]:]+$")
    }
}
