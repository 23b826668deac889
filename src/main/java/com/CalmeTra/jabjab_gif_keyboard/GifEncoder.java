/*
 * Writes an animated GIF to a stream through calls that must come in order: start writes the
 * header, the first addFrame also writes the screen descriptor and the optional loop extension,
 * every addFrame writes one frame, and finish writes the trailer. Each frame is quantized into its
 * own palette by buildPalette, and the resulting indices are compressed by writeLzw, which packs
 * variable-width codes through writeCode and writeByte into length-prefixed sub-blocks. Settings
 * are read as frames are written, so setRepeat must be called before the first addFrame. Write
 * errors are printed, never thrown.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: each frame gets a local palette of at most 256 colours, the most
 * frequent of its 15-bit colour buckets, and LZW-compressed indices.
 */
public class GifEncoder {

	OutputStream m_out;
	int m_nWidth;
	int m_nHeight;
	int m_nRepeat = -1;
	int m_nDelay = 0;
	int m_nQuality = 10;
	boolean m_bFirstFrame = true;

	/** 0 loops forever; no loop extension is written before this is set. */
	public void setRepeat(int nRepeat) {
		m_nRepeat = nRepeat;
	}

	public void setFrameRate(float fps) {
		// GIF delays count hundredths of a second, so 8 fps gives 100 / 8 = 12.5, which rounds to
		// 13.
		m_nDelay = Math.round(100f / fps);
	}

	/** The step with which pixels are sampled for the palette: 1 samples every pixel. */
	public void setQuality(int nQuality) {
		// Clamped to 1 so that the sampling loop in buildPalette always advances.
		m_nQuality = Math.max(1, nQuality);
	}

