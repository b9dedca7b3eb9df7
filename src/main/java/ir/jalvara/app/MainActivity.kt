/*
 * Runs the chat app from one Compose activity. It turns shared text from intents into drafts,
 * turns the location permission prompt into a suspend call for the view model, and switches
 * between home, chat and history screens. Shared text goes from takeShared into the incoming
 * state; App copies it into saveable fields and then clears incoming. locate stores a
 * CompletableDeferred in the companion's pending slot, and the permission callback completes it.
 * App hooks up the view model's callbacks while it is composed, and measures the top bar and dock
 * so screen content can pad and fade around them.
 */
package ir.jalvara.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import ir.jalvara.chat.ChatScreen
import ir.jalvara.chat.LocNoteCard
import ir.jalvara.core.Copy
import ir.jalvara.core.Draft
import ir.jalvara.core.HamechiTheme
import ir.jalvara.core.LocalReduceMotion
import ir.jalvara.core.NO_MODE
import ir.jalvara.core.hGround
import ir.jalvara.core.topicByMode
import ir.jalvara.data.ChatViewModel
import ir.jalvara.data.readLocation
import ir.jalvara.kit.Composer
import ir.jalvara.kit.ComposerVariant
import ir.jalvara.kit.HomeScreen
import ir.jalvara.kit.TopBar
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred

class MainActivity : ComponentActivity() {

    /**
     * Written by takeShared and read by App, which sets it back to null once copied; being Compose
     * state, each new value recomposes App.
     */
    internal val incoming = mutableStateOf<Draft?>(null)

