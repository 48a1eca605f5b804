package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import java.io.File

object SettingsManager {
    /** Copies the app's asset files into the folder that the core reads, skipping those already there. */
    fun initAssets(context: Context, assets: AssetManager) {
        val folder = File(context.filesDir, "assets").apply { mkdirs() }
        assets.list("")?.forEach { name ->
            val target = File(folder, name)
            // A folder among the assets can't be opened as a file and is passed over.
            if (!target.exists()) runCatching { assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } } }
        }
    }
}
