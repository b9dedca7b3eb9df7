package ir.jalvara.data

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import ir.jalvara.core.ChatBody
import ir.jalvara.core.ChatState
import ir.jalvara.core.Conversation
import ir.jalvara.core.ConversationSummary
import ir.jalvara.core.ErrorKind
import ir.jalvara.core.HERE
import ir.jalvara.core.HistoryItem
import ir.jalvara.core.Turn
import ir.jalvara.core.TurnStatus
import ir.jalvara.core.asMode
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The single chat session: one client turn per user question, streamed from server. */
class ChatViewModel(app: Application, baseUrl: String, private val saved: SavedStateHandle) :
    AndroidViewModel(app) {
    private val api = ChatApi(baseUrl)

    /** Test hook: fixture file name per query instead of network. */
    var fixture: ((String) -> InputStream?)? = null

    /** Returns location for [HERE] on demand. */
    var locate: (suspend () -> List<Double>?)? = null

    private var loc: List<Double>? = null

    private val _state = MutableStateFlow(ChatState())

    /** The current screen's state. */
    val state: StateFlow<ChatState> = _state.asStateFlow()
    private var job: Job? = null
    private val prefs = Prefs(app)
    private val _recents = MutableStateFlow(prefs.recents())

    /** Session recents (last queries): shown above suggestions. */
    val recents: StateFlow<List<String>> = _recents.asStateFlow()

    internal val store = ConversationStore(File(app.filesDir, "conversations"))
    private val _conversations = MutableStateFlow<List<ConversationSummary>>(emptyList())

    /** Saved conversations, newest first. */
    val conversations: StateFlow<List<ConversationSummary>> = _conversations.asStateFlow()
    private var nextId = 1
    private var convId: String? = saved.get<String>(SAVED_KEY)
    private val visit = prefs.visit() // launch-count bucket
    // All disk ops go through one serial queue: FIFO save/delete/list. A
    // refresh can never overtake an older removal.
    private val disk = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // A failing operation is logged and skipped; the loop keeps serving later ones.
            for (op in disk) {
                try {
                    op()
                } catch (e: Exception) {
                    Log.w(TAG, "storage operation failed", e)
                }
            }
        }
        convId?.let { id -> store.load(id)?.let { conversation -> showTurns(conversation.turns) } }
        refreshList()
    }

    /** Sends and adds the query to recents. */
    fun ask(text: String, mode: String) {
        if (begin(text, mode)) {
            val next = addRecent(_recents.value, text.trim())
            prefs.setRecents(next)
            _recents.value = next
        }
    }

    /** Sends without adding to recents. */
    fun send(text: String, mode: String) {
        begin(text, mode)
    }

    /** Ends the streaming query; what has come is kept. */
    fun stop() {
        job?.cancel()
        job = null
        set(_state.value.turns.map { if (it.status == TurnStatus.Streaming) it.stopped() else it }, save = true)
    }

    /** Resends a failed query. */
    fun retry(turn: Turn) {
        begin(turn.user, turn.mode, turn.id)
    }

    /** Removes a finished turn from the screen. */
    fun dismiss(id: Int) {
        set(_state.value.turns.filterNot { it.id == id }, save = true)
    }

    /** Fresh conversation page: previous location does not leak to the next query. */
    fun newChat() {
        job?.cancel()
        job = null
        loc = null
        convId = null
        // Without this, saved state would reopen the previous conversation after recreation.
        saved.remove<String>(SAVED_KEY)
        nextId = 1
        set(emptyList(), locNote = false)
    }

    /** Loads a saved conversation into the chat screen. */
    fun open(conversationId: String) {
        viewModelScope.launch {
            val conversation = withContext(Dispatchers.IO) { store.load(conversationId) } ?: return@launch
            // Cancels any running query and resets the page before the loaded conversation takes
            // over its id.
            newChat()
            convId = conversation.id
            saved[SAVED_KEY] = conversation.id
            showTurns(conversation.turns)
        }
    }

    /** Deletes a conversation; if it is the open one, starts a fresh page. */
    fun delete(conversationId: String) {
        // Resets first, so a later save gets a new id and does not write to the deleted one.
        if (conversationId == convId) newChat()
        // The channel is unlimited, so this send does not fail for lack of room.
        disk.trySend {
            store.delete(conversationId)
            refreshNow()
        }
    }

    /** Wipes all history and starts clean. */
    fun deleteAll() {
        newChat()
        // Same queue as save/delete: a save that was already queued will not
        // survive this deletion.
        disk.trySend {
            store.deleteAll()
            refreshNow()
        }
    }

    /** Clears recents. */
    fun clearRecents() {
        prefs.setRecents(emptyList())
        _recents.value = emptyList()
    }

    private fun showTurns(turns: List<Turn>) {
        // Only completed turns return; a turn left as 'streaming' by an
        // interruption is dropped and no placeholder stays on screen.
        val shown = turns.filter { it.status == TurnStatus.Done }.map { it.copy(mode = asMode(it.mode)) }
        // Continues after the highest restored id, e.g. done turns 1 and 3 give nextId 4.
        nextId = (shown.maxOfOrNull { it.id } ?: 0) + 1
        set(shown)
    }

    private fun begin(query: String, mode: String, replaceId: Int? = null): Boolean {
        val text = query.trim()
        // An empty query or one sent while another is streaming is ignored; ask() then leaves
        // recents unchanged.
        if (text.isEmpty() || _state.value.busy) return false
        // On retry the failed turn is removed by id, so it is neither shown twice nor sent back as
        // history.
        val base = _state.value.turns.filterNot { it.id == replaceId }
        // Ids only grow within a page; a retried query gets a new id rather than reusing the old
        // one.
        val id = nextId++
        set(
            base + Turn(id, text, mode, TurnStatus.Streaming, startedAt = System.currentTimeMillis()),
            locNote = false
        )
        val history = buildHistory(base)
        job = viewModelScope.launch { run(id, text, mode, history) }
        return true
    }

    private suspend fun run(id: Int, query: String, mode: String, history: List<HistoryItem>) {
        // Captures this run's own job for the identity check in finally.
        val current = coroutineContext[Job]
        try {
            val fixtureStream = fixture?.invoke("${fixtureName(query)}.sse")
            val queryLoc = when {
                // When the location is unavailable, the placeholder turn is removed and the
                // location note is shown, with no request sent.
                fixtureStream == null && query == HERE -> locate?.invoke()
                    .also { got: List<Double>? ->
                        if (got == null) {
                            set(_state.value.turns.filterNot { it.id == id }, locNote = true)
                            return
                        }
                        loc = got
                    }
                // The last obtained location rides along with later queries until newChat() clears
                // it.
                fixtureStream == null -> loc
                else -> null
            }
            val events = fixtureStream?.let { fixtureEvents(it) }
                ?: api.stream(ChatBody(query, history, visit = visit, mode = mode, loc = queryLoc, tab = Prefs.tab))
            // After stop() the turn is no longer streaming, so events still arriving are dropped
            // by mutate().
            events.collect { event -> mutate(id) { turn -> turn.apply(event, System.currentTimeMillis()) } }
        } catch (e: CancellationException) {
            // Rethrown so a stop or a replaced query is not shown as a network failure.
            throw e // cancellation must propagate
        } catch (e: Exception) {
            mutate(id) { turn -> turn.failed(ErrorKind.Network) }
        } finally {
            // Clears the field only if no newer query has replaced it; a retry or new query after
            // stop() leaves its own job in place.
            if (job === current) job = null
        }
    }

    // Every mutation only touches a query still 'streaming': a late patch
    // must not reach an already-stopped turn.
    private fun mutate(id: Int, f: (Turn) -> Turn) {
        set(_state.value.turns.map { t -> if (t.id == id && t.status == TurnStatus.Streaming) f(t) else t }, save = true)
    }

    private fun set(turns: List<Turn>, locNote: Boolean = _state.value.locNote, save: Boolean = false) {
        val busy = turns.any { it.status == TurnStatus.Streaming }
        _state.value = ChatState(turns, busy, locNote)
        // A failed or finished turn triggers a save only when no other turn is still streaming.
        if (save && !busy) persist(turns) // saved only once nothing is streaming
    }

    private fun persist(turns: List<Turn>) {
        val kept = turnsToSave(turns)
        val id = convId
        // If nothing is left to keep, the stored copy of this conversation is deleted instead of
        // saved.
        if (kept.isEmpty()) {
            if (id != null) disk.trySend {
                store.delete(id)
                refreshNow()
            }
            return
        }
        // A stored id is created on the first save and kept in saved state, so init can reload it
        // after the process is recreated.
        val target = id ?: ConversationStore.newId().also {
            convId = it
            saved[SAVED_KEY] = it
        }
        val conversation = Conversation(target, System.currentTimeMillis(), kept)
        disk.trySend {
            store.save(conversation)
            refreshNow()
        }
    }

    // Read must be ordered after its writes in the queue; otherwise the screen
    // can show a stale list.
    private fun refreshList() {
        disk.trySend { refreshNow() }
    }

    private fun refreshNow() {
        _conversations.value = store.list()
    }

    private companion object {
        private const val SAVED_KEY = "conv"
        private const val TAG = "ChatViewModel"
    }
}
