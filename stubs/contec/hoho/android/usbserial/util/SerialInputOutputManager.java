/*
 * Stand-in for the USB serial driver package that UsbSerialConnection2 imports, which no registry
 * serves. It knows one bridge, the Silicon Labs CP210x, and only the members that its callers use.
 */
package contec.hoho.android.usbserial.util;

import contec.hoho.android.usbserial.driver.UsbSerialPort;

/**
 * Reads a port until stop() and hands each non-empty read to the listener.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);

        /**
         * The connection went away under the reader.
         */
        void onDisconnect();
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) {
                byte[] data = port.read();
                if (data == null) {
                    if (running) {
                        listener.onDisconnect();
                    }
                    return;
                }
                if (data.length > 0) {
                    listener.onNewData(data);
                }
            }
        } catch (Exception e) {
            if (running) {
                listener.onRunError(e);
            }
        }
    }
}
