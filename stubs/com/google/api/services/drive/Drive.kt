// Stand-in for Google Drive API v3 (com.google.apis:google-api-services-drive): keeps files in a local folder; see README.
package com.google.api.services.drive

import com.google.api.client.http.AbstractInputStreamContent
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpResponseException
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import java.io.IOException
import java.io.OutputStream
import java.util.Properties
import java.util.UUID

/**
 * Nothing is sent over HTTP. Files live in the folder named by the system property `drive.stub.dir`
 * (default `<java.io.tmpdir>/drive-stub`), read at every request: `<id>` holds the content (none for a
 * folder) and `<id>.properties` the metadata. Unknown ids give HttpResponseException 404, queries and
 * field selections it does not understand give 400.
 */
class Drive private constructor(val applicationName: String?) {

    class Builder(
        val transport: HttpTransport,
        val jsonFactory: JsonFactory,
        val httpRequestInitializer: HttpRequestInitializer?
    ) {
        private var applicationName: String? = null

        fun setApplicationName(applicationName: String?): Builder = apply { this.applicationName = applicationName }

        /**
         * The transport, JSON factory and request initializer are kept on the Builder but never
         * reach the Drive; build passes on only the application name.
         */
        fun build(): Drive = Drive(applicationName)
    }

    fun files(): Files = Files()

    class Files internal constructor() {

        fun list(): List = List()

        fun create(content: File): Create = Create(content, null)

        fun create(content: File, mediaContent: AbstractInputStreamContent): Create = Create(content, mediaContent)

        fun update(fileId: String?, content: File?, mediaContent: AbstractInputStreamContent?): Update =
            Update(required(fileId), content, mediaContent)

        fun get(fileId: String?): Get = Get(required(fileId))

        private fun required(fileId: String?): String =
            fileId ?: throw NullPointerException("Required parameter fileId must be specified.")

        class List internal constructor() {
            private var q: String? = null
            private var spaces: String? = null
            private var fields: String? = null

            fun setQ(q: String?): List = apply { this.q = q }

            fun setSpaces(spaces: String?): List = apply { this.spaces = spaces }

            fun setFields(fields: String?): List = apply { this.fields = fields }

            @Throws(IOException::class)
            fun execute(): FileList = LocalDrive.list(q, spaces, fields)
        }

        class Create internal constructor(private val content: File, private val media: AbstractInputStreamContent?) {
            private var fields: String? = null

            fun setFields(fields: String?): Create = apply { this.fields = fields }

            @Throws(IOException::class)
            fun execute(): File = LocalDrive.create(content, media, fields)
        }

        class Update internal constructor(
            private val fileId: String,
            private val content: File?,
            private val media: AbstractInputStreamContent?
        ) {
            private var fields: String? = null

            fun setFields(fields: String?): Update = apply { this.fields = fields }

            @Throws(IOException::class)
            fun execute(): File = LocalDrive.update(fileId, content, media, fields)
        }

        class Get internal constructor(private val fileId: String) {
            /**
             * Get has no setFields in this stub, so it always returns id, name and mimeType; the
             * real Get accepts a field selection.
             */
            @Throws(IOException::class)
            fun execute(): File = LocalDrive.get(fileId, null)

            /** Copies the content into [outputStream], which stays open. */
            @Throws(IOException::class)
            fun executeMediaAndDownloadTo(outputStream: OutputStream) = LocalDrive.download(fileId, outputStream)
        }
    }
}

private object LocalDrive {
    private const val FOLDER = "application/vnd.google-apps.folder"
    /**
     * Only these fields can be selected; any other field, such as createdTime, which the real API
     * returns, gives 400 here.
     */
    private val ALL_FIELDS = setOf("id", "name", "mimeType", "parents", "size", "modifiedTime")
    private val DEFAULT_FIELDS = setOf("id", "name", "mimeType")
    private val ID = Regex("[A-Za-z0-9_-]+")

    private class Entry(
        val id: String,
        val name: String,
        val mimeType: String,
        val parents: List<String>,
        val modified: Long,
        val created: Long,
        val content: java.io.File
    )

    @Synchronized
    fun list(q: String?, spaces: String?, fields: String?): FileList {
        val filter = parseQuery(q)
        val wanted = listFields(fields)
        val dir = root()
        if (wanted == null) return FileList()
        // A spaces value without drive, such as appDataFolder alone, lists nothing here, whereas
        // the real API lists that space.
        val inDrive = spaces == null || spaces.split(',').any { it.trim() == "drive" }
        val entries = if (!inDrive) emptyList() else dir.listFiles().orEmpty()
            .filter { it.name.endsWith(".properties") }
            .mapNotNull { read(dir, it.name.removeSuffix(".properties")) }
            .filter(filter)
            .sortedWith(compareBy<Entry>({ it.created }, { it.id }))
        // Every match comes back in one FileList with no nextPageToken, unlike the real
        // files.list, which pages its results.
        return FileList().setFiles(entries.map { toFile(it, wanted) })
    }

