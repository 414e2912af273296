/*
 * Runs the register, rename and server-URL form actions as coroutines and reports their progress
 * through one FormState flow. Every action passes through submit, which ignores calls while busy
 * and shows busy first, then a message or an error.
 */
package app.selbefen.game

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.selbefen.data.ApiException
import app.selbefen.data.AppContainer
import app.selbefen.data.Session

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SessionViewModel(private val container: AppContainer) : ViewModel() {
    val session: StateFlow<Session?> = container.session

    private val _form = MutableStateFlow(FormState())
    val form: StateFlow<FormState> = _form.asStateFlow()

    fun register(name: String) = submit {
        val player = container.api.register(name.trim())
        container.prefs.savePlayer(player.playerId, player.name, player.token ?: "")
        // Returning null leaves the success message empty.
        null
    }

    fun rename(name: String) = submit {
        val renamed = container.api.rename(name.trim())
        container.prefs.saveName(renamed.name)
        "Name changed to ${renamed.name}"
    }

    fun setServerUrl(url: String) = submit {
        container.prefs.saveServerUrl(url.trim().trimEnd('/'))
        "Server saved"
    }

    fun clearMessages() {
        _form.value = _form.value.copy(error = null, message = null)
    }

    /** Run [action] with busy feedback; a returned string becomes the success message. */
    private fun submit(action: suspend () -> String?) {
        // Drops a second call while one runs, so a double tap cannot start two requests.
        if (_form.value.busy) return
        _form.value = FormState(busy = true)
        viewModelScope.launch {
            _form.value = try {
                FormState(message = action())
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, such as when the view model is cleared, is not
                // shown as a form error.
                throw e
            } catch (e: Exception) {
                // A 401 from the API signs the player out before the error text is set.
                if (e is ApiException && e.code == 401) container.signOut()
                FormState(error = container.describe(e))
            }
        }
    }
}
