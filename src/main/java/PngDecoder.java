/*
 * Turns image bytes into a platform Image. Data that already starts with the PNG signature goes
 * straight to the platform decoder; anything else is read as a compact record format that buildPng
 * expands into a full indexed PNG, optionally flipping, mirroring or rotating the pixel indices on
 * the way. A small inflater (inflate and its helpers) decompresses pixel data when a transform
 * needs it, sharing its cursor and bit buffer through static fields. Records set aside during the
 * build stay in static fields for getAlphaData and getExtraData, and with bitmapMode the built PNG
 * is kept so decodePalette can turn it into ARGB pixels. All state is static, so calls must not
 * overlap and each getter reflects only the latest load.
 */
import javax.microedition.lcdui.Image;

public final class PngDecoder {
	/**
	 * Input whose first eight bytes match these is treated as a finished PNG; buildPng also writes
	 * them at the head of every file it builds.
	 */
	private static final byte[] pngSignature = new byte[] { -119, 80, 78, 71, 13,
			10, 26, 10 };

	/**
	 * The last PNG built with bitmapMode set, read back by decodePalette; null after a build
	 * without bitmapMode.
	 */
	private static byte[] savedPng;
	/**
	 * Data of the latest dropped record of kind 0 or kind 6; both kinds land here, so a later one
	 * replaces an earlier one.
	 */
	private static byte[] alphaData;
	/**
	 * Data of a kind-1 record, taken either by buildPng or by extractExtraData from a ready-made
	 * PNG.
	 */
	private static byte[] extraData;

	private static final int[] crcTable;
	/**
	 * Palette index given by the first data byte of a kind-4 record, or -1; decodePalette makes
	 * that entry transparent.
	 */
	private static int transparentIndex;

