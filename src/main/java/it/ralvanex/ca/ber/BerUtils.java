/*
 * Parses a BER/DER structure held in a RandomAccessFile into a tree of BerObjectPointer nodes that
 * record offsets, header sizes and total sizes rather than copying the bytes. Primitive values are
 * decoded into Bouncy Castle DERObjects, except OCTET STRING content, which is only located and
 * skipped. The create* factories build detached nodes, and appendChild links them into a tree
 * while recomputing lengths up the ancestor chain. saveObjectPointer writes a tree back out:
 * unchanged nodes are copied byte for byte from the source file by offset, so it must receive the
 * same file the tree was parsed from. The OctectString_ methods stream OCTET STRING content out of
 * the file, optionally hashing it with SHA-1 or SHA-256.
 */
package it.ralvanex.ca.ber;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.DERUnknownTag;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.util.Strings;

/**
 * Every member is static and the class holds no state; the methods share only the file pointer of
 * the RandomAccessFile passed in, which most of them move with seek or read.
 */
public class BerUtils {

	// DER Universal Constants
	public static final int BOOLEAN = 0x01;
	public static final int INTEGER = 0x02;
	public static final int BIT_STRING = 0x03;
	public static final int OCTET_STRING = 0x04;
	public static final int NULL = 0x05;
	public static final int OBJECT_IDENTIFIER = 0x06;
	public static final int EXTERNAL = 0x08;
	public static final int ENUMERATED = 0x0a;
	/**
	 * SEQUENCE and SEQUENCE_OF share 0x10, and SET and SET_OF share 0x11, because ASN.1 universal
	 * tags do not distinguish the single and the "OF" forms.
	 */
	public static final int SEQUENCE = 0x10;
	public static final int SEQUENCE_OF = 0x10;
	public static final int SET = 0x11;
	public static final int SET_OF = 0x11;
	public static final int NUMERIC_STRING = 0x12;
	public static final int PRINTABLE_STRING = 0x13;
	public static final int T61_STRING = 0x14;
	public static final int VIDEOTEX_STRING = 0x15;
	public static final int IA5_STRING = 0x16;
	public static final int UTC_TIME = 0x17;
	public static final int GENERALIZED_TIME = 0x18;
	public static final int GRAPHIC_STRING = 0x19;
	public static final int VISIBLE_STRING = 0x1a;
	public static final int GENERAL_STRING = 0x1b;
	public static final int UNIVERSAL_STRING = 0x1c;
	public static final int BMP_STRING = 0x1e;
	public static final int UTF8_STRING = 0x0c;
	/**
	 * CONSTRUCTED, APPLICATION and TAGGED are bit masks tested against the whole identifier byte,
	 * not tag numbers; 0x80 is the context-specific class bit.
	 */
	public static final int CONSTRUCTED = 0x20;
	public static final int APPLICATION = 0x40;
	public static final int TAGGED = 0x80;

	// Dimensione massima di un oggetto nello stream
	public static final long MAX_OBJECT_SIZE = 0x7fffffffL;
	
	public static final int BERUTILS_NODIGEST = -1;
	
	public static final int BERUTILS_DIGESTSHA256 = 1;
	public static final int BERUTILS_DIGESTSHA1 = 2;

	/**
	 * The low five bits of the identifier byte hold the tag number, unless they are all ones. In
	 * that case the following bytes carry seven bits each, with the top bit as a continuation
	 * flag. For example, 0x1f 0x81 0x01 gives (1 << 7) | 1 = 129.
	 */
	private static int readTagNumber(RandomAccessFile dataIn, int tag) throws IOException {
		int tagNo = tag & 0x1f;

		//
		// with tagged object tag number is bottom 5 bits, or stored at the start of
		// the content
		//
		if (tagNo == 0x1f) {
			tagNo = 0;

			int b = dataIn.read();

			// bits 7 to 1 of the first subsequent octet shall not all be zero
			if ((b & 0x7f) == 0) // Note: -1 will pass
			{
				throw new IOException("corrupted stream - invalid high tag number found");
			}

			// The loop ends either on EOF (-1) or on the first byte with its top bit clear, which
			// is the last group of the number.
			while ((b >= 0) && ((b & 0x80) != 0)) {
				tagNo |= (b & 0x7f);
				tagNo <<= 7;
				b = dataIn.read();
			}

			if (b < 0) {
				throw new EOFException("EOF found inside tag value.");
			}

			tagNo |= (b & 0x7f);
		}

		return tagNo;
	}

