package gr.pririria.comm.bt;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.L2CAPConnection;

/**
 * For the internal use of L2CapHttpConnection.
 */
public final class L2CapInputStream extends InputStream {

	private byte [] buffer;
	private L2CAPConnection connection;
	private boolean closed = false;
	private Object monitor;

	private final Object readLock = new Object();
	private int readPos = 0;
	private int readLimit = 0;
	//for single byte reads
	private byte [] singleByte;
	
	public L2CapInputStream(L2CAPConnection connection, Object monitor) throws IOException{
		if (connection==null){
			throw new NullPointerException("Connection cannot be null");
		}
		// The buffer is sized to the receive MTU, so one receive holds one whole packet, header
		// included.
		buffer = new byte[connection.getReceiveMTU()];
		this.connection = connection;
		singleByte = new byte[1];
		this.monitor = monitor;
	}
	
	public final int read() throws IOException {
		synchronized(readLock){
			// Serves buffered payload without notifying the monitor or taking the packet path.
			if (readLimit > 0 && readPos < readLimit){
				return 0x00FF & buffer[readPos++];
			}else{
				if (read(singleByte,0,1)>0){
					return 0x00FF & singleByte[0];
				}else{
					return -1;
				}
			}
		}
	}

	
	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	/**
	 * Blocks if nothing is available in L2CAP's packet payload. Gives back nothing
	 * of its own packet headers. Returns the exact amount of bytes requested, unless
	 * the stream ends first.
	 */
	public final int read(byte[] b, int off, int len) throws IOException {
		
		// Wakes a thread waiting on the shared monitor before this read may block in receive.
		synchronized(monitor){
			monitor.notify();
		}

		synchronized(readLock){
			int read = 0;
			int toRead = len;
			while (toRead > 0){
				// A readLimit of exactly 3 is a header with no payload, so nothing is copied.
				if (readLimit > 3 && (readLimit - readPos) > 0){
					int copyLen = readLimit - readPos;
					if (copyLen > toRead)
						copyLen = toRead;
					
					System.arraycopy(buffer, readPos, b, off, copyLen);
					
					readPos += copyLen;
					read += copyLen;
					off += copyLen;
					toRead -= copyLen;
				}
				
				if (toRead > 0){
					//get some more data
					readLimit = 0;
					// Payload starts after the 3-byte header: byte 0 flags the final segment,
					// bytes 1-2 hold the payload length.
					readPos = 3;
					try{
						if (closed) {
							break;
						} else {
							readLimit = connection.receive(buffer);
						}
					}catch (IOException ex){
						closed = true;
						connection.close();
						throw ex;
					}
					
					if (readLimit >= 3){
						int received = readLimit;
						//read header
						if (buffer[0]!=0){
							//this is the final segment
							closed = true;
						}
						// The length is big-endian. For example, header bytes 00 01 2C give 300,
						// so readLimit becomes 303.
						readLimit = buffer[2] & 0xFF;
						readLimit |= (buffer[1] & 0xFF) << 8;
						//add the header len
						readLimit += 3;
						// A length larger than the bytes actually received is treated as
						// corruption and ends the connection.
						if (readLimit > received){
							readLimit = 0;
							closed = true;
							connection.close();
							throw new IOException("Segment length exceeds received packet size.");
						}
					}
				}
			}
			
			// Returns -1 only when nothing was read. A zero-length request on an open stream
			// returns 0.
			if (read > 0 || (!closed && read==0 && len==0)){
				return read;
			}else {
				return -1;
			}
		}
	}

	public final int available() throws IOException {
		if (readLimit > 0){
			// Counts only payload already buffered. No receive is attempted.
			return readLimit - readPos;
		}else{
			return 0;
		}
	}
	
	/**
	 * Rememember that skip has the disadvantage that it should fill an entire
	 * packet for large values.
	 */
	public final long skip(long n) throws IOException {
		
		// Skips in MTU-sized reads. For example, with MTU 672 and n 1500: two reads of 672, then
		// one of 156. Each read blocks until filled.
		int segs = (int) (n / buffer.length);
		int rem = (int) (n - (segs * buffer.length));
		
		int totalRead = 0;
		byte [] doNothingBuffer = new byte[buffer.length];
		
		for (int i = 0; i < segs; i++){
			int read;
			if ((read = read(doNothingBuffer))==-1){
				return totalRead;
			}else{
				totalRead += read;
			}
		}
		
		if (rem > 0){
			int read;
			if ((read = read(doNothingBuffer, 0, rem))==-1){
				return totalRead;
			}else{
				totalRead += read;
			}
		}
		
		return totalRead;
	}

	public final boolean markSupported() {
		return false;
	}

	public final synchronized void reset() throws IOException {
		throw new IOException("Mark/Reset is not supported by this InputStream implementation.");
	}

	/**
	 * This closes the connection as well, unless the final packet
	 * received marks the end of the stream.
	 */
	public final void close() throws IOException {
		if (closed){
			return;
		}

		synchronized (monitor) {
			monitor.notify();
		}
		//give the reader the chance to pass out of any blocked calls
		Thread.yield();
		
		synchronized (readLock) {
			if (!closed){
				//no point trying to read the last word if it was already set
				int read = connection.receive(buffer);
				
	
				// 0xFF is the marker the output stream writes on close. Only that final segment
				// leaves the connection open.
				if (read < 3 || buffer[0] != (byte)0xFF){
					connection.close();
				}else{
					closed = true;
				}
			}
			
			// Later reads find the stream closed and return -1 without touching the buffer.
			readPos = -1;
			readLimit = -1;
			buffer = null;
			closed = true;
			singleByte = null;
		}
	}
}
