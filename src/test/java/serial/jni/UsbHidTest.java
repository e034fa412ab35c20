/*
 * Runs UsbSerialConnection against Robolectric's USB shadows and a recording UsbManager. Starting
 * it sends an 8-byte start command and posts MSG_START. Each 64-byte report written to the
 * connection comes back as 8-channel frames under 0xA0 and as X, Y, Z samples in the leads queue.
 * Disconnecting sends a stop command and posts MSG_END. Two failures are covered: a device without
 * permission, and a start command that cannot be sent.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The USB HID job: UsbSerialConnection reads the device's reports through HidDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbHidTest {
    private final TestSupport.RecordingUsbManager manager = new TestSupport.RecordingUsbManager(RuntimeEnvironment.getApplication());
    private final TestSupport.Messages handler = new TestSupport.Messages();
    private final ConcurrentLinkedQueue<Short> leads = new ConcurrentLinkedQueue<>();
    private final TestSupport.Events events = new TestSupport.Events();
    private UsbSerialConnection connection;

    private UsbDevice hidDevice(boolean permitted) {
        // Endpoint 0x81 is IN and 0x01 is OUT. Both are type 3, interrupt in USB terms, with
        // 64-byte packets.
        UsbDevice device = TestSupport.usbDevice(0x1234, "maker", "ecg",
                new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1));
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
        // The port gets only the leads queue, no vector queue.
        connection = new UsbSerialConnection(device, manager, new SerialPort(handler, leads, null), events);
        return device;
    }

    @After
    public void disconnect() {
        connection.disconnect();
    }

    /**
     * A 64-byte report: header 0xE0, five frames of 12 bytes, three spare bytes.
     */
    private static byte[] report(int firstSample) {
        // Each frame's eight samples become twelve data bytes, four pairs of three, copied with
        // their top bits as they are. Bytes 61 to 63 stay zero.
        byte[] report = new byte[64];
        report[0] = (byte) 0xE0;
        for (int frame = 0; frame < 5; frame++) {
            int[] samples = {firstSample + frame, 2048, 2048, 2048, 2048, 2048, 2048, 2048};
            System.arraycopy(TestSupport.dataBytes(samples), 0, report, 1 + 12 * frame, 12);
        }
        return report;
    }

    @Test
    public void startsReadsFramesAndStops() {
        hidDevice(true);
        // The first read times out after its report came in.
        manager.timeOut = true;
        connection.startConnection();
        events.await("OnUSBConnectSuccess");
        TestSupport.await("the start command", () -> manager.sent().size() == 1);
        assertArrayEquals(new byte[]{(byte) 0x90, 0, 0, 0, 0, 0, 0, 0}, manager.sent().get(0));
        assertEquals(0, handler.await(SerialPort.MSG_START, 1).get(0).arg1);

        // The header of the next report closes each packet.
        shadowOf(manager.openedConnection).writeIncomingData(report(3048));
        shadowOf(manager.openedConnection).writeIncomingData(report(2048));
        shadowOf(manager.openedConnection).writeIncomingData(report(1048));
        assertArrayEquals(new short[]{3052, 2048, 2048, 2048, 2048, 2048, 2048, 2048}, handler.awaitFrame(0xA0, 4));
        // Index 5 is the first frame of the second report, and it arrives only after the third
        // report's header closes that packet.
        assertEquals(2048, handler.awaitFrame(0xA0, 5)[0]);
        // I is 1000 above midscale in the first frame: X, Y, Z.
        assertEquals(Short.valueOf((short) 156), leads.poll());
        // 156, -227 and 22 are 1000 times 0.156, -0.227 and 0.022.
        assertEquals(Short.valueOf((short) -227), leads.poll());
        assertEquals(Short.valueOf((short) 22), leads.poll());

        connection.disconnect();
        // The stop command is the second transfer, after the start command.
        assertArrayEquals(new byte[]{(byte) 0x91, 0, 0, 0, 0, 0, 0, 0}, manager.sent().get(1));
        handler.await(SerialPort.MSG_END, 1);
    }

    @Test
    public void aDeviceThatCannotBeOpenedIsReported() {
        hidDevice(false);
        connection.startConnection();
        // Without permission openDevice returns null, which shows up as error 4 and no start
        // event.
        assertEquals(1, events.count("OnUSBConnectionError 4"));
        assertEquals(0, events.count("OnUSBConnectStart"));
    }

    @Test
    public void aStartThatCannotBeSentEndsThePolling() {
        hidDevice(true);
        // From now on every bulk transfer returns -1, so the start command fails.
        manager.failWrites = true;
        connection.startConnection();
        events.await("OnUSBConnectionError 0");
        // The poll thread must exit after that failure; otherwise this wait fails after ten
        // seconds.
        TestSupport.awaitEnd("PollThread");
    }
}
