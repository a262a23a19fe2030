package com.brinoza.ratelimit

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

/**
 * Implementação do algoritmo Sliding Window
 *
 * Usa duas janelas (anterior e atual) para calcular uma média ponderada
 * Reduz o problema de "bursts" nas bordas da janela
 *
 * Características:
 * - Thread-safe (usando AtomicReference)
 * - Sem necessidade de timer/scheduler
 * - Recalcula tokens disponíveis sob demanda
 */
class SlidingWindowLimiter(
    private val limit: Int,          // Requisições permitidas por janela
    private val windowMs: Long       // Duração da janela em milliseconds
) : Limiter {

    /**
     * Immutable snapshot replaced whole by compareAndSet, so the counts and the window start
     * always change together.
     */
    private data class State(
        val previousCount: Int,      // Contagem da janela anterior
        val currentCount: Int,       // Contagem da janela atual
        val currentWindowStart: Long,// Início da janela atual (timestamp)
        val lastActivityTime: Long   // Última atividade
    )

    // Estado atômico (thread-safe)
    private val state = AtomicReference(
        State(
            previousCount = 0,
            currentCount = 0,
            currentWindowStart = System.currentTimeMillis().toWindowStart(),
            lastActivityTime = System.currentTimeMillis()
        )
    )

    override fun tryAcquire(permits: Int): RateLimitDecision {
        /**
         * Time is read once, so compareAndSet retries reuse the same instant and window.
         */
        val now = System.currentTimeMillis()
        /**
         * Window starts align to multiples of windowMs since the epoch, e.g. 125000 becomes 120000
         * for a 60000 ms window.
         */
        val currentWindowStart = now.toWindowStart()

        /**
         * Loops only when compareAndSet loses a race on the allow path; the reject path always
         * returns.
         */
        while (true) {
            val currentState = state.get()

            // Calcula progresso na janela atual (0.0 a 1.0)
            val currentWindowProgress = (now - currentWindowStart).toDouble() / windowMs

            // Determina quantas requisições da janela anterior ainda contam
            val previousWindowWeight = 1.0 - currentWindowProgress

            // Gerencia transição de janelas
            val (newPreviousCount, newCurrentCount) = when {
                // Ainda na mesma janela que estava
                currentState.currentWindowStart == currentWindowStart ->
                    currentState.previousCount to currentState.currentCount

                // Transitou para uma nova janela (a atual virou anterior)
                currentState.currentWindowStart == currentWindowStart - windowMs ->
                    currentState.currentCount to 0

                // Pulou mais de uma janela (muito tempo parado)
                else -> 0 to 0
            }

            // Calcula requisições ponderadas
            // previousCount * peso_da_janela_anterior + currentCount
            val weightedCount = newCurrentCount + (newPreviousCount * previousWindowWeight)

            // Verifica se pode adicionar mais permits
            if (weightedCount + permits <= limit) {
                // Example: limit 100, window 60000 ms, 80 previous, 30 current, 15000 ms elapsed
                // gives weight 0.75 and weighted count 90, so 5 permits pass leaving 5.
                val newState = State(
                    previousCount = newPreviousCount,
                    currentCount = newCurrentCount + permits,
                    currentWindowStart = currentWindowStart,
                    lastActivityTime = now
                )

                // Tenta atualizar estado atomicamente
                if (state.compareAndSet(currentState, newState)) {
                    // toInt truncates the fractional weighted count before clamping at zero.
                    val remaining = (limit - weightedCount - permits).toInt().coerceAtLeast(0)
                    val resetTime = currentWindowStart + windowMs

                    return RateLimitDecision.Allowed(
                        remaining = remaining,
                        resetAt = Instant.ofEpochMilli(resetTime),
                        limit = limit
                    )
                }
                // Se falhou, tenta novamente (outro thread mexeu no estado)
            } else {
                // Calcula tempo até poder fazer requisição
                val excess = weightedCount + permits - limit

                // Estima em que ponto da janela a anterior terá perdido peso suficiente
                val weightNeeded = if (newPreviousCount > 0) {
                    // Smallest window progress p where previous*(1-p)+current+permits fits the
                    // limit. Example: limit 100, previous 80, current 30, permits 5 gives 0.1875;
                    // at progress 0.1 the wait is (0.1875-0.1)*60000 = 5250 ms.
                    1.0 - ((limit - newCurrentCount - permits).toDouble() / newPreviousCount).coerceIn(0.0, 1.0)
                } else {
                    // With no previous count to decay, the wait runs to the end of the window.
                    1.0
                }

                // Calcula quanto tempo precisa esperar
                val waitTime = ((weightNeeded - currentWindowProgress) * windowMs).toLong()
                    .coerceAtLeast(1000L) // Mínimo 1 segundo

                // Atualiza estado mesmo na rejeição (para manter contadores atualizados)
                val newState = currentState.copy(
                    previousCount = newPreviousCount,
                    currentCount = newCurrentCount,
                    currentWindowStart = currentWindowStart,
                    lastActivityTime = now
                )
                // The result is ignored: losing the race only skips the bookkeeping, and the
                // rejection still stands.
                state.compareAndSet(currentState, newState)

                return RateLimitDecision.Rejected(
                    retryAfterMs = waitTime,
                    resetAt = Instant.ofEpochMilli(currentWindowStart + windowMs),
                    limit = limit,
                    reason = "Rate limit exceeded (Sliding Window: ${weightedCount.toInt()}/$limit)"
                )
            }
        }
    }

    /**
     * Applies the same window rollover as tryAcquire but never writes state.
     */
    override fun getState(): BucketState {
        val now = System.currentTimeMillis()
        val currentWindowStart = now.toWindowStart()
        val currentState = state.get()

        val currentWindowProgress = (now - currentWindowStart).toDouble() / windowMs
        val previousWindowWeight = 1.0 - currentWindowProgress

        val (previousCount, currentCount) = when {
            currentState.currentWindowStart == currentWindowStart ->
                currentState.previousCount to currentState.currentCount
            currentState.currentWindowStart == currentWindowStart - windowMs ->
                currentState.currentCount to 0
            else -> 0 to 0
        }

        val weightedCount = currentCount + (previousCount * previousWindowWeight)
        val availableTokens = (limit - weightedCount).coerceAtLeast(0.0)

        // refillRate is the limit per second, e.g. 120 over 60 s gives 2.0.
        return BucketState(
            type = Algorithm.SLIDING_WINDOW,
            available = availableTokens,
            capacity = limit.toDouble(),
            fillRate = limit.toDouble() / (windowMs / 1000.0), // requisições por segundo
            lastActivityMs = currentState.lastActivityTime
        )
    }

    override fun reset() {
        val now = System.currentTimeMillis()
        state.set(
            State(
                previousCount = 0,
                currentCount = 0,
                currentWindowStart = now.toWindowStart(),
                lastActivityTime = now
            )
        )
    }

    /**
     * Stale only when idle time exceeds both one window and thresholdMs.
     */
    override fun isIdle(thresholdMs: Long): Boolean {
        val idle = System.currentTimeMillis() - state.get().lastActivityTime
        // Não limpar se ainda tem atividade recente (menos que uma janela)
        if (idle < windowMs) return false

        return idle > thresholdMs
    }

    // Extensão para arredondar timestamp para início da janela
    private fun Long.toWindowStart(): Long = (this / windowMs) * windowMs

    companion object {
        /**
         * Cria um Sliding Window Limiter
         *
         * @param limit Número de requisições permitidas
         * @param windowSeconds Tamanho da janela em segundos
         */
        fun create(limit: Int, windowSeconds: Int): SlidingWindowLimiter {
            // The constructor does no checks of its own; only this factory rejects zero or
            // negative values.
            require(limit > 0) { "Limit must be positive" }
            require(windowSeconds > 0) { "Window must be positive" }

            // windowSeconds * 1000L is computed as a Long, so perDay gives 86,400,000 ms without
            // Int overflow.
            return SlidingWindowLimiter(
                limit = limit,
                windowMs = windowSeconds * 1000L
            )
        }

        /**
         * Janela de 1 minuto
         */
        fun perMinute(limit: Int) = create(limit, 60)

        /**
         * Janela de 1 hora
         */
        fun perHour(limit: Int) = create(limit, 3600)

        /**
         * Janela de 1 dia
         */
        fun perDay(limit: Int) = create(limit, 86400)
    }
}