	public void start(OutputStream out) {
		m_out = out;
		// Reset so that the next addFrame writes the screen descriptor again.
		m_bFirstFrame = true;
		try {
			m_out.write("GIF89a".getBytes("US-ASCII"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addFrame(Bitmap bmp) {
		try {
			// The first frame fixes the canvas size for every later frame and writes the blocks
			// that must sit between the header and the first image.
			if (m_bFirstFrame) {
				m_nWidth = bmp.getWidth();
				m_nHeight = bmp.getHeight();
				// logical screen descriptor with no global colour table
				writeShort(m_nWidth);
				writeShort(m_nHeight);
				// Packed field 0 (no global table), then background index 0 and aspect ratio 0.
				m_out.write(new byte[] { 0, 0, 0 });
				if (m_nRepeat >= 0) {
					m_out.write(new byte[] { 0x21, (byte) 0xff, 11 });
					m_out.write("NETSCAPE2.0".getBytes("US-ASCII"));
					// A sub-block of 3 bytes: id 1, then the loop count as a little-endian short,
					// then the terminator.
					m_out.write(new byte[] { 3, 1 });
					writeShort(m_nRepeat);
					m_out.write(0);
				}
				m_bFirstFrame = false;
			}
			// Frames of another size are scaled to the first frame's size, so the pixel count
			// always matches the descriptor.
			if (bmp.getWidth() != m_nWidth || bmp.getHeight() != m_nHeight)
				bmp = Bitmap.createScaledBitmap(bmp, m_nWidth, m_nHeight, true);
			int[] pixels = new int[m_nWidth * m_nHeight];
			bmp.getPixels(pixels, 0, m_nWidth, 0, 0, m_nWidth, m_nHeight);

			// graphic control extension: the frame's delay
			m_out.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
			writeShort(m_nDelay);
			// Transparent index 0, which is unused because the packed byte sets no transparency
			// flag, and then the block terminator.
			m_out.write(new byte[] { 0, 0 });
			// image descriptor with a local colour table of 256 entries
			m_out.write(0x2c);
			writeShort(0);
			writeShort(0);
			writeShort(m_nWidth);
			writeShort(m_nHeight);
			// 0x87 is the local colour table flag plus size field 7, meaning 2^(7+1) = 256
			// entries, which are the 768 bytes buildPalette returns.
			m_out.write(0x87);
			byte[] indices = new byte[pixels.length];
			m_out.write(buildPalette(pixels, indices));
			writeLzw(indices);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void finish() {
		try {
			m_out.write(0x3b);
			m_out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Little-endian, like every GIF multi-byte field; only the low 16 bits are kept.
	 */
	void writeShort(int nValue) throws IOException {
		m_out.write(nValue & 0xff);
		m_out.write((nValue >> 8) & 0xff);
	}

	/**
	 * Keeps the top 5 bits of red, green and blue as a 15-bit key and masks alpha out; rgb(200,
	 * 30, 40) gives 25 << 10 | 3 << 5 | 5 = 25701.
	 */
	static int bucket(int color) {
		return ((color >> 9) & 0x7c00) | ((color >> 6) & 0x3e0) | ((color >> 3) & 0x1f);
	}

	/** Fills indices with each pixel's nearest palette entry and returns the 768-byte palette. */
	byte[] buildPalette(int[] pixels, byte[] indices) {
		// For each bucket: the sums of red, green and blue over the sampled pixels, and their
		// count.
		long[][] sums = new long[32768][4];
		for (int i = 0; i < pixels.length; i += m_nQuality) {
			long[] sum = sums[bucket(pixels[i])];
			sum[0] += (pixels[i] >> 16) & 0xff;
			sum[1] += (pixels[i] >> 8) & 0xff;
			sum[2] += pixels[i] & 0xff;
			sum[3]++;
		}
		// Most-sampled buckets come first, and each palette entry is the average colour of its
		// bucket; entries past the last non-empty bucket stay black.
		Arrays.sort(sums, (a, b) -> Long.compare(b[3], a[3]));
		byte[] palette = new byte[768];
		int[][] colors = new int[256][];
		int nColors = 0;
		while (nColors < 256 && sums[nColors][3] > 0) {
			long[] sum = sums[nColors];
			colors[nColors] = new int[] { (int) (sum[0] / sum[3]), (int) (sum[1] / sum[3]), (int) (sum[2] / sum[3]) };
			for (int c = 0; c < 3; c++)
				palette[nColors * 3 + c] = (byte) colors[nColors][c];
			nColors++;
		}
		// Caches the chosen entry per bucket. The first pixel of a bucket picks the nearest entry
		// by squared RGB distance, and every later pixel of that bucket reuses it, including
		// pixels that were never sampled.
		int[] nearest = new int[32768];
		Arrays.fill(nearest, -1);
		for (int i = 0; i < pixels.length; i++) {
			int key = bucket(pixels[i]);
			if (nearest[key] < 0) {
				int r = (pixels[i] >> 16) & 0xff, g = (pixels[i] >> 8) & 0xff, b = pixels[i] & 0xff;
				int best = Integer.MAX_VALUE;
				for (int n = 0; n < nColors; n++) {
					int dr = colors[n][0] - r, dg = colors[n][1] - g, db = colors[n][2] - b;
					int d = dr * dr + dg * dg + db * db;
					// The strict comparison keeps the earlier, more frequent entry on ties.
					if (d < best) {
						best = d;
						nearest[key] = n;
					}
				}
			}
			indices[i] = (byte) nearest[key];
		}
		return palette;
	}

	/**
	 * LZW state shared by writeLzw, writeCode and writeByte; writeLzw resets it for each frame.
	 */
	int m_nBits;
	int m_nNextCode;
	int m_nBitBuffer;
	int m_nBitCount;
	byte[] m_block = new byte[256];
	int m_nBlockSize;

	/** GIF's variable-length LZW over 8-bit indices: clear code 256, end code 257, at most 12 bits. */
	void writeLzw(byte[] indices) throws IOException {
		// The minimum code size byte, from which the decoder derives the clear and end codes and
		// the starting width of 9 bits.
		m_out.write(8);
		m_nBits = 9;
		m_nNextCode = 258;
		m_nBitBuffer = 0;
		m_nBitCount = 0;
		m_nBlockSize = 0;
		// Indexed by (prefix code << 8) | next index. Zero marks an absent string, which cannot
		// clash with a real entry because every stored code is at least 258.
		int[] table = new int[4096 << 8];
		// Needs at least one index; an empty array throws here.
		int prefix = indices[0] & 0xff;
		writeCode(256);
		for (int i = 1; i < indices.length; i++) {
			int key = (prefix << 8) | (indices[i] & 0xff);
			if (table[key] != 0) {
				prefix = table[key];
				continue;
			}
			writeCode(prefix);
			// Once codes reach 4096 the table is full. Instead of adding an entry, a clear code is
			// sent, and both encoder and decoder restart at 258 with 9-bit codes.
			if (m_nNextCode < 4096) {
				table[key] = m_nNextCode++;
			} else {
				writeCode(256);
				Arrays.fill(table, 0);
				m_nNextCode = 258;
			}
			// The index that failed to match starts the next string.
			prefix = indices[i] & 0xff;
		}
		writeCode(prefix);
		writeCode(257);
		// writeCode always leaves fewer than 8 bits pending, so one byte flushes them.
		if (m_nBitCount > 0)
			writeByte(m_nBitBuffer);
		if (m_nBlockSize > 0)
			flushBlock();
		m_out.write(0);
	}

	void writeCode(int code) throws IOException {
		// Codes are packed least significant bit first; at most 7 pending bits plus 12 new ones
		// fit in the int.
		m_nBitBuffer |= code << m_nBitCount;
		m_nBitCount += m_nBits;
		while (m_nBitCount >= 8) {
			writeByte(m_nBitBuffer);
			m_nBitBuffer >>>= 8;
			m_nBitCount -= 8;
		}
		// the decoder widens its codes once the next free code no longer fits
		if (code == 256)
			m_nBits = 9;
		else if (m_nNextCode >= (1 << m_nBits) && m_nBits < 12)
			m_nBits++;
	}

	void writeByte(int b) throws IOException {
		m_block[m_nBlockSize++] = (byte) b;
		// A GIF data sub-block carries at most 255 bytes after its length byte.
		if (m_nBlockSize == 255)
			flushBlock();
	}

	void flushBlock() throws IOException {
		m_out.write(m_nBlockSize);
		m_out.write(m_block, 0, m_nBlockSize);
		m_nBlockSize = 0;
	}
}
