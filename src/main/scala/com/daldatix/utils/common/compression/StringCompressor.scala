/*
 * Compresses strings with LZ4 and restores them. compress encodes the text as UTF-8 and writes a
 * 4-byte big-endian length of those bytes before the compressed block. decompress reads that
 * length back to size its output buffer. Any failure in either direction is returned as a failed
 * Try.
 */
package com.daldatix.utils.common.compression

import java.io.ByteArrayOutputStream

import com.daldatix.utils.common.compression.LZ4Compressor._
import net.jpountz.lz4.LZ4Factory

import scala.util.Try

/**
 * Force extending class to support compression and decompression of String messages
 */
trait StringCompressor {

	def compress(message: String): Try[Array[Byte]]

	def decompress(compressed: Array[Byte]): Try[String]
}

class LZ4Compressor extends StringCompressor {

	private val compressionFactory = LZ4Factory.fastestInstance()
	private val compressor: net.jpountz.lz4.LZ4Compressor = compressionFactory.fastCompressor()
	private val decompressor = compressionFactory.fastDecompressor()

	override def compress(message: String): Try[Array[Byte]] = Try {
		val messageInBytes = message.getBytes(COMPRESSION_ENCODING)
		// This worst-case size keeps the compressor from overflowing the buffer, and only the
		// first compressedLength bytes are copied out afterwards.
		val maxCompressedLength: Int = compressor.maxCompressedLength(messageInBytes.length)
		val compressed = new Array[Byte](maxCompressedLength)
		val compressedLength: Int = compressor.compress(messageInBytes, 0, messageInBytes.length, compressed, 0, maxCompressedLength)
		// the original length is written in front of the compressed data, decompress() reads it back
		val messageLengthInBytes = java.nio.ByteBuffer.allocate(INT_SIZE_IN_BYTES).putInt(messageInBytes.length).array()
		val out = new ByteArrayOutputStream()
		out.write(messageLengthInBytes)
		out.write(compressed, 0, compressedLength)
		out.toByteArray
	}

	override def decompress(compressed: Array[Byte]): Try[String] = Try {
		val buffer = java.nio.ByteBuffer.wrap(compressed)
		// This is big-endian like putInt in compress, and input shorter than 4 bytes makes it
		// throw inside the Try.
		val decompressedLength: Int = buffer.getInt
		// an LZ4 block never expands its input by more than MAX_COMPRESSION_RATIO
		require(decompressedLength >= 0 && decompressedLength.toLong <= buffer.remaining().toLong * MAX_COMPRESSION_RATIO,
			s"Invalid decompressed length $decompressedLength for ${buffer.remaining()} compressed bytes")
		// The fast decompressor needs the exact output size in advance. A prefix of 1000 with 3
		// remaining bytes fails the check above, since 3 × 255 = 765.
		val decompressed = new Array[Byte](decompressedLength)
		// After getInt the position is 4, so decompression starts just past the length prefix.
		decompressor.decompress(compressed, buffer.position(), decompressed, 0, decompressedLength)
		new String(decompressed, COMPRESSION_ENCODING)
	}
}

object LZ4Compressor {
	private val INT_SIZE_IN_BYTES = 4
	private val MAX_COMPRESSION_RATIO = 255L
	private val COMPRESSION_ENCODING = "UTF-8"
}
