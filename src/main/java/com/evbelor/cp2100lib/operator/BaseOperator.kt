/*
 * Turns the raw byte stream from a printer link into parsed replies and routes each one to the
 * listener registered for its command. stateDistribute runs on ThreadExecutors.dataThread, takes
 * at most one framed message per call off the deque it is given, checks the header and the CRC,
 * and dispatches on the two command bytes. Thumbnail, original, live and filter transfers arrive
 * in chunks that are written into files at their offsets and reported when the last chunk arrives.
 * The listener fields and the volatile flags are shared between the callers that set them and the
 * data thread that reads and updates them. A reply whose listener is null is parsed and then
 * dropped.
 */
package com.evbelor.cp2100lib.operator

import android.content.Context

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.evbelor.cp2100lib.HPRTHelper
import com.evbelor.cp2100lib.config.Constant
import com.evbelor.cp2100lib.config.ErrorCode
import com.evbelor.cp2100lib.data.AreaNameModel
import com.evbelor.cp2100lib.data.LivePicModel
import com.evbelor.cp2100lib.data.RemotePicModel
import com.evbelor.cp2100lib.data.Status
import com.evbelor.cp2100lib.ext.FileExt
import com.evbelor.cp2100lib.ext.ProtocalExt
import com.evbelor.cp2100lib.ext.logFile
import com.evbelor.cp2100lib.listener.AddMileageListener
import com.evbelor.cp2100lib.listener.BatteryListener
import com.evbelor.cp2100lib.listener.ConsumableListener
import com.evbelor.cp2100lib.listener.ConsumableModelListener
import com.evbelor.cp2100lib.listener.CustomCodeListener
import com.evbelor.cp2100lib.listener.DeleteListener
import com.evbelor.cp2100lib.listener.DensityListener
import com.evbelor.cp2100lib.listener.DownFilterListener
import com.evbelor.cp2100lib.listener.FirmwareListener
import com.evbelor.cp2100lib.listener.ImageModelListener
import com.evbelor.cp2100lib.listener.LiveListener
import com.evbelor.cp2100lib.listener.MileageListener
import com.evbelor.cp2100lib.listener.MileageRemainListener
import com.evbelor.cp2100lib.listener.ModelListener
import com.evbelor.cp2100lib.listener.NameListener
import com.evbelor.cp2100lib.listener.OriginalListener
import com.evbelor.cp2100lib.listener.PrintListener
import com.evbelor.cp2100lib.listener.RateListener
import com.evbelor.cp2100lib.listener.ResultListener
import com.evbelor.cp2100lib.listener.ShutterResultListener
import com.evbelor.cp2100lib.listener.SnListener
import com.evbelor.cp2100lib.listener.StandbyTimeListener
import com.evbelor.cp2100lib.listener.StatusListener
import com.evbelor.cp2100lib.listener.ThumbListener
import com.evbelor.cp2100lib.listener.UpFilterListener
import com.evbelor.cp2100lib.listener.UpgradeDriverListner
import com.evbelor.cp2100lib.listener.UpgradeFirmwareListner
import com.evbelor.cp2100lib.utils.ByteUtils
import com.evbelor.cp2100lib.utils.CompressUtils
import com.evbelor.cp2100lib.utils.CrcUtils
import com.evbelor.cp2100lib.utils.ProtocolUtil
import com.evbelor.cp2100lib.utils.ThreadExecutors

import java.io.File
import java.io.FileFilter
import java.util.concurrent.LinkedBlockingDeque

/**
 * Holds the parsing, dispatch and chunk assembly for concrete operators; the constructor context
 * is only stored in mContext.
 */
abstract class BaseOperator(context: Context) : IOperator {

    /**
     * Mirrors bit 7 of the last status byte handled by resolveStatus, and is cleared whenever that
     * byte carries no flag at all.
     */
    @Volatile
    var cached = false

    /**
     * Each listener field holds one callback for one kind of reply. Setting a field replaces the
     * earlier callback, and stateDistribute calls these callbacks on dataThread.
     */
    var mSnListener: SnListener? = null
    var mFirmwareListener: FirmwareListener? = null
    var mModelListener: ModelListener? = null
    var mStatusListener: StatusListener? = null
    var mCustomCodeListener: CustomCodeListener? = null
    var mBatteryListener: BatteryListener? = null
    var mConsumableListener: ConsumableListener? = null
    var mResultListener: ResultListener? = null
    var mShutterResultListener: ShutterResultListener? = null
    var mAddMileageListener: AddMileageListener? = null
    var mDeleteListener: DeleteListener? = null
    var mImageModelListener: ImageModelListener? = null
    var mThumbListener: ThumbListener? = null
    var mLiveListener: LiveListener? = null
    var mOriginalListener: OriginalListener? = null
    var mPrintListener: PrintListener? = null
    var mMileageListener: MileageListener? = null
    var mMileageRemainListener: MileageRemainListener? = null
    var mDensityListener: DensityListener? = null
    var mStandbyTimeListener: StandbyTimeListener? = null
    var mRateListener: RateListener? = null
    var mConsumableModelListener: ConsumableModelListener? = null
    var mNameListener: NameListener? = null
    var mUpgradeFirmwareListener: UpgradeFirmwareListner? = null
    var mUpgradeDriverListener: UpgradeDriverListner? = null
    var mDownFilterListener: DownFilterListener? = null
    var mUpFilterListener: UpFilterListener? = null



