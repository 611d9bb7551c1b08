/*
 * Scans an SQLite database file page by page for records that survive in unused page space.
 * recoverEntries reads the 100-byte file header for the page size. On each b-tree page it tries
 * three parsers in turn, parseFreeRecord, parseLeafCell and parseInteriorCell, at every byte of
 * the gap after the cell pointer array and of each free block. Each parser sizes the candidate's
 * contents with measurePayload, where parseInteriorCell first bounds its header with
 * scanRecordChain, and then confirms the candidate with checkRecord against the ScanPattern.
 * Callers configure a ScanFilter inside a closure; its two functions receive progress and each
 * found record, and either can stop the scan.
 */
package fennevio.apps.undelete.storage.sqlite;

import fennevio.apps.undelete.storage.stream.FileContent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import tiny.lib.kt.extensions.LogKt;

public final class SQLitePageScanner {
	public static final SQLitePageScanner INSTANCE = new SQLitePageScanner();

	private SQLitePageScanner() {
	}

	/**
	 * Holds the two callbacks recoverEntries consults; both start as accept-all functions and are
	 * replaced through the setters inside the closure given to recoverEntries.
	 */
	public static final class ScanFilter {
		private Function1<? super Integer, Boolean> offsetFilter = (Function1)AcceptAllOffsets.instance;
		private Function1<? super SQLiteRecord, Boolean> recordFilter = (Function1)AcceptAllRecords.instance;

		public final Function1<Integer, Boolean> getOffsetFilter() {
			return (Function1<Integer, Boolean>)this.offsetFilter;
		}

		public final Function1<SQLiteRecord, Boolean> getRecordFilter() {
			return (Function1<SQLiteRecord, Boolean>)this.recordFilter;
		}

		public final void setOffsetFilter(Function1<? super Integer, Boolean> block) {
			this.offsetFilter = block;
		}

		public final void setRecordFilter(Function1<? super SQLiteRecord, Boolean> block) {
			this.recordFilter = block;
		}

	}

