/*
 * Runs the fragment's weather-end watcher as one of the launched loops.
 */
package kr.galrirel.player.fragment

internal suspend fun runWeatherEndWatcherLoop(fragment: ChanFragment) {
    fragment.runWeatherEndWatcher()
}
