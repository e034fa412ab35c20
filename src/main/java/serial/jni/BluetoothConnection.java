/*
 * Keeps a Bluetooth RFCOMM link to a device using the Serial Port Profile and turns its byte
 * stream into frames for the native SerialPort decoder. connect() starts a ConnectThread that
 * opens the socket. On success it starts a SocketThread, which sends the start-up commands, starts
 * a PacketReader, and then copies every received byte into the shared byteQueue. The PacketReader
 * drains that queue, syncs on header bytes (bit 7 set) and passes each fixed-length frame to the
 * matching SerialPort call. The threads coordinate through the volatile connected flag and
 * connectionState, since both loops run only while connected is true and the state is 2, and
 * through the one-shot flags interruptPending, ioErrorReported and destroyable, which limit each
 * listener callback and the teardown to one run. Commands from the public send methods go out
 * through the SocketThread and are dropped while none exists.
 */
package serial.jni;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 藍芽通訊
 */
public class BluetoothConnection {
    private final String logTag = "BluetoothConnect";
    private ConnectThread connectThread = null;
    private SocketThread socketThread = null;
    /**
     * Created by SocketThread.run after the start-up commands; destroy() drops the reference.
     */
    private PacketReader packetReader = null;
    private Context context;
    private SerialPort serialPort;
    private BluConnectionStateListener stateListener;
    private String address;
    /**
     * One-shot guard for the drop report: handleDisconnect clears it before calling
     * OnBluConnectionInterrupted, and connect() sets it again, so each session reports a dropped
     * link at most once.
     */
    private boolean interruptPending;
    /**
     * One-shot guard for the long-silence report in handleIoError, set again by connect().
     */
    private boolean ioErrorReported;
    /**
     * Run flag read by both worker loops and by readBytes; ConnectThread sets it to true just
     * before starting the SocketThread, and closeSession or closeSocket clear it.
     */
    private volatile Boolean connected;
    /**
     * Cleared by destroy(). While it is false, a failed connect skips OnBluConnectFaild, a drop
     * skips OnBluConnectionInterrupted, and destroy() takes its short branch.
     */
    private boolean destroyable;
    /**
     * Carries bytes from the SocketThread (producer) to the PacketReader (consumer). connect()
     * makes a fresh queue and destroy() clears and drops it; it never blocks, so the reader has to
     * poll it.
     */
    private ConcurrentLinkedQueue<Byte> byteQueue;
    private volatile int connectionState;//信道连接状态:0:断开;1:连接中;2:已连接
    /**
     * Standard Bluetooth Serial Port Profile service UUID, used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * When true, PacketReader adds three interpolated ECG frames before each received frame after
     * the first.
     */
    private boolean ecgEnabled = false;
    /**
     * Passed to serialPort.BGStart once the link is up, so it has to be set before the connection
     * completes.
     */
    private int startMode = 0;

    /**
     * Holder for one 15-byte ECG frame made by buildEcgPackets.
     */
    private class Packet {
        public byte[] data = new byte[15];
    }

    /**
     * Frame parser fed by byteQueue. A frame is a header byte with bit 7 set followed by data
     * bytes with bit 7 clear. Each branch reads the rest of the frame plus one more byte, and that
     * extra byte must itself be a header. If it is, and the SerialPort call accepts the frame, the
     * extra byte becomes buffer[0] and headerRead stays true, so the next pass dispatches on it
     * without reading.
     */
    private class PacketReader extends Thread {
        /**
         * 32 bytes cover the longest read: the header at 0 plus 18 bytes at offsets 1 to 18 for
         * chip ID and grant code frames.
         */
        private byte[] buffer = new byte[32];
        /**
         * True when buffer[0] already holds a header carried over from the end of the previous
         * frame.
         */
        private boolean headerRead = false;
        private ConcurrentLinkedQueue<Byte> queue = null;

        /**
         * Header values compared against buffer[0]. The count each branch reads is the frame
         * length, so 15 for 0xA0 means 14 data bytes plus the next header.
         */
        private byte ecgHeader = (byte) 0xA0;
        private byte leadHeader = (byte) 0xB0;
        private byte paceHeader = (byte) 0xB1;
        private byte batteryHeader = (byte) 0xB2;
        private byte overloadHeader = (byte) 0xB4;
        private byte calcCodeHeader = (byte) 0xCF;
        private byte lostHeader = (byte) 0xB5;
        private byte nibpStateHeader = (byte) 0xF6;
        private byte nibpResultHeader = (byte) 0xA8;
        private byte spo2ResultHeader = (byte) 0xA9;
        private byte nibpCuffHeader = (byte) 0xA7;
        private byte spo2StateHeader = (byte) 0xE5;
        private byte stepResetHeader = (byte) 0xFB;
        private byte queryParamsHeader = (byte) 0xF1;
        private byte stepDataHeader = (byte) 0xAA;
        private byte sensorDataHeader = (byte) 0xAB;
        private byte softwareVersionHeader = (byte) 0xF0;
        private byte engineeringHeader = (byte) 0xD0;
        private byte chipIdHeader = (byte) 0xD2;
        private byte grantCodeHeader = (byte) 0xD3;
        private byte ackHeader = (byte) 0xF5;

