/*
 * Encodes text as a 600x600 QR code with ZXing. It turns the bit matrix into a row-major ARGB
 * pixel array and emits the resulting Bitmap through onNext, and a null or empty url is reported
 * to onError instead. A WriterException thrown during encoding propagates to the caller.
 */
package com.m4399.gamecenter.plugin.media.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import rx.Subscriber;

/**
 * 生成二维码
 */
public class QrCodeCreator {

    public static void createQRcode(String url, Subscriber<? super Bitmap> subscriber) throws WriterException {
        if (!TextUtils.isEmpty(url)) {
            //参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度
            BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 600, 600);

            // The size is read back from the matrix rather than assumed to be 600.
            int width = matrix.getWidth();
            int height = matrix.getHeight();

            //二维矩阵转为一维像素数组（一直横着排）
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black. Unset ones use a value whose alpha byte
                        // is 0, so they are fully transparent whatever their RGB bits.
                        pixels[offset + x] = 0xFF000000;
                    } else {
                        pixels[offset + x] = 0x002E8B57;
                    }
                }
            }

            // ARGB_8888 keeps the alpha channel, so the background stays transparent. A stride of
            // width matches the offset y*width + x, e.g. x=3, y=2 with width 600 gives index 1203.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            subscriber.onNext(bitmap);

        } else {
            subscriber.onError(new Throwable("create qrcode error"));
        }
    }
}
