package serial.jni;

/**
 * Told by UsbSerialConnection and UsbSerialConnection2 how their USB link goes; the app
 * implements it.
 */
public interface USBConnectionStateListener {
    void OnUSBConnectStart();

    void OnUSBConnectSuccess();

    void OnUSBConnectFaild();

    /**
     * @param code 0 run error or failed start command, 1 access denied, 2 setup I/O error,
     *             3 device gone or empty read, 4 device could not be opened
     */
    void OnUSBConnectionError(int code);
}
