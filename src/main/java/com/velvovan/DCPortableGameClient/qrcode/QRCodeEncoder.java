/*
 * Keeps a text and a requested size, and on encodeAsByteArray renders zxing's QR BitMatrix into an
 * ARGB_8888 bitmap, one pixel per matrix cell, before compressing that bitmap into bytes.
 */
package com.velvovan.DCPortableGameClient.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a text as a QR code image, black on white, in PNG.
 */
final class QRCodeEncoder {

    private final String contents;
    private final int width;
    private final int height;

    QRCodeEncoder(String contents, int width, int height) {
        this.contents = contents;
        this.width = width;
        this.height = height;
    }

    /**
     * Contents that zxing refuses as an argument, such as an empty text, fail as a WriterException
     * with zxing's message.
     */
    byte[] encodeAsByteArray() throws WriterException {
        BitMatrix result;
        try {
            result = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height);
        } catch (IllegalArgumentException iae) {
            throw new WriterException(iae.getMessage());
        }
        // zxing can return a matrix larger than the requested size when the code needs more room,
        // so the bitmap takes the matrix's own dimensions.
        int matrixWidth = result.getWidth();
        int matrixHeight = result.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                // Row-major order: in a matrix 3 cells wide, cell (2, 1) goes to index 1 * 3 + 2 =
                // 5; set cells are black, the rest white.
                pixels[y * matrixWidth + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return outputStream.toByteArray();
    }
}
