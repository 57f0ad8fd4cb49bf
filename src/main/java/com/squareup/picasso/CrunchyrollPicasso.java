/*
 * Reads an image stream fully into memory, lets an optional caller-supplied decoder rewrite the
 * bytes in place, then decodes them into a bitmap. getBitmap calls decryptImage, which calls
 * getByteStream, so each stage's output feeds the next.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CrunchyrollPicasso {

    public static final int CHUNK_SIZE = 2048;

    public static byte[] getByteStream(InputStream inputStream) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK_SIZE];

        try {
            while (true) {
                // A read may return fewer than CHUNK_SIZE bytes, so only readBytes bytes are
                // copied; -1 marks the end of the stream.
                int readBytes = inputStream.read(chunk, 0, CHUNK_SIZE);

                if (readBytes == -1) {
                    break;
                }

                byteStream.write(chunk, 0, readBytes);
            }

            byteStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    public static byte[] decryptImage(InputStream inputStream, ByteDecoder decoder) {
        byte[] byteStream = getByteStream(inputStream);

        if (decoder != null) {
            // decode returns nothing, so the decoder must change the array in place; a null
            // decoder leaves the bytes unchanged.
            decoder.decode(byteStream);
        }

        return byteStream;
    }

    public static Bitmap getBitmap(InputStream inputStream, ByteDecoder decoder) {
        byte[] byteStream = decryptImage(inputStream, decoder);

        Bitmap result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inDither = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(byteStream, 0, byteStream.length, options);
        // The result stays null when the bytes cannot be decoded, such as an empty array.
        if (bitmap != null && !bitmap.isRecycled()) {
            result = bitmap;
        }

        return result;
    }

    public interface ByteDecoder {
        void decode(byte[] bytes);
    }
}