	public static Image load(byte[] bytes, int alphaIndex, int type,
			boolean bitmapMode, byte[] additionalData) {
		// bytes must hold at least eight bytes, since this comparison runs outside any try.
		boolean notPng = false;
		for (int i = 0; i < pngSignature.length; i++) {
			if (bytes[i] != pngSignature[i]) {
				notPng = true;
				break;
			}
		}
		
		if (!notPng) {
			try {
				// If createImage throws, control falls through and the same bytes are reparsed as
				// the compact format.
				extractExtraData(bytes);
				return Image.createImage(bytes, 0, bytes.length);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		int additionalDataLoc = 0;

		Image image = null;
		// Exceptions from buildPng, such as IllegalArgumentException for a bad record length,
		// leave load uncaught because this call sits outside the try.
		bytes = buildPng(bytes, alphaIndex, type, bitmapMode);
		try {
			if (additionalData != null) {
				// Offset 41 is the data start of the chunk after the header: 8 signature bytes,
				// the 25-byte header chunk, then that chunk's 4 length and 4 type bytes. Its
				// length field is not rewritten, so additionalData replaces the data in place, and
				// the CRC over type plus data, starting at 37, follows it.
				System.arraycopy(additionalData, 0, bytes, 41,
						additionalData.length);
				System.arraycopy(toBytes(crc32(bytes, additionalData.length + 4,
						37)), 0, bytes, 41 + additionalData.length, 4);
			}

			image = Image.createImage(bytes, additionalDataLoc, bytes.length);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return image;
	}

	/**
	 * Input is a flag byte whose bits 0 to 6 mark which record kinds are present, an optional byte
	 * when bit 3 is set, a big-endian two-byte width and height, then records in kind order, each
	 * a four-byte big-endian length and its data. Pass 0 parses the header and sizes the output;
	 * each later pass turns one record into a chunk or sets it aside.
	 */
	private static byte[] buildPng(byte[] input, int alphaIndex, int type,
			boolean bitmapMode) {
		byte[] output = null;
		alphaData = null;
		extraData = null;

		int read = 0;
		int wrote = 0;
		int alphaImgIndex = 0;
		int pass = 0;
		int alphaImgType = 0;
		boolean omitted = false;
		int length = 0;
		int alphaNbImg = 0;
		int transparentImdex0 = 0;
		int currentFilter = 0;
		int chunkIndex = -1;
		// Records start after the flag byte and four size bytes; the optional byte moves them to
		// 6.
		int imgIndex = 5;
		int origWidth = 0;
		int origHeight = 0;
		int width = 0;
		int height = 0;
		transparentIndex = -1;

		while (read < input.length) {
			omitted = false;

			switch (pass) {
			case 0:
				currentFilter = input[read++] & 255;
				if ((currentFilter & 8) != 0) {
					transparentImdex0 = input[read++] & 255;
					imgIndex++;
				} else {
					transparentImdex0 = 1;
				}
				origWidth = (input[read++] & 255) << 8 | input[read++] & 255;
				origHeight = (input[read++] & 255) << 8 | input[read++] & 255;
				// Types 4 to 7 read source columns as output rows, so the output dimensions are
				// swapped.
				if ((type & 4) != 0) {
					width = origHeight;
					height = origWidth;
				} else {
					width = origWidth;
					height = origHeight;
				}

				// Pre-compute the output size from the chunks present in the input
				int total = input.length - imgIndex + 45;

				// total starts as the record bytes plus 45 (8 signature, 25 header chunk, 12 end
				// chunk); the scan adds 8 per kept record for type and CRC and subtracts 4 plus
				// length per dropped one.
				int pos = imgIndex;
				int filter = 0;
				// the length of the image data chunk (kind 5), which a transform rewrites
				int dataLength = 0;
				while (pos < input.length) {
					// Kinds 2 and 3 share the counter alphaNbImg and only the record whose count
					// equals alphaIndex is kept. With bits 2 and 3 set, optional byte 3 and
					// alphaIndex 1, one kind-2 record is followed by two kind-3 records and the
					// first kind-3 one is kept.
					if ((currentFilter & 1 << filter) != 0) {
						length = (input[pos + 0] & 255) << 24
								| (input[pos + 1] & 255) << 16
								| (input[pos + 2] & 255) << 8
								| input[pos + 3] & 255;
						// A length must fit in the remaining input, checked before anything is
						// allocated.
						if (length < 0 || length > input.length - pos - 4) {
							throw new IllegalArgumentException();
						}

						if (filter != 4 && filter != 5
								&& ((filter != 2 && filter != 3) || alphaNbImg != alphaIndex)) {
							total -= 4 + length;
						} else {
							total += 8;
						}
						pos += 4 + length;
						if (filter == 5) {
							dataLength = length;
						}
						if (filter == 2 || filter == 3) {
							alphaNbImg++;
						}
					}

					// Kind 3 repeats without advancing filter until the shared count reaches
					// transparentImdex0.
					if (filter == 3 && alphaNbImg != transparentImdex0) {
						continue;
					}
					filter++;
				}

				// A transform replaces the data record with a stored stream of 11 +
				// (width+1)*height bytes: 2 stream header bytes, 5 block header bytes and 4
				// checksum bytes around one filter byte plus width pixels per row; 4x3 gives 11 +
				// 15 = 26.
				if (type != 0) {
					total -= dataLength;
					total += 11 + (width + 1) * height;
				}
				pass = 1;
				// length = 13 lets the CRC after this pass cover the header type and its 13 data
				// bytes.
				length = 13;
				output = new byte[total];
				
				System.arraycopy(pngSignature, 0, output, 0,
						pngSignature.length);
				wrote += pngSignature.length;
				System.arraycopy(toBytes(13), 0, output, wrote, 4);
				System.arraycopy(toBytes(1229472850), 0, output, wrote + 4, 4);
				System.arraycopy(toBytes(width), 0, output, wrote + 8, 4);
				System.arraycopy(toBytes(height), 0, output, wrote + 12, 4);
				wrote += 16;
				// Fixed header fields: 8-bit samples, indexed colour, and default compression,
				// filter and interlace methods.
				output[wrote] = 8;
				output[wrote + 1] = 3;
				output[wrote + 2] = 0;
				output[wrote + 3] = 0;
				output[wrote + 4] = 0;
				wrote += 5;
				break;
			default:

				// Moves to the next kind whose flag bit is set, except that it stays on kind 3
				// while more kind-3 records remain.
				if (chunkIndex != 3 || alphaImgIndex == transparentImdex0)
					do {
						chunkIndex++;
					} while ((currentFilter & 1 << chunkIndex) == 0);
				
				length = readInt(input, read, true);
				if (length < 0 || length > input.length - read - 4) {
					throw new IllegalArgumentException();
				}

				// Kinds 0, 1 and 6 never reach the PNG, of kinds 2 and 3 only the selected record
				// does, and kinds 4 and 5 always do; alphaImgType holds the four-byte chunk type
				// to write.
				if (chunkIndex == 0) {
					alphaImgType = 1716473428;
					omitted = true;
				} else if (chunkIndex == 6) {
					alphaImgType = 1632452934;
					omitted = true;
				} else if (chunkIndex == 1) {
					alphaImgType = 1632452947;
					omitted = true;
				} else if (chunkIndex == 2 || chunkIndex == 3) {
					alphaImgType = 1347179589;
					if (alphaIndex != alphaImgIndex) {
						omitted = true;						
					}
					alphaImgIndex++;
				} else if (chunkIndex == 4) {
					alphaImgType = 1951551059;
					// read + 4 is the first data byte, just past the length field.
					transparentIndex = input[read + 4] & 255;
				} else if (chunkIndex == 5) {
					alphaImgType = 1229209940;
				}
				if (!omitted) {
					// The input length becomes the chunk length; the transform branch overwrites
					// it afterwards.
					System.arraycopy(input, read, output, wrote, 4);
					read += 4;
					System.arraycopy(toBytes(alphaImgType), 0, output,
							wrote + 4, 4);
					wrote += 8;
					if (alphaImgType == 1229209940 && type != 0) {
						int indexToUse;
						byte[] dataToUse;
						// A record shorter than a stored stream of the source image must be
						// compressed and is inflated into a scratch buffer. Otherwise it is taken
						// as one stored block, so pixels start 7 bytes in, past 2 stream header
						// and 5 block header bytes. For 10x2 the threshold is 22 + 11 = 33.
						if (length < (origWidth + 1) * origHeight + 11) {
							dataToUse = new byte[(origWidth + 1) * origHeight];
							indexToUse = 0;
							// Any nonzero status, including 1 for a full output, rejects the
							// record.
							if (inflate(input, read, length, dataToUse, 0, dataToUse.length) != 0) {
								throw new IllegalArgumentException();
							}
							read += length;
						} else {
							dataToUse = input;
							indexToUse = read + 7;
							read += length;
						}

						int decompressedSize = (width + 1) * height;

						length = decompressedSize + 11;
						// Position of this chunk's length field, rewritten at the end because the
						// new length differs.
						int compressedPosition = wrote - 8;
						
						// Two header bytes, which inflate skips with readBits(16), then one final
						// stored block: 1, the little-endian length and its ones' complement, the
						// layout inflateStored checks.
						output[wrote++] = 120;
						output[wrote++] = -38;
						output[wrote++] = 1;
						output[wrote++] = (byte) (decompressedSize & 255);
						output[wrote++] = (byte) (decompressedSize >>> 8 & 255);
						output[wrote] = (byte) (~output[wrote - 2]);
						wrote++;
						output[wrote] = (byte) (~output[wrote - 2]);
						wrote++;

						int dataToCompressStartOffset = wrote;
						int currentIndex = indexToUse;
						
						// Re-arrange the palette indices according to the requested transform
						switch (type) {
						case 0:
						case 8:
							for (int i = 0; i < origHeight; i++) {

								output[wrote++] = 0;

								currentIndex++;

								for (int j = 0; j < origWidth; j++) {
									output[wrote++] = dataToUse[currentIndex++];
								}
							}
							break;
						// Output row i is source row height-1-i.
						case 1:
							for (int i = 0; i < height; i++) {

								currentIndex = (height - i - 1) * (width + 1)
										+ indexToUse;

								output[wrote++] = 0;
								
								currentIndex++;

								for (int j = 0; j < width; j++) {
									output[wrote++] = dataToUse[currentIndex++];
								}
							}
							break;
						// Each row is read right to left from its last pixel at i*(width+1) +
						// width.
						case 2:
							for (int i = 0; i < height; i++) {

								currentIndex = (i + 1) * width + i + indexToUse;

								output[wrote++] = 0;

								for (int j = 0; j < width; j++) {
									output[wrote++] = dataToUse[currentIndex--];
								}
							}
							break;
						// Rows are taken bottom-up, each read right to left.
						case 3:
							for (int i = 0; i < height; i++) {

								currentIndex = (height - i) * (width + 1) - 1
										+ indexToUse;

								output[wrote++] = 0;

								for (int j = 0; j < width; j++) {
									output[wrote++] = dataToUse[currentIndex--];
								}
							}
							break;
						// Output row i is source column i, read top to bottom.
						case 4:
							currentIndex = 1 + indexToUse;

							for (int i = 0; i < height; i++) {

								currentIndex = 1 + indexToUse;
								currentIndex += i;

								output[wrote++] = 0;

								for (int j = 0; j < width; j++) {
									output[wrote++] = dataToUse[currentIndex];
									currentIndex += origWidth + 1;
								}
							}
							break;
						// Output row i is source column i, read bottom to top.
						case 5:
							currentIndex = 1 + indexToUse + (origWidth + 1)
									* (origHeight - 1);

							for (int i = 0; i < height; i++) {

								currentIndex = 1 + indexToUse + (origWidth + 1)
										* (origHeight - 1);
								currentIndex += i;

								output[wrote++] = 0;
								
								for (int j = 0; j < width; j++) {
									output[wrote++] = dataToUse[currentIndex];
									currentIndex -= origWidth + 1;
								}
							}
							break;
						// Output row i is source column origWidth-1-i, read top to bottom.
						case 6:
							currentIndex = origWidth + indexToUse;

							for (int i = 0; i < height; i++) {

								currentIndex = origWidth + indexToUse;
								currentIndex -= i;

								output[wrote++] = 0;
								
								for (int j = 0; j < width; j++) {
									output[wrote++] = dataToUse[currentIndex];
									currentIndex += origWidth + 1;
								}
							}
							break;
						// Output row i is source column origWidth-1-i, read bottom to top.
						case 7:
							currentIndex = (origWidth + 1) * origHeight - 1
									+ indexToUse;

							for (int i = 0; i < height; i++) {

								currentIndex = (origWidth + 1) * origHeight - 1
										+ indexToUse;
								currentIndex -= i;

								output[wrote++] = 0;

								for (int j = 0; j < width; j++) {
									output[wrote++] = dataToUse[currentIndex];
									currentIndex -= origWidth + 1;
								}
							}
							break;
						}

						// Adler-32 of the uncompressed rows, stored big-endian after the block to
						// close the stream.
						int v1 = 1;
						int v2 = 0;

						for (int i = 0; i < decompressedSize; i++) {
							v1 += output[dataToCompressStartOffset + i] & 255;
							v2 += v1;
							v1 %= 65521;
							v2 %= 65521;
						}
						int adler32 = v2 << 16 | v1;

						output[wrote++] = (byte) (adler32 >>> 24 & 255);
						output[wrote++] = (byte) (adler32 >>> 16 & 255);
						output[wrote++] = (byte) (adler32 >>> 8 & 255);
						output[wrote++] = (byte) (adler32 & 255);

						// length now holds the new data size, which also feeds the CRC below.
						System.arraycopy(toBytes(length), 0, output,
								compressedPosition, 4);
					} else {
						// Untransformed records are copied unchanged as chunk data.
						System.arraycopy(input, read, output, wrote, length);
						wrote += length;
						read += length;
					}
				} else {
					if (alphaImgType == 1716473428) {
						alphaData = new byte[length];
						System.arraycopy(input, read + 4, alphaData, 0, length);
					} else if (alphaImgType == 1632452934) {
						alphaData = new byte[length];
						System.arraycopy(input, read + 4, alphaData, 0, length);
					} else if (alphaImgType == 1632452947) {
						extraData = new byte[length];
						System.arraycopy(input, read + 4, extraData, 0, length);
					}
					// The extra 4 skips the length field of the dropped record.
					read += 4 + length;
				}
			}
			if (!omitted) {
				// The CRC covers type and data, the length+4 bytes ending at wrote.
				System.arraycopy(toBytes(crc32(output, length + 4, wrote
						- length - 4)), 0, output, wrote, 4);
				wrote += 4;
			}
			pass++;
		}
		// Fixed 12-byte end chunk (zero length, type, precomputed CRC), whose space is part of the
		// 45 counted in pass 0.
		System.arraycopy(toBytes(0), 0, output, wrote, 4);
		System.arraycopy(toBytes(1229278788), 0, output, wrote + 4, 4);
		System.arraycopy(toBytes(-1371381630), 0, output, wrote + 8, 4);

		if (bitmapMode) {
			savedPng = output;
		} else {
			savedPng = null;
		}

		return output;
	}

	/**
	 * Needs savedPng from a bitmapMode load with a nonzero type, because it reads the raw stored
	 * rows. Offset 33 = 8 + 13 + 12 is the length field of the chunk after the header, read as RGB
	 * triples starting at 41.
	 */
	public static int[] decodePalette() {
		int index = pngSignature.length + 13 + 12;
		int paletteSize = (savedPng[index] & 255) << 24
				| (savedPng[index + 1] & 255) << 16
				| (savedPng[index + 2] & 255) << 8 | savedPng[index + 3] & 255;
		index += 8;
		
		int[] palette = new int[paletteSize / 3];

		for (int i = 0; i < palette.length; i++) {
			// The transparent entry gets a fixed value whose top byte is zero; every other entry
			// gets alpha 0xFF OR'd with its RGB.
			if (transparentIndex == i) {
				palette[i] = 16711935;
			} else {
				palette[i] = -16777216;
				palette[i] |= (savedPng[index + 3 * i] & 255) << 16;
				palette[i] |= (savedPng[index + 3 * i + 1] & 255) << 8;
				palette[i] |= savedPng[index + 3 * i + 2] & 255;
			}
		}

		int width = (savedPng[pngSignature.length + 8] & 255) << 24
				| (savedPng[pngSignature.length + 9] & 255) << 16
				| (savedPng[pngSignature.length + 10] & 255) << 8
				| savedPng[pngSignature.length + 11] & 255;
		int height = (savedPng[pngSignature.length + 12] & 255) << 24
				| (savedPng[pngSignature.length + 13] & 255) << 16
				| (savedPng[pngSignature.length + 14] & 255) << 8
				| savedPng[pngSignature.length + 15] & 255;
		// Counting back from the end: 12 end chunk bytes, 4 CRC, 4 checksum, then (width+1)*height
		// row bytes; index++ skips the first filter byte.
		index = savedPng.length - (width + 1) * height - 4 - 16;

		index++;
		int[] imageData = new int[width * height];
		for (int i = 0; i < imageData.length; i++) {
			// i / width adds one skipped filter byte per finished row; with width 3, i = 3 reads
			// offset 4.
			imageData[i] = palette[savedPng[index + i + i / width] & 255];
		}

		return imageData;
	}

	public static byte[] getAlphaData() {
		return alphaData;
	}

	public static byte[] getExtraData() {
		return extraData;
	}

	/**
	 * extraData and transparentIndex are left as they were.
	 */
	public static void reset() {
		alphaData = null;
		savedPng = null;
	}

	/**
	 * Scans a ready-made PNG for the kind-1 chunk type. count equals i on every pass. A byte of 97
	 * triggers the full four-byte compare, the length comes from the four bytes before the type,
	 * and data starts right after it. Only the first match is kept.
	 */
	private static void extractExtraData(byte[] bytes) {
		int count = -1;
		int i = 0;
		byte[] temp = new byte[4];
		extraData = null;
		for (; i < bytes.length; i++) {
			count++;
			if (bytes[i] == 97 && i + 3 < bytes.length) {
				System.arraycopy(bytes, count, temp, 0, 4);
				int value = readInt(temp, 0, true);
				if (value == 1632452947) {
					count -= 4;
					int length = (bytes[count + 0] & 255) << 24
							| (bytes[count + 1] & 255) << 16
							| (bytes[count + 2] & 255) << 8
							| bytes[count + 3] & 255;
					count += 8;
					if (length < 0 || length > bytes.length - count) {
						throw new IllegalArgumentException();
					}
					extraData = new byte[length];
					System.arraycopy(bytes, count, extraData, 0, length);
					break;
				}
			}
		}
	}

	/**
	 * Skips two header bytes, then decodes blocks until the final one or a nonzero status. Returns
	 * 0 on success, 1 when output would pass outputLength, and negative on errors; block type 3
	 * yields -1. outputLength limits dstIndex as an absolute index.
	 */
	private static final int inflate(byte[] input, int inputPos, int inputLength,
			byte[] output, int outputPos, int outputLength) {
		lastOutputIndex = outputLength;
		dstIndex = outputPos;
		srcIndex = inputPos;
		srcLength = inputLength + srcIndex;
		bitsBuffer = 0;
		bitsCount = 0;

		readBits(input, 16);
		int lastBlock;
		int blockType;
		int status;
		do {
			lastBlock = readBits(input, 1);
			blockType = readBits(input, 2);
			status = -1;
			if (blockType == 0) {
				status = inflateStored(input, output);
			} else if (blockType == 1) {
				status = inflateFixed(input, output);
			} else if (blockType == 2) {
				status = inflateDynamic(input, output);
			}
		} while (status == 0 && lastBlock != 1);

		return status;
	}

	/**
	 * Leftover bits are dropped so the block starts on a byte boundary. A null output only
	 * advances the cursors.
	 */
	private static final int inflateStored(byte[] input, byte[] output) {
		bitsBuffer = 0;
		bitsCount = 0;

		if (srcIndex + 4 > srcLength) {
			return -1;
		}

		int length;
		length = (input[srcIndex++] & 255) | (input[srcIndex++] & 255) << 8;

		if ((input[srcIndex++] & 255) != (~length & 255) || (input[srcIndex++] & 255) != (~length >> 8 & 255)) {
			return -1;
		}
		if (srcIndex + length > srcLength) {
			return -1;
		}

		if (output != null) {
			if (dstIndex + length > lastOutputIndex) {
				return -1;
			}
			while (length-- != 0) {
				output[dstIndex++] = input[srcIndex++];
			}
		} else {
			dstIndex += length;
			srcIndex += length;
		}
		return 0;
	}

	/**
	 * Fixed tables are built on the first call and reused through fixd: lengths 8, 9, 7 and 8 over
	 * symbols 0-143, 144-255, 256-279 and 280-287, and 5 for all 30 distances.
	 */
	private static final int inflateFixed(byte[] input, byte[] output) {
		short[] lencnt = fixedLenCount;
		short[] lensym = fixedLenSyms;
		short[] distcnt = fixedDistCount;
		short[] distsym = fixedDistSyms;
		if (fixd) {
			short[] len = new short[288];
			int symbol = 0;
			while (symbol < 144) {
				len[symbol++] = 8;
			}
			while (symbol < 256) {
				len[symbol++] = 9;
			}
			while (symbol < 280) {
				len[symbol++] = 7;
			}
			while (symbol < 288) {
				len[symbol++] = 8;
			}
			buildHuffman(lencnt, lensym, len, 0, 288);

			symbol = 0;
			while (symbol < 30) {
				len[symbol++] = 5;
			}
			buildHuffman(distcnt, distsym, len, 0, 30);

			fixd = false;
		}
		return inflateCodes(input, output, lencnt, lensym, distcnt, distsym);
	}

	/**
	 * len holds literal lengths followed by distance lengths, which is why it has 316 = 286 + 30
	 * slots.
	 */
	private static final int inflateDynamic(byte[] input, byte[] output) {
		short[] len = new short[316];
		short[] lencnt = new short[16];
		short[] lensym = new short[286];
		short[] distcnt = new short[16];
		short[] distsym = new short[30];
		short[] depths = new short[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4,
				12, 3, 13, 2, 14, 1, 15 };

		int numLit = readBits(input, 5) + 257;
		int numDist = readBits(input, 5) + 1;
		int numMeta = readBits(input, 4) + 4;
		if (numLit > 286 || numDist > 30) {
			return -3;
		}

		int n = 0;

		while (n < numMeta) {
			// Fewer than 19 code-length lengths may be sent; the rest are zero.
			len[depths[n++]] = (short) readBits(input, 3);
		}
		while (n < 19) {
			len[depths[n++]] = 0;
		}

		int err = buildHuffman(lencnt, lensym, len, 0, 19);
		if (err != 0) {
			return -4;
		}

		n = 0;
		while (n < numLit + numDist) {
			int symbol = decodeSymbol(input, lencnt, lensym);
			if (symbol < 0) {
				return -11; // Error: invalid or cut-short code length code
			}
			if (symbol < 16) {
				len[n++] = (short) symbol;
			} else {
				// 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18
				// writes 11 to 138 zeros; length stays 0 for 17 and 18.
				int length = 0;
				if (symbol == 16) {
					if (n == 0) {
						return -5; // Error: no last length
					}
					length = len[n - 1];
					symbol = 3 + readBits(input, 2);
				} else if (symbol == 17) {
					symbol = 3 + readBits(input, 3);
				} else {
					symbol = 11 + readBits(input, 7);
				}
				if (n + symbol > numLit + numDist) {
					return -6; // Error: too many codes
				}
				while (symbol-- > 0) {
					len[n++] = (short) length;
				}
			}
		}

		err = buildHuffman(lencnt, lensym, len, 0, numLit);
		// An incomplete code is accepted only when exactly one symbol has a nonzero length.
		if (err < 0 || (err > 0 && numLit - lencnt[0] != 1)) {
			return -7; // Error: invalid literal/length codes
		}

		err = buildHuffman(distcnt, distsym, len, numLit, numDist);
		if (err < 0 || (err > 0 && numDist - distcnt[0] != 1)) {
			return -8; // Error: invalid distance codes
		}

		return inflateCodes(input, output, lencnt, lensym, distcnt, distsym);
	}

	/**
	 * Canonical Huffman setup. Returns a negative left for an over-subscribed code, a positive one
	 * for an incomplete code, and 0 when complete. Lengths {2,1,3,3} give left 1, 1, 0 and the
	 * symbol order [1,0,2,3].
	 */
	static private int buildHuffman(short[] count, short[] symbol,
			short[] length, int lenOffset, int n) {
		short[] offs = new short[16];

		for (int i = 0; i <= 15; i++) {
			count[i] = 0;
		}

		for (int i = 0; i < n; i++) {
			count[length[i + lenOffset]]++;
		}

		if (count[0] == n) { // no codes
			return 0;
		}

		int left = 1;
		for (int len = 1; len <= 15; len++) {
			left <<= 1;
			left -= count[len];
			if (left < 0) {
				return left;
			}
		}

		// generate offsets into symbol table for each length for sorting
		offs[1] = 0;
		// offs[len] is the first slot for codes of that length, so symbols with equal lengths stay
		// in ascending order.
		for (int len = 1; len < 15; len++) {
			offs[len + 1] = (short) (offs[len] + count[len]);
		}

		for (int symb = 0; symb < n; symb++) {
			if (length[symb + lenOffset] != 0) {
				symbol[offs[length[symb + lenOffset]]++] = (short) symb;
			}
		}

		return left;
	}

	/**
	 * Reads bits one at a time, most significant code bit first, using bitsBuffer before whole
	 * bytes, and compares each prefix against the first code of its length. Returns -1 past 15
	 * bits or at the end of input.
	 */
	static private int decodeSymbol(byte[] input, short[] count, short[] symbol) {
		int bitOffs = 1;
		int currentBits = bitsBuffer;
		int remainingBits = bitsCount;
		int currentCode = 0;
		int first = 0;
		int index = 0;
		int len = 1;

		while (true) {
			while (remainingBits-- != 0) {
				currentCode |= currentBits & 1;
				currentBits >>= 1;
				short countLen = count[bitOffs++];
				if (currentCode < first + countLen) {
					bitsBuffer = currentBits;
					bitsCount -= len;
					bitsCount &= 7;
					return symbol[index + (currentCode - first)];
				}
				index += countLen;
				first += countLen;
				first <<= 1;
				currentCode <<= 1;
				len++;
			}

			remainingBits = 16 - len;
			if (remainingBits == 0) {
				return -1;
			}

			if (srcIndex == srcLength) {
				return -1;
			}

			currentBits = input[srcIndex++] & 255;

			if (remainingBits > 8) {
				remainingBits = 8;
			}
		}
	}

	/**
	 * Returns 0 at the end symbol, 1 when the output would overflow, and negative on errors;
	 * dstIndex advances even when out is null.
	 */
	static private int inflateCodes(byte[] buf, byte[] out, short[] lenCount,
			short[] lenSyms, short[] distCount, short[] distSyms) {
		short[] lenBase = new short[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17,
				19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195,
				227, 258 };
		short[] lenExt = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
				2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
		short[] distBase = new short[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33,
				49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049,
				3073, 4097, 6145, 8193, 12289, 16385, 24577 };
		short[] distExt = new short[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5,
				6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

		while (true) {

			int symbol = decodeSymbol(buf, lenCount, lenSyms);
			if (symbol < 0) {
				return symbol; // invalid symbol
			}

			if (symbol < 256)
			{

				if (out != null) {
					if (dstIndex == lastOutputIndex) {
						return 1;
					}
					out[dstIndex] = (byte) symbol;
				}
				dstIndex++;
			} else if (symbol > 256) { // length
				// get and compute length
				symbol -= 257;
				if (symbol >= 29) {
					return -9; // invalid fixed code
				}

				// Symbol 266 gives index 9: base 13 plus 1 extra bit, so 13 or 14.
				int len = lenBase[symbol] + readBits(buf, lenExt[symbol]);

				// get and check distance
				symbol = decodeSymbol(buf, distCount, distSyms);
				if (symbol < 0) {
					return symbol; // invalid symbol

				}

				int dist = distBase[symbol] + readBits(buf, distExt[symbol]);

				if (dist > dstIndex)
				{
					return -10; // distance too far back
				}

				// copy length bytes from out buffer
				if (out != null) {
					if (dstIndex + len > lastOutputIndex) {
						return 1;
					}

					// Copying byte by byte lets dist < len repeat recent bytes; dist 1 and len 4
					// after x produce xxxx.
					while (len-- != 0) {
						out[dstIndex] = out[dstIndex - dist];
						dstIndex++;
					}
				} else {
					dstIndex += len;
				}
			}

			if (symbol == 256) {
				return 0;
			}
		}
	}

	/**
	 * Decoder cursor shared by the inflate helpers; inflate resets every field here except fixd.
	 */
	public static int lastOutputIndex = 0;
	public static int dstIndex = 0;
	public static int srcIndex = 0;
	public static int srcLength = 0;
	public static int bitsBuffer = 0;
	public static int bitsCount = 0;
	public static boolean fixd = true;

	private static final short[] fixedLenCount = new short[16];
	private static final short[] fixedLenSyms = new short[288];
	private static final short[] fixedDistCount = new short[16];
	private static final short[] fixedDistSyms = new short[30];

	/**
	 * Bits are taken least significant first. The mask drops the sign extension of each byte: with
	 * bitsCount 3, byte -1 adds 0x7F8.
	 */
	private static int readBits(byte[] buf, int n) {
		long value = bitsBuffer;
		while (bitsCount < n) {
			value |= ((long) (buf[srcIndex++] << bitsCount & (1 << bitsCount + 8) - 1));
			bitsCount += 8;
		}
		bitsBuffer = (int) (value >> n);
		bitsCount -= n;
		return (int) (value & (1L << n) - 1);
	}

	/**
	 * CRC of length bytes starting at offset count; & 16777215 makes the shift unsigned.
	 */
	private static int crc32(byte[] bytes, int length, int count) {
		int crc = -1;

		int i = count;
		count += length;
		for (; i < count; i++) {
			crc = crcTable[(crc ^ bytes[i]) & 255] ^ crc >> 8 & 16777215;
		}

		return ~crc;
	}

	/**
	 * reverse true reads big-endian, so {0,0,1,2} gives 258.
	 */
	private static int readInt(byte[] bytes, int i, boolean reverse) {
		int value = 0;
		int add1 = (reverse ? 3 : 0);
		int add2 = (reverse ? -1 : 1);
		for (int j = i; j < i + 4; j++) {
			value |= (bytes[j] & 255) << (add1 + add2 * (j - i)) * 8;
		}
		return value;
	}

	/**
	 * Big-endian, so 258 becomes {0,0,1,2}.
	 */
	private static byte[] toBytes(int i) {
		byte[] result = new byte[4];
		for (int j = 3; j >= 0; j--) {
			result[j] = (byte) (0xFF & i);
			i >>= 8;
		}
		return result;
	}

	static {
		// Reflected CRC table; & Integer.MAX_VALUE makes each shift unsigned.
		int i = 0;
		int z;
		int y;
		crcTable = new int[256];
		for (; i < 256; i++) {
			z = i;
			for (byte bit = 0; bit < 8; bit++) {
				y = (z & 0x1) == 1 ? 1 : 0;
				z = z >> 1 & Integer.MAX_VALUE;
				if (y != 0) {
					z ^= -306674912;
				}
			}
			crcTable[i] = z;
		}
	}

}
