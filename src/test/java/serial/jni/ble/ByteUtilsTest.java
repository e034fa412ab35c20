/*
 * Checks ByteUtils: big-endian conversions between numbers and byte arrays, also at offsets inside
 * a buffer; lowercase hex formatting and parsing; recursive deletion; and copying an asset that
 * does not exist.
 */
package serial.jni.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void numbersRoundTripBigEndian() {
        // The most significant byte comes first.
        assertArrayEquals(new byte[]{0x12, 0x34}, ByteUtils.shortToBytes((short) 0x1234));
        assertEquals((short) -2, ByteUtils.bytesToShort(ByteUtils.shortToBytes((short) -2)));
        assertEquals(0x89ABCDEF, ByteUtils.bytesToInt(ByteUtils.intToBytes(0x89ABCDEF)));
        assertEquals(0x0123456789ABCDEFL, ByteUtils.bytesToLong(ByteUtils.longToBytes(0x0123456789ABCDEFL)));

        byte[] data = new byte[16];
        ByteUtils.writeShort((short) 0xBEEF, data, 1);
        ByteUtils.writeInt(-5, data, 3);
        // Offsets 1, 3 and 7 put the short, int and long in bytes 1-2, 3-6 and 7-14 without
        // overlap. Long.MIN_VALUE + 7 sets the sign bit.
        ByteUtils.writeLong(Long.MIN_VALUE + 7, data, 7);
        assertEquals((short) 0xBEEF, ByteUtils.readShort(data, 1));
        assertEquals(-5, ByteUtils.readInt(data, 3));
        assertEquals(Long.MIN_VALUE + 7, ByteUtils.readLong(data, 7));
    }

    @Test
    public void hexRoundTripsAndEmptyGivesNull() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, (byte) 0x80};
        // Each byte becomes two lowercase digits, zero-padded, so 0x0A gives 0a.
        assertEquals("0aff0080", ByteUtils.toHexString(bytes));
        assertArrayEquals(bytes, ByteUtils.hexToBytes("0aff0080"));
        assertEquals("0x0a", ByteUtils.byteToHex((byte) 0x0A));
        assertNull(ByteUtils.toHexString(null));
        // Empty input gives null, not an empty array.
        assertNull(ByteUtils.hexToBytes(""));
    }

    @Test
    public void filesAndAssets() throws IOException {
        File tree = folder.newFolder("tree");
        new File(tree, "a/b").mkdirs();
        new File(tree, "a/b/c.txt").createNewFile();
        new File(tree, "d.txt").createNewFile();
        // Removes the nested folders and files and the root folder itself.
        ByteUtils.deleteRecursive(tree);
        assertFalse(tree.exists());

        assertFalse(ByteUtils.copyAsset(RuntimeEnvironment.getApplication(), "missing.bin", folder.getRoot().getPath()));
        // A missing asset returns false and leaves no file behind.
        assertFalse(new File(folder.getRoot(), "missing.bin").exists());
    }
}
