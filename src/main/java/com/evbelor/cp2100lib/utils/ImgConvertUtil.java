/*
 * Turns Android bitmaps into three one-byte-per-pixel colour planes and packs them into byte
 * frames, with helpers that decode status bytes, rebuild preview bitmaps from planes and write
 * bytes to files. Each frame method copies the bitmap's 4-byte pixels out, repacks them into a
 * 3-byte-per-pixel buffer, then fills width*height planes through ImageCMY, through TransIcc with
 * two ICC profile files, or through the plain inversion in getCMYByJAVA. getByte wraps each plane
 * in a packet, and the frame is a 7-byte header followed by the Y, M and C packets. The list
 * variants hand the raw planes back instead of, or alongside, the frame. All methods are static
 * and share no state.
 */
package com.evbelor.cp2100lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evbelor.cp2100lib.Constant;
import com.evbelor.lcms2.TransIcc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no fields, so calls can run in any order and on any thread that
 * owns its own arrays.
 */
public class ImgConvertUtil {


    /**
     * 旧方法
     *
     * @param imgPath 图片路径
     */
    @Deprecated
    public static byte[] getSendData(String imgPath) {
        // Asks the decoder for ARGB_8888 so every pixel takes four bytes, which the
        // getByteCount()/4 pixel count below relies on.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null for a missing or undecodable file, and the next line then throws
        // NullPointerException.
        final Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        // The buffer is sized exactly to the pixel data; flip sets the limit to what was written,
        // so remaining() below equals getByteCount().
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        // Repacks to three bytes per pixel: source bytes 4i, 4i+1 and 4i+2 land at 3i+2, 3i+1 and
        // 3i, so a pixel stored as (10, 20, 30, 255) becomes (30, 20, 10) and the fourth byte is
        // dropped.
        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        // Width and height go out as two bytes each, low byte first: width 600 gives 600 % 256 =
        // 88 and 600 / 256 = 2, so [88, 2]. Only sizes up to 65535 fit in two bytes; getlength
        // reads this encoding back.
        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        // Each plane holds one byte per pixel, so the getByteCount()/4 pixel count used for the
        // repack has to equal width*height.
        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];

        // Fills the C, M and Y planes from the 3-byte buffer; the numeric arguments are the same
        // in every ImageCMY call in this class.
        ImageCMY.Picture2PrintBuf(tempWidth, tempHeight, 3, 1, 0, 1, data, C, M, Y);

        byte[] imgCMY = "CMY".getBytes();
        byte[] picC = getByte(C, "C");
        byte[] picM = getByte(M, "M");
        byte[] picY = getByte(Y, "Y");

        // Frame layout: "CMY" at 0-2, width at 3-4, height at 5-6, then three getByte packets of
        // plane length + 11 bytes each. Sizing all three by picC.length holds because every plane
        // is width*height. A 600x600 image gives packets of 360011 bytes and a frame of 7 +
        // 3*360011 = 1080040 bytes.
        byte[] sendData = new byte[7 + picC.length * 3];
        System.arraycopy(imgCMY, 0, sendData, 0, 3);
        System.arraycopy(imgWidth, 0, sendData, 3, 2);
        System.arraycopy(imgHeight, 0, sendData, 5, 2);

