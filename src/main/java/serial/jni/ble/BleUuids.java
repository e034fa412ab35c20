/*
 * Holds fixed GATT identifiers as shared static constants. The standard 16-bit services and the
 * client configuration descriptor are written out on the Bluetooth base UUID. There are also three
 * 128-bit serial service identifiers, and a service, notify and write trio that each getter parses
 * again from its string on every call.
 */
package serial.jni.ble;

import java.util.UUID;

/**
 * Constants and convenient methods for GATT and Service UUID's.
 */
public class BleUuids {
    /**
     * Public, static and not final, so every caller in the process reads and writes this one
     * shared value; nothing in this class assigns it.
     */
    public static String address = "";
 
    public static final UUID genericAccessService = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    public static final UUID genericAttributeService = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    public static final UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
 

    public static final UUID serialService1 = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID serialService2 = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    public static final UUID serialService3 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    private static final String serviceUuidString = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String notifyUuidString = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String writeUuidString = "0000fff2-0000-1000-8000-00805f9b34fb";

    public static UUID getWriteUuid(){
        return UUID.fromString(writeUuidString);
    }

    public static UUID getNotifyUuid(){
        return UUID.fromString(notifyUuidString);
    }

    public static UUID getServiceUuid(){
        return UUID.fromString(serviceUuidString);
    }
}
