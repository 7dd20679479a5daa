package com.ge.dspmicro.security.rest.util;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Utility class for handling compression and decompression of raw deflate data.
 */
public final class ZLibUtil {
	
    private ZLibUtil() {
    }

    /**
     * Decompresses the specified raw deflate compressed bytes
     * @param input
     * @return The uncompressed bytes
     * @throws DataFormatException
     */
    public static byte[] decompress(byte[] input) throws DataFormatException {

        Inflater decompressor = new Inflater(true);
        decompressor.setInput(input);
 
        // Buffer for decompressed data
        int inflatedLength = 0;
        
        byte[] decompBuffer = new byte[input.length * 2];
        byte[] sumBuffer = new byte[input.length * 2];
        
        try {
        	while (true)
        	{
        	
				// Check if our sum buffer is full and expand it before the next inflate call
				if (inflatedLength >= sumBuffer.length)
				{
					// The buffer grows by the amount inflated so far, at least doubling its size
					byte[] longerBuffer = new byte [sumBuffer.length + inflatedLength];
				
					System.arraycopy(sumBuffer, 0, longerBuffer, 0, sumBuffer.length);							

					sumBuffer = longerBuffer;
				}		
			
        		// Decompress the bytes
        		int inflateAmount = decompressor.inflate(decompBuffer);
        		inflatedLength += inflateAmount;
        	
        		// Truncated or dictionary-dependent input can never finish
        		if (inflateAmount == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
        		{
        			throw new DataFormatException("Incomplete compressed data");
        		}
        	
				// Copy decompressed into our sumbuffer
        		System.arraycopy(decompBuffer, 0, sumBuffer, inflatedLength - inflateAmount, inflateAmount);
        		if (decompressor.finished())
        			break;
        	}
        } finally {
        	decompressor.end();
        }
        	        
        byte[] finalBuffer = new byte [inflatedLength];
        System.arraycopy(sumBuffer, 0, finalBuffer, 0, inflatedLength);

        return finalBuffer;
    }

    /**
     * Compresses the specified bytes into raw deflate format
     * @param input
     * @return The compressed bytes
     */
    public static byte[] compress(byte[] input) {
	    Deflater compressor = new Deflater(8, true);
	    compressor.setInput(input);
	    compressor.finish();
	 
	    // The compressed data may be larger than the original, so the buffer
	    // is grown until the compressor has finished.
		byte[] compressedDataBuffer = new byte[Math.max(input.length, 64)];

		int compressedLength = 0;
		while (!compressor.finished()) {
			if (compressedLength == compressedDataBuffer.length) {
				compressedDataBuffer = Arrays.copyOf(compressedDataBuffer, compressedDataBuffer.length * 2);
			}
			compressedLength += compressor.deflate(compressedDataBuffer, compressedLength, compressedDataBuffer.length - compressedLength);
		}
		compressor.end();
		
		byte[] compressedData = new byte[compressedLength];
		System.arraycopy(compressedDataBuffer, 0, compressedData, 0, compressedLength);
	    
	    return compressedData;
	}
}
