package com.evbelor.lcms2;

import java.awt.color.ICC_Profile;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the native Little CMS wrapper, which can't be had here. It hands on to the JDK's ICC
 * colour management: the B, G, R triples in data go from the input profile to the output profile
 * into result, in the same layout, and C, M and Y are 255 minus the converted channels in
 * ImgConvertUtil.getCMYByJAVA's order.
 */
public class TransIcc {

    public static void transIccRGB2CMY(String inProfile, String outProfile, int intent, int format, byte[] data,
                                       int width, int height, int channels, byte[] result,
                                       byte[] c, byte[] m, byte[] y) {
        ICC_Profile in;
        ICC_Profile out;
        try {
            in = ICC_Profile.getInstance(inProfile);
            out = ICC_Profile.getInstance(outProfile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Bands R, G, B lie at offsets 2, 1, 0 of each triple.
        int[] bands = {2, 1, 0};
        Raster src = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height,
                width * channels, channels, bands, null);
        WritableRaster dst = Raster.createInterleavedRaster(new DataBufferByte(result, result.length), width, height,
                width * channels, channels, bands, null);
        new ColorConvertOp(new ICC_Profile[]{in, out}, null).filter(src, dst);
        for (int i = 0; i < width * height; i++) {
            y[i] = (byte) (255 - result[i * channels + 2]);
            m[i] = (byte) (255 - result[i * channels + 1]);
            c[i] = (byte) (255 - result[i * channels]);
        }
    }
}
