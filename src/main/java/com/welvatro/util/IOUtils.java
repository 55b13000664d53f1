/*
 * Static helpers for closing streams while ignoring errors, reading a whole stream into a string,
 * Java-serializing an object to bytes, and writing a string as UTF-8 to a file or stream. The
 * write methods close the stream they open or receive. readStreamToString leaves its input open
 * for the caller to close.
 */
package com.welvatro.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

public class IOUtils {
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable e) {
            // Ignore.
        }
    }

    /**
     * These overloads are needed because ObjectInput and ObjectOutput are declared AutoCloseable,
     * not Closeable, so they don't match the Closeable version.
     */
    public static void closeSilently(ObjectInput objectInput) {
        if (objectInput == null) return;
        try {
            objectInput.close();
        } catch (Throwable e) {
            // Ignore.
        }
    }

    public static void closeSilently(ObjectOutput objectOutput) {
        if (objectOutput == null) return;
        try {
            objectOutput.close();
        } catch (Throwable e) {
            // Ignore.
        }
    }

    public static String readStreamToString(final InputStream inputStream)
            throws IOException
    {
        // Defaults to UTF-8 decoding.
        return readStreamToString(inputStream, "UTF-8");
    }

    public static String readStreamToString(final InputStream inputStream, final String encoding)
            throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Copies 4096-byte chunks until read returns -1 and keeps the whole content in memory.
        // Decoding happens once at the end, so a multibyte character split across two chunks still
        // decodes correctly.
        byte[]                buf = new byte[4096];
        int numRead;
        while ( ( numRead = inputStream.read(buf) ) != -1 ) byteArrayOutputStream.write(buf, 0, numRead);
        // An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
        return byteArrayOutputStream.toString(encoding);
    }

    // Convert a Java object to a byte array.
    public static byte[] serializeToByteArray(Serializable object)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result = null;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(baos);
            out.writeObject(object);
            // Stays null when writing fails, such as a NotSerializableException from a field that
            // can't be serialized.
            result = baos.toByteArray();
        } catch (IOException err) {
            // Ignore.
        } finally {
            // ObjectOutputStream is both Closeable and ObjectOutput, so without this cast the call
            // would be ambiguous.
            IOUtils.closeSilently((ObjectOutput) out);
        }
        return result;
    }

    public static void writeToFile(final File file, final String buffer)
            throws IOException
    {
        // Creates or truncates the file; writeToStream then closes it.
        final OutputStream outputStream = new FileOutputStream(file);
        writeToStream(outputStream, buffer);
    }

    public static void writeToFile(final Context context, final String fileName, final String buffer)
            throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name in the app's files directory.
        final OutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        writeToStream(outputStream, buffer);
    }

    public static void writeToStream(final OutputStream outputStream, final String buffer)
            throws IOException
    {
        // Closing the writer also closes the passed stream, also when write throws.
        OutputStreamWriter  outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
        try {
            outputStreamWriter.write(buffer);
        } finally {
            outputStreamWriter.close();
        }
    }
}
