/*
 * Checks PacketBuffer serialization and flushing. WriteTo puts each packet's attributes and data
 * on a stream one after another. ReadFrom fills a pooled buffer back from a stream that hands out
 * at most three bytes per read and reports nothing available. GlobalContext is initialized for
 * lockBuffer and uninitialized after each test.
 */
package com.galleno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PacketBufferTest {

    @After
    public void tearDown() {
        GlobalContext.uninitialize();
    }

    @Test
    public void writesAndReadsSeveralPacketsThroughOneStream() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.1f);
        File file = File.createTempFile("packets", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 3; i++) {
                PacketBuffer packet = new PacketBuffer(new byte[] {(byte) i, 1, 2, 3, 4});
                // Position, timestamps, duration, stream index and key flag all differ per packet,
                // so each read can be matched to its packet.
                packet.Position(i);
                packet.Pts = 1000 * i;
                packet.Dts = 1000 * i - 1;
                packet.Duration = 40;
                packet.StreamIndex = i;
                packet.KeyFrame = i == 0;
                packet.WriteTo(out);
            }
        }
        // Each packet takes 5 data bytes plus a 46-byte header, 153 bytes for the three.
        assertEquals(3 * (46 + 5), file.length());

        // read as a pipe delivers it, a few bytes at a time
        try (InputStream in = new FilterInputStream(new FileInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }

            @Override
            public int available() {
                return 0;
            }
        }) {
            for (int i = 0; i < 3; i++) {
                // A pooled buffer of at least 5 bytes; Release hands it back after the checks.
                PacketBuffer packet = GlobalContext.lockBuffer(5);
                packet.ReadFrom(in);
                assertEquals(5, packet.ActualSize());
                // The position written with the packet is restored, not reset to 0.
                assertEquals(i, packet.Position());
                assertEquals(1000 * i, packet.Pts);
                assertEquals(1000 * i - 1, packet.Dts);
                assertEquals(40, packet.Duration);
                assertEquals(i, packet.StreamIndex);
                assertEquals(i == 0, packet.KeyFrame);
                byte[] data = new byte[5];
                assertTrue(packet.CopyTo(0, data, 0, 5));
                assertArrayEquals(new byte[] {(byte) i, 1, 2, 3, 4}, data);
                packet.Release();
            }
        }
        file.delete();
    }

    @Test
    public void flushesWithoutANewBlockAndCopiesOnlyWithinTheData() {
        PacketBuffer packet = new PacketBuffer(new byte[] {1, 2, 3, 4, 5});
        packet.Position(2);
        // Flush returns a buffer that holds only the bytes from the position on, here 3, 4 and 5,
        // with its position back at 0.
        packet = packet.Flush();
        assertEquals(0, packet.Position());
        assertEquals(3, packet.ActualSize());
        byte[] data = new byte[3];
        assertTrue(packet.CopyTo(0, data, 0, 3));
        assertArrayEquals(new byte[] {3, 4, 5}, data);
        // Copying 3 bytes from offset 1 would run past the 3 bytes of data, so CopyTo is expected
        // to return false.
        assertFalse(packet.CopyTo(1, data, 0, 3));
    }
}
