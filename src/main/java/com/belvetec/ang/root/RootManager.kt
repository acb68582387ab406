/*
 * Checks each PATH directory for an executable su on first use, then returns that cached answer
 * for the rest of the process.
 */
package com.belvetec.ang.root

import java.io.File

/**
 * Root access as far as the app can see it: an executable `su` on the PATH, looked up once.
 */
object RootManager {
    private val root: Boolean by lazy {
        System.getenv("PATH").orEmpty().split(':').any { it.isNotEmpty() && File(it, "su").canExecute() }
    }

    fun cachedRoot(): Boolean = root
}
