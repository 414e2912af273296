package app.selbefen.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleStartEffect
import app.selbefen.game.OfflineViewModel

/**
 * Calls [OfflineViewModel.onScreenStop] when the screen stops or leaves the composition.
 */
@Composable
fun OfflineStopEffect(
    vm: OfflineViewModel,
) {
    // Keyed on vm, so swapping view models calls onScreenStop on the old one.
    LifecycleStartEffect(vm) {
        onStopOrDispose {
            vm.onScreenStop()
        }
    }
}
