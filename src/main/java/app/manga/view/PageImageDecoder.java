package app.manga.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image loader decoder for page images. The downloaded bytes are XORed before BitmapFactory sees
 * them.
 */
public class PageImageDecoder extends BaseImageDecoder {
    /**
     * @see BaseImageDecoder#BaseImageDecoder(boolean)
     */
    public PageImageDecoder() {
        // Passing false turns off the base decoder's detailed logging.
        super(false);
    }

    /**
     * Reads the stream to its end and closes it. An IOException is passed on to the caller.
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        try {
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byteBuffer.flush();
            inputStream.close();
        } catch (IOException ioe) {
            throw ioe;
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Decodes image from URI into {@link Bitmap}, XOR-decoding the image bytes first.
     *
     * @param imageDecodingInfo Needed information for decoding image
     * @return Decoded bitmap
     * @throws IOException                  if some I/O exception occurs during image reading
     * @throws UnsupportedOperationException if image URI has unsupported scheme(protocol)
     */
    @Override
    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
        Bitmap decodedBitmap = null;
        InputStream imageStream = getImageStream(imageDecodingInfo);
        if (imageStream == null) {
            L.e("ERROR_NO_IMAGE_STREAM", imageDecodingInfo.getImageKey());
            return decodedBitmap;
        }
        try {
            // Reading the size and rotation consumes the stream. resetStream must run before the
            // full read, or the bytes would start partway through.
            ImageFileInfo imageInfo = defineImageSizeAndRotation(imageStream, imageDecodingInfo);
            imageStream = resetStream(imageStream, imageDecodingInfo);

            byte[] originalImage = readStream(imageStream);
            // XOR with the same constant is its own inverse. Each byte is flipped in place, so the
            // buffer is overwritten.
            xorBytes(originalImage);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inPurgeable lets the system drop the pixel data under memory pressure and decode it
            // again from the byte array.
            opt.inPurgeable = true;
            opt.inDither = false;
            decodedBitmap = BitmapFactory.decodeByteArray(originalImage, 0, originalImage.length, opt);
            if (decodedBitmap == null) {
                L.e(ERROR_CANT_DECODE_IMAGE, imageDecodingInfo.getImageKey());
            } else {
                decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, imageDecodingInfo, imageInfo.exif.rotation, imageInfo.exif.flipHorizontal);
            }
        } finally {
            IoUtils.closeSilently(imageStream);
        }

        return decodedBitmap;
    }

    public final void xorBytes(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (buffer[i] ^ 0x42);
        }
    }
}
