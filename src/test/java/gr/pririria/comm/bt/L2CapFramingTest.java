/*
 * Checks the L2CAP segment framing in both directions over a fake link whose MTU is 10.
 * L2CapOutputStream splits written data into packets, each with a 3-byte header followed by the
 * payload. L2CapInputStream reads those packets back as one stream. The first header byte is 0xFF
 * on the final segment and 0 otherwise, and the next two bytes hold the payload length.
 */
package gr.pririria.comm.bt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.bluetooth.L2CAPConnection;

import org.junit.jupiter.api.Test;

/** Rule: the 3-byte L2CAP segment header (final flag, big-endian payload length) both ways. */
class L2CapFramingTest {

	/** A link with MTU 10: receive hands out the queued packets, send records them. */
	static class Link implements L2CAPConnection {
		final LinkedList<byte[]> in = new LinkedList<>();
		final List<byte[]> sent = new ArrayList<>();
		boolean closed;

		public int getTransmitMTU() {
			// With the 3-byte header, an MTU of 10 leaves 7 payload bytes per packet.
			return 10;
		}

		public int getReceiveMTU() {
			return 10;
		}

		public void send(byte[] p) {
			// Each packet is copied, so later changes to the sender's array cannot alter what was
			// recorded.
			sent.add(p.clone());
		}

		public int receive(byte[] b) {
			// receive hands out whole queued packets in order, and ready reports whether any
			// packet is left.
			byte[] p = in.removeFirst();
			System.arraycopy(p, 0, b, 0, p.length);
			return p.length;
		}

		public boolean ready() {
			return !in.isEmpty();
		}

		public void close() {
			closed = true;
		}
	}

	@Test
	void segmentsCarryLengthAndFinalFlagAndReadBackWhole() throws IOException {
		// For 15 bytes the segments hold 7, 7 and 1 bytes. For 14 bytes they hold 7, 7 and 0, so
		// an empty final segment is still sent.
		for (int size : new int[] { 15, 14 }) {
			byte[] data = new byte[size];
			for (int i = 0; i < size; i++) {
				data[i] = (byte) ('a' + i);
			}
			Link link = new Link();
			Object monitor = new Object();
			synchronized (monitor) { // keeps the periodic flusher out
				L2CapOutputStream out = new L2CapOutputStream(link, monitor);
				out.write(data);
				out.close();
			}
			// 7 payload bytes fit a packet of MTU 10; only the last segment is final
			assertEquals(3, link.sent.size());
			int[][] headers = { { 0, 0, 7 }, { 0, 0, 7 }, { 0xFF, 0, size - 14 } };
			for (int i = 0; i < 3; i++) {
				byte[] p = link.sent.get(i);
				// p[0] & 0xFF turns the signed byte of 0xFF into 255, while the length bytes here
				// are small enough to compare as they are.
				assertArrayEquals(headers[i], new int[] { p[0] & 0xFF, p[1], p[2] }, "segment " + i + " of " + size);
			}

			Link back = new Link();
			back.in.addAll(link.sent);
			L2CapInputStream in = new L2CapInputStream(back, new Object());
			byte[] got = new byte[20];
			// A single read returns the whole payload even though it arrives in three packets.
			assertEquals(size, in.read(got, 0, 20));
			assertArrayEquals(data, Arrays.copyOf(got, size));
			assertEquals(-1, in.read());
			// Reading stops at the final segment, and every queued packet has been consumed.
			assertTrue(back.in.isEmpty());
		}
	}

	@Test
	void lengthPastThePacketFailsAndClosesTheLink() throws IOException {
		Link link = new Link();
		link.in.add(new byte[] { 0, 0, 2, 'o', 'k' });
		// The header 0, 1, 0 is big-endian for a length of 256.
		link.in.add(new byte[] { 0, 1, 0, 'x', 'y', 'z' }); // claims 256 bytes, holds 3
		L2CapInputStream in = new L2CapInputStream(link, new Object());
		assertEquals('o', in.read());
		assertEquals('k', in.read());
		IOException e = assertThrows(IOException.class, () -> in.read());
		assertEquals("Segment length exceeds received packet size.", e.getMessage());
		assertTrue(link.closed);
		// After the failure the link is closed, and further reads report end of stream.
		assertEquals(-1, in.read());
	}
}
