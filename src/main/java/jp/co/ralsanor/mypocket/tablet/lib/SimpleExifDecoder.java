/*
 * Reads the EXIF block of a JPEG stream and keeps its directory entries in memory for lookup by
 * tag. decodeStream checks the SOI and APP1 markers and the Exif header, copies the TIFF data into
 * a buffer and picks its byte order. It then walks IFD0, followed by the Exif, GPS and
 * Interoperability IFDs whose pointers were found in entries read before them. Each decode clears
 * earlier entries, and the getters search the list in read order using the byte order of the last
 * decode.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;

class SimpleExifDecoder {

    /**
     * tag "DateTime"
     */
    public static final int TAG_DATE_TIME = 306;

    /**
     * tag "ExifIFD Pointer"
     */
    public static final int TAG_EXIF_IFD_POINTER = 34665;

    /**
     * tag "GPS IFD Pointer"
     */
    public static final int TAG_GPS_IFD_POINTER = 34853;

    /**
     * tag "InteroperabilityIFD Pointer"
     */
    public static final int TAG_INTEROPERABILITY_IFD_POINTER = 40965;

    /**
     * tag "DateTimeOriginal"
     */
    public static final int TAG_DATE_TIME_ORIGINAL = 36867;

    public static final int TYPE_BYTE = 1;

    public static final int TYPE_ASCII = 2;

    public static final int TYPE_SHORT = 3;

    public static final int TYPE_LONG = 4;

    public static final int TYPE_RATIONAL = 5;

    public static final int TYPE_UNDEFINED = 7;

    public static final int TYPE_SLONG = 9;

    public static final int TYPE_SRATIONAL = 10;

    /**
     * Byte size of one value for each TIFF type code, indexed by the TYPE_ constants: 1 for BYTE,
     * ASCII and UNDEFINED, 2 for SHORT, 4 for LONG and SLONG, 8 for RATIONAL and SRATIONAL. Codes
     * 0, 6 and 8 map to 0, so such entries keep no data.
     */
    private static final int[] sizeOfTypes = {0, 1, 1, 2, 4, 8, 0, 1, 0, 4, 8};

    private static final int SOI = 0xFFD8;
    private static final int APP1 = 0xFFE1;

    private ArrayList<Entry> mEntries = new ArrayList<Entry>();

    private ByteOrder mByteOrder;

    /**
     * Decodes specified file.
     * @param path the path to target file
     * @throws IOException if an I/O error occurs
     */
    public boolean decodeFile(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        // The file stream is closed in finally whether decoding returns or throws.
        try {
            return decodeStream(new BufferedInputStream(in));
        } finally {
            in.close();
        }
    }

    public boolean decodeStream(InputStream in) throws IOException {
        if (in instanceof DataInputStream) {
            return decodeStream((DataInputStream)in);
        } else {
            return decodeStream(new DataInputStream(in));
        }
    }

    public boolean decodeStream(DataInputStream in) throws IOException {
        mEntries.clear();
        boolean hasExif = false;

        // Input that is not a JPEG returns false instead of throwing.
        if (in.readUnsignedShort() != SOI) {
            return hasExif;
        }
        // APP1 must directly follow SOI
        if (in.readUnsignedShort() != APP1) {
            return hasExif;
        }

        hasExif = true;
        int length = in.readUnsignedShort();
        if (in.read() != 'E' ||
            in.read() != 'x' ||
            in.read() != 'i' ||
            in.read() != 'f' ||
            in.read() != 0) {

            hasExif = false;
            return hasExif;
        }
        // Skips the pad byte after "Exif\0" without checking its value.
        in.read();
        if (length < 8) {
            hasExif = false;
            throw new IOException();
        }
        // The segment length counts its own two bytes plus the six header bytes just read, so
        // length - 8 bytes of TIFF data remain; e.g. length 1000 reads 992 bytes.
        byte[] buf = new byte[length - 8];
        in.readFully(buf);

        ByteBuffer bb = ByteBuffer.wrap(buf);
        int byteOrder = bb.getShort() & 0xFFFF;
        // "II" (0x4949) means little-endian and "MM" (0x4D4D) big-endian, as TIFF defines; any
        // other mark throws IOException.
        if (byteOrder == 0x4949) {
            mByteOrder = ByteOrder.LITTLE_ENDIAN;
        } else if (byteOrder == 0x4D4D) {
            mByteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            hasExif = false;
            throw new IOException();
        }

        bb.order(mByteOrder);
        // The magic 42 is read in the chosen byte order, so a wrong byte order mark also fails
        // here.
        if (bb.getShort() != 42) {
            hasExif = false;
            throw new IOException();
        }
        // TIFF offsets count from the byte order mark, which is buf[0], so they index bb directly.
        int offset = bb.getInt();
        readIFD(bb, offset);

        // Each pointer is looked up among the entries already read, so the Exif IFD must be read
        // before the Interoperability pointer stored in it can be found. A missing pointer gives
        // 0, and readIFD then does nothing.
        offset = getInt(TAG_EXIF_IFD_POINTER, 0);
        readIFD(bb, offset);

        offset = getInt(TAG_GPS_IFD_POINTER, 0);
        readIFD(bb, offset);

        offset = getInt(TAG_INTEROPERABILITY_IFD_POINTER, 0);
        readIFD(bb, offset);

        // Reaching this line returns true; failures after the header check throw instead.
        return hasExif;
    }

    private void readIFD(ByteBuffer bb, int offset) {
        // Follows the next-IFD link chain until the link is 0, outside the buffer, or already read.
        HashSet<Integer> visited = new HashSet<Integer>();
        while (offset > 0 && offset < bb.limit() && visited.add(offset)) {
            ((Buffer) bb).position(offset);
            // Each entry is 12 bytes: tag, type, count and a 4-byte value or offset. A count that
            // runs past the buffer end makes getShort or getInt throw BufferUnderflowException out
            // of decodeStream.
            int numEntries = bb.getShort() & 0xFFFF;
            for (int i = 0; i < numEntries; i++) {
                Entry field = new Entry();
                field.tag = bb.getShort() & 0xFFFF;
                field.type = bb.getShort() & 0xFFFF;
                field.count = bb.getInt();
                // value offset (or the value itself when it fits in 4 bytes)
                int padding = bb.getInt();

                // Type codes beyond the size table are skipped, and the entry is not added.
                if (field.type >= sizeOfTypes.length) {
                    continue;
                }
                // The count is widened as unsigned, so large counts cannot wrap. A SHORT with
                // count 2 needs 4 bytes and sits in the value field, while count 3 needs 6 bytes
                // and is read from the offset.
                long dataSize = (long) sizeOfTypes[field.type] * (field.count & 0xFFFFFFFFL);
                if (dataSize > 0) {
                    int position = bb.position();
                    // Data of up to 4 bytes lies in the value field just read, at position - 4.
                    // This reuses offset, which is overwritten with the next-IFD link after the
                    // loop.
                    offset = dataSize <= 4 ? position - 4 : padding;
                    // Entries whose data would fall outside the buffer are skipped and not added.
                    if (offset < 0 || dataSize > bb.limit() - offset) {
                        continue;
                    }
                    field.data = new byte[(int) dataSize];
                    ((Buffer) bb).position(offset);
                    bb.get(field.data);
                    ((Buffer) bb).position(position);
                }
                // Zero-size types reach this line with data still null.
                mEntries.add(field);
            }

            // The 4-byte link after the entries points to the next IFD; 0 ends the chain.
            offset = bb.getInt();
        }
    }

    @Override
    public String toString() {
        // Formats the byte order and each entry for debugging. ASCII data prints as a quoted
        // string without its trailing NUL, single BYTE, SHORT, LONG and SLONG values print as
        // numbers (unsigned ones masked), and anything else prints as space-separated hex bytes.
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.print("[mByteOrder=");
        out.print(mByteOrder);
        out.print(", mFields=[");
        for (int i = 0; i < mEntries.size(); i++) {
            Entry field = mEntries.get(i);
            if (i > 0) {
                out.print(", ");
            }
            out.print("[tag=");
            out.print(field.tag);
            out.print(", type=");
            out.print(field.type);
            out.print(", count=");
            out.print(field.count);
            out.print(", data=");
            if (field.type == TYPE_ASCII) {
                String s = (field.data != null) ? new String(field.data) : "";
                if(s.endsWith("\0")) {
                    s = s.substring(0, s.length() -1);
                }
                out.print('"');
                out.print(s);
                out.print('"');
            } else if (field.type == TYPE_BYTE && field.count == 1) {
                out.print(field.data[0] & 0xFF);
            } else if (field.type == TYPE_SHORT && field.count == 1) {
                out.print(ByteBuffer.wrap(field.data).
                                       order(mByteOrder).getShort() & 0xFFFF);
            } else if (field.type == TYPE_LONG && field.count == 1) {
                out.print(ByteBuffer.wrap(field.data).
                                       order(mByteOrder).getInt() & 0xFFFFFFFFL);
            } else if (field.type == TYPE_SLONG && field.count == 1) {
                out.print(ByteBuffer.wrap(field.data).
                                       order(mByteOrder).getInt());
            } else {
                out.print('[');
                for (int j = 0; field.data != null && j < field.data.length; j++) {
                    if (j > 0) {
                        out.print(' ');
                    }
                    out.printf("%02X", field.data[j] & 0xFF);
                }
                out.print(']');
            }
            out.print(']');
        }
        out.print("]]");
        out.flush();
        return sw.toString();
    }

    private static class Entry {
        /**
         * tag and type hold unsigned 16-bit values. count keeps the raw 32 bits, so counts above
         * Integer.MAX_VALUE appear negative here.
         */
        int tag;
        int type;
        int count;
        byte[] data;
    }

    private Entry findEntry(int tag) {
        // Returns the first entry with the tag, so a tag present in more than one IFD resolves to
        // the one read earliest, starting with IFD0.
        for (Entry field : mEntries) {
            if (field.tag == tag) {
            	
                return field;
            }
        }
        return null;
    }

    public int getType(int tag) {
        Entry field = findEntry(tag);

        // 0 marks an absent tag, since TIFF type codes start at 1.
        return (field != null) ? field.type : 0;
    }

    public int getInt(int tag, int def) {
        Entry field = findEntry(tag);

        // Needs at least 4 bytes and reads only the first 4 in the file's byte order, so a SHORT
        // value, with 2 bytes, returns def.
        return (field != null && field.data != null && field.data.length >= 4) ?
                ByteBuffer.wrap(field.data).
                    order(mByteOrder).getInt() : def;
    }

    public String getString(int tag) {
        Entry field = findEntry(tag);

        if (field != null) {
            // Bytes are decoded with the platform default charset and one trailing NUL is removed.
            // A tag without data gives "", and an absent tag gives null.
            String s = (field.data != null) ? new String(field.data) : "";
            if (s.endsWith("\0")) {
                s = s.substring(0, s.length() - 1);
            }
            return s;
        }
        return null;
    }
}
