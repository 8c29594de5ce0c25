package com.norverex.android.gui.util;

import java.io.ByteArrayInputStream;

/*
 * Converts AMR audio wrapped in a 3GPP container (ftyp + mdat boxes)
 * into a raw AMR stream prefixed with the AMR magic header.
 * Data that is not in the expected format is returned unchanged.
 */
public class ThreeGPPtoAMRConverter {

	/**
	 * This header is prepended to every converted result, and its length sets where the audio data
	 * starts in the output.
	 */
	private static byte[] AMR_MAGIC_HEADER = new byte[]{0x23, 0x21, 0x41, 0x4d, 0x52, 0x0a};
	
	/**
	 * Convert 3GPP-wrapped AMR data to raw AMR data.
	 * @param threeGPPBuf 3GPP data, may be null
	 * @return AMR data, the original data if not convertible, or null for null input
	 */
	public static byte[] convert(byte[] threeGPPBuf) {
		byte[] result = null;
		
		if (null != threeGPPBuf) {
			// off stays 0, so the output is always written from the start of both arrays.
			int off = 0;
	        ByteArrayInputStream container = new ByteArrayInputStream(threeGPPBuf);
	        // Reads the header, brand, minor version and compatible brands, leaving the stream at
	        // the next box.
	        FileTypeBox ftypInst = new FileTypeBox(container);

	        if (ftypInst.verifyType()) {
	            // The media box must directly follow the file type box, because no other boxes are
	            // skipped.
	            MediaDataBox dataInst = new MediaDataBox(container);	            
	            int sizeOfData = dataInst.getDataLength();
	            // Rejects a negative length, or one longer than the bytes left, so the read below
	            // has enough input.
	            if (dataInst.verifyType() && sizeOfData >= 0 && sizeOfData <= container.available()) {
	            	// should be part of amr voice clip here
	            	int sizeOfWhole = AMR_MAGIC_HEADER.length + sizeOfData;
	            	// For example, a media box of size 108 holds 100 payload bytes, giving a
	            	// 106-byte result.
	            	result = new byte[sizeOfWhole];
	            	System.arraycopy(AMR_MAGIC_HEADER, off, result, off, AMR_MAGIC_HEADER.length);
            		container.read(result, off + AMR_MAGIC_HEADER.length, sizeOfData);

	            } else {
	            	// fall back to the original data
	            	result = threeGPPBuf;
	            }
	        } else {
	        	// The input array itself is returned, not a copy.
	        	result = threeGPPBuf;
	        }
		}
		
		return result;
	}	

	
    private static class Box {
        protected long mBoxSize = 0;
        protected final long mType;
        protected final long mSize;
        private final long mFileTypeHeader;

        public Box(ByteArrayInputStream container, long expectedHeader){
            mFileTypeHeader = expectedHeader;

            mSize = readUint32(container);
            mBoxSize += 4;
            mType = readUint32(container);
            mBoxSize += 4;
        }

        /**
         * Big-endian: the first 16-bit half becomes the high bits. Building the value in a long
         * keeps values above 0x7FFFFFFF positive.
         */
        public long readUint32(ByteArrayInputStream container) {
            long var = 0;
            var = var + (((long) readUInt16(container)) << 16);
            var = var + readUInt16(container);
            return var;
        }

        public int readUInt16(ByteArrayInputStream container) {
            int var = 0;
            var = var + (container.read() << 8);
            var = var + container.read();
            return var;
        }

        public boolean verifyType() {
            return mType == mFileTypeHeader;
        }
    }

    private static class FileTypeBox extends Box {
        protected final long brand;

        protected final long minorVersion;

        protected long[] compatibleBrands;

        public FileTypeBox(ByteArrayInputStream container) {
            super(container, 0x66747970);

            brand = readUint32(container);
            mBoxSize += 4;

            minorVersion = readUint32(container);
            mBoxSize += 4;

            // Brands fill the rest of the box, capped by the bytes actually left, and a trailing
            // partial word is ignored. For example, 10 remaining bytes give 2 brands. With nothing
            // left, compatibleBrands stays null.
            long remainSize = Math.min(mSize - mBoxSize, (long) container.available());
            if (remainSize > 0) {
                compatibleBrands = new long[(int) (remainSize / 4)];
                for (int i = 0; i < compatibleBrands.length; i++) {
                    compatibleBrands[i] = readUint32(container);
                }
            }
        }
    }
    
    private static class MediaDataBox extends Box {
        public MediaDataBox(ByteArrayInputStream container) {
            super(container, 0x6d646174);
        }
        
        public int getDataLength() {
        	// The payload length is the box size minus the 8 header bytes already read.
        	return (int)(mSize - mBoxSize);
        }
    }

}
