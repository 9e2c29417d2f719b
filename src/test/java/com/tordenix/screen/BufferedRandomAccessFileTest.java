/*
 * Checks BufferedRandomAccessFile against plain file reads: data written in 4096-byte pieces,
 * reads that stop at a 64 KiB window edge, resuming and patching at an offset, and a write past
 * the end.
 */
package com.tordenix.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferedRandomAccessFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static byte[] pattern(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The values repeat every 251 bytes, a period that divides neither 4096 nor 65536, so
			// a byte written at a wrong offset changes the content.
			data[i] = (byte) (i * 31 % 251);
		}
		return data;
	}

	static void write(BufferedRandomAccessFile raf, byte[] data, int from) throws Exception {
		// The last piece is the remainder: 200000 bytes give 48 full pieces and one of 3392.
		for (int off = from; off < data.length; off += 4096) {
			raf.write(data, off, Math.min(4096, data.length - off));
		}
	}

	@Test
	public void writesAndReadsAcrossWindows() throws Exception {
		byte[] data = pattern(200000);
		String path = new File(folder.getRoot(), "f").getPath();
		BufferedRandomAccessFile raf = new BufferedRandomAccessFile(path, "rw");
		write(raf, data, 0);
		raf.close();
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));

		raf = new BufferedRandomAccessFile(path, "r");
		raf.seek(70000);
		assertEquals(data[70000] & 0xff, raf.read());
		// a read stops at the end of the 64 KiB window
		raf.seek(60000);
		byte[] read = new byte[80000];
		// From 60000 the window ends at 65536, so the first read returns only 5536 bytes although
		// 80000 were asked for.
		assertEquals(65536 - 60000, raf.read(read));
		int got = 65536 - 60000;
		// The following reads continue window by window until all 80000 bytes are in.
		while (got < read.length) {
			got += raf.read(read, got, read.length - got);
		}
		assertArrayEquals(Arrays.copyOfRange(data, 60000, 140000), read);
		raf.seek(data.length);
		assertEquals(-1, raf.read());
		raf.close();
	}

	@Test
	public void resumesAndOverwritesAtAnOffset() throws Exception {
		byte[] data = pattern(200000);
		File file = new File(folder.getRoot(), "f");
		Files.write(file.toPath(), Arrays.copyOf(data, 100000));
		// The file already holds the first 100000 bytes, so seeking there and writing the rest
		// resumes it.
		BufferedRandomAccessFile raf = new BufferedRandomAccessFile(file.getPath(), "rwd");
		raf.seek(100000);
		write(raf, data, 100000);
		raf.flush();
		byte[] patch = new byte[2000];
		Arrays.fill(patch, (byte) 7);
		// 65000 to 67000 crosses the 65536 boundary, so the patch spans two windows.
		raf.seek(65000);
		raf.write(patch);
		raf.close();

		System.arraycopy(patch, 0, data, 65000, patch.length);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void readsStopAtTheWrittenEndAndAWriteFurtherOnLeavesZerosBetween() throws Exception {
		byte[] data = pattern(70000);
		File file = new File(folder.getRoot(), "f");
		BufferedRandomAccessFile raf = new BufferedRandomAccessFile(file.getPath(), "rw");
		write(raf, data, 0);
		raf.seek(66000);
		// Only 70000 bytes exist before close, so a read at 66000 gets 4000 bytes and the next
		// read gets -1.
		assertEquals(4000, raf.read(new byte[8000]));
		assertEquals(-1, raf.read());

		// The write lands past the end; the saved file is 131084 bytes long, with zeros from 70000
		// up to 131082.
		raf.seek(131082);
		raf.write(new byte[] { 7, 8 });
		raf.close();
		byte[] saved = Files.readAllBytes(file.toPath());
		assertEquals(131084, saved.length);
		assertArrayEquals(data, Arrays.copyOf(saved, 70000));
		assertArrayEquals(new byte[61082], Arrays.copyOfRange(saved, 70000, 131082));
		assertEquals(8, saved[131083]);
	}
}