	/**
	 * Walks all pages of the database file and collects records found in unallocated
	 * cell space and in free blocks. The offset filter receives the progress in
	 * hundredths of a percent; returning false from either filter stops the scan.
	 */
	public final List<SQLiteRecord> recoverEntries(FileContent base, ScanPattern pattern, Function1<? super SQLitePageScanner.ScanFilter, Unit> closure) throws IOException {
		ArrayList<SQLiteRecord> res = new ArrayList<>();
		ScanFilter userFilter = new ScanFilter();
		// The closure runs before anything is read, so filters set in it apply to the whole scan.
		closure.invoke(userFilter);
		int prevScanOffsetProgress = 0;
		userFilter.getOffsetFilter().invoke(0);
		// Page 1 begins with the 100-byte file header, so the first page is read from offset 100.
		long offset = 100L;
		byte[] headerData = new byte[100];
		base.read(headerData);
		ByteBuffer headerContent = ByteBuffer.wrap(headerData);
		headerContent.order(ByteOrder.BIG_ENDIAN);
		// The page size is the big-endian two-byte value at byte 16 of the header.
		short pageSizeRaw = headerContent.getShort(16);
		// a stored page size of 1 stands for 65536
		int pageSize = pageSizeRaw == (short)1 ? 65536 : pageSizeRaw & 0xffff;
		// After masking the size lies in 0..65536, so only a stored 0 reaches this branch, and the
		// scan returns an empty list.
		if (pageSize <= 0) {
			LogKt.logWarningForClass(this, "Invalid page size " + pageSize, null);
			return res;
		}
		headerContent.getInt(28);
		long fileSize = base.size();
		headerContent.getInt(32);
		headerContent.getInt(36);
		headerContent.get(20);
		// One buffer is reused for every page; the rewind after each read resets its position to
		// 0.
		byte[] page = new byte[pageSize];
		ByteBuffer pageContent = ByteBuffer.wrap(page);
		pageContent.order(ByteOrder.BIG_ENDIAN);

		while(offset < fileSize) {
			try {
				base.seek(offset);
				base.read(page);
				pageContent.rewind();
			} catch (Exception e) {
				LogKt.logWarningForClass(this, "Error", e);
				return res;
			}

			try {
				byte pageType = pageContent.get();
				// Only the four SQLite b-tree page types are scanned: 13 table leaf, 10 index
				// leaf, 2 index interior and 5 table interior. Other pages are skipped but still
				// count toward progress.
				if (pageType == (byte)13 || pageType == (byte)10 || pageType == (byte)2 || pageType == (byte)5) {
					int firstFreeblock = SQLiteByteBufferKt.readUnsignedShort(pageContent);
					int cellCount = SQLiteByteBufferKt.readUnsignedShort(pageContent);
					int cellContentStartRaw = SQLiteByteBufferKt.readUnsignedShort(pageContent);
					// A stored 0 is read as 65535.
					int cellContentStart = cellContentStartRaw == 0 ? 65535 : cellContentStartRaw;
					int fragmentedFreeBytes = SQLiteByteBufferKt.readByte(pageContent);
					byte headerLen = 8;
					// The page header is taken as 8 bytes on every page type, so the gap begins
					// right after the cell pointers. With 5 cells and a content start of 3000,
					// scanning starts at byte 18 with 2982 bytes remaining.
					int cellOffset = headerLen + 2 * cellCount;
					int cellPointersPosition = pageContent.position();
					int remaining = cellContentStart - cellOffset;

					// unallocated space between the cell pointer array and the cell content area
					while (remaining > 2) {
						SQLiteRecord record = parseFreeRecord(pageContent, cellOffset, remaining, pattern);
						if (record == null) {
							record = parseLeafCell(pageContent, cellOffset, remaining, pattern);
						}
						if (record == null) {
							record = parseInteriorCell(pageContent, cellOffset, remaining, pattern);
						}
						if (record == null) {
							--remaining;
							++cellOffset;
							continue;
						}

						record.setKind(SQLiteRecord.SQLiteRecordKind.UnallocatedSpace);
						res.add(record);
						// The record is added before the filter is asked, so a record that stops
						// the scan is still in the returned list.
						if (!userFilter.getRecordFilter().invoke(record)) {
							return res;
						}

						cellOffset += (int)record.getSize();
						remaining -= (int)record.getSize();
					}

					pageContent.position(2 * cellCount + cellPointersPosition);
					int freeBlock = firstFreeblock;
					// Visited blocks are tracked per page, since free block offsets are local to
					// the page.
					HashSet<Integer> visitedBlocks = new HashSet<>();

					// follow the chain of free blocks inside the page
					while (freeBlock != 0) {
						try {
							// A free block begins with a two-byte next-block offset and a two-byte
							// size. The size at +2 is read first, and the scan window starts at
							// the block itself, header included.
							pageContent.position(freeBlock + 2);
							int blockSize = SQLiteByteBufferKt.readUnsignedShort(pageContent);
							int blockOffset = freeBlock;

							// Blocks of 10 bytes or less are not parsed, and neither is the tail
							// of a block once 10 or fewer bytes remain.
							while (blockSize > 10) {
								SQLiteRecord record = parseFreeRecord(pageContent, blockOffset, blockSize, pattern);
								if (record == null) {
									record = parseLeafCell(pageContent, blockOffset, blockSize, pattern);
								}
								if (record == null) {
									record = parseInteriorCell(pageContent, blockOffset, blockSize, pattern);
								}
								if (record == null) {
									++blockOffset;
									--blockSize;
									continue;
								}

								record.setKind(SQLiteRecord.SQLiteRecordKind.FreeBlock);
								res.add(record);
								if (!userFilter.getRecordFilter().invoke(record)) {
									return res;
								}

								blockOffset += (int)record.getSize();
								blockSize -= (int)record.getSize();
							}

							// Returns to the block start to read its next pointer, because record
							// parsing moved the position.
							pageContent.position(freeBlock);
							int nextFreeBlock = SQLiteByteBufferKt.readUnsignedShort(pageContent);
							// A block pointing to itself or to any block already visited on this
							// page ends the walk.
							visitedBlocks.add(freeBlock);
							if (visitedBlocks.contains(nextFreeBlock)) {
								LogKt.logWarningForClass(this, "Cycle link found at " + nextFreeBlock, null);
								break;
							}

							pageContent.position(nextFreeBlock);
							// A next pointer of 0 ends the walk through the loop condition.
							freeBlock = nextFreeBlock;
						} catch (Exception e) {
							LogKt.logWarningForClass(this, "Error on seeking free block", e);
							break;
						}
					}
				}
			} catch (Exception e) {
				// Errors while parsing one page are logged, and the scan moves on to the next
				// page.
				LogKt.logWarningForClass(this, "Error", e);
			}

			// After the first page the offset is reset to 0, so adding pageSize lands on page
			// boundaries: with 4096-byte pages, reads start at 100, 4096, 8192 and so on.
			if (offset == 100L) {
				offset = 0L;
			}

			offset += (long)pageSize;
			// Example: offset 4096 in a 40960-byte file gives 1000. The offset filter is called
			// only when this rounded value changes, and a false return ends the scan.
			int progress = Math.round((float)offset / (float)fileSize * (float)10000);
			if (progress != prevScanOffsetProgress) {
				if (!userFilter.getOffsetFilter().invoke(progress)) {
					return res;
				}

				prevScanOffsetProgress = progress;
			}
		}

		return res;
	}

