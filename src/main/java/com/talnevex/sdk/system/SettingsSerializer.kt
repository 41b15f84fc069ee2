/*
 * Serializes Settings for an androidx DataStore using Java object streams, and runs each read and
 * write in the supplied coroutine context. A read that throws, including a stored object of the
 * wrong class, returns defaultValue. A write that throws is caught and ignored.
 */
package com.talnevex.sdk.system

import androidx.datastore.core.Serializer
import com.talnevex.sdk.model.Settings
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import kotlin.coroutines.CoroutineContext

internal class SettingsSerializer(private val coContext: CoroutineContext) : Serializer<Settings> {
    /**
     * DataStore uses this value when no file exists yet, and readFrom returns it on any error.
     */
    override val defaultValue: Settings = Settings()
    override suspend fun readFrom(input: InputStream): Settings = try {
        withContext(coContext) {
            // The cast throws if the stream holds something other than Settings, which lands in
            // the catch below.
            ObjectInputStream(input).use { it.readObject() as Settings }
        }
    } catch (e: Exception) {
        defaultValue
    }

    override suspend fun writeTo(t: Settings, output: OutputStream) =
        try {
            withContext(coContext) {
                ObjectOutputStream(output).use { it.writeObject(t) }
            }
        } catch (_: Exception) {
        }
}
