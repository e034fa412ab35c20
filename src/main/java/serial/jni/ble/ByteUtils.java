/*
 * Collects stateless static helpers for byte and unit conversion: hex text to and from byte
 * arrays, big-endian packing of short, int and long values, dp and pixel scaling from display
 * density, recursive file deletion, copying an asset into a folder, date formatting, and a view
 * lookup cache kept in a parent view's tag. Values can go into new arrays or into existing arrays
 * at an offset. Each read and write pair uses the same high-byte-first order, so an int written
 * with writeInt at an offset comes back unchanged from readInt at that offset.
 */
package serial.jni.ble;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  数据转换， 字节转换，dip 转化等一些 工具方法
 */
public class ByteUtils {

	/** 判断前缀 **/
	public static boolean startsWith(byte[] start, byte[] data) {
		// A prefix longer than the data can never match, and this check also keeps the loop from
		// indexing past data; an empty prefix matches any array.
		if (start.length > data.length)
			return false;

		for (int i = 0; i < start.length; i++) {
			if (start[i] != data[i])
				return false;
		}

		return true;
	}
	/**
	 * 字节数组aba8e9cf转成可以显示的字符串 aba8e9cf，方便阅读
	 * 
	 * @param bytes
	 * @return
	 */
	public static String toHexString(byte[] bytes) {

		StringBuilder stringBuilder = new StringBuilder("");

		// Null or empty input returns null rather than an empty string, so callers must check the
		// result.
		if (bytes == null || bytes.length <= 0) {
			return null;
		}

		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a negative byte into 0-255, and a single digit gets a leading zero, so
			// {0x0A, (byte) 0xFF} gives "0aff" with lowercase letters.
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	/**
	 * 单个字节转化为16进制数字字符串, 0x01
	 * 
	 * @param b
	 * @return
	 */
	public static String byteToHex(byte b) {
		// The byte is wrapped in a one-element array to reuse the toHexString loop, so (byte) -1
		// gives "0xff" and 5 gives "0x05".
		byte[] bytes = new byte[1];
		bytes[0] = b;

		StringBuilder stringBuilder = new StringBuilder("");

		stringBuilder.append("0x");

		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Translates a signed byte in the range [-128,127] to an unsigned byte
	 * [0,255]
	 * 
	 * @param b
	 *            Signed byte
	 * @return Unsigned byte (0-255)
	 */
	public static int unsignedByte(byte b) {
		return b & 0xFF;
	}

	/**
	 * 将dp转化为像素
	 * 
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: at density
		// 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, so 21 px.
		int px = (int) (dp * scale + 0.5f);
		return px;
	}

	/***
	 * 像素转化为 dp
	 * 
	 * @param context
	 * @param px
	 * @return
	 */
	public static int pxToDp(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: at density 1.5, 100 px gives 66.67 + 0.5, so 67 dp.
		int dp = (int) (px / scale + 0.5f);
		return dp;
	}

	/**
	 * 将2字节的整数值（short）转化为字节数组
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] shortToBytes(short s) {
		byte[] buffer = new byte[2];
		// High byte first, so 0x1234 becomes {0x12, 0x34}; the byte cast keeps only the low eight
		// bits of each shift.
		buffer[0] = (byte) (s >> 8);
		buffer[1] = (byte) s;
		return buffer;
	}

	/**
	 * 将2字节的整数值的值（short）多到 字节数组中的某个指定位置
	 * 
	 * @param s
	 * @param data
	 * @param offset
	 */
	public static void writeShort(short s, byte[] data, int offset) {
		data[offset] = (byte) (s >> 8);
		data[offset + 1] = (byte) (s >> 0);
	}

	/**
	 * 将字节数组中的前两个元素转化为一个 整型数据,  最多包含2个元素
	 * 
	 * @param buffer
	 * @return
	 */
	public static short bytesToShort(byte[] buffer) {
		// Masking before shifting stops sign bits from spreading: {(byte) 0xFF, (byte) 0xFE} gives
		// 0xFFFE, which the short cast makes -2. Arrays shorter than two elements throw.
		short number = (short) (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
		return number;
	}

	/**
	 * 读取字节数组 从某个指定位置开始的2个元素转化为一个整数值
	 * 
	 * @param data
	 * @param offset
	 * @return
	 */
	public static short readShort(byte[] data, int offset) {
		// Same decoding as bytesToShort, but starting at offset, so offset + 1 must lie inside
		// data.
		short s = (short) (((data[offset] & 0xFF) << 8) | ((data[offset + 1] & 0xFF) << 0));
		return s;
	}

	// ----------------------------------------------------
	// 长整型相关的数据转换

	/**
	 * 将一个长整形（8个字节），转化为字节数组
	 * 
	 * @param number
	 * @param data
	 * @param offset
	 */
	public static void writeLong(long number, byte[] data, int offset) {
		data[offset + 0] = (byte) (number >> 56);
		data[offset + 1] = (byte) (number >> 48);
		data[offset + 2] = (byte) (number >> 40);
		data[offset + 3] = (byte) (number >> 32);
		data[offset + 4] = (byte) (number >> 24);
		data[offset + 5] = (byte) (number >> 16);
		data[offset + 6] = (byte) (number >> 8);
		data[offset + 7] = (byte) (number >> 0);
	}

	/**
	 * 按照顺序选取8个元素转化为一个长整型数据，高位在前，低位在后
	 * 
	 * @param data
	 * @param offset
	 * @return
	 */
	public static long readLong(byte[] data, int offset) {

		// Each value is cast to long before the shift, because an int shift by 56 uses only the
		// low five bits of the distance (56 & 31 = 24) and would misplace the byte.
		long a1 = (((long) (data[0 + offset] & 0xff) << 56));
		long a2 = (((long) (data[1 + offset] & 0xff) << 48));
		long a3 = (((long) (data[2 + offset] & 0xff) << 40));
		long a4 = (((long) (data[3 + offset] & 0xff) << 32));

		long a5 = (((long) (data[4 + offset] & 0xff) << 24));
		long a6 = (((long) (data[5 + offset] & 0xff) << 16));
		long a7 = (((long) (data[6 + offset] & 0xff) << 8));
		long a8 = (((long) (data[7 + offset] & 0xff) << 0));

		long re = (a1 | a2 | a3 | a4 | a5 | a6 | a7 | a8);
		return re;
	}

	/**
	 * 按照顺序选取8个元素转化为一个长整型数据，高位在前，低位在后
	 * 
	 * @param buffer
	 *            byte数组
	 * @return 改buffer对应的长整形值
	 */
	public static long bytesToLong(byte[] buffer) {
		// Reads exactly buffer[0] to buffer[7]; any extra elements are ignored.
		long re = (((long) ((buffer[0] & 0xff)) << 56))
				| (((long) ((buffer[1] & 0xff)) << 48))
				| (((long) ((buffer[2] & 0xff)) << 40))
				| (((long) ((buffer[3] & 0xff)) << 32))
				| (((long) ((buffer[4] & 0xff)) << 24))
				| (((long) ((buffer[5] & 0xff)) << 16))
				| (((long) ((buffer[6] & 0xff)) << 8))
				| (((long) ((buffer[7] & 0xff)) << 0));
		return re;
	}

	/**
	 * 将一个数据转化为byte数组
	 * 
	 * @param number
	 *            long数据
	 * @return 该long对应的byte数组
	 */
	public static byte[] longToBytes(long number) {
		byte[] buffer = new byte[8];
		buffer[0] = (byte) (number >> 56);
		buffer[1] = (byte) (number >> 48);
		buffer[2] = (byte) (number >> 40);
		buffer[3] = (byte) (number >> 32);
		buffer[4] = (byte) (number >> 24);
		buffer[5] = (byte) (number >> 16);
		buffer[6] = (byte) (number >> 8);
		buffer[7] = (byte) (number >> 0);
		return buffer;
	}

	/**
	 * 将byte数组转化为一个整型数据
	 * 
	 * @param buffer
	 *            byte数组。最多包含4个byte
	 * @return 返回buffer对应的整形数据
	 */
	public static int bytesToInt(byte[] buffer) {
		// Uses only the first four elements, high byte first, so {0, 0, 1, 0} gives 256; fewer
		// than four elements throw ArrayIndexOutOfBoundsException.
		int number = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16)
				| ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
		return number;
	}

	/**
	 * 从byte数组的index处的连续4个字节获得一个整数 byte 是 8位数据，
	 * 
	 * @param data
	 *            byte数组
	 * @param offset
	 *            数组的某个下表offset开始
	 * @return 返回从某个元素开始的接下来四位数据对应的整数值， 高位在前，低位在后面
	 */
	public static int readInt(byte[] data, int offset) {
		// The post-increments move only the local copy of offset, reading data[offset] through
		// data[offset + 3].
		int number = ((data[offset++] & 0xff) << 24)
				| ((data[offset++] & 0xff) << 16)
				| ((data[offset++] & 0xff) << 8) | ((data[offset++] & 0xff));
		return number;
	}

	/**
	 * 数据的高位在前，低位在后面
	 * 
	 * @param number
	 * @return
	 */
	public static byte[] intToBytes(int number) {
		byte[] buf = new byte[4];
		// The arithmetic shift keeps sign bits, so -1 becomes four 0xFF bytes.
		buf[0] = (byte) ((number >> 24) & 0xff);
		buf[1] = (byte) ((number >> 16) & 0xff);
		buf[2] = (byte) ((number >> 8) & 0xff);
		buf[3] = (byte) (number & 0xff);
		return buf;
	}

	/**
	 * 在数据中找一小位置 offset。在这个位置插入数据
	 * 
	 * @param number
	 *            插入的数据
	 * @param data
	 *            目标数据
	 * @param offset
	 *            位置
	 */
	public static void writeInt(int number, byte[] data, int offset) {

		// Big-endian. This needs offset + 3 to be inside data.
		data[offset++] = (byte) (number >> 24);
		data[offset++] = (byte) (number >> 16);
		data[offset++] = (byte) (number >> 8);
		data[offset++] = (byte) (number);
	}

	// ---------------------------------------------------

	/**
	 * 递归删除 file指向的文件以及文件夹
	 * 
	 * @param file
	 */
	public static void deleteRecursive(File file) {
		// A file is deleted directly; a directory has its children removed depth-first and is then
		// deleted by the last call. The delete results are ignored, so a failure leaves the item
		// in place without notice.
		if (file.exists()) {
			if (file.isFile())
				file.delete();
			else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++)
					deleteRecursive(files[i]);
			}
			file.delete();
		}
	}

