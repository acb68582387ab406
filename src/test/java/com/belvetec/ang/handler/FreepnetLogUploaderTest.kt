/*
 * Checks FreepnetLogUploader.collectAndSend with the MANUAL reason against FreepnetApiStub. It
 * follows the archives queued under freepnet_logs/pending and the uploads the stub recorded.
 */
package com.belvetec.ang.handler

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.Browser
import com.belvetec.ang.handler.FreepnetLogUploader.Reason
import com.belvetec.ang.handler.FreepnetLogUploader.Result
import com.belvetec.ang.stub.FreepnetApiStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The upload queue of FreepnetLogUploader.collectAndSend (as "Send logs" calls it) against the API stand-in. */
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
        Browser.logIn()
    }

    private fun sendLogs() = FreepnetLogUploader.collectAndSend(context, Reason.MANUAL)

    // The app's own periodic loop may upload between the steps; the asserts look at manual uploads only.
    private fun queued() = File(context.filesDir, "freepnet_logs/pending").list().orEmpty().filter { it.endsWith("-manual.zip") }

    /**
     * Each upload's reason arrives as the bytes of a "reason" field, and periodic uploads are left
     * out.
     */
    private fun reasons() = FreepnetApiStub.logs().map { String(it.getValue("reason")) }.filter { it != "periodic" }

    @Test
    fun loggedOutUploadsNothing() {
        // Without a session, the call reports NotLoggedIn and queues no archive.
        assertEquals(Result.NotLoggedIn, sendLogs())
        assertEquals(emptyList<String>(), queued())
    }

    @Test
    fun failedUploadStaysQueuedUntilTheNextSend() {
        login()
        FreepnetApiStub.failLogs(500)
        // A 500 response gives Failed("HTTP 500") and keeps the archive in the queue.
        assertEquals(Result.Failed("HTTP 500"), sendLogs())
        assertEquals(1, queued().size)

        FreepnetApiStub.failLogs(null)
        assertEquals(Result.Sent, sendLogs())
        // With failures turned off, the send succeeds, the stub lists two manual uploads, and the
        // queue is empty.
        assertEquals(listOf("manual", "manual"), reasons())
        assertEquals(emptyList<String>(), queued())
    }

    @Test
    fun rejectedArchiveIsDropped() {
        login()
        FreepnetApiStub.failLogs(413)
        // A 413 response counts as Sent, and the archive is dropped instead of kept for another
        // try.
        assertEquals(Result.Sent, sendLogs())
        assertEquals(emptyList<String>(), queued())
    }
}
