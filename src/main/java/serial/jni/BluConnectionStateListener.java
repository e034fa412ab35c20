package serial.jni;

/**
 * Told by BluetoothConnection how its classic Bluetooth link goes; the app implements it.
 */
public interface BluConnectionStateListener {
    void OnBluConnectStart();

    void OnBluConnectSuccess();

    void OnBluConnectFaild();

    void OnBluConnectionInterrupted();
}