    var mContext: Context? = context

    /**
     * Volatile, so a reset done on one thread is seen by the others; initPools only zeroes it.
     */
    @Volatile
    var sendNum = 0

    fun initPools() {
        sendNum = 0
    }


    @Volatile
    var isUpdating = false
    /**
     * Matches any character outside the range 0x20 to 0x7F.
     */
    val notPrintableRegex = "[^\\x20-\\x7f]".toRegex()

    var picNameList = arrayListOf<AreaNameModel>()

    /**
     * Set from the UTF-8 payload of a passing CMD_TIMESTAMP reply and stays empty until one
     * arrives.
     */
    var timestamp = ""


    var timeout = 5 * 1000L

    /**
     * Result of the CMD_CHECK_FILTER exchange. It is overwritten with an empty array for every
     * chunk but the last, then with the archive from getFilterData, which is also empty when
     * nothing differs.
     */
    @Volatile
    var filterData = byteArrayOf()

    @Volatile
    var diffTag = true


    /**
     * While true, stateDistribute returns at once and leaves every byte in the queue.
     */
    @Volatile
    var recevInterapt = false

    /**
     * Incremented once for each passing print-bitmap reply with a 9-byte body.
     */
    @Volatile
    var mSendId = 0
    /**
     * LinkedBlockingDeque is thread-safe, so bytes can be appended on one thread and polled on
     * another.
     */
    protected var recvQueue = LinkedBlockingDeque<Byte>()

    /**
     * mFlagRecv and mDataOK are written only by the print-bitmap branch of stateDistribute.
     * mFlagRecv becomes true on every such reply, and mDataOK records whether its status passed
     * ProtocolUtil.checkStatus.
     */
    @Volatile
    var mFlagRecv = true
    @Volatile
    var mDataOK = true


