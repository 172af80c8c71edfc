/*
 * Parses the Exif block at the start of a JPEG stream into a flat list of tag entries, which the
 * getters then search. decodeStream accepts only an SOI marker followed directly by an APP1
 * segment with the Exif header. It copies the TIFF data into a buffer, takes the byte order from
 * its header, and walks IFD0 and then the Exif, GPS and interoperability directories, whose
 * offsets come from pointer tags already read. The byte order is kept in a field and reused by
 * getInt and toString, so their values are only meaningful after a decode.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;

public class SimpleExifDecoder {

	private static final int SOI = 0xffd8; // Start Of Image
	private static final int APP1 = 0xffe1; // Exif APP1 marker

	public static final int TYPE_BYTE = 1;
	public static final int TYPE_ASCII = 2;
	public static final int TYPE_SHORT = 3;
	public static final int TYPE_LONG = 4;
	public static final int TYPE_RATIONAL = 5;
	public static final int TYPE_UNDEFINED = 7;
	public static final int TYPE_SLONG = 9;
	public static final int TYPE_SRATIONAL = 10;

	public static final int TAG_DATE_TIME = 0x0132;
	public static final int TAG_DATE_TIME_ORIGINAL = 0x9003;
	public static final int TAG_EXIF_IFD_POINTER = 0x8769; // Exif IFD Pointer
	public static final int TAG_INTEROPERABILITY_IFD_POINTER = 0xA005;
	public static final int TAG_GPS_IFD_POINTER = 0x8825; // GPS IFD Pointer
	
	/**
	 * Byte size of one value, indexed by the TYPE_ code. Index 0 and codes 6 and 8 give 0, so such
	 * entries keep no data; codes from 11 up are dropped by readIFD.
	 */
	private static final int[] sizeOfTypes = {0,1,1,2,4,8,0,1,0,4,8};
	
	private ByteOrder mByteOrder;
	/**
	 * Entries of every directory read, in reading order. decodeStream clears it first, so it holds
	 * only the last decoded stream.
	 */
	private ArrayList<Entry> mEntries = new ArrayList<Entry>();
	
	/**
	 * Closing the FileInputStream in finally releases the file even when decoding throws.
	 */
	public boolean decodeFile(String filepath) throws IOException {
		FileInputStream fin = new FileInputStream(filepath);
		try {
			return decodeStream(new BufferedInputStream(fin));
		} finally {
			fin.close();
		}
	}
	
	public boolean decodeStream(InputStream in) throws IOException {
		return (in instanceof DataInputStream) ?
				decodeStream((DataInputStream)in) : decodeStream(new DataInputStream(in));
	}
	
	public boolean decodeStream(DataInputStream in) throws IOException {
		boolean success = false;

		mEntries.clear();

		// Any layout other than APP1 directly after SOI returns false with an empty list. Because
		// of the && order, the second marker is read only when the first matches.
		if (
				in.readUnsignedShort() == SOI &&
				in.readUnsignedShort() == APP1) {
			
			// read length
			int len = in.readUnsignedShort();
			
			// Exif
			if (
					in.read() == 'E' &&
					in.read() == 'x' &&
					in.read() == 'i' &&
					in.read() == 'f' &&
					in.read() == 0) {
				
				// skip padding byte
				in.read();
				
				// read all
				if (len - 8 < 8) {
					// The segment length counts its own two bytes plus the six Exif header bytes,
					// so len - 8 is the TIFF size. Fewer than 8 bytes cannot hold byte order,
					// magic number and first IFD offset.
					throw new IOException();
				}
				// Example: a segment length of 100 gives a 92-byte buffer whose index 0 is the
				// TIFF header, so every IFD and data offset read later indexes into it.
				byte[] buff = new byte[len-8];
				in.readFully(buff);
				
				// tiff
				ByteBuffer bb = ByteBuffer.wrap(buff);
				// Read before any order is set; both accepted markers have two equal bytes, so the
				// result does not depend on the order.
				int byteOrder = 0xffff & (int)bb.getShort();
				
				if (byteOrder == 0x4949) {
					mByteOrder = ByteOrder.LITTLE_ENDIAN;
				} else if (byteOrder == 0x4d4d) {
					mByteOrder = ByteOrder.BIG_ENDIAN;
				} else {
					throw new IOException();
				}
				bb.order(mByteOrder);

				
				// The TIFF magic number must be 42; anything else ends decoding with IOException.
				if (bb.getShort() != 0x002a) {
					throw new IOException();
				}
				
				int offset = bb.getInt();
				// IFD0 goes first because the pointer tags looked up next are found among its
				// entries; the interoperability pointer is found only after the Exif IFD is read.
				// A missing pointer yields 0, which readIFD ignores.
				readIFD(bb, offset);
				readIFD(bb, getInt(TAG_EXIF_IFD_POINTER, 0));
				readIFD(bb, getInt(TAG_GPS_IFD_POINTER, 0));
				readIFD(bb, getInt(TAG_INTEROPERABILITY_IFD_POINTER, 0));
				
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Reads one directory and each one chained after it through the next-IFD offset, adding usable
	 * entries to mEntries. The chain stops at offset 0, at an offset too near the end for the
	 * 2-byte count, or when the visited set sees an offset again.
	 */
	private void readIFD(ByteBuffer bb,int offset) {

		HashSet<Integer> visited = new HashSet<Integer>();

		while (offset > 0 && offset <= bb.limit() - 2 && visited.add(offset)) {
			bb.position(offset);
			int n  = 0xffff & (int)bb.getShort();
			
			// Each entry takes 12 bytes. A count larger than the remaining bytes abandons this
			// chain without reading any of its entries.
			if ((long)n * 12 > bb.remaining()) return;
			
			for (int i = 0; i < n; i++) {
				Entry entry = new Entry();
				entry.tag = 0xffff & (int)bb.getShort();
				entry.type = 0xffff & (int)bb.getShort();
				entry.count = bb.getInt();
				
				int dataOfs = bb.getInt();
				// The entry's 12 bytes are already consumed, so skipping an unknown type keeps the
				// next entry aligned.
				if (entry.type >= sizeOfTypes.length) continue;
				// Example: RATIONAL with count 2 gives 16 bytes read at dataOfs; SHORT with count
				// 2 gives 4 bytes held inline.
				long dataLen = (long)sizeOfTypes[entry.type] * entry.count;

				if (dataLen > 0) {
					int nextPos = bb.position();
					
					// values of up to 4 bytes are stored inline in the offset field
					if (dataLen <= 4) dataOfs = nextPos - 4;
					
					// Data that would run outside the buffer drops the whole entry.
					if (dataOfs < 0 || dataOfs + dataLen > bb.limit()) continue;
					
					entry.data = new byte[(int)dataLen];
	
					// Jumping to the data and back to nextPos lets the loop continue with the
					// following entry.
					bb.position(dataOfs);
					bb.get(entry.data);
					bb.position(nextPos);
				}
				
				// Entries of zero-size types or count 0 are still added, with data left null.
				mEntries.add(entry);
			}
			
			// The 4-byte next-IFD offset follows the entries; a 0 there ends the loop through the
			// offset > 0 test.
			if (bb.remaining() < 4) return;
			offset = bb.getInt(); // next IFD offset
		}
	}
	
	private static class Entry {
		int tag;
		int type;
		int count;
		byte[] data;
	}
	
	
	/**
	 * Builds a one-line debug dump. ASCII entries print as quoted text without one trailing NUL,
	 * and single BYTE, SHORT, LONG and SLONG values print as numbers. All other entries print as
	 * space-separated hex bytes.
	 */
	@Override
	public String toString() {

		// generate toString for debug
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		
		out.print("[mByteOrder=");
		out.print(mByteOrder);
		out.print(", mFields=[");
		
		for (int i = 0; i < mEntries.size(); i++) {
			Entry entry = mEntries.get(i);
			
			if (i > 0) out.print(", ");
			
			out.print("[tag=");
			out.print(entry.tag);
			out.print(", type=");
			out.print(entry.type);
			out.print(", count=");
			out.print(entry.count);
			out.print(", data=");
			
			if (entry.type == TYPE_ASCII) {
				String s = (entry.data != null) ? new String(entry.data) : "";
				if (s.endsWith("\0")) s = s.substring(0, s.length() - 1);
				out.print('"');
				out.print(s);
				out.print('"');
			} else if (entry.type == TYPE_BYTE && entry.count == 1) {
				out.print(0xff & (int)entry.data[0]);
			} else if (entry.type == TYPE_SHORT && entry.count == 1) {
				// SHORT is masked to 0..65535 and LONG is widened to long, so values above 2^31 -
				// 1 print unsigned.
				out.print(0xffff & (int)(ByteBuffer.wrap(entry.data).order(mByteOrder).getShort()));
			} else if (entry.type == TYPE_LONG && entry.count == 1) {
				out.print(0xffffffffL & (long)(ByteBuffer.wrap(entry.data).order(mByteOrder).getInt()));
			} else if (entry.type == TYPE_SLONG && entry.count == 1) {
				out.print(ByteBuffer.wrap(entry.data).order(mByteOrder).getInt());
			} else {
				out.print('[');
				for (int j = 0; entry.data != null && j < entry.data.length; j++) {
					if (j > 0) out.print(' ');
					out.printf("%02X", 0xff & (int)entry.data[j]);
				}
				out.print(']');
			}
			out.print(']');
		}
		
		out.print("]]");
		out.flush();
		
		return sw.toString();
	}
	
	
	/**
	 * Returns the first entry with the tag. If a tag occurs in several directories, the one read
	 * earliest wins, so IFD0 wins over the Exif IFD.
	 */
	private Entry findEntry(int tag) {
		for (Entry entry : mEntries)
			if (entry.tag==tag)
				return entry;
		return null;
	}
	
	public int getType(int tag) {
		Entry entry = findEntry(tag);
		return (entry != null) ? entry.type : 0;
	}
	
	/**
	 * Decodes the first four bytes in the stream's byte order. Entries shorter than four bytes,
	 * such as a single SHORT, return def.
	 */
	public int getInt(int tag, int def) {
		Entry entry = findEntry(tag);
		return (entry != null && entry.data != null && entry.data.length >= 4) ?
				ByteBuffer.wrap(entry.data).order(mByteOrder).getInt() : def;
	}

	/**
	 * Returns null when the tag is absent and an empty string when it has no data. One trailing
	 * NUL is removed, and the bytes are decoded with the platform default charset.
	 */
	public String getString(int tag) {
		Entry entry = findEntry(tag);
		String s = null;
		if (entry != null) {
			s = (entry.data != null) ? new String(entry.data) : "";
			if (s.endsWith("\0")) {
				s = s.substring(0, s.length() - 1);
			}
		}
		return s;
	}
	
}