    /**
     * Completes with true when any requested permission was granted, so coarse location alone is
     * enough; with no pending request, the result is dropped.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> pending?.complete(result.values.any { it }) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Transparent system bars; insets are handled in Compose.
        val bar = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
        super.onCreate(savedInstanceState)
        // On recreation the draft already lives in App's saveable fields, so the launch intent is
        // not read again.
        if (savedInstanceState == null) takeShared(intent)
        // Mock mode, off unless the extra says otherwise, lets the view model load fixtures from
        // assets and puts debug chips on the home screen.
        setContent { HamechiTheme { App(mock = intent.getBooleanExtra(EXTRA_MOCK, false)) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent means later reads of intent, such as the mock flag, see this one.
        setIntent(intent)
        takeShared(intent)
    }

    // Takes shared text from the intent; the extra is cleared so the same
    // share is not taken twice.
    private fun takeShared(intent: Intent) {
        val text = sharedText(intent.getStringExtra(EXTRA_SHARED))
        intent.removeExtra(EXTRA_SHARED)
        // Masking nanoTime to its low 30 bits and adding one keeps the id positive and nonzero,
        // since App treats id 0 as no draft: a masked value of 0 becomes 1, and the largest,
        // 0x3FFF_FFFF, becomes 0x4000_0000, which still fits in an Int.
        if (text != null) incoming.value = Draft((System.nanoTime() and 0x3FFF_FFFF).toInt() + 1, text)
    }

    // Asks for location only when neither permission is held; a refusal
    // yields null.
    internal suspend fun locate(): List<Double>? {
        val need = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The prompt is skipped when either permission is already held.
        if (need.none { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            val ask = CompletableDeferred<Boolean>()
            // pending lives in the companion, so every instance of the activity shares it, and the
            // callback completes whichever request is current.
            pending = ask
            try {
                permissions.launch(need)
                // If the request fails, locate returns null. The finally block clears pending only
                // while it still holds this request, so a newer request is not dropped.
                if (!ask.await()) return null
            } finally { if (pending === ask) pending = null }
        }
        return readLocation(applicationContext)
    }

    @Composable
    private fun App(mock: Boolean) {
        // The factory runs only when no view model exists yet for this owner; the base address
        // comes from the jalvara.base system property, with a built-in fallback.
        val vm: ChatViewModel = viewModel(
            factory = viewModelFactory {
                initializer { ChatViewModel(application, System.getProperty("jalvara.base", "https://assistant.example"), createSavedStateHandle()) }
            },
        )
        // The view model outlives the activity across configuration changes, so on dispose locate
        // is swapped for one returning null instead of keeping a reference to this activity. The
        // fixture loader is set only in mock mode and is not reset here.
        DisposableEffect(vm) {
            vm.locate = ::locate
            if (mock) vm.fixture = { name ->
                // A missing or unreadable fixture yields null.
                try { assets.open(name) } catch (e: IOException) { null }
            }
            onDispose { vm.locate = { null } }
        }
        val st by vm.state.collectAsState()
        val saved by vm.recents.collectAsState()
        val conversations by vm.conversations.collectAsState()

        // topic and history survive recreation, and history decides whether the history screen
        // covers the others.
        var topic by rememberSaveable { mutableStateOf(NO_MODE) }
        var history by rememberSaveable { mutableStateOf(false) }
        // A turn taken back for editing: its id and text refill the composer.
        var retryId by rememberSaveable { mutableIntStateOf(0) }
        var retryText by rememberSaveable { mutableStateOf("") }
        // Text shared into the app, held until the next ask.
        var sharedId by rememberSaveable { mutableIntStateOf(0) }
        var sharedText by rememberSaveable { mutableStateOf("") }

        val shared = incoming.value
        // Keyed on the incoming draft: it is copied into saveable fields, the history screen is
        // closed so the draft can show, and incoming is cleared so it is not taken again.
        LaunchedEffect(shared) {
            if (shared != null) {
                sharedId = shared.id
                sharedText = shared.text
                history = false
                incoming.value = null
            }
        }

        // Id 0 means no draft; takeShared never makes id 0.
        val sharedDraft = if (sharedId != 0) Draft(sharedId, sharedText) else null
        val retryDraft = if (retryId != 0) Draft(retryId, retryText) else null
        val hasTurns = st.turns.isNotEmpty()
        val screen = screenFor(hasTurns, history)
        val cardHaze = remember { HazeState() }
        val sr = rememberSaveableStateHolder()
        // The first turn's start time keys per-conversation saved state; with no turns it is 0.
        val startedAt = st.turns.firstOrNull()?.startedAt ?: 0L

        // Asking clears any pending retry or shared draft.
        fun ask(text: String) {
            // Only ask clears pending drafts; send goes to the view model's send path and leaves
            // them untouched.
            retryId = 0
            sharedId = 0
            vm.ask(text, topic)
        }

        fun send(text: String) {
            vm.send(text, topic)
        }

        // Back closes the history first, then leaves a conversation for a new one.
        BackHandler(history) { history = false }
        // The two conditions exclude each other, so at most one back handler is enabled at a time.
        BackHandler(!history && hasTurns) { vm.newChat() }

        val density = LocalDensity.current
        // Measured heights of the top bar and the dock, in px.
        var barPx by remember { mutableIntStateOf(0) }
        var dockPx by remember { mutableIntStateOf(0) }
        // Zero until the top bar is first measured.
        val topBarDp = with(density) { barPx.toDp() }
        // The bottom inset takes the larger of the navigation bar and the keyboard.
        val imeInsets = WindowInsets.navigationBars.union(WindowInsets.ime)
        val statusTop = WindowInsets.statusBars.getTop(density).toFloat()
        // Null when no topic is chosen or it has no samples, and then the composer gets no
        // placeholder.
        val example = topicByMode(topic)?.samples?.firstOrNull()
        val note = @Composable { if (st.locNote) LocNoteCard(Modifier) }

        Box(Modifier.fillMaxSize().hGround()) {
            // With reduced motion the screens switch at once instead of fading over 180 ms.
            Crossfade(
                screen,
                Modifier.fillMaxSize(),
                animationSpec = if (LocalReduceMotion.current) snap() else tween(180),
                label = "screen",
            ) { s ->
                sr.SaveableStateProvider(if (s == Screen.Chat) "chat-$startedAt" else s.name) {
                    // Chat state is keyed by conversation, so opening another conversation starts
                    // with fresh saved state; the other screens are keyed by name.
                    when (s) {
                        // Opening a conversation from the history also closes the history.
                        Screen.History -> HistoryScreen(
                            conversations,
                            cardHaze,
                            { history = false },
                            { id -> vm.open(id); history = false },
                            vm::delete,
                            vm::deleteAll,
                        )

                        // The content is a haze source, so the top bar and the cards behind it can
                        // blur it, and its edges fade under the status bar and top bar.
                        Screen.Home -> Box(Modifier.fillMaxSize()) {
                            HomeScreen(
                                topic,
                                { topic = it },
                                saved,
                                st.busy,
                                ::ask,
                                vm::clearRecents,
                                {
                                    Column {
                                        // A shared draft takes precedence over a retry draft.
                                        Composer(
                                            ComposerVariant.Hero,
                                            st.busy,
                                            ::ask,
                                            vm::stop,
                                            draft = sharedDraft ?: retryDraft,
                                            placeholder = example?.let { Copy.placeholderTopic(it) },
                                            mode = topic,
                                            onClearMode = { topic = NO_MODE },
                                        )
                                        note()
                                    }
                                },
                                Modifier.fadeEdges({ statusTop }, { barPx.toFloat() }).hazeSource(cardHaze),
                                PaddingValues(
                                    top = topBarDp,
                                    bottom = imeInsets.asPaddingValues().calculateBottomPadding() + 24.dp,
                                ),
                                if (mock) DEBUG_CHIPS else emptyList(),
                            )
                        }

                        // The bottom padding uses the measured dock height, which includes the
                        // keyboard inset, so the last turn stays above the dock.
                        Screen.Chat -> ChatScreen(
                            st.turns,
                            st.locNote,
                            ::send,
                            { vm.retry(it) },
                            { id ->
                                // Puts the dismissed turn's text back into the composer.
                                st.turns.firstOrNull { it.id == id }?.let {
                                    retryId = it.id
                                    retryText = it.user
                                }
                                // The text is read before dismissing so the lookup still finds the
                                // turn.
                                vm.dismiss(id)
                            },
                            vm::stop,
                            Modifier.fillMaxSize()
                                .fadeEdges({ statusTop }, { barPx.toFloat() }, { dockPx.toFloat() })
                                .hazeSource(cardHaze),
                            PaddingValues(
                                top = topBarDp + 12.dp,
                                bottom = with(density) { dockPx.toDp() } + 8.dp,
                            ),
                        )
                    }
                }
            }

            // onSizeChanged comes before statusBarsPadding, so barPx includes the status-bar
            // padding; while history is shown the bar is gone and barPx keeps its last value.
            if (screen != Screen.History) TopBar(
                cardHaze,
                hasTurns,
                vm::newChat,
                { history = true },
                Modifier.align(Alignment.TopCenter).onSizeChanged { barPx = it.height }.statusBarsPadding(),
            )

            // The dock keeps its state per conversation.
            if (screen == Screen.Chat) {
                sr.SaveableStateProvider("dock-$startedAt") {
                    // A shared draft wins; otherwise dockDraft picks a draft from the turns and
                    // the retry draft. The dock is measured outside its inset padding, so dockPx
                    // grows when the keyboard opens.
                    Composer(
                        ComposerVariant.Dock,
                        st.busy,
                        ::ask,
                        vm::stop,
                        Modifier.align(Alignment.BottomCenter).onSizeChanged { dockPx = it.height }
                            .windowInsetsPadding(imeInsets),
                        sharedDraft ?: dockDraft(st.turns, retryDraft),
                        mode = topic,
                        onClearMode = { topic = NO_MODE },
                        haze = cardHaze,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * EXTRA_MOCK switches on mock mode; EXTRA_SHARED carries shared text and is removed from
         * the intent after it is read.
         */
        const val EXTRA_MOCK = "mock"
        const val EXTRA_SHARED = "ir.jalvara.app.SHARED_TEXT"

        // The one outstanding location permission request.
        private var pending: CompletableDeferred<Boolean>? = null

        // Test prompts offered on the home screen in mock mode.
        private val DEBUG_CHIPS = listOf(
            "گوشی", "خطا", "سقف", "بخش ناموفق", "همه\u200cی کارت\u200cها", "کند",
            "نزدیک", "سلام", "قطع",
        )
    }
}