	/**
	 * Decodes one of three forms. The short form is a single byte from 0 to 127. The byte 0x80 is
	 * the indefinite form, stored as -1. In the long form, the low seven bits of the first byte
	 * give how many big-endian length bytes follow. For example, 0x82 0x01 0x2c gives size 2 and
	 * length 0x012c = 300.
	 */
	private static LengthInfo readLengthInfo(RandomAccessFile dataIn, long limit) throws IOException {
		int length = dataIn.read();
		LengthInfo lengthInfo = new LengthInfo();

		if (length < 0) // EOF found when length expected
		{
			throw new EOFException("EOF found when length expected");
		}

		if (length == 0x80) // indefinite-length encoding
		{
			lengthInfo.setLength(-1);
			return lengthInfo;
		}

		if (length > 127) {
			int size = length & 0x7f;

			// Note: The invalid long form "0xff" (see X.690 8.1.3.5c) will be caught here
			if (size > 8) // Should we try to support this?
			{
				throw new IOException("DER length more than 8 bytes: " + size);
			}

			// sizeLength is the count of extra long-form bytes, and it stays 0 for the short and
			// indefinite forms; callers add 2 to it to get the header length.
			lengthInfo.setSizeLength(size);
			long totallength = 0;
			for (int i = 0; i < size; i++) {
				int next = dataIn.read();

				if (next < 0) // EOF found reading length
				{
					throw new EOFException("EOF found reading length");
				}

				totallength = (totallength << 8) + next;
			}

			if (totallength < 0) // after all we must have read at least 1 byte
			{
				throw new IOException("corrupted stream - negative length found");
			}

			// Lengths at or above Integer.MAX_VALUE are rejected, so buildObject can later cast
			// the content length to int.
			if (totallength >= Integer.MAX_VALUE)
			{
				throw new IOException("corrupted stream - out of bounds length found");
			}

			lengthInfo.setLength(totallength);
		}
		else lengthInfo.setLength(length);
		return lengthInfo;
	}

	@SneakyThrows
	private static LengthInfo parseLengthInfo(byte[] bufferIn, long limit)  {
	// Index 1 skips the identifier byte, so the buffer must start with a single-byte tag.
	int bufferoffset=1;
		
		
		int length = bufferIn[bufferoffset] & 255;
		long totallength = 0;
		LengthInfo lengthInfo = new LengthInfo();

		if (length < 0) // EOF found when length expected
		{
			throw new EOFException("EOF found when length expected");
		}

		if (length == 0x80) // indefinite-length encoding
		{
			lengthInfo.setLength(-1);
			return lengthInfo;
		}

		if (length > 127) {
			int size = length & 0x7f;

			// Note: The invalid long form "0xff" (see X.690 8.1.3.5c) will be caught here
			if (size > 8) // Should we try to support this?
			{
				throw new IOException("DER length more than 8 bytes: " + size);
			}

			lengthInfo.setSizeLength(size);
			length = 0;
			for (int i = 0; i < size; i++) {
				length = bufferIn[++bufferoffset] & 255;

				if (length < 0) // EOF found reading length
				{
					throw new EOFException("EOF found reading length");
				}

				totallength = (totallength << 8) + length;
			}

			if (totallength < 0) // after all we must have read at least 1 byte
			{
				throw new IOException("corrupted stream - negative length found");
			}

			if (totallength >= Integer.MAX_VALUE)
			{
				throw new IOException("corrupted stream - out of bounds length found");
			}
		}
		else totallength=length;
		lengthInfo.setLength(totallength);
		return lengthInfo;
	}

	/**
	 * Parses the one object that starts at the file's current pointer, using the file length as
	 * the limit for child loops; it returns null if the pointer is already at EOF.
	 */
	public static BerObjectPointer parseBer(RandomAccessFile in) throws IOException {
		return BerUtils.buildObject(in, null, in.length());
	}

	/**
	 * Reads forward until it finds two consecutive zero bytes and leaves the pointer just after
	 * them. A zero followed by a non-zero byte consumes both bytes and the scan goes on. EOF
	 * raises an IOException.
	 */
	private static void skipToEndOfContents(RandomAccessFile in) throws IOException {
		for (;;) {
			int la = in.read();
			if (la == -1)
				throw new IOException("Fine del file non prevista");
			if (la == 0) {
				int lb = in.read();
				if (lb == 0)
					break;
			}
		}
	}

