/*
 * Frames GBK text messages over one socket, each preceded by a 16-byte length header. `send`
 * writes the header from NumberFormatter and then the body. A reader calls `recvLength` for the
 * body size and passes it to `recvData`, which reads exactly that many bytes. Both calls share the
 * streams opened in the constructor, so they must alternate in that order for each message.
 */
package cn.com.brivotia.netcert.communication;

import cn.com.brivotia.netcert.util.NumberFormatter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public abstract class BasicCommunicator implements Communicator  {

    private Socket sslSocket = null;
    private DataOutputStream out = null;
    private DataInputStream input= null;

    public BasicCommunicator(Socket s){
    	sslSocket = s;
        try {
			out = new DataOutputStream(sslSocket.getOutputStream());
	    	input = new DataInputStream(sslSocket.getInputStream());
		} catch (IOException e) {
		}
    }
    
	public void send(String data) throws IOException {
		
        // 先发送16字节的长度头，再发送数据
        out.write(NumberFormatter.format(data.getBytes("GBK").length).getBytes());
        out.flush();
        out.write(data.getBytes("GBK"));
        out.flush();
	}

	public int recvLength() throws IOException {
		
		// Because `rlen` never exceeds 16, each buffer is sized to the bytes still missing: a
		// first read of 10 leaves `rlen` at 6, and the next buffer holds 6.
		int rlen = 16;
        byte[] allData = new byte[16];
        byte[] data = null;
        int index = 16;
        while(rlen > 0){
        	if (rlen > index) data = new byte[16];
        	else data = new byte[rlen];
            int alen = input.read(data);
            if (alen < 0) {
            	throw new EOFException();
            }
            // Copies each chunk at offset 16 - rlen, so partial reads fill the header in order; a
            // read of -1 at end of stream raises EOFException above.
            System.arraycopy(data, 0, allData, 16-rlen, alen);
            rlen -= alen;           	
        }

        // The header bytes are decoded with the platform default charset, not GBK, before
        // NumberFormatter parses them.
        String sLen = new String(allData);
        int len = (int)NumberFormatter.parse(sLen);
		return len;

	}

	public String recvData(int len) throws IOException {
		
		//设定每次的读取长度
		int index = 1024;
		if (len < 0) {
			throw new IOException("Invalid data length: " + len);
		}
		int rlen = len;
        ByteArrayOutputStream allData = new ByteArrayOutputStream(Math.min(len, index));
        byte[] data = new byte[index];
        while(rlen > 0){
        	// Each read is capped at 1024 bytes and never goes past `len`, so the next message's
        	// header stays unread; for `len` 2500 the caps are 1024, 1024 and 452. A `len` of 0
        	// returns an empty string.
        	int alen = input.read(data, 0, Math.min(rlen, index));
        	if (alen < 0) {
        		throw new EOFException();
        	}
        	allData.write(data, 0, alen);
        	rlen -= alen;           	
        }
        return new String(allData.toByteArray(), "GBK");
	}
}
