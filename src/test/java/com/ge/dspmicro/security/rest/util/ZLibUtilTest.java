/*
 * Compresses a 1 MiB input of byte values 0 to 250 repeating and checks that decompress restores
 * it exactly, and that the first half of the compressed bytes is refused with DataFormatException.
 */
package com.ge.dspmicro.security.rest.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.junit.Test;

public class ZLibUtilTest {

	@Test
	public void roundTripOfLargeInputAndTruncatedInputRefused() throws Exception {
		byte[] input = new byte[1 << 20];
		for (int i = 0; i < input.length; i++)
			input[i] = (byte)(i % 251);
		byte[] compressed = ZLibUtil.compress(input);
		assertArrayEquals(input, ZLibUtil.decompress(compressed));
		assertThrows(DataFormatException.class, () -> ZLibUtil.decompress(Arrays.copyOf(compressed, compressed.length / 2)));
	}
}