	/**
	 * Parses one TLV recursively. It records the start offset before reading the tag, then reads
	 * the identifier and length and fills in the node. Constructed content is parsed child by
	 * child; primitive content is decoded, or skipped for OCTET STRING. On return the file pointer
	 * sits after the object, so the caller's loop can read the next sibling. Constructed nodes are
	 * marked as changed so that saveObjectPointer rewrites their headers while still copying their
	 * primitive leaves verbatim.
	 */
	@SneakyThrows
	public static BerObjectPointer buildObject(RandomAccessFile dataIn, BerObjectPointer parent, long limit) {

		BerObjectPointer berObject = new BerObjectPointer();
		berObject.setStartoffset((dataIn.getFilePointer()));
		berObject.setParent(parent);

		int tag = dataIn.read();

		// A read of -1 (EOF) returns null to the caller's loop. A zero byte where a tag is
		// expected is an end-of-contents marker in the wrong place.
		if (tag <= 0) {
			if (tag == 0) {
				// Special case - should be "null" marker
				// for an "indefinite length" object.
				throw new IOException("unexpected end-of-contents marker");
			}

			return null;
		}

		//
		// calculate tag number
		//
		int tagNo = readTagNumber(dataIn, tag);

		// Bit 0x20 of the identifier byte marks a constructed encoding.
		boolean isConstructed = (tag & CONSTRUCTED) != 0;
		if(isConstructed) berObject.setChange(true);
		//
		// calculate length
		//
		LengthInfo lengthInfo = readLengthInfo(dataIn, MAX_OBJECT_SIZE);

		berObject.setUndeflen(lengthInfo.getLength() < 0);
		berObject.setComplex(isConstructed);
		berObject.setTag(tag);
		berObject.setTagNo(tagNo);
		// The header length counts one identifier byte, the first length byte, and any long-form
		// length bytes; for example, 0x30 0x82 0x01 0x2c gives 2 + 2 = 4.
		berObject.setHeaderlength(lengthInfo.getSizeLength() + 2);

		if ((tag & APPLICATION) != 0) {
			berObject.setContindex(-1);
		}

		// For context-specific tags, the tag number moves into contindex and tagNo becomes -1; for
		// example, 0xA0 yields contindex 0. Callers must therefore test isCont or contindex
		// instead of tagNo. A private-class byte has both class bits set, so this branch overrides
		// the APPLICATION one.
		if ((tag & TAGGED) != 0) {
			berObject.setTag(tag);
			berObject.setTagNo(-1);
			berObject.setContindex(tagNo);
			berObject.setCont(true);

		}

		//
		// Se la lunghezza è indefinita
		// ==============================================================================================
		//
		if (lengthInfo.getLength() < 0) {
			// indefinite-length encoding
			if (!isConstructed) {

				// A primitive with indefinite length has no parsed children; its span runs from
				// the tag through the closing 00 00.
				skipToEndOfContents(dataIn);
				berObject.setEndoffset(dataIn.getFilePointer());
				berObject.setLength(berObject.getEndoffset() - berObject.getStartoffset());

			} else {

				// Children are parsed one after another until the two bytes right after a child
				// are 00 00.
				boolean endOfObject = false;

				long length = 0;
				long offset = dataIn.getFilePointer();

				while (!endOfObject) {

					BerObjectPointer child = buildObject(dataIn, berObject, limit);
					// This holds the position just after the child, so the loop can rewind when
					// the bytes it peeks at turn out not to be a terminator.
					length = dataIn.getFilePointer();

					if (child != null)
						berObject.getChilds().add(child);

					// fine dei contenuti: due byte a zero
					int q = dataIn.read();
					if (q == -1) {
						throw new IOException("Fine del file non prevista");
					}
					// A non-zero byte, or a zero followed by a non-zero byte, is the start of the
					// next child, so the pointer goes back to where that child begins.
					if (!(q == 0)) {
						dataIn.seek(length);
					} else {
						int d = dataIn.read();
						if (d == 0) {
							endOfObject = true;
						} else {
							dataIn.seek(length);
						}
					}

				}

				// The end offset lies past the 00 00 terminator, so the stored length includes it.
				berObject.setEndoffset((dataIn.getFilePointer()));
				berObject.setLength(berObject.getEndoffset() - berObject.getStartoffset());

			}

			//
			// Lunghezza definita
			// =========================================================================================================
			//

		} else {

			// The end offset is start + content + extra length bytes + 2. For a header 0x30 0x82
			// 0x01 0x2c at offset 10, the end is 10 + 300 + 2 + 2 = 314 and the length is 304.
			berObject.setEndoffset((berObject.getStartoffset() + lengthInfo.getLength() + lengthInfo.getSizeLength() + 2));
			berObject.setLength(berObject.getEndoffset() - berObject.getStartoffset());

			//
			// Parsing verso i figli
			//
			if (isConstructed) {

				// The expected end is measured from the pointer, which sits just after the header
				// at this point.
				long expectedEndOffset = (dataIn.getFilePointer() + lengthInfo.getLength());

				//
				// only a complex object can have children
				//
				long Offset = dataIn.getFilePointer();

				// Each recursive call leaves the pointer at the end of its child. The loop stops
				// once the pointer reaches the content end or equals the limit, which is the file
				// length. The single & operators evaluate all three tests.
				while ((Offset > 0) & (Offset < expectedEndOffset) & (Offset != limit)) {

					BerObjectPointer child = buildObject(dataIn, berObject, limit);

					Offset = dataIn.getFilePointer();

					if (child != null)
						berObject.getChilds().add(child);

				}
			} else {

				// The cast is safe because readLengthInfo rejects lengths at or above
				// Integer.MAX_VALUE.
				int len = (int) lengthInfo.getLength();
				if (tagNo != BerUtils.OCTET_STRING) {

					byte[] tmpBuffer = new byte[len];
					// The pointer moves to the content start, computed from the single-byte-tag
					// header size.
					dataIn.seek((berObject.getStartoffset() + 2 + lengthInfo.getSizeLength()));
					int read = dataIn.read(tmpBuffer);

					DERObject tmp = null;
					switch (tagNo) {
					case BerUtils.OBJECT_IDENTIFIER:
						 // The raw OID content is first turned into dotted text by
						 // getObjectIdentify and then wrapped again.
						 tmp = new DERObjectIdentifier(getObjectIdentify(tmpBuffer));
						break;
					case BerUtils.BOOLEAN:
						 tmp = new DERBoolean(tmpBuffer);
						break;
					case BerUtils.INTEGER:
						tmp = new DERInteger(tmpBuffer);
						break;
					case BerUtils.ENUMERATED:
						tmp = new DEREnumerated(tmpBuffer);
						break;
					case BerUtils.OCTET_STRING:
						tmp=null;
						break;
					case BerUtils.NULL:
						tmp=DERNull.INSTANCE;
						break;
					// The first content byte counts the unused bits in the last byte. For example,
					// content 03 A8 gives padding 3 and data {A8}.
					case BerUtils.BIT_STRING:
						// il primo byte contiene i bit di padding
						byte bit=tmpBuffer[0];
						byte[] data=new byte[tmpBuffer.length-1];
						System.arraycopy(tmpBuffer,1, data, 0,tmpBuffer.length-1);
						tmp=new DERBitString(data,bit);
						break;
					case BerUtils.BMP_STRING:
						tmp=new DERBMPString(tmpBuffer);
						break;
					case BerUtils.UTF8_STRING:
						// The content bytes are decoded as UTF-8 into a String before being
						// wrapped.
						String text=Strings.fromUTF8ByteArray(tmpBuffer);
						tmp=new DERUTF8String(text);
						break;
					case BerUtils.NUMERIC_STRING:
						tmp=new DERNumericString(tmpBuffer);
						break;
					case BerUtils.PRINTABLE_STRING:
						tmp=new DERPrintableString(tmpBuffer);
						break;
					case BerUtils.T61_STRING:
						tmp=new DERT61String(tmpBuffer);
						break;
					case BerUtils.IA5_STRING:
						tmp=new DERIA5String(tmpBuffer);
						break;
					case BerUtils.UTC_TIME:
						// Time values are built from text, mapping each byte to the char with the
						// same code.
						tmp=new DERUTCTime(bytesToLatin1String(tmpBuffer));
						break;
					case BerUtils.GENERALIZED_TIME:
						tmp=new DERGeneralizedTime(bytesToLatin1String(tmpBuffer));
						break;
					case BerUtils.VISIBLE_STRING:
						tmp=new DERVisibleString(tmpBuffer);
						break;
					case BerUtils.GENERAL_STRING:
						tmp=new DERGeneralString(tmpBuffer);
						break;
					case BerUtils.UNIVERSAL_STRING:
						tmp=new DERUniversalString(tmpBuffer);
						break;
					default:
						 // Any other tag number keeps its raw content in a DERUnknownTag whose
						 // constructed flag is false.
						 tmp=new DERUnknownTag(false, tagNo, tmpBuffer);
						break;
					}

					// obj holds the decoded value, and saveObjectPointer re-encodes it only when
					// the node is marked as changed.
					berObject.setObj(tmp);

				} else {
					//
					// OCTECT STRING
					//
					dataIn.seek((berObject.getStartoffset() + 2 + lengthInfo.getSizeLength()));
					// OCTET STRING content is not loaded; the pointer jumps past it so the
					// parent's loop can continue, and the OctectString_ methods or copyFileRange
					// read the bytes later by offset.
					long contentEnd = dataIn.getFilePointer() + len;
					dataIn.seek(contentEnd);
				 berObject.setObj(null);
				}
			}
		}
		// FINE
		return berObject;
	}

