/*
 * Stand-in for the USB serial driver package that UsbSerialConnection2 imports, which no registry
 * serves. It knows one bridge, the Silicon Labs CP210x, and only the members that its callers use.
 */
package contec.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The UART of a CP210x bridge: bytes go out on the bulk OUT endpoint and come in on the bulk IN
 * endpoint; baud rate and line control are set with the vendor requests of the chip maker's
 * interface specification.
 */
public class UsbSerialPort {
    private static final int REQUEST_TYPE_VENDOR_TO_INTERFACE = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BAUDRATE = 0x1E;
    private static final int UART_ENABLE = 0x0001;
    private static final int UART_DISABLE = 0x0000;
    private static final int TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /**
     * Claims the interface, finds its bulk endpoints and enables the UART.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim the interface");
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }
        this.connection = connection;
        readRequest = new UsbRequest();
        if (readEndpoint == null || writeEndpoint == null || !readRequest.initialize(connection, readEndpoint)) {
            close();
            throw new IOException("No bulk endpoints");
        }
        control(IFC_ENABLE, UART_ENABLE, null);
    }

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * @param stopBits 1 or 2
     * @param parity   0 none, 1 odd, 2 even, 3 mark, 4 space
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] rate = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
        control(SET_BAUDRATE, 0, rate);
        // Stop bit codes: 0 for one, 2 for two.
        control(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | (stopBits == 2 ? 2 : 0), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            throw new IOException("Port is not open");
        }
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(REQUEST_TYPE_VENDOR_TO_INTERFACE, request, value,
                usbInterface.getId(), data, length, TIMEOUT_MS) < 0) {
            throw new IOException("Control request " + request + " failed");
        }
    }

    /**
     * Sends the first length bytes of data.
     */
    public void write(byte[] data, int length) throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            throw new IOException("Port is not open");
        }
        if (connection.bulkTransfer(writeEndpoint, data, length, TIMEOUT_MS) < 0) {
            throw new IOException("Write failed");
        }
    }

    /**
     * Waits for the next bulk IN transfer.
     *
     * @return the bytes read, or null when the connection is gone
     */
    public byte[] read() throws IOException {
        UsbDeviceConnection connection = this.connection;
        UsbRequest request = readRequest;
        if (connection == null || request == null) {
            throw new IOException("Port is not open");
        }
        ByteBuffer buffer = ByteBuffer.allocate(readEndpoint.getMaxPacketSize());
        if (!request.queue(buffer) || connection.requestWait() != request) {
            return null;
        }
        byte[] data = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, data, 0, data.length);
        return data;
    }

    /**
     * Disables the UART and gives the interface and the connection back.
     */
    public void close() throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            return;
        }
        try {
            control(IFC_ENABLE, UART_DISABLE, null);
        } finally {
            this.connection = null;
            readRequest.close();
            readRequest = null;
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
