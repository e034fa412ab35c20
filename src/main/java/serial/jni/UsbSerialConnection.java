/*
 * Opens a USB HID device, starts the device's data flow and hands its packets to a SerialPort,
 * reporting progress through USBConnectionStateListener. Calls run in this order: startConnection
 * opens the device and starts PollThread, and that thread's handshake sends startCommand. On a
 * successful write, handshake starts ReaderThread and calls HidStart. disconnect clears connected,
 * calls HidEnd, sends stopCommand and closes the device.
 */
package serial.jni;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * PollThread reads 64-byte HID reports into incomingBytes, and ReaderThread splits that byte
 * stream into packets for serialPort. Both stop when connected turns false.
 */
public class UsbSerialConnection {
    private ConcurrentLinkedQueue<Byte> incomingBytes;
    private USBConnectionStateListener connectionListener;
    private SerialPort serialPort; //串口
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    /**
     * Boxed and unset until startConnection, which assigns it before starting PollThread, because
     * both thread loops unbox it.
     */
    private volatile Boolean connected;
    private HidDevice hidDevice;
    private ReaderThread readerThread = null;
    private PollThread pollThread = null;
    /**
     * Used as the timeout for every HID read and write.
     */
    private final int timeoutMs = 500;
    //关闭发送给模块的HID指令
    private final byte[] stopCommand = new byte[]{ -111, 0, 0, 0, 0, 0, 0, 0};
    //打开发送给模块的HID指令
    private final byte[] startCommand = new byte[]{ -112, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Creates the HidDevice straight away, so hidDevice is non-null until releaseHidDevice.
     */
    public UsbSerialConnection(UsbDevice device, UsbManager manager, SerialPort port, USBConnectionStateListener listener) {
        this.usbManager = manager; //安卓源生的USB通信类
        usbDevice = device;
        this.hidDevice = new HidDevice(device, manager); //初始化hid
        this.serialPort = port;
        connectionListener = listener;
    }

    /**
     * Clearing connected ends both worker loops and any busy wait in fillBuffer, and HidEnd tells
     * the serial port the stream stopped.
     */
    private void stopConnection() {
        this.connected = false;
        this.serialPort.HidEnd();
    }

    /**
     * 进行HID设备通讯
     *发送数据：{-112, 0, 0, 0, 0, 0, 0, 0}
     * */
    private void handshake() {
        // If the write throws, written stays 0 and the error path reports code 0.
        this.connectionListener.OnUSBConnectStart();
        if (this.hidDevice != null) {
            int written = 0;
            try {
                written = this.hidDevice.write(this.startCommand, this.timeoutMs);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (written > 0) {
                this.connectionListener.OnUSBConnectSuccess();
                //开始读数据
                this.readerThread = new ReaderThread(this.incomingBytes);
                // The reader starts before HidStart, so it is already draining the queue when the
                // port is told the stream began.
                this.readerThread.start();
                this.serialPort.HidStart();
            } else {
                // No reader will drain the queue, so the poll loop ends too.
                this.connected = false;
                this.connectionListener.OnUSBConnectionError(0);
            }
        } else {
            this.connectionListener.OnUSBConnectFaild();
        }

    }

    /**
     * 先检查this.hidDevice实体类是否为空，然后创建接收数据缓冲区对象，然后打开设备
     * */
    public void startConnection() {
        // Each connection gets a fresh byte queue; if open fails, code 4 is reported and no thread
        // is started.
        if (this.hidDevice == null) {
            this.connectionListener.OnUSBConnectFaild();
        } else {
            this.incomingBytes = new ConcurrentLinkedQueue<>();
            if (this.hidDevice.open()) {
                this.connected = true;
                this.pollThread = new PollThread();
                this.pollThread.start();
            } else {
                this.connectionListener.OnUSBConnectionError(4);
            }

        }
    }

    /**
     * connected is cleared before the stop command, so the poll loop stops before the device is
     * closed. close is also reached after the try, whether or not the write throws.
     */
    public void disconnect() {
        this.stopConnection();
        if (this.hidDevice != null) {
            try {
                this.hidDevice.write(this.stopCommand, this.timeoutMs);
                this.hidDevice.close();
            } catch (IOException ignored) {
                // 写入失败时忽略，继续关闭设备
            }
            this.hidDevice.close();
        }

    }

    /**
     * After this, startConnection reports failure instead of opening a device.
     */
    public void releaseHidDevice(){
        if(this.hidDevice != null){
            this.hidDevice = null;
        }
    }



    /**
     * 读线程，从读数据缓冲区中读数据并解包，数据包分两种类型：心电样本（ecgHeader）和导联信息（leadHeader），每包65字节
     * */
    private class ReaderThread extends Thread {
        /**
         * True when packetBuffer[0] already holds the next header, taken from byte 64 of the
         * previous packet, so the one-byte header read is skipped.
         */
        private boolean partialPacket;
        private byte[] packetBuffer;
        private ConcurrentLinkedQueue<Byte> sourceQueue;
        private byte ecgHeader;
        private byte leadHeader;

        public ReaderThread(ConcurrentLinkedQueue<Byte> queue) {
            this.packetBuffer = new byte[65]; //创建缓冲区，数据包大小为65
            this.partialPacket = false;
            this.sourceQueue = null;
            this.ecgHeader = -32; //第一个字节编码
            this.leadHeader = -96; //第一个编码
            this.sourceQueue = queue; //设置读数据缓冲区对象
        }

        public void run() {
            while(UsbSerialConnection.this.connected) {
                int result;
                if (!this.partialPacket) {
                    this.fillBuffer(this.packetBuffer, 0, 1); //从缓冲区读1个字节出来
                }

                // The whole first byte is compared with the header's upper four bits: -32 & 240 =
                // 224 and -96 & 240 = 160. So only a byte exactly equal to 224 or 160 starts a
                // packet.
                if ((this.packetBuffer[0] & 255) == (this.ecgHeader & 240)) {
                    this.fillBuffer(this.packetBuffer, 1, 64); //从缓冲区读64个字节出来
                    //返回解包结果
                    result = UsbSerialConnection.this.serialPort.HidPreEcgDepackage(this.packetBuffer);
                    // A non-zero result keeps byte 64 as the next header and calls HidDataAdd. A
                    // zero result drops byte 64 and reads a fresh header.
                    if (result != 0) {
                        this.packetBuffer[0] = this.packetBuffer[64];
                        this.partialPacket = true;
                        UsbSerialConnection.this.serialPort.HidDataAdd();
                        continue;
                    }
                } else if ((this.packetBuffer[0] & 255) == (this.leadHeader & 240)) { //如果当前解包是导联极性类型
                    this.fillBuffer(this.packetBuffer, 1, 64); //从缓冲区读64个字节出来
                    // Only bytes 1 and 2 of a lead packet are passed on; the rest of the 65 bytes
                    // are read but not used.
                    byte[] leadBytes = new byte[]{this.packetBuffer[1], this.packetBuffer[2]};
                    result = UsbSerialConnection.this.serialPort.HidLeadDepackage(leadBytes);
                    if (result != 0) {
                        // As with ECG packets, the copied byte serves as the next header.
                        this.packetBuffer[0] = this.packetBuffer[64];
                        this.partialPacket = true;
                        continue;
                    }
                }

                // Reached for any byte that starts neither packet type, so unmatched bytes are
                // dropped one at a time until a header appears.
                this.partialPacket = false;
            }

        }

        /**
         * Busy-waits until length bytes are placed at offset onward. On an empty queue the
         * decrement cancels the increment, so the same slot is retried. If connected turns false,
         * it returns early and leaves the remaining slots holding old data.
         */
        public void fillBuffer(byte[] buffer, int offset, int length) {
            int index = offset;

            while(index < length + offset && UsbSerialConnection.this.connected) {
                if (this.sourceQueue != null && !this.sourceQueue.isEmpty()) {
                    buffer[index] = this.sourceQueue.poll();
                } else {
                    --index;
                }

                ++index;
            }

        }
    }

    /**
     * 轮询线程：先握手，然后每次从HID设备读64个字节，逐字节存入读数据缓冲区，读超时为500毫秒
     * */
    private class PollThread extends Thread {
        private byte[] readBuffer = new byte[64]; //创建缓冲区，64字节

        private PollThread() {
        }

        /**
         * The handshake runs on this thread before the loop; if it fails, connected is already
         * false, so no reads happen.
         */
        public void run() {
            UsbSerialConnection.this.handshake();
            while(UsbSerialConnection.this.connected) {
                try {
                    //读数据，每次读64个字节出来
                    int count = UsbSerialConnection.this.hidDevice.read(this.readBuffer, UsbSerialConnection.this.timeoutMs);
                    // A zero-length read is reported as code 3, but the loop keeps going.
                    if (count == 0) { // 0，异常
                        UsbSerialConnection.this.connectionListener.OnUSBConnectionError(3);
                    }

                    int index = 0;
                    // Only the bytes that read returned are queued.
                    while (index < count) {
                        if (UsbSerialConnection.this.incomingBytes != null) {
                            UsbSerialConnection.this.incomingBytes.offer(this.readBuffer[index]); //把读出的字节逐个放入读数据缓冲区
                            index++;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any read exception ends the connection for both threads and signals HidEnd.
                    UsbSerialConnection.this.stopConnection();
                }
            }

        }
    }
}
