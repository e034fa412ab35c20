package serial.jni;

import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: an app's Handler and listener that record what they get, ECG frames
 * packed as the device sends them, and USB devices for Robolectric's USB shadows.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.yield();
        }
    }

    /**
     * Waits until no thread of the named class is alive.
     */
    static void awaitEnd(String threadClass) {
        await(threadClass + " to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals(threadClass)));
    }

    /**
     * SystemClock.sleep as on a device: the caller waits. Robolectric only moves its clock on,
     * which lets a loop paced by sleeps run flat out.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The app's Handler: keeps every message that SerialPort or a renderer sends, from any thread.
     */
    static class Messages extends Handler {
        private final List<Message> messages = new ArrayList<>();

        Messages() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            synchronized (messages) {
                messages.add(Message.obtain(msg));
            }
            return true;
        }

        List<Message> all(int what) {
            List<Message> found = new ArrayList<>();
            synchronized (messages) {
                for (Message m : messages) {
                    if (m.what == what) {
                        found.add(m);
                    }
                }
            }
            return found;
        }

        List<Message> await(int what, int count) {
            TestSupport.await(count + " messages " + what, () -> all(what).size() >= count);
            return all(what);
        }

        short[] awaitFrame(int what, int index) {
            return (short[]) await(what, index + 1).get(index).obj;
        }
    }

    /**
     * The app's connection listener: keeps the name of each call, with its code where it has one.
     */
    static class Events implements BleConnectionStateListener, BluConnectionStateListener, USBConnectionStateListener {
        final List<String> events = new ArrayList<>();

        private synchronized void add(String event) {
            events.add(event);
        }

        synchronized int count(String event) {
            int n = 0;
            for (String e : events) {
                if (e.equals(event)) {
                    n++;
                }
            }
            return n;
        }

        void await(String event) {
            TestSupport.await(event, () -> count(event) > 0);
        }

        @Override public void onBleConnectStart() { add("onBleConnectStart"); }
        @Override public void onBleConnectSuccess() { add("onBleConnectSuccess"); }
        @Override public void onBleConnectFailed() { add("onBleConnectFailed"); }
        @Override public void onBleDiscoverServicesFailed() { add("onBleDiscoverServicesFailed"); }
        @Override public void onBleNotifySuccess() { add("onBleNotifySuccess"); }
        @Override public void onBleNotifyFailed() { add("onBleNotifyFailed"); }
        @Override public void onBleConnectionInterrupted() { add("onBleConnectionInterrupted"); }
        @Override public void OnBluConnectStart() { add("OnBluConnectStart"); }
        @Override public void OnBluConnectSuccess() { add("OnBluConnectSuccess"); }
        @Override public void OnBluConnectFaild() { add("OnBluConnectFaild"); }
        @Override public void OnBluConnectionInterrupted() { add("OnBluConnectionInterrupted"); }
        @Override public void OnUSBConnectStart() { add("OnUSBConnectStart"); }
        @Override public void OnUSBConnectSuccess() { add("OnUSBConnectSuccess"); }
        @Override public void OnUSBConnectFaild() { add("OnUSBConnectFaild"); }
        @Override public void OnUSBConnectionError(int code) { add("OnUSBConnectionError " + code); }
    }

    /**
     * Samples in pairs as three data bytes: high nibbles first, then the two low bytes.
     */
    static byte[] dataBytes(int... samples) {
        byte[] data = new byte[samples.length / 2 * 3];
        for (int i = 0; i < samples.length / 2; i++) {
            data[3 * i] = (byte) (((samples[2 * i] >> 4) & 0xF0) | ((samples[2 * i + 1] >> 8) & 0x0F));
            data[3 * i + 1] = (byte) samples[2 * i];
            data[3 * i + 2] = (byte) samples[2 * i + 1];
        }
        return data;
    }

    /**
     * A frame as the device sends it: header, the top bits of the data bytes seven to a byte,
     * then the data bytes with their top bit cleared.
     */
    static byte[] packedFrame(int header, int topBytes, int... samples) {
        byte[] data = dataBytes(samples);
        byte[] frame = new byte[1 + topBytes + data.length];
        frame[0] = (byte) header;
        for (int d = 0; d < data.length; d++) {
            if (data[d] < 0) {
                frame[1 + d / 7] |= (byte) (1 << (d % 7));
            }
            frame[1 + topBytes + d] = (byte) (data[d] & 0x7F);
        }
        return frame;
    }

    /**
     * An 8-channel 0xA0 frame of I, II, V1..V6.
     */
    static byte[] ecgFrame(int... samples) {
        return packedFrame(0xA0, 2, samples);
    }

    static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    static UsbDevice usbDevice(int vendorId, String manufacturer, String product, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0001, 0, 0, 0, manufacturer, product,
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * The system's UsbManager, which, as on a device, opens only what the app has permission for,
     * and whose connections keep each bulk transfer they send. failWrites makes each send fail;
     * timeOut makes the next read time out after its data came in.
     */
    static class RecordingUsbManager extends UsbManager {
        final List<byte[]> sent = new ArrayList<>();
        volatile UsbDeviceConnection openedConnection;
        volatile boolean failWrites;
        volatile boolean timeOut;

        RecordingUsbManager(Context context) {
            super(context, null);
        }

        synchronized List<byte[]> sent() {
            return new ArrayList<>(sent);
        }

        @Override
        public UsbDeviceConnection openDevice(UsbDevice device) {
            if (!hasPermission(device)) {
                return null;
            }
            openedConnection = new UsbDeviceConnection(device) {
                @Override
                public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                    if (failWrites) {
                        return -1;
                    }
                    synchronized (RecordingUsbManager.this) {
                        sent.add(Arrays.copyOf(buffer, length));
                    }
                    return length;
                }

                @Override
                public UsbRequest requestWait(long timeout) throws TimeoutException {
                    if (timeOut) {
                        timeOut = false;
                        throw new TimeoutException();
                    }
                    return super.requestWait(timeout);
                }
            };
            return openedConnection;
        }
    }
}
