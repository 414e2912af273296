package app.selbefen.game

import android.os.SystemClock

/**
 * Estimates the server's clock from round-trip timings (an NTP-style exchange) so the
 * round countdown tracks the server's deadline rather than drifting on the local clock.
 * Driven by an injectable elapsed-realtime [elapsedMillis] source.
 */
class ServerClock(
    private val elapsedMillis: () -> Long = { SystemClock.elapsedRealtime() },
) {
    /** Slack added to twice the best round trip before a later sample is rejected. */
    private val goodSampleMillis = 50L

    // The getter is synchronized so other threads see the value written by record.
    @get:Synchronized
    var isSynced: Boolean = false
        private set

    private var offsetSeconds = 0.0
    private var bestRoundTripMillis = Long.MAX_VALUE

    /** The local stopwatch reading taken just before a sync request is sent. */
    fun mark(): Long = elapsedMillis()

    /**
     * Fold in one completed exchange: the server clock read [serverNow] while the request
     * was at the server, the request left at [sentAtMillis], and the reply returned at
     * [receivedAtMillis] (both local readings of [mark]). Much slower samples are ignored
     * once one has been taken, since they skew the midpoint estimate.
     */
    @Synchronized
    fun record(serverNow: Double, sentAtMillis: Long, receivedAtMillis: Long) {
        val roundTrip = (receivedAtMillis - sentAtMillis).coerceAtLeast(0L)
        // The first sample is always accepted. With a best of 40 ms, later samples slower than 130
        // ms are dropped.
        if (isSynced && roundTrip > 2 * bestRoundTripMillis + goodSampleMillis) return
        // Assumes the delay is the same each way, so the server read maps to the local midpoint.
        // Sent at 10000 ms and received at 10200 ms with serverNow 500.0 gives offset 500.0 − 10.1
        // = 489.9.
        offsetSeconds = serverNow - (sentAtMillis + roundTrip / 2.0) / 1000.0
        // The best round trip only ever shrinks. A slower accepted sample still replaces the
        // offset.
        bestRoundTripMillis = minOf(bestRoundTripMillis, roundTrip)
        isSynced = true
    }

    /** The current server-aligned time, in seconds. */
    @Synchronized
    fun now(): Double = elapsedMillis() / 1000.0 + offsetSeconds
}