	/**
	 * Maps each byte from 0 to 255 to the char with the same code point; for example, 0xE9 becomes
	 * 'é'.
	 */
	private static String bytesToLatin1String(byte[] in) {
		char[] out = new char[in.length];

		for (int i = 0; i != out.length; i++) {
			out[i] = (char) (in[i] & 0xff);
		}

		return new String(out);
	}

	/**
	 * Returns how many long-form length bytes a content size needs, or 0 when the short form fits
	 * (127 or less). For example, 200 gives 1, 300 gives 2 (300 >>> 8 = 1, then 0), and 65536
	 * gives 3.
	 */
	final static private int lengthOfLengthBytes(long size) {
		int bytesize = 0;
		if (size > 127) {
			bytesize = 1;
			for (long i = size; (i >>>= 8) != 0;)
				bytesize++;

		}
		return bytesize;
	}

	/**
	 * Decodes base-128 subidentifiers into dotted text, splitting the first one into two arcs as X
	 * * 40 + Y. For example, 2A 86 48: 42 / 40 = 1, giving "1.2"; then 0x86 0x48 gives (6 << 7) +
	 * 72 = 840, so the result is "1.2.840".
	 */
	public static String getObjectIdentify(byte[] elements) {
		StringBuffer objId = new StringBuffer();
		long identifier = 0;
		BigInteger bigIdentifier = null;
		boolean isFirst = true;

		for (int i = 0; i != elements.length; i++) {
			int b = elements[i] & 0xff;

			// Above 2^55, one more 7-bit shift could overflow a long, so the value carries on in a
			// BigInteger.
			if (identifier < 0x80000000000000L) {
				identifier = (identifier << 7) + (b & 0x7f);
				if ((b & 0x80) == 0) // end of number reached
				{
					if (isFirst) {
						// The first arc can only be 0, 1 or 2; every value of 80 or more goes to
						// arc 2, keeping the remainder as the second arc.
						switch ((int) identifier / 40) {
						case 0:
							objId.append('0');
							break;
						case 1:
							objId.append('1');
							identifier -= 40;
							break;
						default:
							objId.append('2');
							identifier -= 80;
							break;
						}
						isFirst = false;
					}

					objId.append('.');
					objId.append(identifier);
					identifier = 0;
				}
			} else {
				// The BigInteger continues from the partial long value already built up.
				if (bigIdentifier == null) {
					bigIdentifier = BigInteger.valueOf(identifier);
				}

				bigIdentifier = bigIdentifier.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));

				if ((b & 0x80) == 0) {
					objId.append('.');
					objId.append(bigIdentifier);
					bigIdentifier = null;
					identifier = 0;
				}
			}
		}

		return objId.toString();
	}

	/**
	 * Copies the input until EOF in chunks of 65541 bytes; it closes neither stream.
	 */
	private static void copyStream(OutputStream outputStream, InputStream inputStream) throws IOException {
		byte[] byteBuffer = new byte[65541];
		int count = inputStream.read(byteBuffer);

		while (count != -1) {
			outputStream.write(byteBuffer, 0, count);
			count = inputStream.read(byteBuffer);
		}

	}

	/**
	 * Writes the stored identifier as one byte, then either the indefinite marker 0x80 or a
	 * definite length. The definite length is the total length minus the header length, so it
	 * relies on the node's stored sizes being kept current.
	 */
	private static void writeHeader(OutputStream outputStream, BerObjectPointer item, Boolean Undeflen)
			throws IOException {
		outputStream.write(item.getTag());
		if (Undeflen) {
			outputStream.write(0x80);
		} else {
			long LengthCont = item.getLength() - item.getHeaderlength();
			long LengthSize = lengthOfLengthBytes(LengthCont);
		
			if (LengthCont > 127) {
				// forma lunga: numero di byte della lunghezza, poi i byte stessi
				long size = LengthSize;
				outputStream.write((byte) (size | 0x80));
				// The length bytes are written big-endian. For content of 300, the method writes
				// 0x82, then 0x01 (shift 8), then 0x2c (shift 0).
				for (int i = (int) (size - 1) * 8; i >= 0; i -= 8) {
					outputStream.write((byte) (LengthCont >> i));
				}
			} else {
				outputStream.write((byte) LengthCont);
			}
		}
	}

	/**
	 * Copies the byte range from startOffset up to endOffset in chunks of 65541. For example,
	 * 140000 bytes go out as two full chunks followed by a final 8918 bytes.
	 */
	private static void copyFileRange(RandomAccessFile dataIn, OutputStream outputStream, long startOffset,
			long endOffset) throws IOException {
		byte[] byteBuffer = new byte[65541];
		long len = endOffset - startOffset;
		dataIn.seek(startOffset);

		if (len <= 65541) {
			dataIn.read(byteBuffer, 0, (int) len);
			outputStream.write(byteBuffer, 0, (int) len);
		} else {
			long i;
			for (i = len; i > 65541; i -= 65541) {
				dataIn.read(byteBuffer);
				outputStream.write(byteBuffer);
			}
			dataIn.read(byteBuffer, 0, (int) i);
			outputStream.write(byteBuffer, 0, (int) i);
		}
	}

	/**
	 * Handles three cases. A changed primitive writes either its obj's full DER encoding, or a
	 * header followed by the bytes of its external file. A changed constructed node writes a
	 * header from its stored lengths and then recurses into its children. An unchanged node is
	 * copied raw from dataIn using its offsets. A changed primitive with neither an obj nor an
	 * external file writes nothing.
	 */
	@SneakyThrows
	public static void saveObjectPointer(RandomAccessFile dataIn, OutputStream outputStream, BerObjectPointer item) {

		if (item.isChange()) {
			if (!item.isComplex()) {
				if (item.getObj() != null) {

					// The DER encoding covers tag, length and content, so no separate header is
					// written here.
					outputStream.write(item.getObj().getDEREncoded());
					return;

				} else {
					if (item.getExternalfilevalue() != null) {
						FileInputStream fis = new FileInputStream(item.getExternalfilevalue());
						writeHeader(outputStream, item, item.isUndeflen());
						copyStream(outputStream, fis);
						fis.close();
						// Indefinite-length nodes must be closed with the 00 00 end-of-contents
						// marker.
						if (item.isUndeflen()) {
							outputStream.write(0x00);
							outputStream.write(0x00);
						}
						return;
					}
				}
			} else {

				writeHeader(outputStream, item, item.isUndeflen());
				if (item.getChilds().size() > 0)
					for (BerObjectPointer child : item.getChilds()) {
						saveObjectPointer(dataIn, outputStream, child);
					}

				if (item.isUndeflen()) {
					outputStream.write(0x00);
					outputStream.write(0x00);
				}

			}

		} else {
			copyFileRange(dataIn, outputStream, item.getStartoffset(), item.getEndoffset());
		}

	}

	/**
	 * Builds a detached OID node. The length is the full encoded size, and the header size comes
	 * from reparsing that encoding. For example, "1.2.840" encodes as 06 03 2A 86 48, giving
	 * length 5 and header 2. It has no offsets, but it is marked as changed, so it is never copied
	 * from the file.
	 */
	public static BerObjectPointer createObject(String oid) {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.OBJECT_IDENTIFIER);
		object.setChange(true);
		object.setComplex(false);

		DERObjectIdentifier obj = new DERObjectIdentifier(oid);
		byte[] dataObj = obj.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);

		object.setLength(dataObj.length);
		object.setHeaderlength(info.getSizeLength() + 2);

		object.setObj(obj);
		return object;
	}

	/**
	 * Builds a detached INTEGER node, with its sizes taken from its DER encoding as in
	 * createObject.
	 */
	public static BerObjectPointer createInteger(BigInteger value) {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.INTEGER);
		object.setChange(true);
		object.setComplex(false);
		DERInteger obj = new DERInteger(value);
		byte[] dataObj = obj.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);
		object.setLength(dataObj.length);
		object.setHeaderlength(info.getSizeLength() + 2);
		object.setObj(obj);
		return object;
	}

	/**
	 * Builds an empty constructed context-specific node, with length 2 for the header only. value
	 * is ORed into the identifier byte, so it must be 0 to 30 to stay a single-byte tag; for
	 * example, 0 gives 0xA0.
	 */
	public static BerObjectPointer createCont(int value) {

		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.TAGGED | BerUtils.CONSTRUCTED | value);
		object.setCont(true);
		object.setContindex(value);
		object.setChange(true);
		object.setComplex(true);
		object.setLength(2);
		object.setHeaderlength(2);

		return object;
	}

	/**
	 * Builds a detached UTF8String node, with its sizes taken from its DER encoding.
	 */
	public static BerObjectPointer createUTF8String(String name) {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.UTF8_STRING);
		object.setChange(true);
		object.setComplex(false);
		
		DERUTF8String obj = new DERUTF8String(name);
		
		byte[] dataObj = obj.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);
		object.setLength(dataObj.length);
		object.setHeaderlength(info.getSizeLength() + 2);
		object.setObj(obj);
		return object;
	}

	/**
	 * Builds a NULL node whose encoding is 05 00, giving length 2 and header 2.
	 */
	public static BerObjectPointer createNull() {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.NULL);
		object.setChange(true);
		object.setComplex(false);
		DERNull obj = new DERNull();
		byte[] dataObj = obj.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);
		object.setLength(dataObj.length);
		object.setHeaderlength(info.getSizeLength() + 2);
		object.setObj(obj);
		return object;
	}

	/**
	 * Builds a detached IA5String node, with its sizes taken from its DER encoding.
	 */
	public static BerObjectPointer createIA5String(String name) {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.IA5_STRING);
		object.setChange(true);
		object.setComplex(false);
		DERIA5String obj = new DERIA5String(name);
		byte[] dataObj = obj.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);
		object.setLength(dataObj.length);
		object.setHeaderlength(info.getSizeLength() + 2);
		object.setObj(obj);
		return object;
	}

	/**
	 * Builds a BOOLEAN node of three bytes (tag, length, one content byte).
	 */
	public static BerObjectPointer createBoolean(boolean value) {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.BOOLEAN);
		object.setChange(true);
		object.setComplex(false);
		DERBoolean obj = new DERBoolean(value);
		byte[] dataObj = obj.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);
		object.setLength(dataObj.length);
		object.setHeaderlength(info.getSizeLength() + 2);
		object.setObj(obj);
		return object;
	}

	/**
	 * Builds an empty SEQUENCE (0x30) with length 2; appendChild grows it as children are added.
	 */
	public static BerObjectPointer createSequence() {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.SEQUENCE | BerUtils.CONSTRUCTED);
		object.setChange(true);
		object.setComplex(true);
		object.setLength(2);
		object.setHeaderlength(2);
		return object;
	}

	/**
	 * Builds an empty SET (0x31) that grows through appendChild in the same way.
	 */
	public static BerObjectPointer createSet() {
		BerObjectPointer object = new BerObjectPointer();
		object.setTag(BerUtils.SET | BerUtils.CONSTRUCTED);
		object.setChange(true);
		object.setComplex(true);
		object.setLength(2);
		object.setHeaderlength(2);
		return object;
	}

	/**
	 * Adds a child and recomputes the parent's header and total lengths, then pushes the growth up
	 * through the ancestors until it reaches one with indefinite length. For example, an empty
	 * sequence (length 2) plus a 3-byte boolean gives length 5. Appending a 200-byte child then
	 * gives content 203 and a header of 3 (30 81 CB), for a total of 206.
	 */
	public static void appendChild(BerObjectPointer parent, BerObjectPointer child) {
		parent.setChange(true);
		parent.getChilds().add(child);
		child.setParent(parent);
		int diff = 0;
		long data = parent.getLength() - parent.getHeaderlength();
		long oldsizelength =parent.getHeaderlength();
		long size = data + child.getLength();
		long sizesize = lengthOfLengthBytes(size);
		// diff is how much the parent's own header grew when its content crossed a long-form
		// boundary.
		diff = (int) ((sizesize + 2) - oldsizelength);
		parent.setHeaderlength(parent.getHeaderlength() + diff);

		parent.setLength(size + diff + oldsizelength);

		//change parent 
		if(parent.getParent()!=null&&!parent.getParent().isUndeflen())
		{
		BerObjectPointer par=parent.getParent();
		while(par!=null&&!par.isUndeflen()) 
		{
			par.setChange(true);
			long data1 = par.getLength() - par.getHeaderlength();
			long oldsizelength1 =par.getHeaderlength();
			// Each ancestor's content grows by the child's length plus every header growth
			// collected from the levels below it.
			long size1 = data1 + child.getLength()+diff;
			long sizesize1 = lengthOfLengthBytes(size1);
			int diff1 = (int) ((sizesize1 + 2) - oldsizelength1);
			par.setHeaderlength(par.getHeaderlength() + diff1);
			par.setLength(size1 + diff1 + oldsizelength1);
			diff+=diff1;
			 par=par.getParent();
			
		}
		}

	}

	/**
	 * Returns the complete encoding of the node (tag, length and content) read from its start
	 * offset, or null if fewer bytes than its length could be read.
	 */
	@SneakyThrows
	public static byte[] ExtractBin(RandomAccessFile fileIn, BerObjectPointer node) {

		byte[] value;
		value = new byte[(int) node.getLength()];
		fileIn.seek(node.getStartoffset());
		int read = fileIn.read(value);
		if (read != node.getLength())
			return null;
		return value;
	}

	/**
	 * Copies the content bytes of an OCTET STRING or context-tagged node to outputData, skipping
	 * headers. For a constructed node, the content of each direct child is concatenated in order.
	 * With a null outputData it only reads. It closes outputData and returns null.
	 */
	public static byte[] OctectString_DecryptAndSave(RandomAccessFile dataIn, BerObjectPointer octetString,
			OutputStream outputData) throws IOException {
		
		if (!(octetString.getTagNo() == BerUtils.OCTET_STRING || octetString.isCont()))
			throw new IOException("No corret TAG");
		byte[] buffer = new byte[65541];
		if (!octetString.isComplex()) {
			long LengthCont = octetString.getLength() - octetString.getHeaderlength();
			int LengthSize = octetString.getHeaderlength();				

				// Content starts at the start offset plus the header length.
				dataIn.seek(octetString.getStartoffset() + LengthSize);

				if (LengthCont < 65541) {
					dataIn.read(buffer, 0, (int) LengthCont);
					if (outputData != null)
						outputData.write(buffer, 0, (int) LengthCont);
				} else {
					long i;
					for (i = LengthCont; i > 65541; i -= 65541) {
						dataIn.read(buffer);
						if (outputData != null)
							outputData.write(buffer);
					}
					dataIn.read(buffer, 0, (int) i);
					if (outputData != null)
						outputData.write(buffer, 0, (int) i);

				}

		} else {

			// Each direct child is treated as a primitive segment and read by its own offsets;
			// segments nested deeper are not descended into.
			for (BerObjectPointer segment : octetString.getChilds()) {
				
					long LengthCont = segment.getLength() - segment.getHeaderlength();
					int LengthSize = segment.getHeaderlength();							

					dataIn.seek(segment.getStartoffset() + LengthSize);

					if (LengthCont < 65541) {
						int read = dataIn.read(buffer, 0, (int) LengthCont);
						if (outputData != null)
							outputData.write(buffer, 0, (int) LengthCont);
					} else {
						long i;
						for (i = LengthCont; i > 65541; i -= 65541) {
							int read = dataIn.read(buffer);
							if (outputData != null)
								outputData.write(buffer);
						}
						int read = dataIn.read(buffer, 0, (int) i);
						if (outputData != null)
							outputData.write(buffer, 0, (int) i);
					}
					
			}

		}
		if (outputData != null) {
			outputData.close();
		}
		return null;
	}

	/**
	 * The digest is chosen by OID: SHA-256 for the SHA-256 OID and for any other non-null OID,
	 * SHA-1 for the SHA-1 OID, and none when digestOid is null. The content is read as in
	 * OctectString_DecryptAndSave and is also written to OutPath1 when that path is given. It
	 * returns the digest, or null when no digest was chosen.
	 */
	@SneakyThrows
	public static byte[] OctectString_DigestAndSave(RandomAccessFile dataIn, BerObjectPointer octetString, String digestOid,byte[] salt ,String OutPath1) {
		byte[] buffer = new byte[65541];
		Digest digestDigest=null;
		FileOutputStream outputData=null;
		if(digestOid!=null)
		{
			// SHA-256
			if(digestOid.equals(TSPAlgorithms.SHA256)) {
				 digestDigest = new SHA256Digest();
				 digestDigest.reset();
			}
			// SHA-1
			else if((digestOid.equals(TSPAlgorithms.SHA1)))
			{
				digestDigest=new SHA1Digest();
			}
			else {
				digestDigest = new SHA256Digest();
			}
		}
		
		if(OutPath1!=null) {
		outputData=new FileOutputStream(OutPath1);
		}
		// The salt is hashed before the content, so the result is H(salt || content).
		if(salt!=null)
		digestDigest.update(salt, 0, salt.length);
		if (octetString.getTagNo() == BerUtils.OCTET_STRING) {
			if (!octetString.isComplex()) {
				long LengthCont = octetString.getLength() - octetString.getHeaderlength();
				int LengthSize = octetString.getHeaderlength();

				dataIn.seek(octetString.getStartoffset() + LengthSize);

				if (LengthCont < 65541) {
					dataIn.read(buffer, 0, (int) LengthCont);
					if (outputData != null)
						outputData.write(buffer, 0, (int) LengthCont);
					if(digestDigest!=null)
					digestDigest.update(buffer, 0,(int) LengthCont);
				} else {
					long i;
					for (i = LengthCont; i > 65541; i -= 65541) {
						dataIn.read(buffer);
						if (outputData != null)
							outputData.write(buffer);
						if(digestDigest!=null)
						digestDigest.update(buffer, 0,buffer.length);
					}
					dataIn.read(buffer, 0, (int) i);
					if (outputData != null)
						outputData.write(buffer, 0, (int) i);
					if(digestDigest!=null)
					digestDigest.update(buffer, 0,(int) i);
				}

			} else {

				for (BerObjectPointer segment : octetString.getChilds()) {
					long LengthCont = segment.getLength() - segment.getHeaderlength();
					int LengthSize = segment.getHeaderlength();
					dataIn.seek(segment.getStartoffset() + LengthSize);

					if (LengthCont < 65541) {
						int read = dataIn.read(buffer, 0, (int) LengthCont);
						if (outputData != null)
							outputData.write(buffer, 0, (int) LengthCont);
						if(digestDigest!=null)
						digestDigest.update(buffer,0,(int) LengthCont);
					} else {
						long i;
						for (i = LengthCont; i > 65541; i -= 65541) {
							int read = dataIn.read(buffer);
							if (outputData != null)
								outputData.write(buffer);
							if(digestDigest!=null)
							digestDigest.update(buffer,0,buffer.length);
							
						}
						int read = dataIn.read(buffer, 0, (int) i);
						if (outputData != null)
							outputData.write(buffer, 0, (int) i);
						if(digestDigest!=null)
						digestDigest.update(buffer,0,(int) i);
					}

				}

			}
			if (outputData != null) {
				outputData.close();
			}
			if(digestDigest!=null) {
				// The output array is sized from the chosen algorithm: 32 bytes for SHA-256 and 20
				// for SHA-1.
				byte[] output = new byte[digestDigest.getDigestSize()];
				digestDigest.doFinal(output, 0);
				return output;
				
			}
			
			return null;
		} else {
			// The tag is checked only after the output file has been opened.
			throw new IOException("No corret TAG");
		}
	}

	/**
	 * Parses the first ASN.1 object in value and wraps it in a changed node. The tag field is set
	 * to INTEGER whatever the parsed type is, while saveObjectPointer writes the object's own
	 * encoding.
	 */
	@SneakyThrows
	public static BerObjectPointer createBinary(byte[] value) {
		ASN1InputStream in=new ASN1InputStream(new ByteArrayInputStream(value));
		DERObject object=in.readObject();
		
		BerObjectPointer node = new BerObjectPointer();
		node.setTag(BerUtils.INTEGER);
		node.setChange(true);
		node.setComplex(false);
		byte[] dataObj = object.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);
		node.setLength(dataObj.length);
		node.setHeaderlength(info.getSizeLength() + 2);
		node.setObj(object);
		return node;
	}

	/**
	 * Wraps a supplied DERObject in a changed node, with the sizes taken from its DER encoding and
	 * the tag field set to INTEGER.
	 */
	public static BerObjectPointer createDerObject(DERObject value) {
		BerObjectPointer node = new BerObjectPointer();
		node.setTag(BerUtils.INTEGER);
		node.setChange(true);
		node.setComplex(false);
		byte[] dataObj = value.getDEREncoded();
		LengthInfo info = BerUtils.parseLengthInfo(dataObj, MAX_OBJECT_SIZE);
		node.setLength(dataObj.length);
		node.setHeaderlength(info.getSizeLength() + 2);
		node.setObj(value);
		return node;
	}

	/**
	 * Builds a node whose content is streamed from the file at save time. For a 1000-byte file,
	 * the header is 2 + 2 = 4 and the length is 1004. The file is opened here only to read its
	 * size.
	 */
	public static BerObjectPointer createOctectStringFromFile(String filePath) throws IOException {
		BerObjectPointer node=new BerObjectPointer();
		node.setTag(BerUtils.OCTET_STRING);
		node.setChange(true);
		node.setComplex(false);
		File fileIN=new File(filePath);		
		RandomAccessFile fileReader = new RandomAccessFile(fileIN, "r");
		node.setLength((fileReader.length()+BerUtils.lengthOfLengthBytes(fileReader.length())+2));
		node.setHeaderlength(BerUtils.lengthOfLengthBytes(fileReader.length())+2);	
		node.setExternalfilevalue(filePath);
		fileReader.close();
		return node;
		
		
	}

	/**
	 * Reads the node's complete encoding from its start offset; lengths above MAX_OBJECT_SIZE are
	 * refused so the cast to int holds.
	 */
	@SneakyThrows
	public static byte[] retriveBinary(RandomAccessFile dataIn, BerObjectPointer node) {

				byte[] value;
				if (node.getLength() > MAX_OBJECT_SIZE)
					throw new IndexOutOfBoundsException("Troppo grande");

				value = new byte[(int) node.getLength() ];
				dataIn.seek(node.getStartoffset());
				dataIn.read(value);
				return value;
	}

}
