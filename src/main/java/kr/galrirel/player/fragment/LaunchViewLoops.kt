/*
 * Starts three loops as sibling coroutines in the receiver scope, so they share its lifetime.
 */
package kr.galrirel.player.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchViewLoops(fragment: ChanFragment) {
    launch { runPlayScheduledLoop(fragment) }
    launch { runMonitorLoop(fragment) }
    launch { runWeatherEndWatcherLoop(fragment) }
}
