package ir.jalvara.data

import ir.jalvara.core.Conversation
import ir.jalvara.core.ConversationSummary
import ir.jalvara.core.hJson

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom

/**
 * Chat history recoverable across restarts.
 * One atomic JSON file per conversation in a dedicated directory, capped newest-first so a
 * device never accumulates unbounded history. Ids are lowercase-hex, so an id can never
 * become a traversing path.
 */
class ConversationStore(private val dir: File) {

    /** Persist (insert or replace) a conversation as one atomic file. */
    fun save(c: Conversation) {
        // Checked before any path is built; the pattern needs at least one hex digit, so an empty
        // id is rejected too.
        require(validId(c.id)) { "bad conversation id" }
        dir.mkdirs()
        val tmp = File(dir, "${c.id}.tmp")
        tmp.writeText(hJson.encodeToString(c))
        // Order by turn freshness, not write time.
        tmp.setLastModified(c.updatedAt)
        val dest = File(dir, "${c.id}.json").toPath()
        try {
            // With ATOMIC_MOVE a reader sees either the previous file or the new one whole, never
            // a partly written one.
            Files.move(tmp.toPath(), dest, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), dest, StandardCopyOption.REPLACE_EXISTING)
        }
        // Prunes by the timestamp set from updatedAt, keeping the MAX_CHATS newest; the chat just
        // saved is deleted too if 50 others are fresher.
        files().sortedByDescending { it.lastModified() }.drop(MAX_CHATS).forEach { it.delete() }
    }

    /** Load one conversation, or null when missing or unreadable (old/corrupt files must not crash). */
    fun load(id: String): Conversation? {
        if (!validId(id)) return null
        val f = File(dir, "$id.json")
        return try {
            if (f.isFile) hJson.decodeFromString<Conversation>(f.readText()) else null
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Newest-first summaries (by last activity) — backs the history picker. */
    fun list(): List<ConversationSummary> = files()
        .mapNotNull { load(it.nameWithoutExtension) }
        .filter { it.turns.isNotEmpty() } // an empty chat has no first question to show
        .map { ConversationSummary(it.id, it.turns.first().user, it.updatedAt, it.turns.size) }
        .sortedByDescending { it.updatedAt }

    fun delete(id: String): Boolean = validId(id) && File(dir, "$id.json").delete()

    /** Wipe the store without deleting the directory itself. */
    fun deleteAll() {
        // listFiles returns null when the directory is missing, which makes this a no-op.
        dir.listFiles()?.forEach {
            if (it.name.endsWith(".json") || it.name.endsWith(".tmp")) it.delete()
        }
    }

    private fun files(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.matches(Regex("[0-9a-f]+\\.json")) }?.toList().orEmpty()

    companion object {
        const val MAX_CHATS = 50
        /** Only this shape ever becomes a path. */
        fun validId(id: String) = id.matches(Regex("[0-9a-f]+"))
        /** 16 hex chars of fresh CSPRNG output. */
        fun newId(): String = ByteArray(8).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        private val rng = SecureRandom()
    }
}