	/**
	 * The body is read and the pattern's column index built only when the header check passes. The
	 * record is accepted only if the body check passes too.
	 */
	private final boolean checkRecord(ByteBuffer page, SQLiteRecord record, ScanPattern pattern) throws IOException {
		record.readHeader(page);
		if (record.checkHeader(pattern)) {
			record.readBody(page);
			pattern.indexColumns(record);
			if (record.checkBody(pattern)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tries the table-leaf cell layout: payload size, row id and record header size as three
	 * varints at start, followed by the serial types. It rejects zero-length varints, a zero or
	 * over-long payload, a non-positive row id and an over-long header. Any exception while
	 * reading or checking gives null, which the scanner treats as a miss.
	 */
	private final SQLiteRecord parseFreeRecord(ByteBuffer page, int start, int maxLength, ScanPattern pattern) {
		SQLiteRecord result;
		try {
			page.position(start);
			VarInt.VarIntResult payloadSize = VarInt.read(page);
			if (payloadSize.length == 0 || payloadSize.value == 0L || payloadSize.value > maxLength) {
				return null;
			}

			VarInt.VarIntResult rowId = VarInt.read(page);
			if (rowId.length == 0 || rowId.value <= 0L) {
				return null;
			}

			VarInt.VarIntResult headerSize = VarInt.read(page);
			if (headerSize.length == 0 || headerSize.value <= 0L || headerSize.value > maxLength) {
				return null;
			}

			// The serial types fill the header minus the bytes of its own size varint.
			long headerBodyLength = headerSize.value - headerSize.length;
			long payloadLength = this.measurePayload(page, page.position(), headerBodyLength, pattern);
			// The sizes must agree exactly. Example: a header size of 4 in a one-byte varint with
			// serials 1, 23 and 0 spans 3 serial bytes, whose contents take 1 + 5 + 0 = 6 bytes,
			// so the payload size must be 10.
			if (payloadLength + headerSize.value != payloadSize.value) {
				return null;
			}

			// prefixLength counts the bytes of the three leading varints; the fifth constructor
			// argument adds the serial bytes to it.
			long prefixLength = payloadSize.length + rowId.length + headerSize.length;
			long serialsLength = headerSize.value - headerSize.length;
			SQLiteRecord record = new SQLiteRecord(start, payloadSize.value, serialsLength, prefixLength, prefixLength + serialsLength, rowId.value);
			if (!this.checkRecord(page, record, pattern)) {
				return null;
			}

			result = record;
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Tries a candidate that begins directly with a record header size, with no payload size or
	 * row id before it. The header size must lie strictly between the pattern's minSize and
	 * getMaxRowSize, and the contents must be non-empty and shorter than maxLength.
	 */
	public final SQLiteRecord parseLeafCell(ByteBuffer page, int start, int maxLength, ScanPattern pattern) {
		SQLiteRecord result;
		try {
			page.position(start);
			VarInt.VarIntResult headerSize = VarInt.read(page);
			if (headerSize.value <= pattern.minSize() || headerSize.value >= pattern.getMaxRowSize()) {
				return null;
			}

			long payloadLength = this.measurePayload(page, start + headerSize.length, headerSize.value - headerSize.length, pattern);
			if (!(payloadLength > 0) || !(payloadLength < maxLength)) {
				return null;
			}

			// The row id is stored as -1, which sets these records apart from parseFreeRecord
			// results, whose row ids are positive, and from the -2 of parseInteriorCell.
			SQLiteRecord record = new SQLiteRecord(start, payloadLength + headerSize.length + headerSize.value, headerSize.value - headerSize.length, headerSize.length, headerSize.value, -1L);
			if (!this.checkRecord(page, record, pattern)) {
				return null;
			}

			result = record;
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Tries a candidate with no size or row id varints at all. scanRecordChain decides how many
	 * bytes of serial types there are, measurePayload sizes the contents, and the record is built
	 * with a prefix length of 0 and row id -2.
	 */
	public final SQLiteRecord parseInteriorCell(ByteBuffer page, int start, int maxLength, ScanPattern pattern) {
		SQLiteRecord result;
		try {
			page.position(start);
			// maxLength serves as the limit for the estimated content size inside scanRecordChain.
			long chainLength = this.scanRecordChain(page, start, maxLength, pattern);
			if (chainLength == 0L) {
				return null;
			}

			long payloadLength = this.measurePayload(page, start, chainLength, pattern);
			if (!(payloadLength > 0L)) {
				return null;
			}

			SQLiteRecord record = new SQLiteRecord(start, payloadLength + chainLength, chainLength, 0L, chainLength, -2L);
			if (!this.checkRecord(page, record, pattern)) {
				return null;
			}

			result = record;
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * Reads serial types from the given position and returns the number of bytes they
	 * occupy, or 0 when the sequence does not look like a record header.
	 */
	public final long scanRecordChain(ByteBuffer page, int start, int pageSize, ScanPattern pattern) throws IOException {
		page.position(start);
		long zeroCnt = 0L;
		long prevSerial = 0L;
		long linkChainLength = 0L;
		long lengthEstimation = 0L;
		long cnt = 0L;
		boolean firstTime = true;
		long minCntExpectation = 0L;

		do {
			VarInt.VarIntResult serial = VarInt.read(page);
			if (serial.value < 0) {
				linkChainLength = 0L;
				return linkChainLength;
			}

			if (firstTime) {
				// The first serial type is looked up in the pattern to get the count at which the
				// loop stops; 0 means there is no such stop, which leaves only the other exits.
				minCntExpectation = pattern.findSerialRow(Serial.fromValue(serial.value));
				firstTime = false;
			}

			cnt += 1L;
			long value = serial.value;
			// Content sizes follow the SQLite serial types: 1 to 4 take that many bytes, 5 takes
			// 6, and 6 and 7 take 8. An even n of 12 or more takes (n-12)/2 and an odd n of 13 or
			// more takes (n-13)/2, so 23 gives 5. Serials 0 and 8 to 11 take none.
			if (value == 1L) {
				lengthEstimation += 1L;
			} else if (value == 2L) {
				lengthEstimation += (long) 2;
			} else if (value == 3L) {
				lengthEstimation += (long) 3;
			} else if (value == 4L) {
				lengthEstimation += (long) 4;
			} else if (value == 5L) {
				lengthEstimation += (long) 6;
			} else if (value == 6L || value == 7L) {
				lengthEstimation += (long) 8;
			} else if (serial.value >= 12L && serial.value % 2L == 0L) {
				lengthEstimation += (serial.value - 12L) / 2L;
			} else if (serial.value >= 13L && serial.value % 2L != 0L) {
				lengthEstimation += (serial.value - 13L) / 2L;
			}

			// One serial more than the pattern's column count ends the scan, returning the bytes
			// of the serials before it.
			if (cnt > pattern.getColumnCount()) {
				return linkChainLength;
			}

			// Once the estimated content reaches the limit, the bytes counted so far are kept only
			// if they lie within minSize and getMaxRowSize and at least minCellCount serials were
			// read; otherwise 0 is returned.
			if (lengthEstimation >= pageSize) {
				if (pattern.minSize() > linkChainLength) {
					linkChainLength = 0L;
				} else if (pattern.getMaxRowSize() < linkChainLength) {
					linkChainLength = 0L;
				} else if (cnt < pattern.minCellCount()) {
					linkChainLength = 0L;
				}

				return linkChainLength;
			}

			// prevSerial starts at 0, so 31 zero serials at the very start, or 32 after a non-zero
			// one, push zeroCnt past 30 and reject the chain.
			if (prevSerial == 0L && serial.value == 0L) {
				zeroCnt += 1L;
			} else {
				zeroCnt = 0L;
			}

			if (zeroCnt > 30) {
				linkChainLength = 0L;
				return linkChainLength;
			}

			linkChainLength += (long) serial.length;
			prevSerial = serial.value;
		} while (minCntExpectation == 0L || minCntExpectation != cnt);

		return linkChainLength;
	}

	/**
	 * Sums the content sizes of the serial types stored in the given header range;
	 * returns 0 when the column count is outside the pattern's bounds.
	 */
	private final long measurePayload(ByteBuffer page, int start, long headerLength, ScanPattern pattern) throws IOException {
		page.position(start);
		int bytesRead = 0;
		long payloadLength = 0L;
		long cellCount = 0L;

		// Stops once the header range is used up or a zero-length varint is read; the final varint
		// may end past headerLength.
		while (bytesRead < headerLength) {
			VarInt.VarIntResult serial = VarInt.read(page);
			if (serial.length == 0) {
				break;
			}

			bytesRead += serial.length;
			cellCount += 1L;
			long value = serial.value;
			// Uses the same serial-type size table as scanRecordChain.
			if (value == 1L) {
				payloadLength += 1L;
			} else if (value == 2L) {
				payloadLength += (long) 2;
			} else if (value == 3L) {
				payloadLength += (long) 3;
			} else if (value == 4L) {
				payloadLength += (long) 4;
			} else if (value == 5L) {
				payloadLength += (long) 6;
			} else if (value == 6L || value == 7L) {
				payloadLength += (long) 8;
			} else if (serial.value >= 12L && serial.value % 2L == 0L) {
				payloadLength += (serial.value - 12L) / 2L;
			} else if (serial.value >= 13L && serial.value % 2L != 0L) {
				payloadLength += (serial.value - 13L) / 2L;
			}
		}

		// Example: with minCellCount 3 and a column count of 5, a header holding two serials gives
		// 0 whatever their sizes.
		if (cellCount >= pattern.minCellCount() && cellCount <= pattern.getColumnCount()) {
			return payloadLength;
		} else {
			return 0L;
		}
	}
}
