package com.evbelor.cp2100lib;

public class Constant {

    /**
     * Asset file names that HPRTHelper.init copies into the app's files directory. They are not
     * final, so a new value takes effect only if it is set before init runs.
     */
    public static String OUT_Profile = "CP2000.icm";
    public static String IN_Profile = "sRGB2014.icc";

    public interface BtCommandByte {
        String BT_NAME = "BT_NAME";
        String BluetoothName = "HPRT-BT";//the default name of BT

        /**
         * Interface fields are implicitly static final. Query and reply codes pair up, with each
         * reply being its request plus one: PRT_GET_VERSION 0x03 is answered by PRT_SENT_VERSION
         * 0x04. The Bluetooth name reply 0x13 is the exception.
         */
        byte PRT_PRINT_DATA             = 0x00;                   //Printer Image Data//
        byte PRT_FIRMWARE_DATA          = 0x01;                   //Firmware data//
        byte PRT_USB_UPDATE_FIRMWARE = 0x02;                  //USB firmware and font updates

        byte PRT_GET_VERSION            = 0x03;                   //Get version number//

        byte PRT_GET_MODEL              = 0x05;                   //Gets the model name//
        byte PRT_GET_BT_MAC               = 0x07;                 //Get Bluetooth MAC address//
        byte PRT_GET_SN                 = 0x09;                   //Get the serial number//
        byte PRT_GET_STATUS             = 0x0B;                   //Get the printer state//
        byte PRT_GET_VOLTAGE            = 0x0D;                   //Get printer power voltage//
        byte PRT_GET_BAT_STATUS         = 0x0F;                   //Get the battery status//
        byte PRT_GET_TEMP               = 0x11;                   //Get head temperature//

        byte PRT_SENT_VERSION           = 0x04;                   //Delivery version/hw number//
        byte PRT_SENT_MODEL             = 0x06;                   //Sends the model name//
        byte PRT_SENT_BT_MAC              = 0x08;                  //Send Bluetooth MAC address//
        byte PRT_SENT_SN                = 0x0A;
        byte PRT_SENT_STATUS            = 0x0C;                   //Delivery status//
        byte PRT_SENT_VOLTAGE           = 0x0E;                   //Send power supply voltage//
        byte PRT_SENT_BAT_STATUS        = 0x10;                   //Send the battery state//
        byte PRT_SENT_TEMP              = 0x12;                   //Send head temperature data//
        byte PRT_FEED_LINE              = 0x14;                   //Head advance 1 line//
        byte PRT_SENT_BTNAME            = 0x13;                   //Send Bluetooth name//
        byte PRT_SENT_CIRCUITS         = 0x15;                    //Send the size of the buffer
        byte PRT_AUTO_STATUS        = 0x17;                       //Automatic status reporting
        byte PRT_SENT_BT_STATUS = 0x16;                           //Send the Bluetooth status
        /**
         * 0x18 and 0x19 are also the values of PRT_SET_CRC_KEY and PRT_SET_HEAT_DENSITY. A switch
         * cannot use both names of one value as case labels, so which meaning applies has to come
         * from context.
         */
        byte PRT_GET_BT_NAME = 0x18;                              //Get the Bluetooth name
        byte PRT_GET_BT_VERSIONE = 0x19;                          //Gets the Bluetooth version
        byte PRT_SENT_BT_VERSION = 0x1A;                          //Sending Bluetooth versions//
        byte PRT_SET_CRC_KEY = 0x18;
        byte PRT_SET_HEAT_DENSITY = 0x19;                         //Sets the print density
        byte PRT_GET_IMAGE_FORMAT = 0x1B;
        byte PRT_SENT_IMAGE_FORMAT = 0x1C;
        byte PRT_GET_IMAGE_SIZE_MAX = 0x1D;
        byte PRT_SENT_IMAGE_SIZE_MAX = 0x1E;
        byte PRT_SET_DEVICE_INFO = 0x1F;
        byte PRT_SET_DEVICE_INFO_REPLY = 0x20;

        byte PRT_GET_DEVICE_INFO = 0x21;
        byte PRT_SENT_DEVICE_INFO = 0x22;

        byte PRT_GET_PRINT_CNT_NUM = 0x23;
        byte PRT_SENT_PRINT_CNT_NUM = 0x24;

        byte PRT_GET_CHARGE_CNT_NUM = 0x25;
        byte PRT_SENT_CHARGE_CNT_NUM = 0x26;

        byte PRT_COUNT_BLOCK_ERASE = 0x27;
        byte PRT_COUNT_BLOCK_ERASE_REPLY = 0x28;

        byte PRT_GET_FIRMWARE_CRC = 0x29;
        byte PRT_SENT_FIRMWARE_CRC = 0x2A;
        byte PRT_MAX_CMD        = 0x1B;
    }

    /**
     * Printer state values. 0x03 to 0x06 follow the Y, M, C, P passes in that order. PR_Finish
     * 0x07 ends a job, and every value from 0x08 up names a failure.
     */
    public interface BtRecvCommandByte{
        byte PR_Idle                  = 0x00;
        byte PR_Ready                = 0x01;
        byte PR_Start                 = 0x02;
        byte PR_Print_Y                = 0x03;
        byte PR_Print_M                = 0x04;
        byte PR_Print_C                = 0x05;
        byte PR_Print_P                = 0x06;
        byte PR_Finish                = 0x07;
        byte PR_Failed                 = 0x08;
        byte PR_RibbonFailed                 = 0x09;
        byte PR_PaperFailed                 = 0x0A;
        byte PR_PaperJam                 = 0x0B;
        byte PR_DataTimeOut                 = 0x0C;

    }

}
