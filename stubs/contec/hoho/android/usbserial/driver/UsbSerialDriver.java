/*
 * Stand-in for the USB serial driver package that UsbSerialConnection2 imports, which no registry
 * serves. It knows one bridge, the Silicon Labs CP210x, and only the members that its callers use.
 */
package contec.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * The driver of one CP210x bridge, which has one port.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort(device));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
