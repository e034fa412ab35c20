/*
 * Manages a Bluetooth LE link to one device and turns the bytes it notifies into calls on a
 * SerialPort. startConnect opens the GATT connection. The callback then discovers the service and
 * enables notifications on its notify characteristic by writing that characteristic's
 * configuration descriptor. Once that write succeeds, it marks the link connected, sends the
 * gather command, starts a PacketReader thread and calls BGStart. Notified bytes go into a shared
 * queue; the reader drains it, splits it into packets by header byte and hands each packet to the
 * matching SerialPort depackage method, optionally upsampling ECG frames. A one-shot timer guards
 * the discovery and descriptor steps, and destroy tears the link down so startConnect can run
 * again.
 */
package serial.jni;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import serial.jni.ble.BleUuids;
import serial.jni.ble.ByteUtils;

public class BleConnection {
	private final String logTag = "BleConnect";

	private BluetoothGatt gatt;

	/**
	 * Both are looked up in onServicesDiscovered and stay null until then, so every write before
	 * discovery is silently dropped.
	 */
	private BluetoothGattCharacteristic  writeChar, notifyChar;

	private BluetoothDevice device;

	/**
	 * When true, the reader inserts three interpolated ECG frames between each pair of real ones
	 * before handing them on; set through setGathering.
	 */
	private boolean gathering = false;

	private Context context;

	/**
	 * Passed to serialPort.BGStart once notifications are enabled, so setStartMode must be called
	 * before that point to take effect.
	 */
	private int startMode = 0;

	/**
	 * Holds BluetoothProfile state constants. It goes CONNECTING in startConnect and reaches
	 * CONNECTED (2) only in onDescriptorWrite after notifications are enabled, not when the link
	 * itself comes up. The reader loop and the disconnect handler both rely on this.
	 */
	private volatile int connectionState;

	private boolean debugLog = false;

	private final int timeoutMillis = 5000;

	private final int discoverFailType = 1;

	private final int connectFailType = 2;

	private BluetoothGattService gattService;

	/**
	 * destroyable makes destroy tear down at most once per startConnect, which sets it back to
	 * true.
	 */
	private boolean initialized, destroyable, reconnectable;

	private BleConnectionStateListener listener;

	private SerialPort serialPort;

	private PacketReader readerThread = null;

	/**
	 * Filled by the GATT callback thread in onCharacteristicChanged and drained by PacketReader.
	 * It is recreated in each startConnect and set to null in destroy, after which incoming bytes
	 * are dropped.
	 */
	private ConcurrentLinkedQueue<Byte> byteQueue;

	/**
	 * Read by the PacketReader loop and readBytes as their stop signal; set true just before the
	 * reader starts and false in stopSession.
	 */
	private volatile Boolean notifyEnabled;

	/**
	 * At most one pending timeout exists, because startTimeout cancels any earlier one before
	 * scheduling.
	 */
	private Timer timeoutTimer = null;

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			// Only discovery starts here; connectionState stays CONNECTING until the descriptor
			// write succeeds.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.e(logTag, "设备连接上");

				if(listener != null){
					listener.onBleConnectSuccess();
				}

				// Blocks the GATT callback thread for 500 ms before service discovery is
				// requested.
				sleepMillis(500);

