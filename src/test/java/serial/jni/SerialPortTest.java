/*
 * Calls SerialPort's packet decoders directly, with a recording handler in place of the app. The
 * decoders check the header byte and the 7-bit payload and answer a status code. When they accept
 * a packet, they post its payload under a message whose what is the header. For ECG frames,
 * BGPreEcgDepackage decodes first, and BGDataAdd then posts the samples and pushes the derived
 * leads, so the two calls go in that order.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The decoding rules that every transport's reader rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    private final TestSupport.Messages handler = new TestSupport.Messages();
    private final ConcurrentLinkedQueue<Short> leads = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Short> vector = new ConcurrentLinkedQueue<>();
    /**
     * leads receives X, Y and Z for each ECG frame; vector receives Z, then Y.
     */
    private final SerialPort port = new SerialPort(handler, leads, vector);

    @Test
    public void packetsAreAcceptedOnlyWithTheirHeaderAndSevenBitPayload() {
        byte[] battery = {(byte) 0xB2, 0x45, (byte) 0x80};
        assertEquals(1, port.BGBatteryDepackage(battery));
        assertArrayEquals(new byte[]{0x45}, (byte[]) handler.all(0xB2).get(0).obj);

        // A payload byte with its top bit set is rejected and nothing is posted.
        assertEquals(0, port.BGBatteryDepackage(new byte[]{(byte) 0xB2, (byte) 0x85, 0}));
        assertEquals(0, port.BGLeadDepackage(battery));
        assertEquals(1, handler.all(0xB2).size());
        assertTrue(handler.all(0xB0).isEmpty());
    }

    @Test
    public void depackagersThatReadersChainOnZeroAnswerZeroWhenAccepted() {
        byte[] state = {(byte) 0xF6, 1, 2, 3, 4, (byte) 0x80};
        // Unlike the battery decoder, this one answers 0 when it accepts a packet.
        assertEquals(0, port.BGNibpStateDepackage(state));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, (byte[]) handler.all(0xF6).get(0).obj);

        state[2] = (byte) 0x90;
        // This decoder rejects the altered packet, and so does the software-version decoder.
        // Neither posts anything more.
        assertNotEquals(0, port.BGNibpStateDepackage(state));
        assertNotEquals(0, port.BGSoftwareVersionDepackage(state));
        assertEquals(1, handler.all(0xF6).size());
    }

    @Test
    public void ecgFrameRestoresTheTopBitsOfItsDataBytes() {
        // Samples 0xABC and 0x123 go out as data bytes 21 3C 23 with bits 0 and 1 set in byte 1.
        byte[] frame = {(byte) 0xA0, 0x03, 0, 0x21, 0x3C, 0x23, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertEquals(1, port.BGPreEcgDepackage(frame));
        // BGDataAdd posts the decoded samples as a short[] under 0xA0.
        port.BGDataAdd();
        assertArrayEquals(new short[]{0xABC, 0x123, 0, 0, 0, 0, 0, 0}, (short[]) handler.all(0xA0).get(0).obj);

        frame[7] = (byte) 0x81;
        // A data byte whose top bit is still set makes the frame invalid.
        assertEquals(0, port.BGPreEcgDepackage(frame));
    }

    @Test
    public void eachFrameGivesTheFrankLeadsOfTheInverseDowerMatrix() {
        // I is 1000 and V1 100 above midscale: X = 156 - 17.2, Y = -227 + 5.7, Z = 22 - 22.9.
        port.BGPreEcgDepackage(TestSupport.ecgFrame(3048, 2048, 2148, 2048, 2048, 2048, 2048, 2048));
        port.BGDataAdd();
        // Rounding: 138.8 gives 139, -221.3 gives -221 and -0.9 gives -1.
        assertEquals(Arrays.asList((short) 139, (short) -221, (short) -1), new ArrayList<>(leads));
        assertEquals(Arrays.asList((short) -1, (short) -221), new ArrayList<>(vector));
    }

    @Test
    public void theDeviceCodeIsFreshAndSevenBit() {
        byte[] first = new byte[8];
        byte[] second = new byte[8];
        port.getCode(first);
        port.getCode(second);
        for (byte b : first) {
            assertTrue(b >= 0);
        }
        // Two calls give different codes, and every byte of the first is in 0..127.
        assertNotEquals(Arrays.toString(first), Arrays.toString(second));
    }
}
