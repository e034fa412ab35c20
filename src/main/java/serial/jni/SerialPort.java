package serial.jni;

import android.os.Handler;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Decodes the packets that the connection readers split off the device's byte stream and hands
 * the results to the app.
 *
 * Every packet starts with a header byte that has bit 7 set; the bytes after it carry bit 7
 * cleared. An accepted packet goes to the handler as one Message whose what is the header byte
 * and whose obj is a copy of the bytes after the header.
 *
 * ECG frames hold 12-bit samples, two to every three data bytes. An 8-channel frame carries the
 * channels in the order I, II, V1, V2, V3, V4, V5, V6. BGDataAdd and HidDataAdd send each frame
 * as a short[] (what 0xA0, or 0xA1 for an 18-lead frame), then take the first 8 channels, less the
 * midscale 2048, and derive the Frank leads with the inverse Dower matrix, whose columns are V1,
 * V2, V3, V4, V5, V6, I, II:
 * <pre>
 * X: -0.172 -0.074  0.122  0.231  0.239  0.194  0.156 -0.010
 * Y:  0.057 -0.019 -0.106 -0.022  0.041  0.048 -0.227  0.887
 * Z: -0.229 -0.310 -0.246 -0.063  0.055  0.108  0.022  0.102
 * </pre>
 * X, Y and Z go to the lead queue, and Z, Y to the vector queue.
 */
public class SerialPort {
    /**
     * What of the message that BGStart and HidStart send; arg1 is the mode.
     */
    public static final int MSG_START = 0x01;
    public static final int MSG_END = 0x02;
    public static final int MSG_IO_ERROR = 0x03;

    private static final int MIDSCALE = 2048;
    private static final double[][] INVERSE_DOWER = {
            {-0.172, -0.074, 0.122, 0.231, 0.239, 0.194, 0.156, -0.010},
            {0.057, -0.019, -0.106, -0.022, 0.041, 0.048, -0.227, 0.887},
            {-0.229, -0.310, -0.246, -0.063, 0.055, 0.108, 0.022, 0.102}};

    private final Handler handler;
    private final ConcurrentLinkedQueue<Short> leadQueue;
    private final ConcurrentLinkedQueue<Short> vectorQueue;
    private final SecureRandom random = new SecureRandom();

    private short[] frame;
    private int frameHeader;
    private short[][] hidFrames;

    /**
     * @param handler     gets every decoded packet and session event
     * @param leadQueue   gets X, Y, Z for each frame; may be null
     * @param vectorQueue gets Z, Y for each frame; may be null
     */
    public SerialPort(Handler handler, ConcurrentLinkedQueue<Short> leadQueue, ConcurrentLinkedQueue<Short> vectorQueue) {
        this.handler = handler;
        this.leadQueue = leadQueue;
        this.vectorQueue = vectorQueue;
    }

    /**
     * Sends the packet on when its header matches and every byte after it, within length, is
     * below 0x80.
     */
    private boolean deliver(byte[] packet, int header, int length) {
        if (!isPacket(packet, header, length)) {
            return false;
        }
        handler.obtainMessage(header, Arrays.copyOfRange(packet, 1, length)).sendToTarget();
        return true;
    }

    private static boolean isPacket(byte[] packet, int header, int length) {
        if ((packet[0] & 0xFF) != header) {
            return false;
        }
        for (int i = 1; i < length; i++) {
            if (packet[i] < 0) {
                return false;
            }
        }
        return true;
    }

    private static int accepted(boolean ok) {
        return ok ? 1 : 0;
    }

    /**
     * For the depackagers whose readers chain on 0.
     */
    private static int acceptedAsZero(boolean ok) {
        return ok ? 0 : 1;
    }

