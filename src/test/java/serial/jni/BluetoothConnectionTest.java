/*
 * Drives BluetoothConnection over Robolectric's RFCOMM socket shadow. Device bytes go in through
 * the socket's input feeder, and everything the connection sends is read from its output sink.
 * connect checks the 18-byte start sequence. After that each test reads only the bytes its own
 * calls add, since sent consumes what it returns. Handler messages and listener events are
 * collected for the assertions, and destroy runs after every test.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The classic Bluetooth job: BluetoothConnection over an RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RealSleepClock.class)
public class BluetoothConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final TestSupport.Messages handler = new TestSupport.Messages();
    private final TestSupport.Events events = new TestSupport.Events();
    private final BluetoothConnection connection =
            new BluetoothConnection(RuntimeEnvironment.getApplication(), new SerialPort(handler, null, null), ADDRESS, events);
    private BluetoothSocket socket;

    @Before
    public void socket() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The device hands every caller the same socket, the one that the connection opens.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * The device, whose RFCOMM socket can't be made once noSocket is set, as with Bluetooth off.
     */
    @Implements(BluetoothDevice.class)
    public static class SocketlessDevice extends ShadowBluetoothDevice {
        static boolean noSocket;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (noSocket) {
                throw new IOException("Bluetooth is off");
            }
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @After
    public void destroy() {
        connection.destroy();
    }

    private byte[] sent(int count) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Waits until at least count bytes are waiting, then reads exactly that many, so later
        // calls see only later bytes; an IOException in the lambda becomes an AssertionError since
        // the check cannot throw checked exceptions.
        TestSupport.await(count + " bytes sent", () -> {
            try {
                return sink.available() >= count;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[] bytes = new byte[count];
        assertEquals(count, sink.read(bytes));
        return bytes;
    }

    private void connect() throws IOException {
        connection.connect();
        handler.await(SerialPort.MSG_START, 1);
        assertEquals(1, events.count("OnBluConnectStart"));
        assertEquals(1, events.count("OnBluConnectSuccess"));
        // Eighteen bytes: four two-byte commands, then 0xBF, eight code bytes and a check byte.
        byte[] start = sent(18);
        assertArrayEquals(new byte[]{(byte) 0x90, 0, (byte) 0x90, 0, (byte) 0x80, 0, (byte) 0x90, 0x07, (byte) 0xBF},
                Arrays.copyOf(start, 9));
        int sum = 0;
        // The check byte is the low seven bits of the sum of bytes 8 to 16, the 0xBF and the code;
        // a sum of 0x2A0 would need 0x20.
        for (int i = 8; i < 17; i++) {
            sum += start[i] & 0xFF;
        }
        assertEquals(sum & 0x7F, start[17]);
    }

    @Test
    public void connectsDecodesInterpolatesAndEnds() throws IOException {
        connect();
        connection.setEcgEnabled(true);
        // Payload before the first header is skipped; the battery packet, followed by a payload
        // byte, is dropped and the reader finds the frame after it.
        shadowOf(socket).getInputStreamFeeder().write(TestSupport.join(new byte[]{0x01, 0x02},
                TestSupport.ecgFrame(100, 2048, 2048, 2048, 2048, 2048, 2048, 2048),
                TestSupport.ecgFrame(500, 2048, 2048, 2048, 2048, 2048, 2048, 2048),
                new byte[]{(byte) 0xB2, 0x05, 0x01},
                TestSupport.ecgFrame(900, 2048, 2048, 2048, 2048, 2048, 2048, 2048),
                new byte[]{(byte) 0xF5}));
        // Three frames between each two real ones, at quarters of the way.
        for (int k = 0; k < 9; k++) {
            // First samples 100, 500 and 900 become 100 to 900 in steps of 100, so frame k starts
            // at 100 + 100k.
            assertEquals(100 + 100 * k, handler.awaitFrame(0xA0, k)[0]);
        }
        assertTrue(handler.all(0xB2).isEmpty());

        connection.destroy();
        // Destroy sends 0x90 0 and then ends the session.
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, sent(2));
        handler.await(SerialPort.MSG_END, 1);
    }

    @Test
    public void commandsWriteTheirBytes() throws IOException {
        connect();
        connection.sendControl((byte) 1, (byte) 2);
        connection.sendHandshake();
        connection.sendStopCommand();
        connection.sendStartCommand();
        connection.sendQuery();
        connection.sendResetCommand();
        connection.sendCalibration();
        connection.sendLeadConfig();
        connection.sendChannel(5);
        // Forty-one bytes in call order, 5 + 4 + 5 + 5 + 2 + 8 + 8 + 2 + 2, with nothing between
        // commands; the 18 start bytes were already consumed by connect.
        assertArrayEquals(new byte[]{(byte) 0x86, 1, 2, 0, 0, (byte) 0x8A, 0x55, 0, 0,
                (byte) 0x8B, 0, 0, 0, 0, (byte) 0x8B, 1, 0, 0, 0, (byte) 0x80, 0,
                (byte) 0xC2, 0, 0, 0, 0, 0, 0, 0, (byte) 0xC3, 0, 0, 0, 0, 0, 0, 0,
                (byte) 0x81, 0x04, (byte) 0x85, 0x01}, sent(41));
    }

    @Test
    public void aFailedConnectIsReported() throws IOException {
        // Robolectric's socket fails to connect once it is closed.
        socket.close();
        // The attempt fails, so the listener hears a failure and the session still ends, while
        // success is never reported.
        connection.connect();
        events.await("OnBluConnectFaild");
        handler.await(SerialPort.MSG_END, 1);
        assertEquals(0, events.count("OnBluConnectSuccess"));
    }

    @Test
    @Config(shadows = SocketlessDevice.class)
    public void aSocketThatCannotBeMadeIsReported() {
        // Set before connect so making the socket throws; that too must report a failed connect.
        SocketlessDevice.noSocket = true;
        connection.connect();
        events.await("OnBluConnectFaild");
    }

    @Test
    public void destroyWhileConnectingCancelsTheAttempt() {
        // Connect blocks until released, leaving time to destroy mid-attempt; waiting for
        // isConnected marks that the attempt has started.
        shadowOf(socket).blockConnect();
        connection.connect();
        TestSupport.await("the connect to start", socket::isConnected);
        connection.destroy();
        // Once released, the attempt must end quietly: ConnectThread finishes and neither success
        // nor failure is reported.
        shadowOf(socket).unblockConnect();
        TestSupport.awaitEnd("ConnectThread");
        assertEquals(0, events.count("OnBluConnectSuccess"));
        assertEquals(0, events.count("OnBluConnectFaild"));
    }

    @Test
    public void aDroppedLinkIsClosedOnDestroy() throws IOException {
        connect();
        // Closing the sink makes the next write fail; the interruption is asserted straight after
        // sendHandshake, with no wait.
        shadowOf(socket).getOutputStreamSink().close();
        connection.sendHandshake();
        assertEquals(1, events.count("OnBluConnectionInterrupted"));
        // Destroy must still close a socket whose link already failed.
        connection.destroy();
        assertFalse(socket.isConnected());
    }
}