    /**
     * 数据分发 分解命令
     */
    open fun stateDistribute(queue: LinkedBlockingDeque<Byte>?) {
        // 17 bytes is the size of a frame with an empty body: 12 header bytes, 4 CRC bytes and 1
        // end byte. This guard runs on the caller's thread; the rest runs on dataThread.
        if (recevInterapt || queue == null || queue.isEmpty() || queue.size < 17) {
            return
        }
        // Each task parses at most one frame. Any bytes left over are only parsed by a later call.
        ThreadExecutors.dataThread.execute {

            try {
                if (queue.size < 12) {
                    return@execute
                }
                // take(12) is Kotlin's Iterable.take, which copies the first 12 bytes without
                // removing them, so an incomplete frame leaves the queue untouched.
                val headData = queue.take(12).toByteArray()
                if (headData[0] == Constant.HEAD[0] && headData[1] == Constant.HEAD[1] && headData[2] == Constant.HEAD[2] && headData[3] == Constant.HEAD[3]) {
                    // The full frame is dataLen + 17 bytes, so a 9-byte body needs 26 queued bytes
                    // before anything is consumed.
                    val dataLen = ByteUtils.bytesToInt(headData, 4)
                    logFile("dataLen=$dataLen")
                    if (queue.size < (dataLen + 17)) {
                        //没有一个command的数据长度,等待下一次数据
                        logFile("stateDistribute----------------------> queue = " + queue.size + " datalen = " + dataLen)
                        return@execute
                    }
                    val data = ByteArray(dataLen)
                    // Bytes are removed only from here on. The 12 header bytes are polled over the
                    // copied header, then the body, the 4 CRC bytes and the end byte follow in
                    // wire order.
                    for (i in 0 until headData.size) {
                        headData[i] = queue.pollFirst()
                    }
                    for (i in 0 until data.size) {
                        data[i] = queue.pollFirst()
                    }
                    val crc = ByteArray(4)
                    for (i in crc.indices) {
                        crc[i] = queue.pollFirst()
                    }
                    val end = ByteArray(1)
                    end[0] = queue.pollFirst()
                    // The whole frame goes to ProtocalExt.convertModel and to the debug hex dump.
                    val rawData = headData + data + crc + end
                    val model = ProtocalExt.convertModel(rawData)
                    if (model != null) {
                        //校验CRC
                        val crc2 = CrcUtils.crc32(data)

                        // The CRC covers the body only. On a mismatch the frame, whose bytes are
                        // already consumed, is dropped without calling any listener.
                        if (crc2[0] != crc[0] || crc2[1] != crc[1] || crc2[2] != crc[2] || crc2[3] != crc[3]) {
                            logFile(" ---------------crc 错误--------------")
                            return@execute
                        }
                        // model.data splits into bytes 0–1 for the command, bytes 2–3 for the
                        // status and the rest for the payload. The variable datalen holds that
                        // payload, not a length.
                        val cmd = model.data.take(2).toByteArray()
                        val datalen = model.data.drop(4).toByteArray()
                        val status = model.data.drop(2).take(2).toByteArray()

                        // These checks compare both command bytes and run before the grouped
                        // dispatch below. The first two only log.
                        if (cmd[0] == Constant.CMD_REMOTE_SHUTTER[0] && cmd[1] == Constant.CMD_REMOTE_SHUTTER[1]) { //远程快门
                            logFile(" 远程快门回复----datalen = " + datalen.size)
                        } else if (cmd[0] == Constant.CMD_LIVE[0] && cmd[1] == Constant.CMD_LIVE[1]) {
                            logFile(" 预览----datalen = " + datalen.size)
                        } else if (cmd[0] == Constant.CMD_PRINT_BITMAP[0] && cmd[1] == Constant.CMD_PRINT_BITMAP[1] && dataLen == 9) {
                            if (ProtocolUtil.checkStatus(status)) {
                                mSendId++
                                mDataOK = true
                                mFlagRecv = true
                            } else {
                                mDataOK = false
                                mFlagRecv = true
                            }
                        }

                        // Replies are grouped by the second command byte, 0x00 or 0x02, and then
                        // chosen by the first byte alone. A first byte that matches no branch is
                        // ignored, and any other second byte is only logged.
                        when (cmd[1]) {
                            0x00.toByte() -> {
                                when {
                                    // String replies decode the payload as UTF-8.
                                    cmd[0] == Constant.CMD_FIRM[0] -> mFirmwareListener?.onVersion(datalen.toString(Charsets.UTF_8))
                                    cmd[0] == Constant.CMD_MODEL[0] -> mModelListener?.onModel(datalen.toString(Charsets.UTF_8))
                                    cmd[0] == Constant.CMD_SN[0] -> mSnListener?.getSn(datalen.toString(Charsets.UTF_8))
                                    // The battery level is one unsigned byte: 0xFF becomes "255".
                                    cmd[0] == Constant.CMD_BATTERY[0] -> mBatteryListener?.onBattery((datalen[0].toInt() and 0xFF).toString())
                                    cmd[0] == Constant.CMD_CUSTOMER_CODE[0] -> mCustomCodeListener?.onCustomCode(datalen.toString(Charsets.UTF_8))
                                    cmd[0] == Constant.CMD_CONSUMABLES_MODEL[0] -> mConsumableModelListener?.onConsumableModel(datalen.toString(Charsets.UTF_8))
                                    cmd[0] == Constant.CMD_PRINTER_NAME[0] -> mNameListener?.onName(datalen.toString(Charsets.UTF_8))
                                    cmd[0] == Constant.CMD_STATE[0] -> {
                                        resolveStatus(datalen)
                                    }
                                    // The first payload byte selects the event. 0x00 means a
                                    // status byte follows; 0x01 is a print result, where byte 1
                                    // equal to 0x00 means success; 0x02 means live preview was
                                    // quit. Nothing happens when the status check fails or the
                                    // selector has another value.
                                    cmd[0] == Constant.CMD_AUTO_REPLY[0] -> {  ///监听缺纸，开盖，打印结果等
                                        if (ProtocolUtil.checkStatus(status)) {
                                            if (datalen[0] == 0x00.toByte()) {   //状态
                                                resolveStatus(datalen.drop(1).toByteArray())
                                            } else if (datalen[0] == 0x01.toByte()) { //打印
                                                if (datalen[1] == 0x00.toByte()) mPrintListener?.onSuccess() else mPrintListener?.onFail(Exception(ByteUtils.bytetohex(datalen)))
                                            } else if (datalen[0] == 0x02.toByte()) { //退出预览
                                                mLiveListener?.quit()
                                            }
                                        }
                                    }
                                    // These commands are accepted with no action.
                                    cmd[0] == Constant.CMD_CLEAR_BUFFER[0] -> {
                                    }
                                    // On success the payload is converted by getShutterResult. A
                                    // failing status whose first byte is 0x02 is reported as
                                    // insufficient storage, and any other failure as the status in
                                    // hex.
                                    cmd[0] == Constant.CMD_REMOTE_SHUTTER[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) {
                                            logFile("CMD_REMOTE_SHUTTER result=" + ByteUtils.bytetohex(datalen))
                                            mShutterResultListener?.onSuccess(getShutterResult(datalen))
                                        } else {
                                            if (status[0] == 0x02.toByte()) {
                                                mShutterResultListener?.onFail(Exception("存储空间不足"))
                                            } else {
                                                mShutterResultListener?.onFail(Exception(ByteUtils.bytetohex(status)))
                                            }
                                        }
                                    }
                                    cmd[0] == Constant.CMD_DELAY_PHOTO[0] || cmd[0] == Constant.CMD_RESOLUTION[0] || cmd[0] == Constant.CMD_FILTER[0] -> {
                                    }
                                    // The payload is a 4-byte total count followed by the entries
                                    // that ProtocolUtil.getImageModels parses, so the count can
                                    // exceed the number of models in this reply.
                                    cmd[0] == Constant.CMD_PIC_ALL_NAME[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) {
                                            val all_count = ByteUtils.bytesToInt(datalen, 0)
                                            val imageModels = ProtocolUtil.getImageModels(datalen.drop(4).toByteArray())
                                            LogUtils.d("test-->all_count=$all_count imageModels=${imageModels.size}")
                                            mImageModelListener?.onImageModels(all_count, imageModels)
                                        } else {
                                            mImageModelListener?.onFail(Exception(ByteUtils.bytetohex(status)))
                                        }
                                    }
                                    // Thumbnails, originals and live frames each arrive in chunks,
                                    // and each reply is handled by its own method below.
                                    cmd[0] == Constant.CMD_THUMB_PIC[0] -> {
                                        getThumb(datalen, status)
                                    }
                                    cmd[0] == Constant.CMD_ORIGINAL_PIC[0] -> {
                                        getOriginalPic(datalen, status)
                                    }
                                    // Only a passing status is reported; a failing CMD_PRINT reply
                                    // calls no listener.
                                    cmd[0] == Constant.CMD_PRINT[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) mPrintListener?.onSendComplete()
                                    }
                                    cmd[0] == Constant.CMD_LIVE[0] -> {
                                        getLive(datalen, status)
                                    }
                                    cmd[0] == Constant.CMD_GET_DENSITY[0] -> {
                                        // Density is one unsigned byte, 0 to 255.
                                        mDensityListener?.onDensity(datalen[0].toInt() and 0xFF)
                                    }
                                    cmd[0] == Constant.CMD_GET_STANDBY_TIME[0] -> {
                                        // The standby time and the mileage values below are ints
                                        // read by ByteUtils.bytesToInt from payload offset 0.
                                        mStandbyTimeListener?.onTime(ByteUtils.bytesToInt(datalen, 0))
                                    }
                                    cmd[0] == Constant.CMD_SET_DENSITY[0] || cmd[0] == Constant.CMD_SET_STANDBY_TIME[0] -> {
                                    }
                                    cmd[0] == Constant.CMD_CANCEL[0] -> {
                                    }
                                    cmd[0] == Constant.CMD_MILEAGE[0] -> {
                                        mMileageListener?.onMileage(ByteUtils.bytesToInt(datalen, 0))
                                    }
                                    cmd[0] == Constant.CMD_MILEAGE_REMAINING[0] -> {
                                        mMileageRemainListener?.onMileage(ByteUtils.bytesToInt(datalen, 0))
                                    }
                                    cmd[0] == Constant.CMD_MILEAGE_ADD[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) mAddMileageListener?.onSuccess()
                                        else mAddMileageListener?.onFail(Exception(ByteUtils.bytetohex(status)))
                                    }
                                    cmd[0] == Constant.CMD_TIMESTAMP[0] -> {
                                        // A passing reply stores the payload in the timestamp
                                        // field instead of calling a listener.
                                        if (ProtocolUtil.checkStatus(status)) timestamp = datalen.toString(Charsets.UTF_8)
                                        else mAddMileageListener?.onFail(Exception(ByteUtils.bytetohex(status)))
                                    }
                                    cmd[0] == Constant.CMD_DELETE[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) {
                                            // The payload is a run of length/id/name records,
                                            // parsed by getDeleteAreaNameList.
                                            val list = getDeleteAreaNameList(datalen)
                                            mDeleteListener?.onSuccess(list)
                                        } else
                                            mDeleteListener?.onFail(Exception(ByteUtils.bytetohex(status)))
                                    }
                                }
                            }
                            0x02.toByte() -> {
                                when {
                                    // A passing upgrade reply is reported as 100 percent. A
                                    // failure appends a reason text for status codes 0x67 to 0x6A,
                                    // and nothing for other codes.
                                    cmd[0] == Constant.CMD_UPGRADE_FRIMWARE[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) {
                                            mUpgradeFirmwareListener?.onProgress(100f)
                                        } else {
                                            var reason = ""
                                            when (status[0]) {
                                                0x67.toByte() -> reason = "upgrade failed, customer error"
                                                0x68.toByte() -> reason = "upgrade failed, Illegal or damaged package"
                                                0x69.toByte() -> reason = "upgrade failed, crc error"
                                                0x6A.toByte() -> reason = "upgrade failed, Illegal compressed package"
                                            }
                                            mUpgradeFirmwareListener?.onFail(Exception(ByteUtils.bytetohex(status) + reason))
                                        }
                                    }
                                    cmd[0] == Constant.CMD_UPGRADE_DRIVER[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) {
                                            mUpgradeDriverListener?.onProgress(100f)
                                        } else {
                                            mUpgradeDriverListener?.onFail(Exception("status=" + ByteUtils.bytetohex(status)))
                                        }
                                    }
                                    cmd[0] == Constant.CMD_CHECK_FILTER[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) {
                                            // The result replaces filterData on every passing
                                            // chunk, so the field holds the archive only after the
                                            // last chunk.
                                            filterData = getFilterDataByMd5(datalen)
                                        }
                                    }
                                    cmd[0] == Constant.CMD_DOWN_FILTER[0] -> {
                                        if (ProtocolUtil.checkStatus(status)) {
                                            // Only a passing status reaches downFilterData, which
                                            // assembles the printer's filter archive chunk by
                                            // chunk.
                                            downFilterData(datalen)
                                        } else {
                                            mDownFilterListener?.onFail(Exception("status=" + ByteUtils.bytetohex(status)))
                                        }
                                    }
                                }
                            }
                            else -> {
                                logFile("-----异常--------" + ByteUtils.bytetohex(cmd))
                            }
                        }

                    } else {
                        // When convertModel returns null the frame is only logged; its bytes are
                        // already consumed.
                        logFile("66666 protocalModel = " + model)
                    }
                    // When HPRTHelper.isDebug is true, the full frame hex goes to mResultListener
                    // for every frame that passed the CRC check, including those convertModel
                    // rejected.
                    if (HPRTHelper.isDebug) mResultListener?.onData(ByteUtils.bytetohex(rawData).toString())
                } else {

                    // On a header mismatch exactly one byte is dropped, so the next call tries to
                    // resynchronise one byte later. N stray bytes before a frame take N calls to
                    // clear.
                    if (queue.size > 0) {
                        val byteDrop = queue.pollFirst()
                        logFile("44444444 stateDistribute 数据头错误 丢弃==" + ByteUtils.bytetohex(byteArrayOf(byteDrop)) + " headData=" + ByteUtils.bytetohex(headData))

                    } else {
                        logFile("5555555 stateDistribute 数据头错误 丢弃")
                    }
                }
                if (queue.isNotEmpty()) {
                    logFile(">>>>>>>>>>>>>>>>queue.isNotEmpty   ${queue.size}")
                }
            } catch (e: Exception) {
                // Any exception while parsing also drops the first queued byte, so the same bytes
                // are not retried unchanged.
                e.printStackTrace()
                logFile("1111111111 stateDistribute 异常---" + e.message)
                try {
                    if (queue.size > 0) {
                        val byteDrop = queue.pollFirst()
                        logFile("22222222222 stateDistribute 异常---" + e.message + "  丢弃==" + ByteUtils.bytetohex(byteArrayOf(byteDrop)))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    logFile("33333333333 stateDistribute 异常2222---" + e.message + ")}")
                }
            }
        }
    }

    /**
     * Each bit of the first byte maps to one ErrorCode, from bit 0 to bit 7 in order; bytes after
     * the first are ignored. For example, 0x82 yields MISSPAPER and CACHED, reports Status(1,
     * list) and sets cached. A zero byte reports Status(0) with an empty list and clears cached.
     */
    private fun resolveStatus(status: ByteArray) {
        val codeList = arrayListOf<ErrorCode>()

        val byte = status[0]

        // and(mask) followed by shr n leaves bit n as 0 or 1, so comparing with 1 reads one flag.
        if (byte.toInt().and(0x01) == 1) {
            codeList.add(ErrorCode.UNCAP)
            logFile("---开盖-----")
        }
        if (byte.toInt().and(0x02) shr 1 == 1) {
            codeList.add(ErrorCode.MISSPAPER)
            logFile("---缺纸-----")
        }
        if (byte.toInt().and(0x04) shr 2 == 1) {
            codeList.add(ErrorCode.HIGH_TEMPERATURE)
            logFile("---高温-----")
        }
        if (byte.toInt().and(0x08) shr 3 == 1) {
            codeList.add(ErrorCode.BATTERY_LOW)
            logFile("---电量低-----")
        }
        if (byte.toInt().and(0x10) shr 4 == 1) {
            codeList.add(ErrorCode.SUPPLIES_END)
            logFile("---里程不足-----")
        }
        if (byte.toInt().and(0x20) shr 5 == 1) {
            codeList.add(ErrorCode.PAPER_ERROR)
            logFile("---卡纸-----")
        }
        if (byte.toInt().and(0x40) shr 6 == 1) {
            codeList.add(ErrorCode.ISBUSY)
            logFile("---打印机忙-----")
        }
        // Bit 7 is the only flag that also changes state here: it drives the cached field.
        if (byte.toInt().and(0x80) shr 7 == 1) {
            codeList.add(ErrorCode.CACHED)
            logFile("---缓存非空-----")
            cached = true
        } else {
            cached = false
        }
        if (codeList.isNotEmpty()) {
            mStatusListener?.onStatus(Status(1, codeList))
        } else {
            mStatusListener?.onStatus(Status(0, codeList))
            cached = false
        }
    }

    /**
     * Byte 0 of the payload is skipped, byte 1 is the id and the rest is the UTF-8 name. Id 3 with
     * name a.jpg gives imgPath/live_1_3_a_f.jpg. This is the same name getLive gives the finished
     * file for a tag-1 frame of a .jpg name.
     */
    fun getShutterResult(data: ByteArray): AreaNameModel {
        val id = data[1]
        val name = data.drop(2).toByteArray().toString(Charsets.UTF_8)
        val prefix = FileUtils.getFileNameNoExtension(name) + "_f"
        val suffix = FileUtils.getFileExtension(name)

        val path = "${Constant.imgPath}/live_1_${id}_${prefix}.${suffix}"
        return AreaNameModel(id.toInt(), name, path)
    }

    /**
     * Parses one thumbnail chunk. ByteUtils.getImgData splits the payload into areas: the first
     * holds a tag byte and the name; the second holds four ints (sn, sum, offset, datalen) in 16
     * bytes, followed by the data. Each chunk is written at its own offset, but success is
     * reported as soon as chunk sum-1 arrives.
     */
    fun getThumb(rawData: ByteArray, status: ByteArray) {
        if (ProtocolUtil.checkStatus(status)) {
            val listB = ByteUtils.getImgData(rawData)
            val area = listB[0]
            val tag = area[0]
            val name = area.drop(1).toByteArray().toString(Charsets.UTF_8)
            // The name comes from the printer and becomes part of a local path, so it must pass
            // isPlainFileName first.
            if (!isPlainFileName(name)) {
                mThumbListener?.onFail(Exception("invalid name: $name"))
                return
            }
            val areaNameModel = AreaNameModel(tag.toInt(), name)
            val remotepic = RemotePicModel(areaNameModel)
            val area2 = listB[1]
            // A second area of 16 bytes or fewer carries no data and is ignored without any
            // callback.
            if (area2.size > 16) {
                val sn = ByteUtils.bytesToInt(area2, 0)
                val sum = ByteUtils.bytesToInt(area2, 4)
                val offset = ByteUtils.bytesToInt(area2, 8)
                val datalen = ByteUtils.bytesToInt(area2, 12)
                val writedata = area2.drop(16).toByteArray()
                FileExt.writeFile(remotepic.thumbPath, offset, writedata)
                // With sum = 3, chunks 0, 1 and 2 are written and onSuccess fires when sn is 2.
                if (sn == sum - 1) { //最后一个回来的sn
                    mThumbListener?.onSuccess(remotepic)
                }
            }
        } else {
            mThumbListener?.onFail(Exception("status:${ByteUtils.bytetohex(status)}"))
        }
    }


    /**
     * Handles chunks exactly as getThumb does, but writes into originalPath and reports to
     * mOriginalListener.
     */
    fun getOriginalPic(rawData: ByteArray, status: ByteArray) {
        if (ProtocolUtil.checkStatus(status)) {
            val listB = ByteUtils.getImgData(rawData)
            val area = listB[0]
            val tag = area[0]
            val name = area.drop(1).toByteArray().toString(Charsets.UTF_8)
            if (!isPlainFileName(name)) {
                mOriginalListener?.onFail(Exception("invalid name: $name"))
                return
            }
            val areaNameModel = AreaNameModel(tag.toInt(), name)
            val remotepic = RemotePicModel(areaNameModel)

            val area2 = listB[1]
            if (area2.size > 16) {
                val sn = ByteUtils.bytesToInt(area2, 0)
                val sum = ByteUtils.bytesToInt(area2, 4)
                val offset = ByteUtils.bytesToInt(area2, 8)
                val datalen = ByteUtils.bytesToInt(area2, 12)

                val writedata = area2.drop(16).toByteArray()
                FileExt.writeFile(remotepic.originalPath, offset, writedata)
                if (sn == sum - 1) { //最后一个回来的sn
                    mOriginalListener?.onSuccess(remotepic)
                }
            }
        } else {
            mOriginalListener?.onFail(Exception("status:${ByteUtils.bytetohex(status)}"))
        }
    }

    /**
     * Time of the last finished live frame, or of construction; it is only used for the
     * receive-time log.
     */
    var recvT1 = System.currentTimeMillis()
    /**
     * The first two payload bytes set the tag: exactly 01 00 gives 1, anything else gives 0. The
     * tag becomes part of the file name, so liveOff can find tag-0 files by their live_0_ prefix.
     * The rest of the payload is parsed like a thumbnail chunk.
     */
    fun getLive(rawData: ByteArray, status: ByteArray) {

        val frameDataTemp = rawData.take(2).toByteArray()
        var tag = 0
        if (frameDataTemp[0] == 0x01.toByte() && frameDataTemp[1] == 0x00.toByte()) {
            tag = 1
        }
        logFile("--frameData=" + ByteUtils.bytetohex(frameDataTemp))

        val listB = ByteUtils.getImgData(rawData.drop(2).toByteArray())
        val area = listB[0]
        val id = area[0]
        val name = area.drop(1).toByteArray().toString(Charsets.UTF_8)
        // Tag 0, id 2 and name p.jpg give imgPath/live_0_2_p.jpg.
        val nameTmpl = "${tag}_${id}_${name}"
        val fileName = "live_$nameTmpl"
        val filePath = Constant.imgPath + "/" + fileName
        // The name is checked before the status, so a failing reply with an invalid name reports
        // the name error.
        if (!isPlainFileName(name)) {
            mLiveListener?.onFail(Exception("error: invalid name $name"))
            return
        }
        if (ProtocolUtil.checkStatus(status)) {

            val area2 = listB[1]
            if (area2.size > 16) {
                val sn = ByteUtils.bytesToInt(area2, 0)
                val sum = ByteUtils.bytesToInt(area2, 4)
                val offset = ByteUtils.bytesToInt(area2, 8)
                val datalen = ByteUtils.bytesToInt(area2, 12)

                val writedata = area2.drop(16).toByteArray()
                FileExt.writeFile(filePath, offset, writedata)
                // On the last chunk the file is renamed to its base name plus _f.jpg, e.g.
                // live_0_2_p.jpg becomes live_0_2_p_f.jpg. A file still being written therefore
                // never carries the _f suffix.
                if (sn == sum - 1) { //最后一个回来的sn
                    LogUtils.d("recvTime -->" + (System.currentTimeMillis() - recvT1))
                    val newName = "${FileUtils.getFileNameNoExtension(fileName)}_f.jpg"
                    val newPath = Constant.imgPath + "/" + newName
                    FileUtils.rename(filePath, newName)

                    mLiveListener?.onSuccess(LivePicModel(id.toInt(), newName, newPath))
                    recvT1 = System.currentTimeMillis()
                }
            }
        } else {
            mLiveListener?.onFail(Exception("error: $fileName status:${ByteUtils.bytetohex(status)}"))
        }
    }

    /**
     * Accepts only a single path component. File(name).name drops any directory part, so a name
     * containing a separator no longer equals itself. ".", ".." and NUL characters are refused
     * too.
     */
    private fun isPlainFileName(name: String): Boolean {
        return File(name).name == name && name != "." && name != ".." && !name.contains('\u0000')
    }

    /**
     * Storing the listener replaces any earlier one, so chunk replies still arriving for an older
     * request go to the newest listener.
     */
    override fun getThumbnailByName(area: Int, name: String, listener: ThumbListener) {
        mThumbListener = listener
        RemotePicModel(AreaNameModel(area, name)).apply {
            // A cached file answers at once on the caller's thread without asking the printer.
            if (FileUtils.isFileExists(thumbPath)) {
                mThumbListener?.onSuccess(this)
            } else {
                sendData(ProtocolUtil.getThumbByName(area, name))
            }
        }
    }

    /**
     * A file already at originalPath is answered at once on the caller's thread; otherwise the
     * request goes to the printer and the chunks arrive through getOriginalPic.
     */
    override fun getOriginalPicByName(area: Int, name: String, listener: OriginalListener) {
        mOriginalListener = listener
        RemotePicModel(AreaNameModel(area, name)).apply {
            if (FileUtils.isFileExists(originalPath)) {
                mOriginalListener?.onSuccess(this)
            } else {
                sendData(ProtocolUtil.getOriginalByName(area, name))
            }
        }
    }

    override fun liveOff() {
        // Deletes the tag-0 live files that FileExt.getFilesAllName finds for the live_0_ prefix;
        // tag-1 files stay.
        val list = FileExt.getFilesAllName(Constant.imgPath, "live_0_")
        list.forEach {
            FileUtils.delete(it)
        }
    }

    /**
     * Keeps files whose names contain live_1_, thumb_ or original_, ignoring case, and deletes
     * everything else in imgPath, including live_0_ files.
     */
    fun clearCache() {
        FileUtils.deleteFilesInDirWithFilter(Constant.imgPath, FileFilter { pathname ->
            !pathname.name.contains("live_1_", true) && !pathname.name.contains("thumb_", true) && !pathname.name.contains("original_", true)
        })
    }

    /**
     * Each record is a length byte, an id byte and length-1 name bytes, since the length counts
     * the id. For [04, 07, 'a', 'b', 'c', …] the result is id 7 with name "abc", and the next
     * record starts 5 bytes later.
     */
    private fun getDeleteAreaNameList(rawData: ByteArray): ArrayList<AreaNameModel> {
        val list = arrayListOf<AreaNameModel>()

        var datalen = rawData.size
        var data = rawData
        // Parsing continues while more than 2 bytes remain, so 2 or fewer trailing bytes are
        // ignored.
        while (datalen > 2) {
            val length = data[0]
            val id = data[1]
            val bytes = data.drop(2).dropLast(datalen - length - 1).toByteArray()
            val name = bytes.toString(Charsets.UTF_8)
            list.add(AreaNameModel(id.toInt(), name))
            data = data.drop(bytes.size + 2).toByteArray()
            datalen = data.size
        }
        return list
    }

    /**
     * @param rawData Filter 信息
     */
    fun getFilterDataByMd5(rawData: ByteArray): ByteArray {
        var filterData = byteArrayOf()
        val md5 = Constant.filterPath + "/md5.txt"
        val sn = ByteUtils.bytesToInt(rawData, 0)
        // Chunk 0 deletes the old list, so new chunks are not written over stale content.
        if (sn == 0) {
            FileUtils.delete(md5)
        }
        val sum = ByteUtils.bytesToInt(rawData, 4)
        // A count of zero means the printer sent no list, and the comparison runs on whatever
        // md5.txt is on disk at that point.
        if (sum == 0) {
            filterData = getFilterData(md5)
        } else {
            val offset = ByteUtils.bytesToInt(rawData, 8)
            val datalen = ByteUtils.bytesToInt(rawData, 12)

            val writedata = rawData.drop(16).toByteArray()
            FileExt.writeFile(md5, offset, writedata)
            if (sn == sum - 1) {
                filterData = getFilterData(md5)
            }
        }
        return filterData
    }


    /**
     * Packs the local filter files that the printer lacks or holds with a different md5 into
     * filters.tar.gz and returns its bytes. It returns an empty array when nothing differs.
     */
    fun getFilterData(md5Path: String): ByteArray {


        //本地
        // fileName -> 映射-> md5
        var localMap = hashMapOf<String, String>()
        // Only files one level down in subdirectories of filterPath are considered, keyed as
        // "dir/file" and mapped to their lowercase md5. Top-level files are skipped.
        val localFilterList = FileUtils.listFilesInDir(Constant.filterPath, false)
        localFilterList.forEach {
            if (it.isDirectory) {
                val child = FileUtils.listFilesInDir(it.absolutePath, false)
                child.forEach { child ->
                    val fileName = it.name + "/" + child.name
                    val md5 = FileUtils.getFileMD5ToString(child).toLowerCase()
                    localMap[fileName] = md5
                }
            }
        }
        LogUtils.d("---localMap=${localMap.size}")
        val mapTemp = hashMapOf<String, String>()
        if (FileUtils.isFileExists(md5Path)) {
            // The whole list is lowercased. Each line with exactly two space-separated fields is
            // read as "md5 name".
            val string = FileIOUtils.readFile2String(md5Path).toLowerCase()
            if (string.isNotEmpty()) {
                val listStr = string.split("\n")
                val map = hashMapOf<String, String>()
                listStr.forEach {
                    if (it.isNotEmpty()) {
                        val arr = it.split(" ")
                        if (arr.size == 2) {
                            map[arr[1].replace(" ", "")] = arr[0].replace(" ", "")
                        }
                    }
                }
                LogUtils.d("---map=${map.size}")
                // For example, local {a/x: 11, a/y: 22} against the list "11 a/x" and "33 a/y"
                // keeps only a/y; a local file absent from the list is kept as well.
                localMap.forEach { filterMap ->
                    if (map.containsKey(filterMap.key)) {
                        if (map[filterMap.key] != filterMap.value) {
                            mapTemp[filterMap.key] = filterMap.value
                        }
                    } else {
                        mapTemp[filterMap.key] = filterMap.value
                    }
                }/// 1没有 2 md5不一样
                // When md5.txt is missing or empty, this step is skipped and every local filter
                // file is packed.
                localMap = mapTemp
            }
        }

        if (localMap.size == 0) {
            return byteArrayOf()
        } else {
            val fileList = arrayListOf<File>()
            localMap.forEach { map -> fileList.add(File(Constant.filterPath + "/" + map.key)) }
            // Old archives are deleted first. The selected files are tarred, then gzipped, and the
            // .tar.gz bytes are returned.
            val pathTar = Constant.filterPath + "/filters.tar"
            FileUtils.delete(pathTar)
            logFile("--fileList=${fileList.size}")
            fileList.forEach {
                logFile("---filelist-->" + it.absolutePath + " isFileExist=" + FileUtils.isFileExists(it))
            }
            CompressUtils.tarFiles(pathTar, fileList)
            val pathTargz = Constant.filterPath + "/filters.tar.gz"
            FileUtils.delete(pathTargz)
            CompressUtils.compress(File(pathTargz), File(pathTar))
            return FileIOUtils.readFile2BytesByChannel(pathTargz)
        }
    }

    /**
     * An empty payload or a chunk count of 0 means there is nothing to download and reports
     * success at once. Otherwise each chunk is written at its offset into printer_filter.tar.gz;
     * chunk 0 first deletes the old archive.
     */
    fun downFilterData(rawData: ByteArray) {
        if (rawData.isEmpty()) {
            mDownFilterListener?.onSuccess()
        } else {
            val pathTar = Constant.filterPath + "/printer_filter.tar.gz"
            val sn = ByteUtils.bytesToInt(rawData, 0)
            if (sn == 0) {
                FileUtils.delete(pathTar)
            }
            val sum = ByteUtils.bytesToInt(rawData, 4)
            if (sum == 0) {
                mDownFilterListener?.onSuccess()
            } else {
                val offset = ByteUtils.bytesToInt(rawData, 8)
                val datalen = ByteUtils.bytesToInt(rawData, 12)
                val writedata = rawData.drop(16).toByteArray()
                FileExt.writeFile(pathTar, offset, writedata)
                // The last chunk unpacks the archive into filterPath before reporting success.
                // Earlier chunks report sn/sum*100: with sum 4, chunk 1 reports 25 and chunk 0
                // reports 0.
                if (sn == sum - 1) {
                    CompressUtils.doUnTarGz(File(pathTar), Constant.filterPath)
                    mDownFilterListener?.onSuccess()
                } else {
                    mDownFilterListener?.onProgress(sn.toFloat() / sum * 100f)
                }

            }
        }
    }

}
