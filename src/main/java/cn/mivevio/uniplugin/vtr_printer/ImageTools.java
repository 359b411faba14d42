/*
 * Image helpers for the printer module. stringToBitmap decodes a base64 data URL into a bitmap,
 * toGrayscale strips colour, and convertGreyImgByFloyd turns a grey image into pure black and
 * white by error diffusion. The dither reads only the red channel as the grey level, so it is fed
 * the output of toGrayscale.
 */
package cn.mivevio.uniplugin.vtr_printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Base64;

public class ImageTools {
    /**
     * 变为灰度
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // The RGB_565 target has no alpha channel, so the result keeps no transparency.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * 使用弗洛伊德算法让黑白对比更加明显
     */
    public static Bitmap convertGreyImgByFloyd(Bitmap img) {
        int width = img.getWidth();// 获取位图的宽
        int height = img.getHeight();// 获取位图的高

        int[] pixels = new int[width * height];// 通过位图的大小创建像素点数组

        img.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // The first pass replaces each ARGB pixel with its red value, 0 to 255, which
                // serves as the grey level.
                int grey = pixels[width * i + j];

                int red = ((grey & 0x00FF0000) >> 16);
                grey = red;
                pixels[width * i + j] = grey;
            }
        }
        // pixels2 collects the diffused error while pixels receives the final colours, so the
        // threshold reads corrected values without touching the output.
        int[] pixels2 = new int[width * height];
        System.arraycopy(pixels, 0, pixels2, 0, width * height);

        int e;

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int g = pixels2[width * i + j];

                // Threshold at 128 and carry the difference forward. For g=200 the pixel turns
                // white and e=-55, so the right and lower neighbours each get 3*-55/8 = -20
                // (integer division truncates) and the lower-right neighbour gets -13.
                if (g >= 128) {
                    pixels[width * i + j] = 0xffffffff;
                    e = g - 255;
                } else {
                    pixels[width * i + j] = 0xff000000;
                    e = g - 0;
                }
                // Error only moves right, down and diagonally down-right. The last column sends
                // 3/8 down, the last row sends 1/4 right, and the bottom-right pixel sends
                // nothing, so no index leaves the array.
                if (j < width - 1 && i < height - 1) {
                    // 右边像素处理
                    pixels2[width * i + j + 1] += 3 * e / 8;
                    // 下边像素处理
                    pixels2[width * (i + 1) + j] += 3 * e / 8;
                    // 右下像素处理
                    pixels2[width * (i + 1) + j + 1] += e / 4;
                } else if (j == width - 1 && i < height - 1) {
                    // 下边像素处理
                    pixels2[width * (i + 1) + j] += 3 * e / 8;
                } else if (j < width - 1 && i == height - 1) {
                    // 右边像素处理
                    pixels2[width * i + j + 1] += e / 4;
                }
            }
        }

        // 新建图片
        Bitmap newImg = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // 设置图片数据
        newImg.setPixels(pixels, 0, width, 0, 0, width, height);
        return newImg;
    }

    /**
     * 将base64格式的图片数据转换成位图
     * @param string  base64格式的图片数据
     * @return 位图
     */
    public static Bitmap  stringToBitmap(String string) {
        // 将字符串转换成Bitmap类型

        Bitmap bitmap = null;
        try {
            // Only the text between the first comma and any second comma is decoded, so a data URL
            // prefix is skipped. Input without a comma, bad base64 and undecodable bytes all end
            // with a null result.
            String _base64 = string.split(",")[1];
            byte[] bitmapArray;
            bitmapArray = Base64.decode(_base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
        }
        return bitmap;

    }
}
