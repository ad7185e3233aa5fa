/*
 * Reads an H.264 byte stream, with NAL units separated by 00 00 01 or 00 00 00 01 start codes, and
 * hands out one NAL unit per tag. decodeHeader must run first. It loads the whole file into
 * fileData and creates the H264 codec. It then scans from the start for an SPS and a PPS and
 * leaves offset at the next start code. readTag and peekTag cut the unit found at or after offset.
 * They wrap it in an AVCReaderTag whose data type is the value from codec.readNalHeader. Only
 * readTag advances offset. Both of them, and hasMoreTags, depend on the shared exhausted flag.
 */
package com.veldano.server.stream.parser;

import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtp.handlers.codec.H264;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.IStreamableFile;
import org.red5.io.ITag;
import org.red5.io.ITagReader;
import org.springframework.core.io.Resource;

/**
 * The ITagReader implementation for parser.
 *
 */
public class AVCTagReader implements ITagReader {
	
	private long duration = 0;
	
	private long totalBytes;
	
	/**
	 * Index into fileData where the next start code search begins. It is also reported by
	 * getBytesRead and getOffset.
	 */
	private int offset;
	
	/**
	 * Auto-expanding staging buffer. decodeHeader fills it with the file bytes and then copies
	 * them into fileData.
	 */
	private IoBuffer buffer;
	
	private FileInputStream fileStream;
	
	private Resource resource;
	
	private H264 codec;
	
	private byte[] fileData;
	
	/**
	 * The SPS and PPS payloads, stored without their start codes and beginning with the NAL header
	 * byte.
	 */
	private byte[] sps;
	
	private byte[] pps;
	
	/**
	 * Set once no further unit can be cut at offset. After that, hasMoreTags is false even if
	 * offset is below the length.
	 */
	private boolean exhausted = false;
	
	public AVCTagReader(File file) throws IOException {
		this.fileStream = new FileInputStream(file);
		buffer = IoBuffer.allocate(4096);
		buffer.setAutoExpand(true);
	}
	
	public AVCTagReader(Resource resource) throws IOException {
		this.resource = resource;
		// The resource must resolve to a file on disk, because getFile is called. The stream is
		// opened right away.
		File file = this.resource.getFile();
		this.fileStream = new FileInputStream(file);
		buffer = IoBuffer.allocate(4096);
		buffer.setAutoExpand(true);
	}
	
