package com.sysanor.axonifylib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.WebChromeClient
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Contract for launching Android upload intents specifically crafted for the WebView.
 */
class UploadActivityContract : ActivityResultContract<WebChromeClient.FileChooserParams, UploadActivityContractResult>() {

    /**
     * Target of the last camera intent built. parseResult falls back to it when the returned
     * intent carries no data URI.
     */
    var cameraFilePath: Uri? = null

    companion object {
        private const val LOG_TAG = "UploadActivityContract"
    }

    override fun parseResult(resultCode: Int, intent: Intent?): UploadActivityContractResult {
        // A cancelled or otherwise non-OK result becomes a Failure that carries the raw result
        // code.
        if (resultCode != Activity.RESULT_OK) {
            return UploadActivityContractResult.Failure("Activity resultCode is $resultCode")
        }

        // A camera capture writes to the EXTRA_OUTPUT file and usually returns no data URI, so a
        // missing URI is read as a photo at cameraFilePath.
        if (intent?.data == null) {
            return cameraFilePath?.let {
                UploadActivityContractResult.Camera(it)
            }
                ?: UploadActivityContractResult.Failure("No data or camera file path provided")
        }
        else {
            // intent.data is a platform getter, so it cannot be smart-cast and is null-checked
            // again.
            val files = intent.data ?: return UploadActivityContractResult.Failure("No data provided")
            return UploadActivityContractResult.Success(arrayOf(files))
        }
    }

    override fun createIntent(context: Context, input: WebChromeClient.FileChooserParams): Intent {
        // The accept type is a set of mime types and/or file extensions. Note that Android has
        // been slow to expand the set of mime types supported, so if one of the mime types listed
        // matches one of Android's it will be used as the specific file filter, else wildcard is used.
        val acceptTypes = input.acceptTypes.filter { it.isNotBlank() }

        // only use the accept types if a value is provided and is not wildcard
        return if (acceptTypes.isNotEmpty() && !acceptTypes.contains("*/*")) {
            val acceptIntent: MutableList<Intent> = mutableListOf(createOpenableIntent(acceptTypes.toTypedArray()))
            getFilteredAcceptTypesSet(input.acceptTypes).apply {
                if (contains("image/*")) {
                    acceptIntent.add(createCameraIntent(context))
                }
                if (contains("video/*")) {
                    acceptIntent.add(createCamcorderIntent())
                }
                if (contains("audio/*")) {
                    acceptIntent.add(createSoundRecorderIntent())
                }
            }
            // The file picker comes first, so it becomes the chooser's main target and the capture
            // intents are extra choices.
            createChooserIntent(context, *acceptIntent.toTypedArray())
        }
        else {
            createDefaultOpenableIntent(context)
        }
    }

    fun createDefaultOpenableIntent(context: Context) : Intent {
        // The camera comes first here and becomes the main target. Building it also sets
        // cameraFilePath.
        return createChooserIntent(context, createCameraIntent(context), createOpenableIntent("*/*"))
    }

    fun createChooserIntent(context: Context, vararg initialIntents: Intent): Intent {
        val intents = initialIntents.toMutableList()
        // The first intent becomes the chooser target and the rest go into EXTRA_INITIAL_INTENTS.
        // An empty list throws.
        return if (intents.isNotEmpty())
            Intent.createChooser(intents.removeAt(0), context.resources.getString(R.string.choose_upload)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
            }
        else throw IllegalArgumentException("Must provide at least one Intent to create a chooser")
    }

    fun createOpenableIntent(type: String): Intent {
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            setType(type)
        }
    }

    fun createOpenableIntent(acceptTypes: Array<String>): Intent {
        return when {
            acceptTypes.isEmpty() -> createOpenableIntent("*/*")
            else -> {
                val acceptTypesSet = getFilteredAcceptTypesSet(acceptTypes)
                val type = if (acceptTypesSet.size == 1) acceptTypesSet.first() else "*/*"
                createOpenableIntent(type).apply {
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                }
            }
        }
    }

    /**
     * Returns a set of filtered mime types.
     *
     * Each MIME type is lowercased and rewritten to its generic form (the top-level type with a
     * wildcard subtype). File extensions starting with '.' are kept as they are, and anything else
     * is replaced with the full wildcard type.
     */
    fun getFilteredAcceptTypesSet(acceptTypes: Array<String>) : Set<String> {
        return mutableSetOf<String>().let { acceptTypesSet ->
            acceptTypes.forEach { mimeType ->
                val mimeTypeLow = mimeType.lowercase(Locale.getDefault())
                mimeTypeLow.split("/").run {
                    // first find the last index where a string isn't empty. useful to strip trailing slashes.
                    indexOfLast { it.isNotEmpty() }.let { if(it >= 0) take(it + 1) else emptyList() }.also {
                        if (it.size == 2) {
                            acceptTypesSet.add("${it[0]}/*")
                        }
                        // Allow the obvious file extensions.  Anything else is too complicated to handle here.
                        else if (it.size == 1 && it[0].startsWith(".")) {
                            acceptTypesSet.add(mimeTypeLow)
                        }
                        else {
                            acceptTypesSet.add("*/*")
                        }
                    }
                }
            }
            acceptTypesSet
        }
    }

    fun createCameraIntent(context: Context): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            try {
                // On IOException the intent is still returned, without EXTRA_OUTPUT.
                cameraFilePath = createPhotoTakenUri(context)
                putExtra(MediaStore.EXTRA_OUTPUT, cameraFilePath)
            } catch (e: IOException) {
                Log.e(LOG_TAG, "Unable to create temp file for image capture", e)
                // an earlier capture's file is not taken for this one
                cameraFilePath = null
            }
        }
    }

    fun createCamcorderIntent(): Intent {
        return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    }

    fun createSoundRecorderIntent(): Intent {
        return Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
    }

    @Throws(IOException::class)
    private fun createTempFileForCameraIntent(context: Context): File {
        // createTempFile adds random characters after this prefix, so two captures in the same
        // millisecond still get distinct files.
        val timeStamp = System.currentTimeMillis()
        val imageFileName = "JPEG_" + timeStamp + "_"
        return File.createTempFile(
            imageFileName,
            ".jpg",
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
    }

    @Throws(IOException::class)
    private fun createPhotoTakenUri(context: Context): Uri {
        val tempFile = createTempFileForCameraIntent(context)
        // The authority must match a FileProvider registered as "<package>.fileprovider" whose
        // paths cover the pictures directory, or getUriForFile throws.
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider", tempFile
        )
    }
}
