/*
 * Packs written bytes into L2CAP packets of transmit-MTU size, each starting with a 3-byte header:
 * a flag byte (0 for an ordinary segment, 0xFF for the final one), then the payload length as a
 * big-endian 16-bit number. Writes fill the buffer and send it when it is full. A worker thread
 * sends leftover bytes every 4 seconds, or sooner when the shared monitor is notified. Closing
 * sends the final segment but leaves the connection open.
 */
package gr.pririria.comm.bt;

import gr.fire.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.L2CAPConnection;

/**
 * For the internal use of L2CapHttpConnection.
 */
public final class L2CapOutputStream extends OutputStream {

	private byte [] buffer;
	/**
	 * Payload starts after the 3 header bytes, so each packet carries at most MTU minus 3 bytes.
	 */
	private int writePos = 3;//3 = header
	private L2CAPConnection connection;
	private boolean closed = false;
	private Thread worker;
	private Object monitor;
	
	//for single byte writes
	private byte [] singleByte;
	private final Object lock = new Object();

	public L2CapOutputStream(L2CAPConnection connection, Object monitor) throws IOException{
		if (connection==null){
			throw new NullPointerException("Connection cannot be null");
		}
		singleByte = new byte[1];
		this.buffer = new byte[connection.getTransmitMTU()];
		this.connection = connection;
		
		this.monitor = monitor;
		
		/*
		 * Flushes buffered data every 4 seconds, or earlier when
		 * the monitor is notified.
		 */
		worker = new Thread(){
			public void run() {
				try{
					synchronized (L2CapOutputStream.this.monitor) {
						while (!closed){
							flush();
							// Waiting releases the monitor, so a notify from elsewhere wakes this
							// loop for an early flush.
							L2CapOutputStream.this.monitor.wait(4000);
						}
					}
				}catch (Throwable t){
					Log.error("L2CapOutputStream thread died.", t);
					try{
						close();
					}catch (IOException ex){
						Log.error("Failed to close L2CAPOutputStream.", ex);
					}
				}
			}
		};
		worker.start();
	}

	public final void write(int b) throws IOException {
		synchronized (lock) {
			singleByte[0] = (byte)(b & 0x000000FF);
			write(singleByte,0,1);
		}
	}

	public final void write(byte[] b) throws IOException {
		write(b,0,b.length);
	}

	public final void write(byte[] b, int off, int len) throws IOException {

		if (closed){
			throw new IOException("OutputStream is closed.");
		}

		synchronized (lock) {
			while (len > 0){
				int bufferLeft = buffer.length - writePos;
				if (bufferLeft >= len){
					System.arraycopy(b, off, buffer, writePos, len);
					writePos += len;
					len = 0;
				}else{
					System.arraycopy(b, off, buffer, writePos, bufferLeft);
					writePos += bufferLeft;
					off += bufferLeft;
					len -= bufferLeft;
				}
				
				if (writePos == buffer.length){
					//buffer is full
					flush();
				}
			}
		}
	}

	public final void flush() throws IOException {
		// An empty buffer is skipped except after close, so close still sends the marker segment
		// even with no payload.
		if (writePos <= 3 && !closed)
			return;
		synchronized (lock) {
			if (closed){
				buffer[0] = (byte)0xFF;
			}else{
				buffer[0] = 0;
			}
	
			int len = writePos - 3;
			buffer[1] = (byte)((len & 0x0000FF00) >> 8);
			// Example: writePos 259 gives length 256, written as the bytes 0x01 and 0x00.
			buffer[2] = (byte)(len & 0x000000FF);
			
			writePos = 3;
			
			try{
				// The whole buffer is sent, so the reader relies on the header length rather than
				// the packet size.
				connection.send(buffer);
			}catch (IOException ex){
				closed = true;
				connection.close();
				throw ex;
			}
		}
	}

	public final void close() throws IOException {
		synchronized (lock) {
			if (closed){
				return;
			}
			//mark closed first, so that flush sends the final segment
			closed = true;
			try{
				flush();
			}finally{
				singleByte = null;
				buffer = null;
			}
			//doesn't close the L2CAPConnection
		}
	}
}
