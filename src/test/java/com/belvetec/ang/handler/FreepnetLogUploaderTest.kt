package com.belvetec.ang.handler

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.FreepnetLogUploader.Reason
import com.belvetec.ang.handler.FreepnetLogUploader.Result
import com.belvetec.ang.stub.FreepnetApiStub
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** "Send logs" (FreepnetLogUploader.collectAndSend, as the drawer calls it) against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class FreepnetLogUploaderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreepnetApiStub.start()
        FreepnetApiStub.reset()
    }

    /** Logs in through the stand-in's authorize page, as the account screen does. */
    private fun login() {
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val link = browser.newCall(Request.Builder().url(FreepnetAccountManager.buildAuthorizeUrl()).build())
            .execute().use { Uri.parse(it.header("Location")) }
        FreepnetAccountManager.completeLogin(link.getQueryParameter("code"), link.getQueryParameter("state"), null)
    }

    private fun sendLogs() = FreepnetLogUploader.collectAndSend(context, Reason.MANUAL)

    private fun queued() = File(context.filesDir, "freepnet_logs/pending").list().orEmpty().toList()

    private fun reasons() = FreepnetApiStub.logs().map { String(it.getValue("reason")) }

    @Test
    fun sendLogsUploadsMetaAndLogcat() {
        login()
        Log.i("LogsTest", "before sending logs")
        assertEquals(Result.Sent, sendLogs())
        val upload = FreepnetApiStub.logs().single()
        val entries = ZipInputStream(upload.getValue("archive").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to String(zip.readBytes()) }
        }
        assertEquals(listOf("manual"), reasons())
        assertEquals(listOf("meta.json", "logcat.txt"), entries.keys.toList())
        assertEquals("manual", JsonParser.parseString(entries["meta.json"]).asJsonObject["reason"].asString)
        assertTrue(entries.getValue("logcat.txt").contains("LogsTest: before sending logs"))
        assertEquals(emptyList<String>(), queued())
    }

    @Test
    fun loggedOutUploadsNothing() {
        assertEquals(Result.NotLoggedIn, sendLogs())
        assertEquals(emptyList<String>(), queued())
        assertTrue(FreepnetApiStub.logs().isEmpty())
    }

    @Test
    fun failedUploadStaysQueuedUntilTheNextSend() {
        login()
        FreepnetApiStub.failLogs(500)
        assertEquals(Result.Failed("HTTP 500"), sendLogs())
        assertEquals(1, queued().size)

        FreepnetApiStub.failLogs(null)
        assertEquals(Result.Sent, sendLogs())
        assertEquals(listOf("manual", "manual"), reasons())
        assertEquals(emptyList<String>(), queued())
    }

    @Test
    fun rejectedArchiveIsDropped() {
        login()
        FreepnetApiStub.failLogs(413)
        sendLogs()
        assertEquals(emptyList<String>(), queued())
        assertTrue(FreepnetApiStub.logs().isEmpty())
    }
}
