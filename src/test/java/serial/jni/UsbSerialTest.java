/*
 * Runs UsbSerialConnection2 against a recording UsbManager. openConnection sends its set-up
 * transfers before it returns, reports success and posts MSG_START. Bytes written to the
 * connection are split at header bytes into 0xA0 and 0xA1 frames. close sends a final command and
 * posts MSG_END. With no device attached, it reports a failure and sends nothing.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The USB serial job: UsbSerialConnection2 talks to the device through a CP210x bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {
    private final TestSupport.RecordingUsbManager manager = new TestSupport.RecordingUsbManager(RuntimeEnvironment.getApplication());
    private final TestSupport.Messages handler = new TestSupport.Messages();
    private final TestSupport.Events events = new TestSupport.Events();
    /**
     * The queues are null because only the handler's messages are checked here.
     */
    private final UsbSerialConnection2 connection = new UsbSerialConnection2(manager, new SerialPort(handler, null, null), events);

    @Test
    public void setsUpTheDeviceAndDecodesItsFrames() {
        // Both endpoints are bulk, type 2.
        UsbDevice bridge = TestSupport.usbDevice(0x10C4, "Silicon Labs", "8000G",
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0));
        shadowOf(manager).addOrUpdateUsbDevice(bridge, true);
        connection.openConnection();

        // This is read right after openConnection returns, without waiting, so the set-up
        // transfers are sent before it returns.
        List<byte[]> sent = manager.sent();
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, sent.get(0));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x00}, sent.get(1));
        byte[] code = sent.get(2);
        assertEquals(10, code.length);
        assertEquals((byte) 0xBF, code[0]);
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += code[i] & 0xFF;
        }
        // The last byte is the sum of the first nine bytes masked to 7 bits: a sum of 0x1C5 gives
        // 0x45.
        assertEquals(sum & 0x7F, code[9]);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x07}, sent.get(3));
        assertEquals(1, events.count("OnUSBConnectSuccess"));
        // 230400 baud picks mode 0.
        assertEquals(0, handler.await(SerialPort.MSG_START, 1).get(0).arg1);

        // Bytes before the first header are skipped; the byte after each frame is the next header.
        int[] leads18 = {0xFFF, 0x800, 0x123, 0xABC, 0x0F0, 0x80F, 0x7FF, 0x001, 0x999, 0x666, 0xF00, 0x00F, 0xC3C, 0x3C3};
        // The 0xA1 frame carries 14 samples as 21 data bytes behind 4 top-bit bytes, 26 bytes in
        // all. The trailing 0xF5 acts as the next header, which ends that frame.
        byte[] data = TestSupport.join(new byte[22], TestSupport.ecgFrame(3048, 2048, 2048, 2048, 2048, 2048, 2048, 2048),
                TestSupport.packedFrame(0xA1, 4, leads18), new byte[]{(byte) 0xF5});
        shadowOf(manager.openedConnection).writeIncomingData(data);
        assertArrayEquals(new short[]{3048, 2048, 2048, 2048, 2048, 2048, 2048, 2048}, handler.awaitFrame(0xA0, 0));
        short[] frame18 = handler.awaitFrame(0xA1, 0);
        for (int i = 0; i < leads18.length; i++) {
            assertEquals(leads18[i], frame18[i]);
        }

        connection.close();
        // The closing command is the fifth transfer and repeats the first.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, manager.sent().get(4));
        assertTrue(handler.all(SerialPort.MSG_END).size() >= 2);
    }

    @Test
    public void noBridgeIsReported() {
        connection.openConnection();
        // With no device attached there is a single failure event and no transfer.
        assertEquals(1, events.count("OnUSBConnectFaild"));
        assertTrue(manager.sent().isEmpty());
    }
}