    @Synchronized
    fun create(metadata: File, media: AbstractInputStreamContent?, fields: String?): File {
        val wanted = fileFields(fields)
        val dir = root()
        val parents = metadata.parents ?: listOf("root")
        for (parent in parents) {
            if (parent != "root" && read(dir, parent) == null) throw notFound(parent)
        }
        val id = UUID.randomUUID().toString()
        val mimeType = metadata.mimeType ?: media?.type ?: "application/octet-stream"
        val content = java.io.File(dir, id)
        if (media != null) write(media, content) else if (mimeType != FOLDER) content.writeBytes(ByteArray(0))
        val now = System.currentTimeMillis()
        val entry = Entry(id, metadata.name ?: "Untitled", mimeType, parents, now, now, content)
        save(dir, entry)
        return toFile(entry, wanted)
    }

    @Synchronized
    fun update(id: String, metadata: File?, media: AbstractInputStreamContent?, fields: String?): File {
        val wanted = fileFields(fields)
        val dir = root()
        val old = read(dir, id) ?: throw notFound(id)
        if (metadata?.parents != null) {
            throw error(403, "Forbidden", "The parents field is not directly writable in update requests.")
        }
        if (media != null) write(media, old.content)
        val entry = Entry(id, metadata?.name ?: old.name, metadata?.mimeType ?: old.mimeType, old.parents,
            System.currentTimeMillis(), old.created, old.content)
        save(dir, entry)
        return toFile(entry, wanted)
    }

    @Synchronized
    fun get(id: String, fields: String?): File {
        val wanted = fileFields(fields)
        // The alias root is accepted as a parent but has no stored entry, so get("root") gives 404
        // here, while the real API returns the My Drive folder.
        return toFile(read(root(), id) ?: throw notFound(id), wanted)
    }

    @Synchronized
    fun download(id: String, out: OutputStream) {
        val entry = read(root(), id) ?: throw notFound(id)
        if (!entry.content.isFile) throw error(403, "Forbidden", "Only files with binary content can be downloaded.")
        entry.content.inputStream().use { it.copyTo(out) }
        out.flush()
    }

    private fun root(): java.io.File {
        val dir = System.getProperty("drive.stub.dir")?.let { java.io.File(it) }
            ?: java.io.File(System.getProperty("java.io.tmpdir"), "drive-stub")
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $dir")
        return dir
    }

    private fun read(dir: java.io.File, id: String): Entry? {
        if (!ID.matches(id)) return null
        val file = java.io.File(dir, "$id.properties")
        if (!file.isFile) return null
        val p = Properties()
        file.inputStream().use { p.load(it) }
        return Entry(id, p.getProperty("name", ""), p.getProperty("mimeType", ""),
            p.getProperty("parents", "").split(',').filter { it.isNotEmpty() },
            p.getProperty("modifiedTime", "0").toLong(), p.getProperty("createdTime", "0").toLong(),
            java.io.File(dir, id))
    }

    private fun save(dir: java.io.File, e: Entry) {
        val p = Properties()
        p.setProperty("name", e.name)
        p.setProperty("mimeType", e.mimeType)
        p.setProperty("parents", e.parents.joinToString(","))
        p.setProperty("modifiedTime", e.modified.toString())
        p.setProperty("createdTime", e.created.toString())
        java.io.File(dir, "${e.id}.properties").outputStream().use { p.store(it, null) }
    }