    public int BGLeadDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xB0, 3));
    }

    public int BGOverloadDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xB4, 3));
    }

    public int BGPaceDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xB1, 2));
    }

    public int BGBatteryDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xB2, 2));
    }

    public int BGLostDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xB5, 7));
    }

    public int BGNibpStateDepackage(byte[] packet) {
        return acceptedAsZero(deliver(packet, 0xF6, 5));
    }

    public int BGNibpResultDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xA8, 15));
    }

    public int BGSpO2ResultDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xA9, 9));
    }

    public int BGNibpCuffDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xA7, 7));
    }

    public int BGSpO2ConnectStateDepackage(byte[] packet) {
        return acceptedAsZero(deliver(packet, 0xE5, 2));
    }

    public int BGQueryParamsDepackage(byte[] packet) {
        return acceptedAsZero(deliver(packet, 0xF1, 7));
    }

    public int BGStepResetDepackage(byte[] packet) {
        return acceptedAsZero(deliver(packet, 0xFB, 5));
    }

    public int BGStepDataDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xAA, 17));
    }

    public int BGSensorDataDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xAB, 15));
    }

    public int BGSoftwareVersionDepackage(byte[] packet) {
        return acceptedAsZero(deliver(packet, 0xF0, 7));
    }

    public int BGEngineeringOrderDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xD0, 10));
    }

    public int BGChipIdDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xD2, 18));
    }

    public int BGGrantCodeDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xD3, 18));
    }

    public int BGPulseWaveDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xAC, 9));
    }

    public int BGPulseWaveCommandDepackage(byte[] packet) {
        return accepted(deliver(packet, 0xFC, 5));
    }

    public int BGLeadDepackage18(byte[] packet) {
        return accepted(deliver(packet, 0xB3, 4));
    }

    /**
     * Decodes a 15-byte 0xA0 frame: two bytes of top bits, then 12 data bytes holding 8 samples.
     */
    public int BGPreEcgDepackage(byte[] packet) {
        return accepted(decodeFrame(packet, 0xA0, 2, 12));
    }

    /**
     * Decodes a 26-byte 0xA1 frame: four bytes of top bits, then 21 data bytes holding 14 samples.
     */
    public int BGPreEcgDepackage18(byte[] packet) {
        return accepted(decodeFrame(packet, 0xA1, 4, 21));
    }

    /**
     * Bit j of top-bit byte k is bit 7 of data byte 7k + j; the restored data bytes are then read
     * as samples.
     */
    private boolean decodeFrame(byte[] packet, int header, int topBytes, int dataBytes) {
        if (!isPacket(packet, header, 1 + topBytes + dataBytes)) {
            return false;
        }
        byte[] data = new byte[dataBytes];
        for (int d = 0; d < dataBytes; d++) {
            int top = (packet[1 + d / 7] >> (d % 7)) & 0x01;
            data[d] = (byte) (packet[1 + topBytes + d] | (top << 7));
        }
        frame = samples(data, 0, dataBytes);
        frameHeader = header;
        return true;
    }

    /**
     * Every three bytes give two samples: the high nibble of the first byte and the second byte
     * make the first, the low nibble and the third byte the second.
     */
    private static short[] samples(byte[] data, int offset, int length) {
        short[] result = new short[length / 3 * 2];
        for (int i = 0; i < length / 3; i++) {
            int first = data[offset + 3 * i] & 0xFF;
            result[2 * i] = (short) (((first & 0xF0) << 4) | (data[offset + 3 * i + 1] & 0xFF));
            result[2 * i + 1] = (short) (((first & 0x0F) << 8) | (data[offset + 3 * i + 2] & 0xFF));
        }
        return result;
    }

    /**
     * Hands on the frame that the last ECG depackage call decoded.
     */
    public void BGDataAdd() {
        addFrame(frameHeader, frame);
    }

    private void addFrame(int header, short[] samples) {
        handler.obtainMessage(header, samples).sendToTarget();
        double[] lead = new double[8];
        // The matrix columns are V1..V6, I, II; the frame holds I, II, V1..V6.
        for (int i = 0; i < 6; i++) {
            lead[i] = samples[i + 2] - MIDSCALE;
        }
        lead[6] = samples[0] - MIDSCALE;
        lead[7] = samples[1] - MIDSCALE;
        short[] xyz = new short[3];
        for (int row = 0; row < 3; row++) {
            double sum = 0;
            for (int column = 0; column < 8; column++) {
                sum += INVERSE_DOWER[row][column] * lead[column];
            }
            xyz[row] = (short) Math.round(sum);
        }
        if (leadQueue != null) {
            leadQueue.offer(xyz[0]);
            leadQueue.offer(xyz[1]);
            leadQueue.offer(xyz[2]);
        }
        if (vectorQueue != null) {
            vectorQueue.offer(xyz[2]);
            vectorQueue.offer(xyz[1]);
        }
    }

    /**
     * Decodes a 65-byte HID packet with header 0xE0: bytes 1 to 60 are five 8-channel frames of 12
     * bytes each, with no bits moved.
     */
    public int HidPreEcgDepackage(byte[] packet) {
        if ((packet[0] & 0xFF) != 0xE0) {
            return 0;
        }
        hidFrames = new short[5][];
        for (int i = 0; i < 5; i++) {
            hidFrames[i] = samples(packet, 1 + 12 * i, 12);
        }
        return 1;
    }

    /**
     * Hands on the five frames of the last HID packet, each as BGDataAdd does.
     */
    public void HidDataAdd() {
        for (short[] samples : hidFrames) {
            addFrame(0xA0, samples);
        }
    }

    /**
     * Gets the HID packet's two lead bytes and sends them as lead info.
     */
    public int HidLeadDepackage(byte[] leads) {
        handler.obtainMessage(0xB0, leads.clone()).sendToTarget();
        return 1;
    }

    public void BGStart(int mode) {
        handler.obtainMessage(MSG_START, mode, 0).sendToTarget();
    }

    public void HidStart() {
        BGStart(0);
    }

    public void BGEnd() {
        handler.obtainMessage(MSG_END).sendToTarget();
    }

    public void HidEnd() {
        BGEnd();
    }

    public void IOException() {
        handler.obtainMessage(MSG_IO_ERROR).sendToTarget();
    }

    /**
     * Fills the 8 bytes with a fresh random code, each byte below 0x80, for the 0xBF command.
     */
    public void getCode(byte[] code) {
        for (int i = 0; i < code.length; i++) {
            code[i] = (byte) random.nextInt(0x80);
        }
    }

    /**
     * Sends the device's 8-byte answer to the code on to the app.
     */
    public void calcCode(byte[] answer) {
        handler.obtainMessage(0xCF, answer.clone()).sendToTarget();
    }
}
