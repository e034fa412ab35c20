/*
 * Stand-in for the USB serial driver package that UsbSerialConnection2 imports, which no registry
 * serves. It knows one bridge, the Silicon Labs CP210x, and only the members that its callers use.
 */
package contec.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the drivers for attached USB serial bridges.
 */
public class UsbSerialProber {
    private static final int SILICON_LABS_VENDOR_ID = 0x10C4;

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * @return a driver for a CP210x bridge, null for any other device
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device.getVendorId() != SILICON_LABS_VENDOR_ID) {
            return null;
        }
        return new UsbSerialDriver(device);
    }

    /**
     * @return a driver for each attached device that probeDevice takes
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}