        // Packets go in Y, M, C order: Y at offset 7, M one packet length later, C two packet
        // lengths later.
        System.arraycopy(picY, 0, sendData, 7, picY.length);
        System.arraycopy(picM, 0, sendData, 7 + picM.length, picM.length);
        System.arraycopy(picC, 0, sendData, 7 + picC.length * 2, picC.length);
        return sendData;
    }


    /**
     * 旧方法
     */
    @Deprecated
    public static byte[] getSendData(Bitmap bitmap) {
        // Same steps and frame as the path overload, but the caller's bitmap is used as is, so it
        // must already store four bytes per pixel.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];

        ImageCMY.Picture2PrintBuf(tempWidth, tempHeight, 3, 1, 0, 1, data, C, M, Y);

        byte[] imgCMY = "CMY".getBytes();
        byte[] picC = getByte(C, "C");
        byte[] picM = getByte(M, "M");
        byte[] picY = getByte(Y, "Y");

        byte[] sendData = new byte[7 + picC.length * 3];
        System.arraycopy(imgCMY, 0, sendData, 0, 3);
        System.arraycopy(imgWidth, 0, sendData, 3, 2);
        System.arraycopy(imgHeight, 0, sendData, 5, 2);

        System.arraycopy(picY, 0, sendData, 7, picY.length);
        System.arraycopy(picM, 0, sendData, 7 + picM.length, picM.length);
        System.arraycopy(picC, 0, sendData, 7 + picC.length * 2, picC.length);
        return sendData;
    }

    /**
     * 使用lcms2处理转换色彩
     */
    public static byte[] getSendDataBylcms2(Context context, Bitmap bitmap) {
        // Same pixel repack and frame as getSendData, but the planes come from an ICC profile
        // conversion instead of ImageCMY.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];

        // Receives a second 3-byte-per-pixel output of the conversion; only the C, M and Y planes
        // are packed into the frame.
        byte[] result = new byte[bitmap.getByteCount() / 4 * 3];
        // Both profile paths are built from the app's private files directory and file names held
        // in Constant, so the conversion reads whatever files sit there under those names.
        String inPro = context.getFilesDir() + "/" + Constant.IN_Profile;
        String outPro = context.getFilesDir() + "/" + Constant.OUT_Profile;
        // Takes the repacked 3-byte buffer and the image size; the numeric arguments 0, 14 and 3
        // are the same in all three lcms methods.
        TransIcc.transIccRGB2CMY(inPro, outPro, 0, 14, data, tempWidth, tempHeight, 3, result, C, M, Y);
        byte[] imgCMY = "CMY".getBytes();
        byte[] picC = getByte(C, "C");
        byte[] picM = getByte(M, "M");
        byte[] picY = getByte(Y, "Y");

        byte[] sendData = new byte[7 + picC.length * 3];
        System.arraycopy(imgCMY, 0, sendData, 0, 3);
        System.arraycopy(imgWidth, 0, sendData, 3, 2);
        System.arraycopy(imgHeight, 0, sendData, 5, 2);

        System.arraycopy(picY, 0, sendData, 7, picY.length);
        System.arraycopy(picM, 0, sendData, 7 + picM.length, picM.length);
        System.arraycopy(picC, 0, sendData, 7 + picC.length * 2, picC.length);
        return sendData;
    }

    /**
     * 使用lcms2处理转换色彩
     */
    public static byte[] getSendDataBylcms2(Context context, Bitmap bitmap, List<byte[]> pictureData) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        // Before conversion, setYMC appends three inverted planes computed straight from the
        // 4-byte pixels to pictureData in C, M, Y order; these are separate arrays from the ICC
        // planes packed into the returned frame.
        setYMC(bytes, pictureData);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];

        byte[] result = new byte[bitmap.getByteCount() / 4 * 3];
        String inPro = context.getFilesDir() + "/" + Constant.IN_Profile;
        String outPro = context.getFilesDir() + "/" + Constant.OUT_Profile;
        TransIcc.transIccRGB2CMY(inPro, outPro, 0, 14, data, tempWidth, tempHeight, 3, result, C, M, Y);
        byte[] imgCMY = "CMY".getBytes();
        byte[] picC = getByte(C, "C");
        byte[] picM = getByte(M, "M");
        byte[] picY = getByte(Y, "Y");

        byte[] sendData = new byte[7 + picC.length * 3];
        System.arraycopy(imgCMY, 0, sendData, 0, 3);
        System.arraycopy(imgWidth, 0, sendData, 3, 2);
        System.arraycopy(imgHeight, 0, sendData, 5, 2);

        System.arraycopy(picY, 0, sendData, 7, picY.length);
        System.arraycopy(picM, 0, sendData, 7 + picM.length, picM.length);
        System.arraycopy(picC, 0, sendData, 7 + picC.length * 2, picC.length);
        return sendData;
    }

    /**
     * 使用lcms2将色彩转换至CMY
     */
    public static List<byte[]> getSendDataBylcms(Context context, Bitmap bitmap) {
        // Runs the ICC conversion only and returns its planes without header or packets, so the
        // caller does its own framing.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];

        byte[] result = new byte[bitmap.getByteCount() / 4 * 3];
        String inPro = context.getFilesDir() + "/" + Constant.IN_Profile;
        String outPro = context.getFilesDir() + "/" + Constant.OUT_Profile;
        TransIcc.transIccRGB2CMY(inPro, outPro, 0, 14, data, tempWidth, tempHeight, 3, result, C, M, Y);
        // The list order is Y, M, C, matching the packet order inside the frames.
        List<byte[]> temp = new ArrayList<>();
        temp.add(Y);
        temp.add(M);
        temp.add(C);
        return temp;
    }

    /**
     * 将图片转换为发送数据，并将YMC数据存放到list
     *
     * @param bitmap
     * @param pictureData
     */
    public static byte[] getSendData(Bitmap bitmap, List<byte[]> pictureData) {
        // Same ImageCMY conversion and frame as getSendData(Bitmap), and additionally exposes the
        // planes through pictureData.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];
        ImageCMY.Picture2PrintBuf(tempWidth, tempHeight, 3, 1, 0, 1, data, C, M, Y);
        // The plane arrays themselves go into pictureData in Y, M, C order; getByte copies each
        // plane into its packet, so later changes to the listed arrays leave the returned frame
        // unchanged.
        pictureData.add(Y);
        pictureData.add(M);
        pictureData.add(C);

        byte[] imgCMY = "CMY".getBytes();
        byte[] picC = getByte(C, "C");
        byte[] picM = getByte(M, "M");
        byte[] picY = getByte(Y, "Y");

        byte[] sendData = new byte[7 + picC.length * 3];
        System.arraycopy(imgCMY, 0, sendData, 0, 3);
        System.arraycopy(imgWidth, 0, sendData, 3, 2);
        System.arraycopy(imgHeight, 0, sendData, 5, 2);

        System.arraycopy(picY, 0, sendData, 7, picY.length);
        System.arraycopy(picM, 0, sendData, 7 + picM.length, picM.length);
        System.arraycopy(picC, 0, sendData, 7 + picC.length * 2, picC.length);
        return sendData;
    }

    /**
     * 普通Java实现
     * 旧方法
     */
    @Deprecated
    public static byte[] getSendDataByJava(Bitmap bitmap, List<byte[]> pictureData) {
        // Same frame and list filling as getSendData(Bitmap, List), with the planes built by
        // getCMYByJAVA instead of ImageCMY.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];

        // getCMYByJAVA takes its planes in Y, M, C order, unlike the C, M, Y order passed to
        // ImageCMY.
        getCMYByJAVA(tempWidth, tempHeight, data, Y, M, C);
        pictureData.add(Y);
        pictureData.add(M);
        pictureData.add(C);

        byte[] imgCMY = "CMY".getBytes();
        byte[] picC = getByte(C, "C");
        byte[] picM = getByte(M, "M");
        byte[] picY = getByte(Y, "Y");

        byte[] sendData = new byte[7 + picC.length * 3];
        System.arraycopy(imgCMY, 0, sendData, 0, 3);
        System.arraycopy(imgWidth, 0, sendData, 3, 2);
        System.arraycopy(imgHeight, 0, sendData, 5, 2);

        System.arraycopy(picY, 0, sendData, 7, picY.length);
        System.arraycopy(picM, 0, sendData, 7 + picM.length, picM.length);
        System.arraycopy(picC, 0, sendData, 7 + picC.length * 2, picC.length);
        return sendData;
    }

    /**
     * Runs only the ImageCMY conversion and returns the planes as Y, M, C, without building a
     * frame.
     */
    public static List<byte[]> getYMCData(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];

        ImageCMY.Picture2PrintBuf(tempWidth, tempHeight, 3, 1, 0, 1, data, C, M, Y);

        List<byte[]> temp = new ArrayList<>();
        temp.add(Y);
        temp.add(M);
        temp.add(C);
        return temp;
    }

    /**
     * 为单色数据加上类型标识、长度和结束符
     *
     * @param imgData 单色数据
     * @param type    "C"、"M"或"Y"，其他值按"C"处理
     * @return 打包后的数据
     */
    public static byte[] getByte(byte[] imgData, String type) {
        // Packet layout: type byte, a zero byte, the plane length as four bytes low byte first,
        // the same four bytes again, the plane itself, then 'E'.
        byte[] length = new byte[4];
        byte[] dateLength = new byte[4];

        // Starts as 'C', so any type other than "M" or "Y" is tagged C; a null type throws
        // NullPointerException in the string switch.
        byte typeCode = 'C';
        switch (type) {
            case "M":
                typeCode = 'M';
                break;
            case "Y":
                typeCode = 'Y';
                break;
            case "C":
            default:
                break;
        }
        // Splits the length into base-256 digits: 360000 gives 0, 5, 126 and 64 from the four
        // expressions, stored as [64, 126, 5, 0], which is 0x00057E40.
        length[3] = (byte) (imgData.length / (256 * 256 * 256));
        length[2] = (byte) (imgData.length % (256 * 256 * 256) / (256 * 256));
        length[1] = (byte) (imgData.length % (256 * 256 * 256) % (256 * 256) / 256);
        length[0] = (byte) (imgData.length % 256);

        dateLength[3] = (byte) (imgData.length / (256 * 256 * 256));
        dateLength[2] = (byte) (imgData.length % (256 * 256 * 256) / (256 * 256));
        dateLength[1] = (byte) (imgData.length % (256 * 256 * 256) % (256 * 256) / 256);
        dateLength[0] = (byte) (imgData.length % 256);

        // Eleven extra bytes: type, zero byte, two 4-byte lengths and the trailing 'E'.
        byte[] data = new byte[imgData.length + 11];
        data[0] = typeCode;
        data[1] = (byte) 0;
        System.arraycopy(length, 0, data, 2, length.length);
        System.arraycopy(dateLength, 0, data, 6, dateLength.length);
        System.arraycopy(imgData, 0, data, 10, imgData.length);
        data[data.length - 1] = (byte) 'E';

        return data;
    }


    /**
     * Maps two status bytes to a code: the lowest set bit of data[0] gives 1-8; only when data[0]
     * is zero are the low four bits of data[1] checked, giving 9-12; otherwise 0. Bits 0x10-0x80
     * of data[1] are never read, and a one-byte array throws ArrayIndexOutOfBoundsException when
     * data[0] is zero.
     */
    public static int getPrintStatus(byte[] data) {
        // Lower bits win: {0x0C, 0x01} returns 3 because 0x04 is the lowest bit set in data[0];
        // {0x00, 0x06} returns 10.
        if ((data[0] & 0x01) == 0x01)//0x01
            return 1;
        else if ((data[0] & 0x02) == 0x02)//0x02
            return 2;
        else if ((data[0] & 0x04) == 0x04)//0x04
            return 3;
        else if ((data[0] & 0x08) == 0x08)//0x08
            return 4;
        else if ((data[0] & 0x10) == 0x10)//0x10
            return 5;
        else if ((data[0] & 0x20) == 0x20)//0x20
            return 6;
        else if ((data[0] & 0x40) == 0x40)//0x40
            return 7;
        else if ((data[0] & 0x80) == 0x80)//0x80
            return 8;
            //第二个字节的判断
        else if ((data[1] & 0x01) == 0x01)//0x01
            return 9;
        else if ((data[1] & 0x02) == 0x02)//0x02
            return 10;
        else if ((data[1] & 0x04) == 0x04)//0x04
            return 11;
        else if ((data[1] & 0x08) == 0x08)//0x08
            return 12;
        else
            return 0;
    }


    /**
     * CP4000
     * 旧方法
     *
     * @param imgPath 图片路径
     */
    @Deprecated
    public static byte[] getSendDataCP4000(String imgPath) {
        // Same frame as getSendData(String), but the planes come from getCMYByJAVA's plain channel
        // inversion instead of ImageCMY.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);

        byte[] data = new byte[bitmap.getByteCount() / 4 * 3];

        for (int i = 0; i < (bitmap.getByteCount() / 4); i++) {
            data[i * 3 + 2] = bytes[i * 4];
            data[i * 3 + 1] = bytes[i * 4 + 1];
            data[i * 3] = bytes[i * 4 + 2];
        }

        byte[] imgWidth = new byte[2];
        byte[] imgHeight = new byte[2];
        int tempWidth = bitmap.getWidth();
        int tempHeight = bitmap.getHeight();
        imgWidth[1] = (byte) (tempWidth / 256);
        imgWidth[0] = (byte) (tempWidth % 256);

        imgHeight[1] = (byte) (tempHeight / 256);
        imgHeight[0] = (byte) (tempHeight % 256);

        byte[] C = new byte[tempWidth * tempHeight];
        byte[] M = new byte[tempWidth * tempHeight];
        byte[] Y = new byte[tempWidth * tempHeight];
        // Argument order here is Y, M, C, so y receives the inverse of byte 2 of each 3-byte
        // pixel.
        getCMYByJAVA(tempWidth, tempHeight, data, Y, M, C);

        byte[] imgCMY = "CMY".getBytes();
        byte[] picC = getByte(C, "C");
        byte[] picM = getByte(M, "M");
        byte[] picY = getByte(Y, "Y");

        byte[] sendData = new byte[7 + picC.length * 3];
        System.arraycopy(imgCMY, 0, sendData, 0, 3);
        System.arraycopy(imgWidth, 0, sendData, 3, 2);
        System.arraycopy(imgHeight, 0, sendData, 5, 2);

        System.arraycopy(picY, 0, sendData, 7, picY.length);
        System.arraycopy(picM, 0, sendData, 7 + picM.length, picM.length);
        System.arraycopy(picC, 0, sendData, 7 + picC.length * 2, picC.length);
        return sendData;
    }

    /**
     * 普通Java实现
     * 旧方法
     *
     * @param width
     * @param height
     * @param data
     * @param y
     * @param m
     * @param c
     */
    @Deprecated
    public static void getCMYByJAVA(int width, int height, byte[] data, byte[] y, byte[] m, byte[] c) {
        // Walks the image row by row; location is the pixel index and location_data its first byte
        // in the 3-byte buffer, so data needs width*height*3 bytes and each plane width*height.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int location = i * width + j;
                int location_data = location * 3;
                // Subtracting a signed byte from 255 and casting back yields 255 minus the
                // unsigned value: 200 is stored as -56, 255 - (-56) = 311, and (byte) 311 = 55 =
                // 255 - 200.
                y[location] = (byte) (255 - data[location_data + 2]);
                m[location] = (byte) (255 - data[location_data + 1]);
                c[location] = (byte) (255 - data[location_data]);
            }
        }
    }

    /**
     * 生成单色位图
     *
     * @param width  图片宽度
     * @param height 图片高度
     * @param color  色彩数据
     * @param path   输出路径
     * @param type   1.CYAN 2.Magenta 3.Yellow
     */
    public static void getSimpleColorBmp(int width, int height, byte[] color, String path, int type) {
        // Rebuilds a preview of one plane as an ARGB_8888 bitmap by inverting the samples back
        // into a single colour byte.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Four bytes per sample; copyPixelsFromBuffer throws if the buffer is smaller than the
        // bitmap, so color needs at least width*height entries.
        byte[] ResultData = new byte[color.length * 4];
        for (int i = 0; i < color.length; i++) {
            ResultData[i * 4 + 3] = (byte) 255; //Alpha
            // Type 1 writes the inverted sample to byte 0, type 2 to byte 1, type 3 to byte 2,
            // with the other two colour bytes at 255; any other type leaves bytes 0-2 at zero and
            // sets only alpha.
            switch (type) {
                case 1:
                    ResultData[i * 4 + 0] = (byte) (255 - color[i]);
                    ResultData[i * 4 + 1] = (byte) 255;
                    ResultData[i * 4 + 2] = (byte) 255;
                    break;
                case 2:
                    ResultData[i * 4 + 0] = (byte) 255;
                    ResultData[i * 4 + 1] = (byte) (255 - color[i]);
                    ResultData[i * 4 + 2] = (byte) 255;
                    break;
                case 3:
                    ResultData[i * 4 + 0] = (byte) 255;
                    ResultData[i * 4 + 1] = (byte) 255;
                    ResultData[i * 4 + 2] = (byte) (255 - color[i]);
                    break;
            }
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(ResultData));
    }

    /**
     * 合成图片
     *
     * @param width
     * @param height
     * @param c
     * @param m
     * @param y
     * @param path
     */
    public static void getMixColorBmp(int width, int height, byte[] c, byte[] m, byte[] y, String path) {
        // Each output pixel is the inverse of c, m and y in bytes 0, 1 and 2 with alpha 255; m and
        // y must be at least as long as c.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] ResultData = new byte[c.length * 4];
        for (int i = 0; i < c.length; i++) {
            ResultData[i * 4 + 0] = (byte) (255 - c[i]);
            ResultData[i * 4 + 1] = (byte) (255 - m[i]);
            ResultData[i * 4 + 2] = (byte) (255 - y[i]);
            ResultData[i * 4 + 3] = (byte) 255; //Alpha
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(ResultData));
    }

    /**
     * Like getMixColorBmp, but any of c or m may be null and the finished bitmap is returned.
     */
    public static Bitmap getMixColorBmp2(int width, int height, byte[] c, byte[] m, byte[] y, String path) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The loop length comes from y, so y must be non-null, and a supplied c or m needs at
        // least y.length entries.
        byte[] ResultData = new byte[y.length * 4];
        for (int i = 0; i < y.length; i++) {
            if (c != null) {
                ResultData[i * 4 + 0] = (byte) (255 - c[i]);
            } else {
                // A missing plane leaves its byte at 255, the same as a sample of zero after
                // inversion.
                ResultData[i * 4 + 0] = (byte) 255;
            }
            if (m != null) {
                ResultData[i * 4 + 1] = (byte) (255 - m[i]);
            } else {
                ResultData[i * 4 + 1] = (byte) 255;
            }
            if (y != null) {
                ResultData[i * 4 + 2] = (byte) (255 - y[i]);
            } else {
                ResultData[i * 4 + 2] = (byte) 255;
            }

            ResultData[i * 4 + 3] = (byte) 255; //Alpha
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(ResultData));
        return bitmap;
    }

    /**
     * Builds planes straight from 4-byte pixels without the 3-byte repack: C from byte 2, M from
     * byte 1, Y from byte 0, each as 255 minus the unsigned value.
     */
    public static void setYMC(byte[] data, List<byte[]> pictureData) {
        byte[] C = new byte[data.length / 4];
        byte[] M = new byte[data.length / 4];
        byte[] Y = new byte[data.length / 4];
        for (int i = 0; i < C.length; i++) {
            C[i] = (byte) (255 - data[i * 4 + 2]);
            M[i] = (byte) (255 - data[i * 4 + 1]);
            Y[i] = (byte) (255 - data[i * 4 + 0]);
        }
        // Appends in C, M, Y order, the reverse of the Y, M, C order used by the other
        // list-filling methods, so readers of pictureData must know which method filled it.
        pictureData.add(C);
        pictureData.add(M);
        pictureData.add(Y);
    }


    /**
     * 将数据写入文件
     *
     * @param imgData
     * @param fileName
     */
    public static void byteToFile(byte[] imgData, String fileName) {
        File fileDir = null;
        File file = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Creates missing parent directories first; the mkdirs result is ignored, so a failure
            // there surfaces as an exception when the stream is opened.
            fileDir = new File(fileName).getParentFile();
            if (fileDir != null && !fileDir.exists()) {
                //如果文件目录不存在
                fileDir.mkdirs();
            }
            file = new File(fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(imgData);
        } catch (Exception e) {
            // Every exception is printed and swallowed, so the caller cannot tell a failed write
            // from a successful one.
            e.printStackTrace();
        } finally {
            // Closing bos flushes its buffered bytes into fos and closes it; the later fos.close()
            // then has no further effect.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads back the two-byte size encoding used in the frame header; & 0xFF removes the byte's
     * sign, so L = 88, H = 2 gives 600, and L = (byte) 200, stored as -56, counts as 200.
     */
    public static int getlength(byte L, byte H) {
        return (L & 0xFF) + (H & 0xFF) * 256;
    }


    /**
     * @param input 原图片 alpha_num 透明度
     * @return 透明处理后的图片
     */
    public static Bitmap getAlplaBitmap(Bitmap input, int alpha_num) {
        // Copies every pixel as a packed ARGB int, one per pixel in row order.
        int[] argb = new int[input.getWidth() * input.getHeight()];

        input.getPixels(argb, 0, input.getWidth(), 0, 0, input.getWidth(),
                input.getHeight());// 获得图片的ARGB值

        // Converts a 0-100 percentage to 0-255 with integer division: 50 gives 12750 / 100 = 127.
        alpha_num = alpha_num * 255 / 100;

        for (int i = 0; i < argb.length; i++) {
            // Keeps each pixel's RGB bits and replaces only the top byte with the new alpha.
            argb[i] = (alpha_num << 24) | (argb[i] & 0x00FFFFFF);// 修改alpha值
        }

        // Builds a new bitmap from the array, leaving input unchanged.
        Bitmap output = Bitmap.createBitmap(argb, input.getWidth(),
                input.getHeight(), Bitmap.Config.ARGB_8888);
        return output;
    }


    /**
     * 获取打印头缺失的情况
     *
     * @return 0=OK，否则为最低置位状态位的序号(1-7)
     */
    public static int getPrintStatus(int data) {
        // Lowest set bit wins: 0x0A returns 2, and a value with only 0x80 or higher bits set
        // returns 0.
        if ((data & 0x01) == 0x01)//0x01
            return 1;
        else if ((data & 0x02) == 0x02)//0x02
            return 2;
        else if ((data & 0x04) == 0x04)//0x04
            return 3;
        else if ((data & 0x08) == 0x08)//0x08
            return 4;
        else if ((data & 0x10) == 0x10)//0x10
            return 5;
        else if ((data & 0x20) == 0x20)//0x20
            return 6;
        else if ((data & 0x40) == 0x40)//0x40
            return 7;
        else
            return 0;
    }

    /**
     * 图片缩放比例
     *
     * @param oldSize 修改之前的大小
     * @param sacle   缩放比例
     * @param newSize 修改之后的大小
     */
    public static float getScaleSize(float oldSize, float sacle, float newSize) {
        // Multiplies the current scale by the size ratio: oldSize 600, sacle 1.5 and newSize 300
        // give 1.5 * 0.5 = 0.75; an oldSize of 0 gives Infinity, or NaN if newSize is also 0.
        float scale = newSize / oldSize;
        return sacle * scale;
    }
}