        /**
         * Copy of the last received ECG frame (all 15 bytes), used as the start point for
         * interpolation.
         */
        private byte[] previousEcg = new byte[15];
        /**
         * Stays true until previousEcg holds a frame, so interpolation never runs without a
         * previous frame; run() sets it at start and end.
         */
        private boolean firstEcg = true;

        public PacketReader(ConcurrentLinkedQueue<Byte> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            firstEcg = true;

            // Ends as soon as connected is cleared or connectionState leaves 2, for example after
            // handleDisconnect sets it to 0.
            while (connected && connectionState == 2) {
                if (headerRead == false) {
                    readBytes(buffer, 0, 1);
                    // Masking with 0xF0 keeps bit 7, so any value below 128 is a data byte with no
                    // header; it is skipped until a header appears.
                    if ((buffer[0] & 0xF0) < 128) {
                        continue;
                    } else if ((buffer[0] & 0xFF) == 0xEE) {
                        readBytes(buffer, 0, 1);
                        continue;
                    }
                }

                // From here on buffer[0] is a header, either just read or carried over.
                headerRead = true;
                if ((buffer[0] & 0xFF) == (ecgHeader & 0xFF)) {
                    //比对第一字节(帧头)
                    readBytes(buffer, 1, 15);
                    // buffer[15] should be the next frame's header; if it is below 128 the frame
                    // is not decoded.
                    if ((buffer[15] & 0xFF) >= 128) {
                        // A nonzero result means the native depackager accepted the frame, and
                        // only then are samples added.
                        if (serialPort.BGPreEcgDepackage(buffer) != 0) {
                            if (ecgEnabled) {
                                if (firstEcg == false) {
                                    // 在上一包与本包之间插入三个过渡包
                                    Packet[] packets = buildEcgPackets(previousEcg, buffer);
                                    // Each synthetic frame is depackaged and added on its own, so
                                    // with ecgEnabled every received frame after the first yields
                                    // four BGDataAdd calls.
                                    for (int i = 0; i < 3; i++) {
                                        serialPort.BGPreEcgDepackage(packets[i].data);
                                        serialPort.BGDataAdd();
                                    }
                                }
                                // Saved for the next frame's interpolation before the buffer is
                                // depackaged again.
                                for (int i = 0; i < previousEcg.length; i++) {
                                    previousEcg[i] = buffer[i];
                                }
                                firstEcg = false;
                                // Depackaged again so that the last frame given to
                                // BGPreEcgDepackage before the BGDataAdd below is the received
                                // one, not the third synthetic one. With ecgEnabled false, the
                                // call in the if above is the one used.
                                serialPort.BGPreEcgDepackage(buffer);
                            }
                            serialPort.BGDataAdd();

                            // The byte just past the frame becomes the next header. The same
                            // carry-over ends every accepted branch below.
                            buffer[0] = buffer[15];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (leadHeader & 0xFF)) {
                    readBytes(buffer, 1, 3);
                    if ((buffer[3] & 0xFF) >= 128) {
                        if (serialPort.BGLeadDepackage(buffer) != 0) {
                            buffer[0] = buffer[3];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (overloadHeader & 0xFF)) {
                    readBytes(buffer, 1, 3);
                    if ((buffer[3] & 0xFF) >= 128) {
                        if (serialPort.BGOverloadDepackage(buffer) != 0) {
                            buffer[0] = buffer[3];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (paceHeader & 0xFF)) {
                    readBytes(buffer, 1, 2);
                    if ((buffer[2] & 0xFF) >= 128) {
                        if (serialPort.BGPaceDepackage(buffer) != 0) {
                            buffer[0] = buffer[2];
                            continue;
                        }
                    }
                } else if (buffer[0] == batteryHeader) {
                    readBytes(buffer, 1, 2);
                    if ((buffer[2] & 0xFF) >= 128) {
                        if (serialPort.BGBatteryDepackage(buffer) != 0) {
                            buffer[0] = buffer[2];
                            continue;
                        }
                    }
                } else if (buffer[0] == calcCodeHeader) {
                    // Header plus 9 data bytes, of which bytes 1 to 8 are the code, with
                    // buffer[10] as the next header. This branch carries over whenever the next
                    // header has bit 7 set and has no accept check.
                    readBytes(buffer, 1, 10);
                    if ((buffer[10] & 0xFF) >= 128) {
                        byte[] code = new byte[8];
                        System.arraycopy(buffer, 1, code, 0, 8);
                        Log.e(logTag, "Res " + Integer.toHexString(code[0])
                                + Integer.toHexString(code[1]) + Integer.toHexString(code[2]) + Integer.toHexString(code[3])
                                + Integer.toHexString(code[4]) + Integer.toHexString(code[5]) + Integer.toHexString(code[6])
                                + Integer.toHexString(code[7]));
                        // Bit 7 of each code byte is cleared before serialPort.calcCode; the log
                        // above prints the bytes as received.
                        for (int i = 0; i < 8; i++) {
                            code[i] &= 0x7F;
                        }
                        serialPort.calcCode(code);
                        buffer[0] = buffer[10];
                        continue;
                    }
                } else if (buffer[0] == lostHeader) {
                    readBytes(buffer, 1, 7);
                    if ((buffer[7] & 0xFF) >= 128) {
                        if (serialPort.BGLostDepackage(buffer) != 0) {
                            buffer[0] = buffer[7];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (nibpStateHeader & 0xFF)) {
                    readBytes(buffer, 1, 5);
                    if ((buffer[5] & 0xFF) >= 128) {
                        // Here a zero result is the one that lets the lookahead carry over. The
                        // same holds for the SpO2 state, query parameter, step reset and software
                        // version frames; for these, a nonzero result drops the lookahead.
                        if (serialPort.BGNibpStateDepackage(buffer) == 0) {
                            buffer[0] = buffer[5];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (nibpResultHeader & 0xFF)) {
                    readBytes(buffer, 1, 15);
                    if ((buffer[15] & 0xFF) >= 128) {
                        if (serialPort.BGNibpResultDepackage(buffer) != 0) {
                            buffer[0] = buffer[15];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (spo2ResultHeader & 0xFF)) {
                    readBytes(buffer, 1, 9);
                    if ((buffer[9] & 0xFF) >= 128) {
                        if (serialPort.BGSpO2ResultDepackage(buffer) != 0) {
                            buffer[0] = buffer[9];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (nibpCuffHeader & 0xFF)) {
                    readBytes(buffer, 1, 7);
                    if ((buffer[7] & 0xFF) >= 128) {
                        if (serialPort.BGNibpCuffDepackage(buffer) != 0) {
                            buffer[0] = buffer[7];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (spo2StateHeader & 0xFF)) {
                    readBytes(buffer, 1, 2);
                    if ((buffer[2] & 0xFF) >= 128) {
                        if (serialPort.BGSpO2ConnectStateDepackage(buffer) == 0) {
                            buffer[0] = buffer[2];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (queryParamsHeader & 0xFF)) {
                    readBytes(buffer, 1, 7);
                    if ((buffer[7] & 0xFF) >= 128) {
                        if (serialPort.BGQueryParamsDepackage(buffer) == 0) {
                            buffer[0] = buffer[7];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (stepResetHeader & 0xFF)) {
                    readBytes(buffer, 1, 5);
                    if ((buffer[5] & 0xFF) >= 128) {
                        if (serialPort.BGStepResetDepackage(buffer) == 0) {
                            buffer[0] = buffer[5];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (stepDataHeader & 0xFF)) {
                    // Step data: header plus 16 data bytes, with the next header at buffer[17].
                    readBytes(buffer, 1, 17);
                    if ((buffer[17] & 0xFF) >= 128) {
                        if (serialPort.BGStepDataDepackage(buffer) != 0) {
                            buffer[0] = buffer[17];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (sensorDataHeader & 0xFF)) {
                    readBytes(buffer, 1, 15);
                    if ((buffer[15] & 0xFF) >= 128) {
                        if (serialPort.BGSensorDataDepackage(buffer) != 0) {
                            buffer[0] = buffer[15];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (softwareVersionHeader & 0xFF)) {
                    readBytes(buffer, 1, 7);
                    if ((buffer[7] & 0xFF) >= 128) {
                        if (serialPort.BGSoftwareVersionDepackage(buffer) == 0) {
                            buffer[0] = buffer[7];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (engineeringHeader & 0xFF)) {
                    readBytes(buffer, 1, 10);
                    if ((buffer[10] & 0xFF) >= 128) {
                        if (serialPort.BGEngineeringOrderDepackage(buffer) != 0) {
                            buffer[0] = buffer[10];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (chipIdHeader & 0xFF)) {
                    // Chip ID and grant code frames are the longest, 18 bytes, filling buffer up
                    // to index 18.
                    readBytes(buffer, 1, 18);
                    if ((buffer[18] & 0xFF) >= 128) {
                        if (serialPort.BGChipIdDepackage(buffer) != 0) {
                            buffer[0] = buffer[18];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (grantCodeHeader & 0xFF)) {
                    readBytes(buffer, 1, 18);
                    if ((buffer[18] & 0xFF) >= 128) {
                        if (serialPort.BGGrantCodeDepackage(buffer) != 0) {
                            buffer[0] = buffer[18];
                            continue;
                        }
                    }
                } else if ((buffer[0] & 0xFF) == (ackHeader & 0xFF)) {
                    // Acknowledge frame: header plus one data byte. It is checked for a valid next
                    // header but is passed to no SerialPort call.
                    readBytes(buffer, 1, 2);
                    if ((buffer[2] & 0xFF) >= 128) {
                        buffer[0] = buffer[2];
                        continue;
                    }
                }
                // Reached on a rejected, short or unknown frame. The next pass reads a fresh byte
                // into buffer[0], so the byte read at the frame's end is discarded.
                headerRead = false;
            }

            // Reset so that a later reader starts without interpolation.
            firstEcg = true;
        }

        /**
         * 從佇列取得對應長度的資料，否則等待直至資料完整
         */
        public void readBytes(byte[] pDest, int nOffset, int nLen) {
            // Busy-polls with no sleep: on an empty or null queue, i steps back and the same slot
            // is retried. If connected goes false the loop ends early, and the rest of pDest keeps
            // its earlier contents.
            for (int i = nOffset; i < (nLen + nOffset) && connected; i++) {
                if (this.queue != null && !this.queue.isEmpty()) {
                    pDest[i] = this.queue.poll().byteValue();
                } else {
                    i--;
                }
            }
        }

        /**
         * 從佇列取得對應長度的資料，等待超過一定次數則返回已讀取的數量
         */
        public int readBytesWithTimeout(byte[] pDest, int nOffset, int nLen) {
            int count = 0;
            int timePass = 0;
            // Each empty poll sleeps 10 ms. timePass counts consecutive empty polls and resets on
            // every byte, so the call returns after 501 empty polls in a row (at least about 5 s)
            // with the number of bytes stored; if 3 bytes arrive and then nothing, it returns 3.
            for (int i = nOffset; i < (nLen + nOffset) && connected; i++) {
                if (this.queue != null && !this.queue.isEmpty()) {
                    pDest[i] = this.queue.poll().byteValue();
                    count++;
                    timePass = 0;
                } else {
                    i--;
                    delay(10);
                    if (++timePass > 500) {
                        return count;
                    }
                }
            }
            return count;
        }
    }


    /**
     * Owns the connected socket's streams. run() sends the start-up sequence, starts the
     * PacketReader and then moves received bytes into byteQueue; the other methods write commands
     * and close the link.
     */
    private class SocketThread extends Thread {
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;

        private byte[] ecgOnCmd = {(byte) 0x90, 0x00};
        private byte[] ecgOffCmd = {(byte) 0x80, 0x00};
        private byte[] gatherCmd = {(byte) 0x90, 0x07};
        private byte[] keepAliveCmd = {0x00, 0x00};
        /**
         * codeCmd bytes 1 to 9 are filled in by sendAuthCode before each send.
         */
        private byte[] codeCmd = {(byte) 0xBF, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        /**
         * Two identical 15-byte blocks that begin with the ECG header 0xA0. Once queued, the first
         * block parses as one ECG frame whose lookahead is the second block's header.
         */
        private byte[] configCmd = {(byte) 0xA0, (byte) 0x49, (byte) 0x04, (byte) 0x08, 0, 0, 0x08, 0, 0, 0x08, 0, 0, 0x08, 0, 0,
                (byte) 0xA0, (byte) 0x49, (byte) 0x04, (byte) 0x08, 0, 0, 0x08, 0, 0, 0x08, 0, 0, 0x08, 0, 0};

        public SocketThread(BluetoothSocket socket) {
            this.socket = socket;

            // With no socket, or if getting a stream throws, the stream stays null; readStream
            // then reports no data and writeBytes writes nothing.
            if (this.socket != null) {
                try {
                    this.inputStream = this.socket.getInputStream();
                    this.outputStream = this.socket.getOutputStream();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Puts an 8-byte code from serialPort after the 0xBF header and appends a 7-bit checksum:
         * the byte sum of codeCmd[0..8] masked with 0x7F. Byte overflow does not change the low 7
         * bits. For example, 0xBF with eight zero bytes gives 0x3F.
         */
        private void sendAuthCode() {
            delay(400);
            byte[] code = new byte[8];
            serialPort.getCode(code);
            System.arraycopy(code, 0, codeCmd, 1, 8);
            byte sum = 0;
            for (int i = 0; i < 9; i++) {
                sum += (codeCmd[i] & 0xFF);
            }
            codeCmd[9] = (byte) (sum & 0x7F);

            writeBytes(codeCmd);
        }

        /**
         * Sends the same two bytes as sendLeadConfig after a 100 ms pause.
         */
        private void sendLeadConfigDelayed() {
            delay(100);
            writeBytes(new byte[]{(byte) 0x81, 0x04});
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            int count = 0;
            int totalCount = 0;
            int idleCount = 0;

            // Runs once before the receive loop and only if ConnectThread reached state 2: ECG on
            // twice, ECG off and gather, with 200 and 400 ms pauses, then the auth code. The
            // reader starts only after that, and BGStart runs last with startMode.
            if (connectionState == 2) {
                writeBytes(ecgOnCmd);
                writeBytes(ecgOnCmd);
                delay(200);
                writeBytes(ecgOffCmd);
                delay(400);
                writeBytes(gatherCmd);
                Log.e("ECG", "send 0x90 0x01");

                sendAuthCode();
                packetReader = new PacketReader(byteQueue);
                packetReader.start();

                serialPort.BGStart(startMode);
            }

            // Each pass sleeps 1 ms, then reads and queues what is available. Empty passes sleep 2
            // ms more, so 500 in a row take at least about 1.5 s and 1000 at least about 3 s.
            while (connected && connectionState == 2) {
                delay(1);
                count = readStream(buffer);
                // Bounds count to the buffer size before the copy loop below.
                if (count > 2048) {
                    count = 2048;
                }

                // readStream returns -1 when nothing is available and 0 after an I/O failure; only
                // -1 counts as idle.
                if (count >= 0) {
                    idleCount = 0;
                } else {
                    delay(2);
                    // 长时间无数据时填入配置包
                    if (++idleCount > 500) {
                        // Past 500, the 30 filler bytes are queued again on every further empty
                        // pass until data arrives and idleCount resets.
                        for (int i = 0; i < configCmd.length; i++) {
                            if (byteQueue != null) {
                                byteQueue.offer(configCmd[i]);
                            }
                        }
                    }
                    // Called on each empty pass past 1000, but handleIoError reports only once per
                    // connect().
                    if (idleCount > 1000) {
                        handleIoError();
                    }
                }

                // A count of -1 or 0 queues nothing.
                for (int i = 0; i < count; i++) {
                    if (byteQueue != null) {
                        byteQueue.offer(buffer[i]);
                    }
                }

                // totalCount counts loop passes, not bytes, so a keep-alive goes out every 1000
                // passes, at most about once per second.
                totalCount++;
                if (totalCount == 1000) {
                    totalCount = 0;
                    writeBytes(keepAliveCmd);
                }
            }
        }

        /**
         * 無可讀資料時返回 -1
         */
        public int readStream(byte[] pDest) {
            int available = 0;
            int nCount;
            InputStream in = inputStream;
            // Reads only when available() is positive, so the call never blocks. It returns -1
            // with no stream or no data, otherwise the bytes read, which can be fewer than
            // pDest.length. On IOException or NullPointerException it marks the link down through
            // handleDisconnect and returns 0.
            if (in != null) {
                try {
                    available = in.available();
                    if (available > 0) {
                        nCount = inputStream.read(pDest);
                    } else {
                        nCount = -1;
                    }
                } catch (IOException e) {
                    handleDisconnect();
                    e.printStackTrace();
                    return 0;
                } catch (NullPointerException e) {
                    handleDisconnect();
                    e.printStackTrace();
                    return 0;
                }
            } else {
                nCount = -1;
            }
            return nCount;
        }

        /**
         * Writes and flushes the whole command; a write failure is handled as a dropped link, and
         * with no output stream the command is dropped.
         */
        public void writeBytes(byte[] command) {
            try {
                if (outputStream != null) {
                    outputStream.write(command);
                    outputStream.flush();
                }
            } catch (IOException e) {
                handleDisconnect();
            }
        }

        /**
         * connected is cleared first so both loops stop. Streams and socket are closed while the
         * socket is open, also after the link dropped. Both reply branches close them the same way.
         */
        public void closeSocket() {
            connected = false;
            serialPort.BGEnd();
            if (socket != null) {
                byte[] buffer = new byte[2];
                // Sends ECG on, then does one non-blocking read of up to 2 bytes and compares them
                // with 0xEE 0x10. If nothing is available the buffer stays zero and the else
                // branch runs.
                writeBytes(ecgOnCmd);
                readStream(buffer);
                if (buffer[0] == (byte) 0xEE && buffer[1] == (byte) 0x10) {
                    try {
                        delay(100);
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                        if (socket != null) {
                            this.socket.close();
                            this.socket = null;
                        }
                    } catch (IOException e) {
                        Log.e(logTag, e.getMessage());
                    }
                } else {
                    try {
                        delay(100);
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(logTag, "else " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Always sets the state to 0, which ends both loops. The close and
         * OnBluConnectionInterrupted run only for the first drop after connect() and only while
         * destroy() has not run; later drops only set the state.
         */
        public void handleDisconnect() {
            connectionState = 0;
            if (interruptPending && destroyable) {
                interruptPending = false;
                closeSession();
                stateListener.OnBluConnectionInterrupted();
            }
        }

        /**
         * Reports a long silence once per connect() to serialPort and the listener. It leaves
         * connected and connectionState unchanged, so the receive loop keeps running.
         */
        public void handleIoError() {
            if (ioErrorReported) {
                ioErrorReported = false;
                serialPort.IOException();
                stateListener.OnBluConnectionInterrupted();
            }
        }
    }

    /**
     * Opens the RFCOMM socket off the caller's thread and, on success, starts the SocketThread.
     */
    private class ConnectThread extends Thread {
        private BluetoothAdapter adapter;
        private BluetoothDevice device;
        private BluetoothSocket socket;

        /**
         * If socket creation throws, socket stays null; run() then takes the failure path, since
         * the NullPointerException from connect() is caught along with IOException.
         */
        public ConnectThread(String address) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            device = adapter.getRemoteDevice(address);
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            stateListener.OnBluConnectStart();

            try {
                // Blocks until the link is made or fails; destroy() can end it early by closing
                // this socket.
                socket.connect();
                connectionState = 2;
            } catch (IOException | NullPointerException e) {
                // The state goes back to 0 so connect() can be called again. The failure callback
                // is skipped when destroyable is false, that is, when destroy() cancelled the
                // attempt.
                connectionState = 0;

                try {
                    socket.close();
                } catch (IOException | NullPointerException e2) {
                }

                if (destroyable) {
                    closeSession();
                    stateListener.OnBluConnectFaild();
                    Log.e(logTag, "主动连接  socket connect IOE");
                }
            }

            if (connectionState == 2) {
                stateListener.OnBluConnectSuccess();
                socketThread = new SocketThread(socket);
                // Must be set before the thread starts, or its loop would exit on its first check.
                connected = true;
                socketThread.start();
                Log.e(logTag, "主动连接  socket start receive!");
            }
        }
    }

    /**
     * Sleeps the calling thread; SystemClock.sleep ignores interrupts.
     */
    private void delay(int millis) {
        SystemClock.sleep(millis);
    }

    /**
     * Builds three ECG frames at 1/4, 2/4 and 3/4 of the way from preData to curData, for each of
     * the 8 twelve-bit samples. Each result is masked to 12 bits and repacked with packEcg.
     */
    private Packet[] buildEcgPackets(byte[] preData, byte[] curData) {
        Packet[] packets = new Packet[3];

        short[] pre = unpackShorts(preData);
        short[] cur = unpackShorts(curData);
        short[] combined = new short[8 + 8 + 8];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                // For a sample of 1000 before and 1400 now, this gives 1100, 1200 and 1300; from
                // 1000 to 1001 it gives 1000 three times, because the short cast truncates the
                // float.
                combined[i * 8 + j] = (short) (pre[j] + (cur[j] - pre[j]) * (i + 1) / 4.0f);
                combined[i * 8 + j] = (short) (combined[i * 8 + j] & 0xFFF);
            }
        }

        for (int i = 0; i < 3; i++) {
            packets[i] = new Packet();
            short[] temp = new short[8];
            for (int j = 0; j < 8; j++) {
                temp[j] = combined[i * 8 + j];
            }

            byte[] tempPack = packEcg(temp);
            for (int j = 0; j < 15; j++) {
                packets[i].data[j] = tempPack[j];
            }
        }

        return packets;
    }

    /**
     * Decodes a 15-byte ECG frame into eight 12-bit samples. Bytes 1 and 2 carry bit 7 of the
     * twelve payload bytes 3 to 14: bit i of byte 1 goes to payload byte i for i 0 to 6, and bit i
     * of byte 2 goes to payload byte 7+i for i 0 to 4.
     */
    private short[] unpackShorts(byte[] src) {
        byte[] unpacked = new byte[12];
        short[] data = new short[8];

        unpacked[0] = (byte) (src[3] | ((src[1] << 7) & 0x80));
        unpacked[1] = (byte) (src[4] | ((src[1] << 6) & 0x80));
        unpacked[2] = (byte) (src[5] | ((src[1] << 5) & 0x80));
        unpacked[3] = (byte) (src[6] | ((src[1] << 4) & 0x80));
        unpacked[4] = (byte) (src[7] | ((src[1] << 3) & 0x80));
        unpacked[5] = (byte) (src[8] | ((src[1] << 2) & 0x80));
        unpacked[6] = (byte) (src[9] | ((src[1] << 1) & 0x80));
        unpacked[7] = (byte) (src[10] | ((src[2] << 7) & 0x80));
        unpacked[8] = (byte) (src[11] | ((src[2] << 6) & 0x80));
        unpacked[9] = (byte) (src[12] | ((src[2] << 5) & 0x80));
        unpacked[10] = (byte) (src[13] | ((src[2] << 4) & 0x80));
        unpacked[11] = (byte) (src[14] | ((src[2] << 3) & 0x80));

        // Each 3 payload bytes hold two samples: the first byte's high nibble is the top of the
        // first sample and its low nibble the top of the second. For example, 0x3A, 0x45, 0x67
        // give 0x345 and 0xA67.
        for (int i = 0; i < 4; i++) {
            data[i * 2] = (short) (((unpacked[i * 3] & 0xF0) << 4 | (unpacked[i * 3 + 1] & 0xFF)) & 0xFFF);
            data[i * 2 + 1] = (short) (((unpacked[i * 3] & 0x0F) << 8 | (unpacked[i * 3 + 2] & 0xFF)) & 0xFFF);
        }

        return data;
    }

    /**
     * Inverse of unpackShorts: packs eight 12-bit samples into a 15-byte frame with header 0xA0,
     * moving bit 7 of each payload byte into bytes 1 and 2.
     */
    private byte[] packEcg(short[] data) {
        byte[] packedEcg = new byte[15];
        byte[] preProcessData = new byte[12];

        packedEcg[0] = (byte) 0xa0;

        for (int i = 0; i < 4; i++) {
            // For example, samples 0x345 and 0xA67 give 0x3A, 0x45, 0x67.
            preProcessData[i * 3] = (byte) (((data[i * 2] >> 4) & 0xf0) | ((data[i * 2 + 1] >> 8) & 0x0f));
            preProcessData[i * 3 + 1] = (byte) (data[i * 2] & 0xff);
            preProcessData[i * 3 + 2] = (byte) (data[i * 2 + 1] & 0xff);
        }

        packedEcg[1] = 0x00;
        // Extract bit7 of the first 7 bytes
        for (int i = 0; i < 7; i++) {
            packedEcg[1] |= (((preProcessData[i] & 0x80) >> (7 - i)) & 0xFF);
            packedEcg[3 + i] = preProcessData[i];
        }

        packedEcg[2] = 0x00;
        for (int i = 0; i < 5; i++) {
            packedEcg[2] |= (((preProcessData[i + 7] & 0x80) >> (7 - i)) & 0xFF);
            packedEcg[10 + i] = preProcessData[i + 7];
        }

        // Clears bit 7 in the flag bytes and the payload, so PacketReader can take no byte but the
        // header as a header.
        for (int i = 1; i < 15; i++) {
            packedEcg[i] = (byte) (packedEcg[i] & 0x7F);
        }
        return packedEcg;
    }

    /**
     * Only stores the settings, with the one-shot flags set and state 0; nothing connects until
     * connect() is called.
     */
    public BluetoothConnection(Context context, SerialPort serialPort, String address, BluConnectionStateListener listener) {
        this.context = context;
        this.address = address;
        this.serialPort = serialPort;
        this.stateListener = listener;
        this.interruptPending = true;
        this.ioErrorReported = true;
        this.destroyable = true;
        this.connectionState = 0;
    }

    /**
     * Stops both worker loops and ends the native session, but does not close the socket.
     */
    private void closeSession() {
        connected = false;
        this.serialPort.BGEnd();
    }

    /**
     * Read by the PacketReader on each ECG frame, so it can change during a session.
     */
    public void setEcgEnabled(boolean enabled) {
        this.ecgEnabled = enabled;
    }

    public void setStartMode(int mode) {
        this.startMode = mode;
    }

    /**
     * Ignored unless the state is 0, so calling it while connecting or connected does nothing.
     * Otherwise it sets state 1, makes a new byte queue, starts ConnectThread and sets the
     * one-shot flags again for the new session.
     */
    public void connect() {
        if (this.connectionState == 0) {
            this.connectionState = 1;
            this.byteQueue = new ConcurrentLinkedQueue<>();
            this.connectThread = new ConnectThread(this.address);
            this.connectThread.start();
            this.interruptPending = true;
            this.ioErrorReported = true;
            this.destroyable = true;
        }
    }

    /**
     * During a connect attempt (state 1), this ends the session and cuts the attempt short by
     * closing its socket, unreported. Otherwise the full teardown runs once, guarded by
     * destroyable. The state is always left at 0.
     */
    public void destroy() {
        Log.e(logTag, "bluetoothDestroy ConnectionState = " + this.connectionState);
        Log.e(logTag, "bluetoothDestroy IsBlDestory = " + this.destroyable);
        // The full teardown runs once and never during a connect attempt; a second call, or a call
        // while connecting, takes the else branch.
        if (this.destroyable && this.connectionState != 1) {
            this.destroyable = false;
            if (this.connectThread != null) {
                this.connectThread = null;
            }
            if (this.socketThread != null) {
                this.socketThread.closeSocket();
                this.socketThread = null;
                this.packetReader = null;
            }
            if (this.byteQueue != null) {
                this.byteQueue.clear();
                this.byteQueue = null;
            }
        } else {
            closeSession();
            if (this.connectionState == 1) {
                // Cleared before the socket is closed, so the IOException this causes in
                // ConnectThread.run skips OnBluConnectFaild.
                this.destroyable = false;
                try {
                    this.connectThread.socket.close();
                } catch (IOException | NullPointerException e) {
                }
            }
        }

        this.connectionState = 0;
    }

    /**
     * Writes a 5-byte frame: 0x86, the two given bytes, then two zeros.
     */
    public void sendControl(byte cmd1, byte cmd2) {
        byte[] data = new byte[5];
        data[0] = (byte) 0x86;
        data[1] = cmd1;
        data[2] = cmd2;
        data[3] = 0x00;
        data[4] = 0x00;
        if (this.socketThread != null) {

            this.socketThread.writeBytes(data);
        }
    }

    /**
     * Adding 256 maps a negative byte to 128 to 255. For example, {0x0A, (byte) 0xFF} gives "0A FF
     * " with a trailing space.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer(bytes.length);
        //把数组每一字节换成16进制字符串，以空格分隔
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(digital).toUpperCase() + " ");
        }
        return hex.toString();
    }

    /**
     * Writes the 4-byte frame 0x8A 0x55 0x00 0x00 only when a SocketThread exists.
     */
    public void sendHandshake() {
        byte[] data = new byte[4];
        data[0] = (byte) 0x8A;
        data[1] = (byte) 0x55;
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x00;
        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }

    /**
     * 5-byte 0x8B frame with byte 1 set to 0; sendStartCommand differs only in sending 1 there.
     */
    public void sendStopCommand() {
        byte[] data = new byte[5];
        data[0] = (byte) 0x8B;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }

    public void sendStartCommand() {
        byte[] data = new byte[5];
        data[0] = (byte) 0x8B;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }

    /**
     * Same two bytes as the ecgOffCmd sent during start-up.
     */
    public void sendQuery() {
        byte[] data = new byte[2];
        data[0] = (byte) 0x80;
        data[1] = 0x00;
        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }

    /**
     * 8-byte frame of 0xC2 followed by zeros; sendCalibration differs only in its first byte,
     * 0xC3.
     */
    public void sendResetCommand() {
        byte[] data = new byte[8];
        data[0] = (byte) 0xC2;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
        data[7] = 0x00;

        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }

    public void sendCalibration() {
        byte[] data = new byte[8];
        data[0] = (byte) 0xC3;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
        data[7] = 0x00;

        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }

    /**
     * Same bytes that sendLeadConfigDelayed sends, but with no pause.
     */
    public void sendLeadConfig() {
        byte[] data = new byte[2];
        data[0] = (byte) 0x81;
        data[1] = (byte) 0x04;

        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }

    /**
     * Only the low two bits of ch are sent, so any value maps to 0 to 3; for example, 5 goes out
     * as 1.
     */
    public void sendChannel(int ch) {
        byte[] data = new byte[2];
        data[0] = (byte) 0x85;
        data[1] = (byte) (ch & 0x03);

        if (this.socketThread != null) {
            this.socketThread.writeBytes(data);
        }
    }
}