    private fun write(media: AbstractInputStreamContent, target: java.io.File) {
        media.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    private fun toFile(e: Entry, wanted: Set<String>): File {
        val f = File()
        if ("id" in wanted) f.setId(e.id)
        if ("name" in wanted) f.setName(e.name)
        if ("mimeType" in wanted) f.setMimeType(e.mimeType)
        if ("parents" in wanted) f.setParents(e.parents.toMutableList())
        if ("size" in wanted && e.content.isFile) f.setSize(e.content.length())
        if ("modifiedTime" in wanted) f.setModifiedTime(DateTime(e.modified))
        return f
    }

    /** "id, name", "*" or null (the default fields). */
    private fun fileFields(fields: String?): Set<String> {
        if (fields == null) return DEFAULT_FIELDS
        if (fields.trim() == "*") return ALL_FIELDS
        val names = fields.split(',').map { it.trim() }.filter { it != "kind" }
        names.firstOrNull { it !in ALL_FIELDS }?.let { throw error(400, "Bad Request", "Invalid field selection $it") }
        return names.toSet()
    }

    /** "files(id, name)", "files", "*", with "nextPageToken"/"kind" allowed; null when files is not selected. */
    private fun listFields(fields: String?): Set<String>? {
        if (fields == null) return DEFAULT_FIELDS
        var result: Set<String>? = null
        var depth = 0
        val parts = ArrayList<String>()
        val part = StringBuilder()
        for (c in "$fields,") {
            when {
                c == ',' && depth == 0 -> { parts += part.toString().trim(); part.setLength(0) }
                else -> { if (c == '(') depth++ else if (c == ')') depth--; part.append(c) }
            }
        }
        for (p in parts) {
            when {
                p == "*" || p == "files" || p == "files(*)" -> result = ALL_FIELDS
                p.startsWith("files(") && p.endsWith(")") -> result = fileFields(p.substring(6, p.length - 1))
                p == "nextPageToken" || p == "kind" || p == "incompleteSearch" -> {}
                else -> throw error(400, "Bad Request", "Invalid field selection $p")
            }
        }
        return result
    }

    private sealed class Tok {
        data class Word(val w: String) : Tok()
        data class Str(val s: String) : Tok()
    }

    /** Clauses `name = '…'`, `mimeType = '…'`, `'<id>' in parents`, `trashed = false|true`, joined by `and`. */
    private fun parseQuery(q: String?): (Entry) -> Boolean {
        if (q.isNullOrBlank()) return { true }
        val t = tokenize(q)
        val clauses = ArrayList<(Entry) -> Boolean>()
        var i = 0
        // Only the clauses listed above, joined by and, are accepted; or, not, contains, != and
        // other fields that the real query language allows all give 400 here.
        while (true) {
            val a = t.getOrNull(i)
            val op = t.getOrNull(i + 1)
            val b = t.getOrNull(i + 2)
            val eq = op == Tok.Word("=")
            val clause: (Entry) -> Boolean = when {
                a is Tok.Str && op == Tok.Word("in") && b == Tok.Word("parents") -> { e -> a.s in e.parents }
                a == Tok.Word("name") && eq && b is Tok.Str -> { e -> e.name == b.s }
                a == Tok.Word("mimeType") && eq && b is Tok.Str -> { e -> e.mimeType == b.s }
                // Nothing is ever trashed in this stub, so trashed = false matches every file and
                // trashed = true matches none, unlike the real API, which keeps trashed files
                // until they are deleted.
                a == Tok.Word("trashed") && eq && b == Tok.Word("false") -> { _ -> true }
                a == Tok.Word("trashed") && eq && b == Tok.Word("true") -> { _ -> false }
                else -> throw badQuery(q)
            }
            clauses += clause
            i += 3
            if (i == t.size) break
            if (t[i] != Tok.Word("and")) throw badQuery(q)
            i++
        }
        return { e -> clauses.all { it(e) } }
    }

    private fun tokenize(q: String): List<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        while (i < q.length) {
            val c = q[i]
            when {
                c.isWhitespace() -> i++
                c == '=' -> { out += Tok.Word("="); i++ }
                c == '\'' -> {
                    val s = StringBuilder()
                    i++
                    while (true) {
                        if (i >= q.length) throw badQuery(q)
                        val d = q[i++]
                        if (d == '\'') break
                        if (d == '\\') {
                            val escaped = q.getOrNull(i++)
                            if (escaped != '\'' && escaped != '\\') throw badQuery(q)
                            s.append(escaped)
                        } else {
                            s.append(d)
                        }
                    }
                    out += Tok.Str(s.toString())
                }
                c.isLetterOrDigit() || c == '_' -> {
                    val start = i
                    while (i < q.length && (q[i].isLetterOrDigit() || q[i] == '_')) i++
                    out += Tok.Word(q.substring(start, i))
                }
                else -> throw badQuery(q)
            }
        }
        return out
    }

    private fun badQuery(q: String) = error(400, "Bad Request", "Invalid Value: q=$q")

    private fun notFound(id: String) = error(404, "Not Found", "File not found: $id.")

    private fun error(code: Int, status: String, message: String): HttpResponseException =
        HttpResponseException.Builder(code, status, HttpHeaders())
            .setMessage("$code $status\n$message")
            .setContent(message)
            .build()
}
