/*
 * Drives BleConnection against Robolectric's shadow GATT. startConnect swaps in a callback wrapper
 * that records every characteristic write. connect runs the whole setup and checks the two start
 * writes, and deviceNotifies pushes device bytes straight into the saved callback. The handler and
 * events fields collect the SerialPort messages and listener calls that each test asserts, and
 * destroy runs after every test so no link outlives it.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import serial.jni.ble.BleUuids;

/**
 * The Bluetooth LE job: BleConnection with the device's 0xFFF0 service.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private final TestSupport.Messages handler = new TestSupport.Messages();
    private final TestSupport.Events events = new TestSupport.Events();
    private final BluetoothDevice device;
    private final BleConnection connection;
    /**
     * Shared by every service built here, so deviceNotifies sets the value of the same object that
     * startConnect allows notification on.
     */
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.getNotifyUuid(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    /**
     * Holds a copy of each characteristic value written, in order; connect clears it once its two
     * start writes are checked.
     */
    private final List<byte[]> writes = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    public BleConnectionTest() {
        // Granted before the device and connection are made, so the Bluetooth calls that follow
        // run with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        connection = new BleConnection(RuntimeEnvironment.getApplication(), new SerialPort(handler, null, null), device, events);
    }

    @After
    public void destroy() {
        connection.destroy();
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic notify) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The client configuration descriptor gives the connection somewhere to write when it
        // switches on notification.
        notify.addDescriptor(new BluetoothGattDescriptor(BleUuids.clientConfigDescriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.getWriteUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /**
     * Starts connecting; the device then offers the service, or nothing with null, and every
     * characteristic write reaching it is kept.
     */
    private ShadowBluetoothGatt startConnect(UUID serviceUuid) {
        connection.startConnect();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The latest GATT is taken, since a later startConnect adds another to the device's list,
        // as the reconnect check counts.
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        callback = shadow.getGattCallback();
        // The wrapper forwards to the connection's own callback but copies each written value
        // first; onCharacteristicChanged is not wrapped, so deviceNotifies calls the saved
        // callback directly.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                callback.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Cloned so a later write to the same characteristic cannot change what was kept.
                writes.add(characteristic.getValue().clone());
                callback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        if (serviceUuid != null) {
            shadow.addDiscoverableService(service(serviceUuid, notify));
            shadow.allowCharacteristicNotification(notify);
        }
        return shadow;
    }

    private void connect() {
        startConnect(BleUuids.getServiceUuid()).notifyConnection(ADDRESS);
        // The order is exact: start, success, then notify success, with nothing in between.
        assertEquals(Arrays.asList("onBleConnectStart", "onBleConnectSuccess", "onBleNotifySuccess"), events.events);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x07}, writes.get(0));
        // The second write is ten bytes: 0xBF, eight code bytes, and a check byte that is the low
        // seven bits of the sum of the first nine; a sum of 0x1C5, for example, needs 0x45.
        byte[] code = writes.get(1);
        assertEquals((byte) 0xBF, code[0]);
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += code[i] & 0xFF;
        }
        assertEquals(sum & 0x7F, code[9]);
        handler.await(SerialPort.MSG_START, 1);
        // Cleared so each test indexes its own writes from 0.
        writes.clear();
    }

    private void deviceNotifies(byte[]... parts) {
        // Parts are joined into one notification, so several packets and stray bytes arrive in a
        // single value.
        notify.setValue(TestSupport.join(parts));
        callback.onCharacteristicChanged(gatt, notify);
    }

    @Test
    public void connectsDecodesInterpolatesAndReconnects() {
        connect();
        connection.setGathering(true);
        // The leading 0x01 comes before any header, and the 0xB2 packet carries an extra byte
        // after its one data byte.
        deviceNotifies(new byte[]{0x01},
                TestSupport.ecgFrame(100, 2048, 2048, 2048, 2048, 2048, 2048, 2048),
                TestSupport.ecgFrame(500, 2048, 2048, 2048, 2048, 2048, 2048, 2048),
                new byte[]{(byte) 0xB2, 0x05, 0x01},
                TestSupport.ecgFrame(900, 2048, 2048, 2048, 2048, 2048, 2048, 2048),
                new byte[]{(byte) 0xCF, 1, 2, 3, 4, 5, 6, 7, 8, 0, (byte) 0xF5});
        // First samples 100, 500 and 900 become nine frames rising by 100, three in each gap: k =
        // 0 gives 100, k = 4 gives 500, k = 8 gives 900.
        for (int k = 0; k < 9; k++) {
            assertEquals(100 + 100 * k, handler.awaitFrame(0xA0, k)[0]);
        }
        // The eight bytes after the 0xCF header come back as one 0xCF message.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, (byte[]) handler.await(0xCF, 1).get(0).obj);
        // The 0xB2 packet with its extra byte never reaches the handler.
        assertTrue(handler.all(0xB2).isEmpty());

        connection.destroy();
        // Destroy writes 0x90 0x00 and ends the session; starting the same connection again must
        // then open a second GATT.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, writes.get(0));
        handler.await(SerialPort.MSG_END, 1);
        connection.startConnect();
        assertEquals(2, events.count("onBleConnectStart"));
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void commandsWriteTheirBytes() {
        connect();
        connection.sendTwoByteCommand((byte) 1, (byte) 2);
        connection.sendNibpConfirm();
        connection.sendStopCommand();
        connection.sendStartCommand();
        connection.requestVersion();
        connection.requestChipId();
        connection.requestGrantCode();
        connection.requestParams();
        connection.sendModeCommand((byte) 3);
        connection.sendOptionCommand(5);
        // Each command is one characteristic write, in call order; sendModeCommand(3) puts 3 after
        // 0x8C, while sendOptionCommand(5) writes 0x85 0x01.
        byte[][] expected = {{(byte) 0x86, 1, 2, 0, 0}, {(byte) 0x8A, 0x55, 0, 0}, {(byte) 0x8B, 0, 0, 0, 0},
                {(byte) 0x8B, 1, 0, 0, 0}, {(byte) 0x80, 0}, {(byte) 0xC2, 0, 0, 0, 0, 0, 0, 0},
                {(byte) 0xC3, 0, 0, 0, 0, 0, 0, 0}, {(byte) 0x81, 0x04}, {(byte) 0x8C, 3, 0, 0, 0}, {(byte) 0x85, 0x01}};
        assertEquals(expected.length, writes.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], writes.get(i));
        }
    }

    @Test
    public void aDeviceWithoutTheServiceIsReported() {
        // A random service UUID means discovery finds nothing the connection looks for.
        startConnect(UUID.randomUUID()).notifyConnection(ADDRESS);
        assertEquals(1, events.count("onBleDiscoverServicesFailed"));
        assertEquals(0, events.count("onBleNotifySuccess"));
    }

    @Test
    public void dropsAreReportedByHowFarSetupGot() {
        // With no service offered, connecting and then dropping counts as a failed connect, not an
        // interruption.
        ShadowBluetoothGatt shadow = startConnect(null);
        shadow.notifyConnection(ADDRESS);
        shadow.notifyDisconnection(ADDRESS);
        assertEquals(1, events.count("onBleConnectFailed"));

        // Cleared because connect asserts the whole event list.
        events.events.clear();
        connect();
        // By now the first GATT is closed.
        assertTrue(shadow.isClosed());
        // Dropping the link after notification is on reports an interruption, and PacketReader
        // must then end.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(1, events.count("onBleConnectionInterrupted"));
        TestSupport.awaitEnd("PacketReader");
    }

    @Test
    public void destroyWhileConnectingClosesTheLink() {
        ShadowBluetoothGatt shadow = startConnect(BleUuids.getServiceUuid());
        // Destroyed before any connection event arrives; the GATT still has to be closed.
        connection.destroy();
        assertTrue(shadow.isClosed());
    }

    @Test
    public void halvesRoundAwayFromZero() {
        // -2.5 gives -3, where Math.round would give -2, so halves go away from zero on both
        // sides.
        assertEquals(3, connection.roundHalfUp(2.5f));
        assertEquals(2, connection.roundHalfUp(2.34f));
        assertEquals(-3, connection.roundHalfUp(-2.5f));
        assertEquals(0, connection.roundHalfUp(0f));
    }
}
