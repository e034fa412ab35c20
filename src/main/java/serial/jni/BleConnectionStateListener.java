package serial.jni;

/**
 * Told by BleConnection how its Bluetooth LE link goes; the app implements it.
 */
public interface BleConnectionStateListener {
	void onBleConnectStart();

	void onBleConnectSuccess();

	void onBleConnectFailed();

	void onBleDiscoverServicesFailed();

	void onBleNotifySuccess();

	void onBleNotifyFailed();

	void onBleConnectionInterrupted();
}