    /**
     * Returns the index of the first three- or four-byte start code at or after offset, or -1. The
     * bound length - 4 keeps the read of i + 3 inside the array. For bytes 00 00 00 01 65 at
     * offset 0 it returns 0. The caller then uses a code length of 4, because byte 2 is not 01.
     */
    private int findStartCode(byte[] packet, int offset) {
        for (int i = offset; i < (packet.length - 4); i++) {
            if (packet[i] == 0x00 && packet[i + 1] == 0x00) {
                if (packet[i + 2] == 0x01 || packet[i + 2] == 0x00 && packet[i + 3] == 0x01) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Runs the same test as findStartCode but with bound length - 3, so it checks one index
     * further toward the end of the array.
     */
    private int findNextStartCode(byte[] packet, int offset) {
        for (int i = offset; i < (packet.length - 3); i++) {
            if (packet[i] == 0x00 && packet[i + 1] == 0x00) {
                if (packet[i + 2] == 0x01 || packet[i + 2] == 0x00 && packet[i + 3] == 0x01) {
                    return i;
                }
            }
        }
        return -1;
    }
	
	@Override
	public void close() {
		try {
			fileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void decodeHeader() {
		AVCFileParser.log.debug(StringDecoder.decode(""));
		codec = new H264();
		offset = buffer.position();
		int ch = 0;
		
		try {
			// Reads one byte per call until available() reports zero, appending each byte to the
			// expanding buffer.
			do {
				ch = (byte) fileStream.read();
				buffer.put((byte) ch);
			} while (fileStream.available() > 0x00);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// flip sets the limit to the number of bytes written, and copyOf keeps exactly those bytes
		// from the backing array.
		buffer.flip();	
		fileData = Arrays.copyOf(buffer.array(), buffer.limit());
		
		offset = 0x00;
		int nalOffset = 0x00;
		int nextNalOffset = 0x00;
		int nalEnd = 0x00;
       	int nalHdr = 0x00;
       	byte[] nal = null;
		do {
			nalOffset = findStartCode(fileData, offset);
			if (nalOffset > -1) {
				//move to second nal to capture end of first nal unit
	           	int codeLength = fileData[nalOffset + 2] == 0x01 ? 3 : 4;
	           	nextNalOffset = findNextStartCode(fileData, nalOffset + codeLength);
	           	nalEnd = nextNalOffset > -1 ? nextNalOffset : fileData.length;
	           	// The length is the gap to the next start code, or to the end of the file, minus
	           	// the start code. With codes at 0 (four bytes) and at 20, the length is 20 - 0 - 4
	           	// = 16.
	           	int nalLength = nalEnd - nalOffset - codeLength;
	           	if(nalLength < 0) {
	           		break;
	           	}
	           	nal = new byte[nalLength];
	           	System.arraycopy(fileData, nalOffset + codeLength, nal, 0, nal.length);
	           	//get the nal header
	           	nalHdr = codec.readNalHeader(nal[0]);
	           	if(nalHdr == H264.NAL_SPS) {
	           		sps = nal;
	           	}
	           	if(nalHdr == H264.NAL_PPS) {
	           		pps = nal;
	           	}
	           	// offset moves to the next start code. When both SPS and PPS have been seen, the
	           	// loop stops there, so readTag resumes right after the later of the two.
	           	offset = nalEnd;
	            if(pps != null && sps != null) {
	            	VeldaNoIO.trace(StringDecoder.decode(""));
	            	break;
	            }
	        } else {
	        	break;
	        }
		} while(offset < fileData.length);
		
		if(pps == null || sps == null) {
			AVCFileParser.log.debug(StringDecoder.decode(""));
		}
	}

	@Override
	public ITag readTag() {
		// Cuts the unit at offset the same way decodeHeader does and advances offset to its end.
		// It sets exhausted when no unit follows, so hasMoreTags turns false once the last unit
		// has been returned. When no start code or no valid length is found, it returns null and
		// marks the reader exhausted.
		int nalOffset = offset;
		int nextNalOffset = 0x00;
		int nalEnd = 0x00;
       	int nalHdr = 0x00;
       	byte [] nal = null;

		nalOffset = findStartCode(fileData, nalOffset);
		if (nalOffset > -1) {
           	int codeLength = fileData[nalOffset + 2] == 0x01 ? 3 : 4;
           	nextNalOffset = findNextStartCode(fileData, nalOffset + codeLength);
           	nalEnd = nextNalOffset > -1 ? nextNalOffset : fileData.length;
           	int nalLength = nalEnd - nalOffset - codeLength;
           	if(nalLength >= 0) {
	           	nal = new byte[nalLength];
	           	VeldaNoIO.trace(StringDecoder.decode("") + nal.length);
	           	System.arraycopy(fileData, nalOffset + codeLength, nal, 0, nal.length);
	           	//get the nal header
	           	nalHdr = codec.readNalHeader(nal[0]);
	           	offset = nalEnd;
	           	AVCReaderTag tag = new AVCReaderTag(IoBuffer.wrap(nal));
	           	tag.setDataType((byte) nalHdr);
	           	// peekTag starts from the offset that has already been advanced and does not move
	           	// it, so this checks whether another unit exists after the one being returned.
	           	if(peekTag() == null) {
	           		exhausted = true;
	           	}
	           	return tag;
           	}else {
           		exhausted = true;
           	}
        }else {
        	exhausted = true;
        }
		return null;
	}
	
	/**
	 * Builds the tag at offset without advancing. It can still set exhausted when nothing can be
	 * cut there.
	 */
	public ITag peekTag() {
		int pos = offset;
		int nalOffset = 0x00;
		int nextNalOffset = 0x00;
		int nalEnd = 0x00;
       	int nalHdr = 0x00;
       	byte [] nal = null;

		nalOffset = findStartCode(fileData, pos);
		if (nalOffset > -1) {
           	int codeLength = fileData[nalOffset + 2] == 0x01 ? 3 : 4;
           	nextNalOffset = findNextStartCode(fileData, nalOffset + codeLength);
           	nalEnd = nextNalOffset > -1 ? nextNalOffset : fileData.length;
           	int nalLength = nalEnd - nalOffset - codeLength;
           	if(nalLength >= 0) {
	           	nal = new byte[nalLength];
	           	System.arraycopy(fileData, nalOffset + codeLength, nal, 0, nal.length);
	           	//get the nal header
	           	nalHdr = codec.readNalHeader(nal[0]);
	           	
	           	AVCReaderTag tag = new AVCReaderTag(IoBuffer.wrap(nal));
	           	tag.setDataType((byte) nalHdr);
	           	return tag;
           	}else {
           		exhausted = true;
           	}
		} else {
			exhausted = true;
		}
		return null;
	}

	@Override
	public long getBytesRead() {
		return offset;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public IStreamableFile getFile() {
		return null;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public boolean hasMoreTags() {
		// True only while unscanned bytes remain and no read or peek has hit the end.
		return offset < fileData.length && !exhausted;
	}

	@Override
	public boolean hasVideo() {
		return true;
	}

	@Override
	public void position(long pos) {
		// Keeps the low 32 bits before the cast, so 0x100000005 becomes 5, and values above
		// Integer.MAX_VALUE turn negative.
		offset = (int) (pos & 0x00000000FFFFFFFFL);
	}
	
	public boolean foundPrivateData() {
		return (sps != null && pps != null);
	}
	
	public byte[] getSPS() {
		return sps;
	}
	
	public byte[] getPPS() {
		return pps;
	}

}