	// -------------------------------
	// 拷贝asset

	public static boolean copyAsset(Context context, String assetFilename,
			String destinationFolder) {
		DataInputStream input = null;
		DataOutputStream output = null;
		try {
			InputStream stream = context.getResources().getAssets()
					.open(assetFilename);
			input = new DataInputStream(stream);
			// The whole asset is read into one buffer sized from available(). It is then written
			// under the asset's own name inside destinationFolder, and FileOutputStream replaces
			// any existing file of that name.
			int bytesAvail = input.available();
			byte[] buffer = new byte[bytesAvail];
			input.readFully(buffer);

			String filename = assetFilename;
			File dest = new File(destinationFolder, filename);
			output = new DataOutputStream(new FileOutputStream(dest));
			output.write(buffer);

			return true;
		} catch (IOException ex) {
			// Any IOException prints its trace and leads to false; the finally block closes both
			// streams either way and ignores errors from closing.
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
				}
			}
		}

		return false;
	}

	// --------------------------------

	/**
	 * 将之前的所有缓存的View 保存起来，下次不用从布局文件中查找，提升速度。更快速
	 * 
	 */
	public static class ViewCache {
		@SuppressWarnings("unchecked")
		public static <T extends View> T findViewCached(View parent, int viewId) {
			// The cache lives in the parent's tag, so this method takes that tag over; a tag of
			// any other type makes the cast throw ClassCastException.
			SparseArray<View> cacheView = (SparseArray<View>) parent.getTag();
			if (cacheView == null) {
				cacheView = new SparseArray<View>();
				parent.setTag(cacheView);
			}

			View result = cacheView.get(viewId);
			// On a miss the view is looked up and stored; a view that is not found is stored as
			// null and so is looked up again next time.
			if (result == null) {
				result = parent.findViewById(viewId);
				cacheView.put(viewId, result);
			}

			return (T) result;
		}
	}
	
	/**
	 *  将 一部分的hex 数据转化为byte 数组
	 */
	public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }

        // Uppercasing lets lowercase digits match the table in hexCharToByte. Each pair of
        // characters forms one byte, high nibble first, and an odd last character is dropped, so
        // "a1f" gives {(byte) 0xA1}.
        hex = hex.toUpperCase();
        int len = hex.length() / 2;

        char[] hexChar = hex.toCharArray();

        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            b[i] = (byte) (hexCharToByte(hexChar[pos]) << 4 | hexCharToByte(hexChar[pos + 1]));
        }

        return b;
    }
	
	private static byte hexCharToByte(char c) {
        // A character's index in this table is its value, 0 to 15.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

	/**
	 * 将时间转化为字符串形式
	 */
	public static String formatDate(String pattern, Long time) {
		// A new formatter is made on each call, using the default locale and time zone; a null
		// time throws NullPointerException when it is unboxed.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		String date = sdf.format(new Date(time));
		return date;
	}
}
