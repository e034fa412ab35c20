/*
 * Opens a Silicon Labs USB serial device, runs a start-up command exchange, and then parses the
 * incoming byte stream into frames that it hands to a SerialPort object. openConnection picks the
 * driver and opens the port, then writes the close, reset and code commands. It then calls
 * reconnect, whose connect step starts a SerialInputOutputManager on a single-thread executor and
 * a PacketReader thread. Received bytes pass from the io manager's thread through byteQueue to
 * PacketReader, which runs while connected is true. The port field is static and shared by all
 * instances, and failures reach the listener as OnUSBConnectFaild or as error codes 0 to 3.
 */
package serial.jni;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;

import contec.hoho.android.usbserial.driver.UsbSerialDriver;
import contec.hoho.android.usbserial.driver.UsbSerialPort;
import contec.hoho.android.usbserial.driver.UsbSerialProber;
import contec.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialConnection2 {

    private final String logTag = "UsbSerialConnect";
    private UsbManager usbManager;
    /**
     * Static, so every instance shares one port, and releasePort or a failed setup in
     * openConnection clears it for all of them.
     */
    private static UsbSerialPort port;
    private SerialPort serialPort;
    private int baudRate;
    private USBConnectionStateListener listener;
    /**
     * Starts null, is set true in connect before PacketReader starts, and is set false in
     * disconnect, which ends that thread's loop and any pending readBytes.
     */
    private volatile Boolean connected;
    private PacketReader reader = null;
    private UsbSerialDriver driver = null;
    private SerialInputOutputManager ioManager;
    /**
     * 由SerialInputOutputManager独立线程回调，需对线程安全
     */
    private ConcurrentLinkedQueue<Byte> byteQueue;

    /**
     * Makes stopSerialPort call serialPort.IOException() at most once; this class sets it back to
     * true only in the constructors.
     */
    private boolean running = true;

    /**
     * Two-byte commands: close is written during open and in close, reset during open, and
     * handshake in connect.
     */
    private final byte[] closeCommand = {(byte) 0x90, 0x00};
    private final byte[] resetCommand = {(byte) 0x80, 0x00};
    private final byte[] queryCommand = {(byte) 0x90, 0x01};
    private final byte[] handshakeCommand = {(byte) 0x90, 0x07};
    /**
     * Header 0xBF, then eight code bytes filled in by sendAuthCode, then a checksum in byte 9.
     */
    private byte[] codeCommand = {(byte) 0xbf, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Runs each SerialInputOutputManager that connect submits, one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Uses 230400 baud, which picks the 8000G product name in openConnection and BGStart(0) in
     * connect.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public UsbSerialConnection2(UsbManager manager, SerialPort serialPort, USBConnectionStateListener listener) {
        this.usbManager = manager;
        this.serialPort = serialPort;
        this.listener = listener;
        this.baudRate = 230400;
        this.running = true;
    }

    /**
     * Any rate goes to setParameters, but only 460800 switches to the 8100G product name and
     * BGStart(1).
     */
    public UsbSerialConnection2(UsbManager manager, SerialPort serialPort, USBConnectionStateListener listener, int baudRate) {
        this.usbManager = manager;
        this.serialPort = serialPort;
        this.listener = listener;
        this.baudRate = baudRate;
        this.running = true;
    }

    /**
     * Stops the io manager and clears connected so the reader loop ends, then calls BGEnd; the
     * port stays open, and close is what closes it.
     */
    private void disconnect() {
        if (ioManager != null) {
            Log.i(logTag, "Stopping io manager ..");
            ioManager.stop();
            ioManager = null;
        }
        connected = false;
        serialPort.BGEnd();

    }

    /**
     * Expects openConnection to have opened port and created byteQueue. connected must be true
     * before the reader starts, because its loop exits at once otherwise. The handshake is written
     * next, then BGStart gets 1 for 460800 baud and 0 for any other rate.
     */
    private void connect() {
        listener.OnUSBConnectStart();
        if (port != null && port.isOpen()) {
            Log.i(logTag, "Starting io manager ..");
            ioManager = new SerialInputOutputManager(port, ioListener);
            executor.submit(ioManager);
        }else{
            listener.OnUSBConnectFaild();
        }
        listener.OnUSBConnectSuccess();
        connected = true;
        reader = new PacketReader(byteQueue);
        reader.start();
        try {
            port.write(handshakeCommand, handshakeCommand.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (baudRate == 460800) {
            serialPort.BGStart(1);
        } else {
            serialPort.BGStart(0);
        }
    }

    /**
     * Disconnecting first stops an earlier io manager and drops connected before connect starts
     * new ones.
     */
    private void reconnect() {
        disconnect();
        connect();
    }

    private final SerialInputOutputManager.Listener ioListener =
            new SerialInputOutputManager.Listener() {
                @Override
                public void onNewData(final byte[] data) {
                    // Queues each byte in arrival order for PacketReader; the index only advances
                    // once the queue exists.
                    int i = 0;
                    while (i < data.length) {
                        if (byteQueue != null) {
                            byteQueue.offer(data[i]);
                            i++;
                        }
                    }
                }

                @Override
                public void onDisconnect() {
                    Log.e("USB", "onDisconnect");
                    stopSerialPort();
                    disconnect();
                    listener.OnUSBConnectionError(3);
                }

                @Override
                public void onRunError(Exception e) {
                    Log.e("USB", "onRunError");
                    stopSerialPort();
                    disconnect();
                    listener.OnUSBConnectionError(0);
                }

            };

    /**
     * Waits 400 ms, asks serialPort for 8 code bytes, copies them after the header, and writes the
     * 10-byte command.
     */
    private void sendAuthCode() {
        delay(400);
        byte[] code = new byte[8];
        serialPort.getCode(code);
        System.arraycopy(code, 0, codeCommand, 1, 8);
        // 7-bit checksum over the header byte and the 8 code bytes
        byte sum = 0;
        for (int i = 0; i < 9; i++) {
            // The compound assignment wraps sum modulo 256, which leaves the low 7 bits kept below
            // unchanged.
            sum += codeCommand[i] & 0xff;
        }
        // Example: eight code bytes of 0x01 give 0xBF + 8 = 0xC7, and 0xC7 & 0x7F = 0x47.
        codeCommand[9] = (byte) (sum & 0x7f);
        try {
            port.write(codeCommand, codeCommand.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first device whose manufacturer is Silicon Labs. It prefers any driver whose
     * product name matches the baud rate's model and falls back to the probed driver. Failures
     * before opening call OnUSBConnectFaild; an I/O error reports code 2 and an
     * AccessControlException code 1, and both clear port.
     */
    public void openConnection() {
        UsbDevice device = null;

        if (usbManager != null && usbManager.getDeviceList() != null) {
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (d != null && "Silicon Labs".equals(d.getManufacturerName())) {
                    device = d;
                    break;
                }
            }
        }
        if (device == null) {
            listener.OnUSBConnectFaild();
            return;
        }
        // This probed driver is kept only if no product name matches in the loop below.
        driver = UsbSerialProber.getDefaultProber().probeDevice(device);

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        String productName = "8000G";
        if (baudRate == 460800) {
            productName = "8100G";
        }

        for (UsbSerialDriver d : drivers) {
            if (productName.equals(d.getDevice().getProductName())) {
                driver = d;
                break;
            }
        }

        if (driver != null) {
            // The chosen driver's first port is always the one used.
            port = driver.getPorts().get(0);
        }
        Log.e(logTag, "Resumed, sDriver=" + port);
        if (driver == null) {
            listener.OnUSBConnectFaild();
            return;
        }
        // openDevice returns null when the device cannot be opened, for example without
        // permission.
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        if (connection == null) {
            listener.OnUSBConnectFaild();
            return;
        }

        if (port == null) {
            listener.OnUSBConnectFaild();
            return;
        }
        // A new queue for each open, so bytes from an earlier session are not carried over;
        // connect hands this queue to the reader.
        byteQueue = new ConcurrentLinkedQueue<>();
        try {
            port.open(connection);
            // 8 data bits, 1 stop bit and parity 0, which is none in this library.
            port.setParameters(baudRate, 8, 1, 0);
            // Order: close, 100 ms, reset, 400 ms, then the code command after its own 400 ms
            // wait. A failed reset write is only logged, so setup continues.
            port.write(closeCommand, closeCommand.length);
            delay(100);
            try {
                port.write(resetCommand, resetCommand.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            SystemClock.sleep(400);
            Log.e("Code", "sendVerify()");
            sendAuthCode();
            Log.e("Code", "sendVerify() end");
        } catch (IOException e1) {
            Log.e(logTag, "Error setting up device: " + e1.getMessage(), e1);
            listener.OnUSBConnectionError(2);
            try {
                port.close();
            } catch (IOException e2) {
            }
            port = null;
            return;
        } catch (AccessControlException e) {
            listener.OnUSBConnectionError(1);
            Log.e(logTag, "Error AccessControlException: " + e.getMessage());
            port = null;
            return;
        }
        // Reached only after setup succeeds; starts the io manager and the reader.
        reconnect();
    }

    /**
     * Stops reading before it writes the close command and closes the port, and ignores I/O errors
     * here. The static port reference stays set until releasePort.
     */
    public void close() {
        disconnect();
        if (port != null && port.isOpen()) {
            try{
                port.write(closeCommand, closeCommand.length);
                port.close();
            }catch (IOException e){
            }
        }
    }

    /**
     * Clears the shared reference without closing the port.
     */
    public void releasePort() {
        if (port != null) {
            port = null;
        }
    }

    /**
     * Blocks the calling thread.
     */
    public void delay(int millis) {
        SystemClock.sleep(millis);
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, so {0x0A, 0xFF} gives "0A FF ".
     */
    public String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String digits = Integer.toHexString(bytes[i] & 0xFF);
            if (digits.length() < 2) {
                hex.append(0);
            }
            hex.append(digits.toUpperCase()).append(" ");
        }
        return (hex.toString());
    }


    /**
     * Only the first call does anything; later calls, from either io callback, are ignored.
     */
    public void stopSerialPort() {
        if (running) {
            running = false;
            serialPort.IOException();
        }
    }

    public void setMode(int mode) {
        // Only the low 2 bits of mode are sent, e.g. 5 sends 1. Nothing is written if the port is
        // not open.
        byte[] modeCommand = {(byte) 0x85, (byte)(mode & 0x03) };
        if (port != null && port.isOpen()) {
            try {
                port.write(modeCommand, modeCommand.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses frames on its own thread. A frame starts with a tag of 0x80 or above and has a fixed
     * length for its tag, and its last byte must also be 0x80 or above. That last byte is then
     * reused as the next frame's tag rather than read again.
     */
    private class PacketReader extends Thread {

        /**
         * 27 bytes fits the longest frame, a tag plus 26 bytes.
         */
        private byte[] buffer = new byte[27];
        /**
         * Is true only across a continue, when buffer[0] already holds the next tag, so the next
         * pass skips reading a tag byte.
         */
        private boolean inFrame = false;
        private ConcurrentLinkedQueue<Byte> byteQueue = null;
        private byte preEcgTag = (byte) 0xa0;
        private byte leadTag = (byte) 0xb0;
        private byte paceTag = (byte) 0xb1;
        private byte batteryTag = (byte) 0xb2;
        private byte resultTag = (byte) 0xcf;
        private byte ecg18Tag = (byte) 0xa1;
        private byte lead18Tag = (byte) 0xb3;
        private byte overloadTag = (byte) 0xb4;
        private byte statusTag = (byte) 0xf5;
        private byte versionTag = (byte) 0xf0;

        public PacketReader(ConcurrentLinkedQueue<Byte> queue) {
            byteQueue = queue;
        }

        @Override
        public void run() {
            while (connected) {
                if (!inFrame) {
                    readBytes(buffer, 0, 1);
                    // A byte below 0x80 cannot start a frame and is dropped, so 0x7F is skipped
                    // and 0x80 is kept.
                    if ((buffer[0]&0xf0) < 0x80) {
                        continue;
                    }
                    if ((buffer[0]& 0xff)==0xee) {
                        // 0xEE: skip the following byte
                        readBytes(buffer, 0, 1);
                        continue;
                    }
                }
                inFrame = true;
                // Pre-ECG frame of 16 bytes. When the depackager returns nonzero, BGDataAdd runs
                // and the last byte chains to the next frame. Otherwise the loop falls through and
                // reads a fresh tag.
                if ((buffer[0]&0xff) == (preEcgTag&0xff)) {
                    readBytes(buffer, 1, 15);
                    if ((buffer[15]&0xff) >= 0x80) {
                        int res = serialPort.BGPreEcgDepackage(buffer);
                        if (res != 0) {
                            buffer[0] = buffer[15];
                            serialPort.BGDataAdd();
                            continue;
                        }
                    }
                } else if ((buffer[0]&0xff) == (ecg18Tag&0xff)) {
                    // The 18 variant is 27 bytes long and fills the whole buffer.
                    readBytes(buffer, 1, 26);
                    if ((buffer[26]&0xff) >= 0x80) {
                        int res = serialPort.BGPreEcgDepackage18(buffer);
                        if (res != 0) {
                            buffer[0] = buffer[26];
                            serialPort.BGDataAdd();
                            continue;
                        }
                    }
                } else if ((buffer[0]&0xff) == (leadTag&0xff)) {
                    readBytes(buffer, 1, 3);
                    if ((buffer[3]&0xff) >= 0x80) {
                        int res = serialPort.BGLeadDepackage(buffer);
                        if (res != 0) {
                            buffer[0] = buffer[3];
                            continue;
                        }
                    }
                } else if ((buffer[0]&0xff) == (lead18Tag&0xff)) {
                    readBytes(buffer, 1, 4);
                    if ((buffer[4]&0xff) >= 0x80) {
                        int res = serialPort.BGLeadDepackage18(buffer);
                        if (res != 0) {
                            buffer[0] = buffer[4];
                            continue;
                        }
                    }
                } else if ((buffer[0]&0xff) == (overloadTag&0xff)) {
                    readBytes(buffer, 1, 3);
                    if ((buffer[3]&0xff) >= 0x80) {
                        int res = serialPort.BGOverloadDepackage(buffer);
                        if (res != 0) {
                            buffer[0] = buffer[3];
                            continue;
                        }
                    }
                } else if ((buffer[0]&0xff) == (paceTag&0xff)) {
                    readBytes(buffer, 1, 2);
                    if ((buffer[2]&0xff) >= 0x80) {
                        int res = serialPort.BGPaceDepackage(buffer);
                        if (res != 0) {
                            buffer[0] = buffer[2];
                            continue;
                        }
                    }
                } else if ((buffer[0]&0xff) == (batteryTag&0xff)) {
                    readBytes(buffer, 1, 2);
                    if ((buffer[2]&0xff) >= 0x80) {
                        int res = serialPort.BGBatteryDepackage(buffer);
                        if (res != 0) {
                            buffer[0] = buffer[2];
                            continue;
                        }
                    }
                } else if (buffer[0] == resultTag) {
                    readBytes(buffer, 1, 10);
                    if ((buffer[10]&0xff) >= 0x80) {
                        byte[] code = new byte[8];
                        System.arraycopy(buffer, 1, code, 0, 8);

                        Log.e("Res ", Integer.toHexString(code[0]) +
                                Integer.toHexString(code[1]) +
                                Integer.toHexString(code[2]) +
                                Integer.toHexString(code[3]) +
                                Integer.toHexString(code[4]) +
                                Integer.toHexString(code[5]) +
                                Integer.toHexString(code[6]) +
                                Integer.toHexString(code[7]));

                        for (int i = 0; i < 8; i++) {
                            code[i] &= 0x7f;
                        }

                        serialPort.calcCode(code);
                        buffer[0] = buffer[10];
                        continue;
                    }
                } else if ((buffer[0]&0xff) == (versionTag&0xff)) {
                    readBytes(buffer, 1, 7);
                    if ((buffer[7]&0xff) >= 0x80) {
                        int res = serialPort.BGSoftwareVersionDepackage(buffer);
                        if (res == 0) {
                            buffer[0] = buffer[7];
                            continue;
                        }
                    }
                } else if ((buffer[0]&0xff) == (statusTag&0xff)) {
                    readBytes(buffer, 1, 2);
                    if ((buffer[2]&0xff) >= 0x80) {
                        buffer[0] = buffer[2];
                        continue;
                    }
                }
                // Reached for an unknown tag or a frame that fails its checks, so the next pass
                // reads a fresh tag byte.
                inFrame = false;
            }
        }

        /**
         * Fills buffer[start, start + length) from the queue and spins while the queue is empty.
         * It returns early once connected turns false, leaving the remaining slots unchanged.
         */
        public void readBytes(byte[] buffer, int start, int length) {
            // waits for data; an empty queue retries the same index
            for (int i = start; i < start + length && connected; i++) {
                if (UsbSerialConnection2.this.byteQueue != null && !byteQueue.isEmpty()) {
                    buffer[i] = byteQueue.poll();
                } else {
                    i--;
                }
            }
        }
    }
}
