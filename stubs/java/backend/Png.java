/*
 * Stand-in for the app's OData back-end: draws the leave-type icons it serves, a solid-colour square
 * encoded as PNG (8-bit RGB, one zlib-compressed IDAT chunk) with the JDK's Deflater and CRC32.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {

	private Png() {
	}

	static byte[] square(int size, int rgb) {
		int rowLength = 1 + 3 * size; // filter byte "none", then the pixels
		byte[] pixels = new byte[size * rowLength];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				for (int c = 0; c < 3; c++)
					pixels[y * rowLength + 1 + 3 * x + c] = (byte) (rgb >> (16 - 8 * c));
		Deflater deflater = new Deflater();
		deflater.setInput(pixels);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			compressed.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(size);
			h.writeInt(size);
			h.write(new byte[] { 8, 2, 0, 0, 0 }); // bit depth 8, colour type RGB, deflate, no filter, no interlace
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", compressed.toByteArray());
			chunk(out, "IEND", new byte[0]);
		} catch (IOException e) {
			throw new IllegalStateException(e); // cannot happen on a byte array
		}
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
