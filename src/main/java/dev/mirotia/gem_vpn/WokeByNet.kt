package dev.mirotia.gem_vpn

import kotlinx.coroutines.channels.Channel

/** Waits until a wake-up signal arrives on the trigger channel. */
internal class WokeByNet(private val trigger: Channel<Unit>) {
    /**
     * Suspends until a signal arrives; each signal wakes one caller.
     */
    suspend fun await() {
        trigger.receive()
    }
}