				Log.e(logTag, "开始扫描服务");
				if (BleConnection.this.gatt != null) {
					BleConnection.this.gatt.discoverServices();
				}
				// If onServicesDiscovered does not arrive within timeoutMillis, the timer
				// disconnects and reports onBleDiscoverServicesFailed.
				startTimeout(discoverFailType); // 启动超时

			}
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.e(logTag, "断开");
				if(listener != null){
					// Because connectionState becomes CONNECTED only after notifications were
					// enabled, a drop after full setup is reported as an interruption and any
					// earlier drop as a connect failure.
					if(connectionState == BluetoothProfile.STATE_CONNECTED){
						listener.onBleConnectionInterrupted();
					}else {
						listener.onBleConnectFailed();
					}
				}
				// Setting this also ends the PacketReader loop, which runs only while the state is
				// CONNECTED.
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			if (debugLog) Log.e(logTag, "发送数据" + ByteUtils.toHexString(characteristic.getValue()));
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,	BluetoothGattDescriptor descriptor, int status) {
			// Only a descriptor write whose value equals ENABLE_NOTIFICATION_VALUE counts as
			// success; the values are compared through their hex strings because they are arrays.
			if(status== BluetoothGatt.GATT_SUCCESS){
				// requestConnectionPriority exists only from API 21 (Lollipop), hence the version
				// check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
				}
				if(ByteUtils.toHexString(descriptor.getValue()).equals(ByteUtils.toHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))){
					cancelTimeout();
					Log.e(logTag, "监听成功");
					// Both this state and notifyEnabled must be set before readerThread.start, or
					// the reader's while condition fails at once and the thread exits.
					connectionState = BluetoothProfile.STATE_CONNECTED;

					if(listener != null){
						listener.onBleNotifySuccess();
					}

					startGather();//开启采集
					sendAuthCode();

					notifyEnabled = true;
					readerThread = new PacketReader(byteQueue);
					readerThread.start();
					// Runs last, after the reader thread is already draining the queue.
					serialPort.BGStart(startMode);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Clears the discovery timeout whether or not the service turns out to be present.
			cancelTimeout();

			gattService = BleConnection.this.gatt.getService(BleUuids.getServiceUuid());
			if (gattService != null) {
				writeChar = gattService.getCharacteristic(BleUuids.getWriteUuid());
				notifyChar = gattService.getCharacteristic(BleUuids.getNotifyUuid());
				// The result is ignored; whether or not the descriptor write could be issued, the
				// timeout below fires onBleConnectFailed after timeoutMillis unless
				// onDescriptorWrite cancels it first.
				enableNotification(notifyChar, true);
				startTimeout(connectFailType);
			} else {
				if(listener != null){
					listener.onBleDiscoverServicesFailed();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Runs on the GATT callback thread; the bytes are only queued here and parsed later by
			// PacketReader.
			if (debugLog) Log.e(logTag, "收到数据" + ByteUtils.toHexString(characteristic.getValue()));
			byte[] rawData = characteristic.getValue();
			for (int i = 0; i < rawData.length; i++) {
				if(byteQueue != null) {
					byteQueue.offer(rawData[i]);
				}
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e(logTag, "MTU change success = " + mtu);
			}else {
				Log.e(logTag, "MTU change fail!");
			}
		}
	};

	private byte[] ecgOnCmd = {(byte)0x90,(byte)0x00};
	private byte[] ecgOffCmd = {(byte)0x80,(byte)0x00};
	private byte[] gatherCmd = {(byte)0x90,(byte)0x07};
	private byte[] stopCmd = {(byte)0x00,(byte)0x00};
	private byte[] codeCmd = {(byte)0xBF,(byte)0x00,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0};

	/**
	 * The object starts DISCONNECTED, so the first startConnect call passes its state check.
	 */
	public BleConnection(Context context, SerialPort serialPort, BluetoothDevice device, BleConnectionStateListener listener) {
		this.context = context;

		this.device = device;

		this.serialPort = serialPort;

		this.listener = listener;

		initialized = true;

		reconnectable = true;

		destroyable = true;

		connectionState = BluetoothGatt.STATE_DISCONNECTED;
	}

	/**
	 * When the timer fires it disconnects and reports by type: discoverFailType gives
	 * onBleDiscoverServicesFailed, and any other value, such as the connectFailType passed after
	 * discovery, gives onBleConnectFailed. The task runs on the Timer's own thread.
	 */
	private void startTimeout(final int type) {
		cancelTimeout();
		if (timeoutTimer == null) {
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(gatt != null) {
						gatt.disconnect();
					}
					if (listener != null) {
						if(type == discoverFailType){
							listener.onBleDiscoverServicesFailed();
						}else {
							listener.onBleConnectFailed();
						}
					}
				}
			}, timeoutMillis);
		}
	}

	private void cancelTimeout() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * autoConnect is false, so Android attempts a direct connection. Any earlier gatt is
	 * disconnected and closed before it is replaced.
	 */
	private void connectGatt() {
		if (gatt!= null) {
			gatt.disconnect();
			gatt.close();
		}
		if(device == null){
			if(listener != null){
				listener.onBleConnectFailed();
				// Only reached when a listener exists; without one the state is left as
				// startConnect set it.
				connectionState = BluetoothGatt.STATE_DISCONNECTED;
			}
			return;
		}
		gatt = device.connectGatt(context, false, gattCallback);
	}

	/**
	 * Writes go through writeChar; the write result is ignored, unlike in writeCommand.
	 */
	private void writeData(UUID uuid, byte[] value) {
		if (value == null) {
			return;
		}

		if (writeChar != null) {
			writeChar.setValue(value);

			if (gatt != null) {
				gatt.writeCharacteristic(writeChar);
			}
		}
	}

	private void sendAuthCode() {
		sleepMillis(400);
		byte[] data = new byte[8];
		serialPort.getCode(data);
		System.arraycopy(data, 0, codeCmd, 1, 8);
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += (codeCmd[i] & 0xFF);
		}
		codeCmd[9] =(byte) (sum & 0x7F);
		sendCommand(codeCmd);
	}

	private void requestParamsDelayed() {
		sleepMillis(100);
		byte[] paramsCmd = {(byte)0x81,(byte)0x04};
		sendCommand(paramsCmd);
	}

	private void sleepMillis(int millis) {
		SystemClock.sleep(millis);
	}

	private void stopSession() {
		notifyEnabled = false;
		serialPort.BGEnd();
	}

	/**
	 * Returns silently when gatt is null; otherwise writes gatherCmd and logs whether the write
	 * could be started.
	 */
	private void startGather() {
		if (gatt == null) {
			return;
		}

		boolean isSuccess = writeCommand(gatherCmd);
		Log.e("gatherStart", " isSuccess = " + isSuccess);
	}

	/**
	 * Returns false for a null value, a missing write characteristic or a null gatt; otherwise it
	 * returns writeCharacteristic's result, which tells only whether Android accepted the write
	 * request, not whether the device received it.
	 */
	private boolean writeCommand(byte[] value) {
		if (value == null){
			return false;
		}
		if (writeChar != null) {
			writeChar.setValue(value);

			return gatt != null && gatt.writeCharacteristic(writeChar);
		}
		return false;
	}

	/**
	 * A 15-byte ECG packet as built by packSamples: header 0xA0, two bytes of collected top bits,
	 * then 12 data bytes.
	 */
	private class PackedFrame {
		public byte[] data = new byte[15];
	}

	/**
	 * Reverses packSamples. Bit j of frame[1] (j 0..6) and bit j of frame[2] (j 0..4) are shifted
	 * up to bit 7 and ORed back onto data bytes 3..14, restoring 12 full bytes. Each group of 3
	 * bytes yields two 12-bit samples: the high nibble of the first byte plus the second byte make
	 * sample 2i, and the low nibble plus the third byte make sample 2i+1. Example: bytes A1 BC 23
	 * give 0xABC and 0x123.
	 */
	private short[] unpackSamples(byte[] frame) {
		byte[] high = new byte[12];
		short[] res = new short[8];
		high[0] = (byte) ((frame[1] << 7) & 0x80);
		high[1] = (byte) ((frame[1] << 6) & 0x80);
		high[2] = (byte) ((frame[1] << 5) & 0x80);
		high[3] = (byte) ((frame[1] << 4) & 0x80);
		high[4] = (byte) ((frame[1] << 3) & 0x80);
		high[5] = (byte) ((frame[1] << 2) & 0x80);
		high[6] = (byte) ((frame[1] << 1) & 0x80);
		high[7] = (byte) ((frame[2] << 7) & 0x80);
		high[8] = (byte) ((frame[2] << 6) & 0x80);
		high[9] = (byte) ((frame[2] << 5) & 0x80);
		high[10] = (byte) ((frame[2] << 4) & 0x80);
		high[11] = (byte) ((frame[2] << 3) & 0x80);

		high[0] |= frame[3];
		high[1] |= frame[4];
		high[2] |= frame[5];
		high[3] |= frame[6];
		high[4] |= frame[7];
		high[5] |= frame[8];
		high[6] |= frame[9];
		high[7] |= frame[10];
		high[8] |= frame[11];
		high[9] |= frame[12];
		high[10] |= frame[13];
		high[11] |= frame[14];

		for (int i = 0; i < 4; i++) {
			// n is sign-extended when it comes from a byte, but the 0xF0 and 0x0F masks below keep
			// only the intended nibble.
			int n = high[3 * i];
			res[2 * i] = (short)(((((n & 0xF0) << 4) | (high[3 * i + 1] & 0xFF)) & 0xFFF));
			res[2 * i + 1] = (short)(((((n & 0x0F) << 8) | (high[3 * i + 2] & 0xFF)) & 0xFFF));
		}
		return res;
	}

	/**
	 * Produces three frames at 1/4, 2/4 and 3/4 of the way from frame0 to frame1, sample by
	 * sample. Example: 100 and 200 give 125, 150 and 175. Together with the real frame this gives
	 * four output frames per received frame. The float result is truncated by the short cast.
	 */
	private PackedFrame[] interpolateFrames(byte[] frame0, byte[] frame1) {
		int i, j, count = 3;
		PackedFrame[] frames = new PackedFrame[count];
		short[] inSamples0 = unpackSamples(frame0);
		short[] inSamples1 = unpackSamples(frame1);
		short[] outSamples = new short[8 * count];
		for (i = 0; i < count; i++) {
			for (j = 0; j < 8; j++) {
				outSamples[8*i+j] = (short)((inSamples0[j] + ((i + 1) * (inSamples1[j] - inSamples0[j]) / 4.0f)));
				//防止负数
				outSamples[8*i+j] &=  0xFFF;
			}
		}
		for (i = 0; i < count; i++) {
			frames[i] = new PackedFrame();
			short[] samples = new short[8];
			for (j = 0; j < 8; j++) {
				samples[j] = outSamples[i * 8 + j];
			}

			byte[] packed = packSamples(samples);

			for (int k = 0; k < 15; k++) {
				frames[i].data[k] = packed[k];
			}
		}

		return frames;
	}

	/**
	 * Packs 8 samples of 12 bits into a 15-byte frame with every byte after the header below 0x80,
	 * so only the header has its top bit set. Example: samples 0xABC and 0x123 become data bytes
	 * A1 BC 23. The top bits of A1 and BC set bits 0 and 1 of frame[1], and the stored bytes
	 * become 21 3C 23.
	 */
	private byte[] packSamples(short[] samples) {
		int channel;
		byte[] frame = new byte[15];
		byte[] data = new byte[12];
		frame[0] = (byte)0xA0;

		for (channel = 0; channel < 4; channel++) {
			int s0, s1;

			s0 = samples[2 * channel];
			s1 = samples[(2 * channel) + 1];

			data[3 * channel] = (byte)(((s0>> 4)&0xF0) | ((s1>> 8)&0x0F));
			data[(3 * channel) + 1] = (byte)(s0 & 0xFF);

			data[(3 * channel) + 2]= (byte)(s1 & 0xFF);
		}

		frame[1] = 0;
		for (int j = 0; j < 7; j++) {
			// Data byte j's top bit moves to bit j of frame[1]: 0x80 shifted right by 7-j.
			frame[1]|= (((data[j] & 0x80) >> (7 - j))&0xFF);
			frame[j + 3] = data[j];
		}
		frame[2] = 0;
		for (int j = 0; j < 5; j++) {
			frame[2]|= (((data[j + 7] & 0x80) >>(7 - j))&0xFF);
			frame[j + 10] = data[j + 7];
		}

		// Starts at 1 so the 0xA0 header keeps its top bit.
		for (int n = 1; n < 15; n++) {
			frame[n] &= 0x7F;
		}
		return frame;
	}

	/**
	 * Every packet begins with a header byte that has bit 7 set, and a fixed length follows from
	 * that header. A packet is accepted only if the byte right after it also has bit 7 set, and
	 * that byte is then kept as the next header. If a packet fails, scanning falls back to one
	 * byte at a time.
	 */
	private class PacketReader extends Thread {
		/**
		 * 32 bytes covers the longest read below, 19 bytes for the chip id and grant code packets.
		 */
		private byte[] buffer = new byte[32];
		private boolean frameStarted = false;
		private ConcurrentLinkedQueue<Byte> queue = null;
		private byte ecgHeader = (byte)0xA0;
		private byte leadOffHeader = (byte)0xB0;
		private byte paceHeader = (byte)0xB1;
		private byte batteryHeader= (byte)0xB2;
		private byte overloadHeader = (byte)0xB4;
		private byte calcCodeHeader = (byte)0xCF;
		private byte lostHeader = (byte)0xB5;
		private byte nibpStateHeader = (byte)0xF6;
		private byte nibpResultHeader = (byte)0xA8;
		private byte spo2Header = (byte)0xA9;
		private byte nibpCuffHeader = (byte)0xA7;
		private byte spo2ConnectHeader = (byte)0xE5;
		private byte stepResetHeader = (byte)0xFB;
		private byte paramsHeader = (byte)0xF1;
		private byte stepDataHeader = (byte)0xAA;
		private byte sensorHeader = (byte)0xAB;
		private byte softwareVersionHeader = (byte)0xF0;
		private byte engineeringHeader = (byte)0xD0;
		private byte chipIdHeader = (byte)0xD2;
		private byte grantCodeHeader = (byte)0xD3;
		private byte resetHeader = (byte)0xF5;
		private byte versionRequestHeader = (byte)0xEE;
		private byte pulseWaveHeader = (byte)0xAC;
		private byte pulseWaveCommandHeader = (byte)0xFC;

		/**
		 * Previous real ECG packet (15 bytes, without the next header), used as the start point
		 * for interpolation.
		 */
		private byte[] frame = new byte[15];
		private boolean firstFrame = true;
		
		public PacketReader(ConcurrentLinkedQueue<Byte> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {
			firstFrame = true;
			// Ends when stopSession clears notifyEnabled or when the state leaves CONNECTED, for
			// example on disconnect or destroy. interrupt() alone does not stop it.
			while (notifyEnabled && connectionState == BluetoothProfile.STATE_CONNECTED) {
				if (!frameStarted) {
					readBytes(buffer, 0, 1);
					// A byte below 0x80 can only be payload, so it is skipped until a header byte
					// shows up.
					if ((buffer[0] & 0xF0) < 0x80) {
						continue;
					}
				}
				// On a continue below, buffer[0] already holds the next header taken from the end
				// of the last packet, so the single-byte read above is skipped.
				frameStarted = true;
				if ((buffer[0] & 0xff) == (ecgHeader & 0xff)) {
					readBytes(buffer, 1, 16 - 1);
					// Reads 15 more bytes: 14 of packet and, in buffer[15], the next header. If
					// that byte is not a header, the depackage call is skipped by the
					// short-circuit and the frame is dropped.
					if ((buffer[15] & 0xff) < 0x80  ||	serialPort.BGPreEcgDepackage(buffer) == 0) {
						if (debugLog) Log.e(logTag, "心电" + ByteUtils.toHexString(buffer));
					} else {
						if (gathering) {
							if (!firstFrame) {
								// 在上一帧与当前帧之间插入三帧
								PackedFrame[] frames = interpolateFrames(frame, buffer);
								for (int i = 0; i < 3; i++) {
									serialPort.BGPreEcgDepackage(frames[i].data);
									serialPort.BGDataAdd();
								}
							}

							// Copies only 15 bytes, leaving out buffer[15], the next packet's
							// header.
							System.arraycopy(buffer, 0, frame, 0, frame.length);
							firstFrame = false;

							// Loads the real frame again, because the interpolation calls replaced
							// the last frame handed to BGPreEcgDepackage; BGDataAdd below then
							// adds the real one.
							serialPort.BGPreEcgDepackage(buffer);
						}

						serialPort.BGDataAdd();
						buffer[0] = buffer[15];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (leadOffHeader & 0xff)) {
					readBytes(buffer, 1, 4 - 1);
					if ((buffer[3] & 0xff) < 0x80 || serialPort.BGLeadDepackage(buffer) == 0) {
						if (debugLog) Log.e(logTag, "导联脱落" + ByteUtils.toHexString(buffer));
					} else{
						buffer[0] = buffer[3];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (overloadHeader & 0xff)) {
					readBytes(buffer, 1, 4 - 1);
					if ((buffer[3] & 0xff) < 0x80 || serialPort.BGOverloadDepackage(buffer) == 0) {
					} else{
						buffer[0] = buffer[3];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (paceHeader & 0xff)) {
					readBytes(buffer, 1, 3 - 1);
					if ((buffer[2] & 0xff) < 0x80 || serialPort.BGPaceDepackage(buffer) == 0) {
						if (debugLog) Log.e(logTag, "起搏" + ByteUtils.toHexString(buffer));
					} else {
						buffer[0] = buffer[2];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (versionRequestHeader & 0xff)) {
					readBytes(buffer, 1, 3 - 1);
					// Only a version request whose second byte is 0x10 triggers a reply; it is
					// sent from this reader thread after a 200 ms pause.
					if ((buffer[2] & 0xff) >= 0x80 && buffer[1] == (byte)0x10) {
						sleepMillis(200);
						requestVersion();
						buffer[0] = buffer[2];
						continue;
					}
				} else if (buffer[0] == batteryHeader) {
					readBytes(buffer, 1, 3 - 1);
					if ((buffer[2] & 0xff) < 0x80 || serialPort.BGBatteryDepackage(buffer) == 0) {
						if (debugLog) Log.e(logTag, "电量" + ByteUtils.toHexString(buffer));
					} else{
						buffer[0] = buffer[2];
						continue;
					}
				} else if (buffer[0] == calcCodeHeader) {
					readBytes(buffer, 1, 11 - 1);
					// The 8 payload bytes are cut to 7 bits each before being passed to calcCode,
					// matching the rule that payload bytes stay below 0x80.
					if ((buffer[10] & 0xff) >= 0x80) {
						byte[] res = new byte[8];
						System.arraycopy(buffer, 1, res, 0, 8);
						Log.e(logTag, "Res " +
								Integer.toHexString(res[0]) + Integer.toHexString(res[1]) +
								Integer.toHexString(res[2]) + Integer.toHexString(res[3]) +
								Integer.toHexString(res[4]) + Integer.toHexString(res[5]) +
								Integer.toHexString(res[6]) + Integer.toHexString(res[7])
						);
						for (int i = 0; i < 8; i++) {
							res[i] &= 0x7F;
						}
						serialPort.calcCode(res);
						buffer[0] = buffer[10];
						continue;
					}
				} else if (buffer[0] == lostHeader) {
					readBytes(buffer, 1, 8 - 1);
					if ((buffer[7] & 0xff) < 0x80 || serialPort.BGLostDepackage(buffer) == 0) {
					} else {
						buffer[0] = buffer[7];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (nibpStateHeader & 0xff)) {
					readBytes(buffer, 1, 6 - 1);
					if ((buffer[5] & 0xff) >= 0x80 && serialPort.BGNibpStateDepackage(buffer) == 0) {
						buffer[0] = buffer[5];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (nibpResultHeader & 0xff)) {
					readBytes(buffer, 1, 16 - 1);
					if ((buffer[15] & 0xff) >= 0x80 && serialPort.BGNibpResultDepackage(buffer) != 0) {
						buffer[0] = buffer[15];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (spo2Header & 0xff)) {
					readBytes(buffer, 1, 10 - 1);
					if ((buffer[9] & 0xff) < 0x80 || serialPort.BGSpO2ResultDepackage(buffer) == 0) {
						if (debugLog) Log.e(logTag, "血氧" + ByteUtils.toHexString(buffer));
					} else {
						buffer[0] = buffer[9];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (nibpCuffHeader & 0xff)) {
					readBytes(buffer, 1, 8 - 1);
					if ((buffer[7] & 0xff) < 0x80 || serialPort.BGNibpCuffDepackage(buffer) == 0) {
						if (debugLog) Log.e(logTag, "实时压力" + ByteUtils.toHexString(buffer));
					} else	{
						buffer[0] = buffer[7];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (spo2ConnectHeader & 0xff)) {
					readBytes(buffer, 1, 3 - 1);
					if ((buffer[2] & 0xff) >= 0x80 && serialPort.BGSpO2ConnectStateDepackage(buffer) == 0) {
						buffer[0] = buffer[2];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (paramsHeader & 0xff)) {
					readBytes(buffer, 1, 8 - 1);
					if (debugLog) Log.e(logTag, "参数" + ByteUtils.toHexString(buffer));
					if ((buffer[7] & 0xff) >= 0x80 && serialPort.BGQueryParamsDepackage(buffer) == 0) {
						buffer[0] = buffer[7];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (stepResetHeader & 0xff)) {
					readBytes(buffer, 1, 6 - 1);
					if ((buffer[5] & 0xff) >= 0x80 && serialPort.BGStepResetDepackage(buffer) == 0) {
						buffer[0] = buffer[5];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (stepDataHeader & 0xff)) {
					readBytes(buffer, 1, 18 - 1);
					if ((buffer[17] & 0xff) < 0x80 || serialPort.BGStepDataDepackage(buffer) == 0) {
						Log.e(logTag, "计步" + ByteUtils.toHexString(buffer));
						frameStarted = false;
					} else {
						buffer[0] = buffer[17];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (sensorHeader & 0xff)) {
					readBytes(buffer, 1, 16 - 1);
					if ((buffer[15] & 0xff) < 0x80 || serialPort.BGSensorDataDepackage(buffer) == 0) {
					} else {
						buffer[0] = buffer[15];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (softwareVersionHeader & 0xff)) {
					readBytes(buffer, 1, 8 - 1);
					if ((buffer[7] & 0xff) >= 0x80 && serialPort.BGSoftwareVersionDepackage(buffer) == 0) {
						buffer[0] = buffer[7];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (engineeringHeader & 0xff)) {
					readBytes(buffer, 1, 11 - 1);
					if ((buffer[10] & 0xff) < 0x80 || serialPort.BGEngineeringOrderDepackage(buffer) == 0) {
					} else {
						buffer[0] = buffer[10];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (chipIdHeader & 0xff)) {
					readBytes(buffer, 1, 19 - 1);
					if (debugLog) Log.e(logTag, "芯片id" + ByteUtils.toHexString(buffer));
					if ((buffer[18] & 0xff) < 0x80 || serialPort.BGChipIdDepackage(buffer) == 0) {
					} else {
						buffer[0] = buffer[18];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (grantCodeHeader & 0xff)) {
					readBytes(buffer, 1, 19 - 1);
					if (debugLog) Log.e(logTag, "授权码" + ByteUtils.toHexString(buffer));
					if ((buffer[18] & 0xff) < 0x80 || serialPort.BGGrantCodeDepackage(buffer) == 0) {
					} else {
						buffer[0] = buffer[18];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (pulseWaveHeader & 0xff)) {
					readBytes(buffer, 1, 10 - 1);
					if (debugLog) Log.e(logTag, "脉搏波" + ByteUtils.toHexString(buffer));
					if ((buffer[9] & 0xff) < 0x80 || serialPort.BGPulseWaveDepackage(buffer) == 0) {
					} else {
						buffer[0] = buffer[9];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (pulseWaveCommandHeader & 0xff)) {
					readBytes(buffer, 1, 6 - 1);
					if (debugLog) Log.e(logTag, "脉搏波开关响应" + ByteUtils.toHexString(buffer));
					if ((buffer[5] & 0xff) < 0x80 || serialPort.BGPulseWaveCommandDepackage(buffer) == 0) {
					} else {
						buffer[0] = buffer[5];
						continue;
					}
				} else if ((buffer[0] & 0xff) == (resetHeader & 0xff)) {
					readBytes(buffer, 1, 3 - 1);
					if ((buffer[2] & 0xff) >= 0x80) {
						buffer[0] = buffer[2];
						continue;
					}
				}

				// Reached when a packet fails validation or the header is unknown. The next pass
				// reads a fresh byte, so the bytes already read for this packet are discarded.
				frameStarted = false;//重置

			}

			firstFrame = true;
		}

		/**
		 * Fills frame[i..i+count-1] from the queue, polling in a tight loop and retrying the same
		 * index while the queue is empty. If notifyEnabled turns false or the state leaves
		 * CONNECTED it returns early, leaving the rest of the range holding old data.
		 */
		public void readBytes(byte[] frame, int i, int count) {
			for (int j = i; j < count + i && notifyEnabled && connectionState == BluetoothProfile.STATE_CONNECTED; ++j) {
				if (queue == null || queue.isEmpty()) {
					--j;
					continue;
				}
				frame[j] = queue.poll();
			}
		}

		public int readBytesWaiting(byte[] frame, int i, int count) {
			int read = 0, cnt = 0;
			for (int j = i; j < count + i && notifyEnabled; ++j) {
				if (queue == null || queue.isEmpty()) {
					--j;
					sleepMillis(10);
					if (++cnt > 500) {
						break;
					}
					continue;
				}
				cnt = 0;
				frame[j] = queue.poll();
				++read;
			}
			return read;
		}
	}

	
	/**
	 * Starts connecting; only takes effect while disconnected, e.g. after <code>destroy</code>.
	 */
	public void startConnect() {
		// Calls while connecting or connected are ignored; after destroy the state is DISCONNECTED
		// again, so a new connection can start.
		if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {

			if(listener != null){
			   listener.onBleConnectStart();
			}

			connectionState = BluetoothProfile.STATE_CONNECTING;

			// A fresh queue per connection means no bytes left over from an earlier link can reach
			// the new reader.
			byteQueue = new ConcurrentLinkedQueue<Byte>();

			connectGatt();

			initialized = true;
			reconnectable = true;
			destroyable = true;
		}
	}

	
	/**
	 * destroy Gatt and release all bluetooth's method;
	 */
	public void destroy() {
		Log.e(logTag, "bluetoothDestroy ConnectionState = " + connectionState);
		Log.e(logTag, "bluetoothDestroy IsBlDestroy = " + destroyable);
		if (destroyable) {
			destroyable = false;
			if (gatt != null) {
				// The command is issued just before disconnect and close, on the same gatt.
				sendCommand(ecgOnCmd);
				gatt.disconnect();
				gatt.close();
				gatt = null;
				Log.e(logTag, "主动断开连接");
			}
			if (writeChar != null) {
				writeChar = null;
			}

			// The thread does not check its interrupt flag; it actually exits through
			// stopSession clearing notifyEnabled and through the state reset below.
			if (readerThread!= null)
				readerThread.interrupt();
			readerThread = null;

			if (byteQueue != null) {
				byteQueue.clear();
				byteQueue = null;
			}
		}

		cancelTimeout();
		stopSession();

		connectionState = BluetoothProfile.STATE_DISCONNECTED;
	}

	/**
	 * Expects gatt to be non-null, as it is when called from onServicesDiscovered. Descriptor
	 * 0x2902 is the standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the device start notifying, and the result arrives in
	 * onDescriptorWrite. If setCharacteristicNotification fails, false is returned without a
	 * listener callback.
	 */
	public boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
			return false;
		}

		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BleUuids.clientConfigDescriptor);
		if (clientConfig != null) {
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

			return gatt.writeDescriptor(clientConfig);
		} else {
			if(listener != null){
				listener.onBleNotifyFailed();
			}
			return false;
		}
	}

	/**
	 * Writes a single command.
	 */
	public void sendCommand(byte[] command) {
		writeData(BleUuids.getWriteUuid(), command);
	}

	public void sendTwoByteCommand(byte command1, byte command2) {
		byte[] controlCommand = { (byte) 0x86, command1,
				command2, (byte) 0x00, (byte) 0x00 };
		if (gatt == null) {
			return;
		}
		sendCommand(controlCommand);
	}

	/**
	 * Each byte becomes two uppercase hex digits followed by a space; for example, bytes 0x0A and
	 * 0xFF give "0A FF ". append(0) adds the leading '0' character.
	 */
	public String toHexString(byte[] b) {

		StringBuffer buffer = new StringBuffer(b.length);
		for (int i = 0; i < b.length; i++) {
			String str = Integer.toHexString(b[i] & 0xff);
			if (str.length() < 2) {
				buffer.append(0);
			}
			buffer.append(str.toUpperCase()).append(" ");
		}
		return buffer.toString();
	}

	public void sendNibpConfirm() {
		byte[] controlCommand = { (byte) 0x8A, (byte) 0x55, (byte) 0x00,
				(byte) 0x00 };
		if(gatt == null){
			return;
		}
		boolean isSuccess = writeCommand(controlCommand);
		Log.e("BluNIBPConfirmCmd", " isSuccess = " + isSuccess);
	}

	public void sendStopCommand() {
		byte[] controlCommand = { (byte) 0x8B, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00 };
		if(gatt == null){
			return;
		}
		sendCommand(controlCommand);
	}

	public void sendStartCommand() {
		byte[] controlCommand = { (byte) 0x8B, (byte) 0x01, (byte) 0x00,
				(byte) 0x00, (byte) 0x00 };
		if(gatt == null){
			return;
		}
		sendCommand(controlCommand);
	}

	/**
	 * Takes effect on the next ECG packet the reader handles and can be changed while the session
	 * is running.
	 */
	public void setGathering(boolean isGather) {
		gathering = isGather;
	}

	/**
	 * 
	 * @param mode
	 *            启动的模式
	 */
	public void setStartMode(int mode) {
		startMode = mode;
	}

	public void requestVersion() {
		byte[] command = {(byte)0x80 , (byte)0x00};
		if(gatt == null)
			return;
		boolean isSuccess = writeCommand(command);
		Log.e("RequestVersionCmd", " isSuccess = " + isSuccess);
	}

	/**
	 * 读取芯片id
	 */
	public void requestChipId() {
		byte[] command = {(byte)0xC2 , (byte)0x00, (byte)0x00 , (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,(byte)0x00 };
		if(gatt == null){
			return;
		}
		boolean isSuccess = writeCommand(command);
		Log.e("RequestChipId", " isSuccess = " + isSuccess);
	}

	/**
	 * 读取芯片对应的授权码
	 */
	public void requestGrantCode() {
		byte[] command = {(byte)0xC3 , (byte)0x00, (byte)0x00 , (byte)0x00, (byte)0x00, (byte)0x00,(byte)0x00, (byte)0x00  };
		if(gatt == null){
			return;
		}
		boolean isSuccess = writeCommand(command);
		Log.e("RequestGrantCodeCmd", " isSuccess = " + isSuccess);
	}

	public void requestParams() {
		byte[] command = {(byte)0x81 , (byte)0x04};
		if(gatt == null){
			return;
		}
		boolean isSuccess = writeCommand(command);
		Log.e("RequestParams", " isSuccess = " + isSuccess);
	}

	public void sendModeCommand(byte command) {
		byte[] controlCommand = { (byte) 0x8C, command, (byte) 0x00,
				(byte) 0x00, (byte) 0x00 };
		if(gatt == null){
			return;
		}
		sendCommand(controlCommand);
	}

	public void sendOptionCommand(int index) {
		byte command = (byte)index;
		// Only the two low bits of index are sent; for example, 5 becomes 1.
		byte[] controlCommand = { (byte)0x85, (byte)(command & 0x03)};
		if(gatt == null){
			return;
		}
		sendCommand(controlCommand);
	}

	/**
	 * The cast applies to value*10±5 before integer division by 10, so this rounds to the nearest
	 * whole number with halves away from zero. Examples: 2.34 gives 28/10 = 2, 2.56 gives 30/10 =
	 * 3, -2.56 gives -30/10 = -3. Zero and NaN return 0.
	 */
	public int roundHalfUp(float value){
		int ret = 0;
		if(value >0){
			ret = (int) (value * 10 + 5) / 10;
		}else if(value <0){
			ret = (int) (value * 10 - 5) / 10;
		}
		return ret;
	}

}
