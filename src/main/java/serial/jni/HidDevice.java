package serial.jni;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * The USB HID link of UsbSerialConnection: reports go out on the first interface's OUT endpoint
 * and come in on its IN endpoint, through Android's USB host API.
 */
public class HidDevice {
    private final UsbDevice device;
    private final UsbManager manager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest request;
    /**
     * The buffer of a read that timed out; its request stays queued and the next read waits for it.
     */
    private ByteBuffer pending;

    public HidDevice(UsbDevice device, UsbManager manager) {
        this.device = device;
        this.manager = manager;
    }

    /**
     * Opens the device, claims its first interface and finds that interface's IN and OUT
     * endpoints; false when any of that fails, for example without permission.
     */
    public boolean open() {
        connection = manager.openDevice(device);
        if (connection == null) {
            return false;
        }
        usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            close();
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        request = new UsbRequest();
        if (inEndpoint == null || outEndpoint == null || !request.initialize(connection, inEndpoint)) {
            close();
            return false;
        }
        return true;
    }

    /**
     * @return the count of bytes sent
     */
    public int write(byte[] data, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("HID device is not open");
        }
        int sent = connection.bulkTransfer(outEndpoint, data, data.length, timeout);
        if (sent < 0) {
            throw new IOException("HID write failed");
        }
        return sent;
    }

    /**
     * Reads one report into buffer.
     *
     * @return the count of bytes read, 0 when nothing came within the timeout
     */
    public int read(byte[] buffer, int timeout) throws IOException {
        // Copies, as close() may run on another thread meanwhile.
        UsbDeviceConnection connection = this.connection;
        UsbRequest request = this.request;
        if (connection == null || request == null) {
            throw new IOException("HID device is not open");
        }
        if (pending == null) {
            pending = ByteBuffer.wrap(buffer);
            if (!request.queue(pending)) {
                pending = null;
                throw new IOException("HID read failed");
            }
        }
        try {
            if (connection.requestWait(timeout) != request) {
                pending = null;
                throw new IOException("HID read failed");
            }
        } catch (TimeoutException e) {
            return 0;
        }
        int count = pending.position();
        System.arraycopy(pending.array(), 0, buffer, 0, count);
        pending = null;
        return count;
    }

    /**
     * Releases the interface and closes the connection; a second call does nothing.
     */
    public void close() {
        if (connection == null) {
            return;
        }
        if (request != null) {
            request.close();
            request = null;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        pending = null;
    }
}
