package com.evbelor.cp2100lib.utils;

/**
 * Turns B, G, R triples into the C, M and Y planes, the way ImgConvertUtil.getCMYByJAVA does.
 */
public class ImageCMY {

    public static void Picture2PrintBuf(int width, int height, int bytesPerPixel, int arg1, int arg2, int arg3,
                                        byte[] data, byte[] c, byte[] m, byte[] y) {
        ImgConvertUtil.getCMYByJAVA(width, height, data, y, m, c);
    }
}
