/*
 * Answers one accepted connection on its own thread. It builds a fixed HTTP/1.0 reply whose body
 * is a small binary image, then reads the request header lines and echoes them to standard output
 * until the blank line that ends them. After that it writes the reply and closes the streams and
 * the socket. The binary body travels inside a String as ISO-8859-1 characters, so encoding it
 * back with the same charset restores every byte.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Response
extends Thread
implements Runnable {


  /**
   * The connection to answer; run closes it on each path that gets an output stream.
   */
  public Socket s;

  public Response(Socket s) {
    this.s = s;
  }

	// HTTP response header followed by a 1x1 GIF image
	public String GetPageString() {
		String send = "";
		String header = "";
		header += "HTTP/1.0 200 Okay\r\n";
		header += "Content-type: image/gif\r\n\r\n";
		send += header;
		// Entries not assigned below keep Java's default of zero, so only the nonzero bytes of the
		// 43-byte body are set.
		byte[] imageData = new byte[43];
		imageData[0] = 0x47;
		imageData[1] = 0x49;
		imageData[2] = 0x46;
		imageData[3] = 0x38;
		imageData[4] = 0x39;
		imageData[5] = 0x61;
		imageData[6] = 0x01;
		imageData[8] = 0x01;
		imageData[10] = (byte)0x80;
		imageData[16] = (byte)0xff;
		imageData[17] = (byte)0xff;
		imageData[18] = (byte)0xcc;
		imageData[19] = 0x21;
		imageData[20] = (byte)0xf9;
		imageData[21] = 0x04;
		imageData[22] = 0x05;
		imageData[23] = 0x14;
		imageData[27] = 0x2c;
		imageData[32] = 0x01;
		imageData[34] = 0x01;
		imageData[37] = 0x02;
		imageData[38] = 0x02;
		imageData[39] = 0x44;
		imageData[40] = 0x01;
		imageData[42] = 0x3b;
		// ISO-8859-1 maps each byte value 0 to 255 to exactly one char, so the bytes survive the
		// trip through the String.
		send += new String(imageData, StandardCharsets.ISO_8859_1);
		return send;
	}

  public void run() {
    System.out.flush();

		// Build page
		String send = GetPageString();

    BufferedReader is = null;
    String line = null;

    // A read failure is only logged, and the reply is still sent afterwards.
    try {
      is = new BufferedReader(new InputStreamReader(s.getInputStream()));
      // Read the request headers up to the first blank line
      while ((line = is.readLine())!=null) {
        System.out.println("<<" + line);
        // readLine strips the line ending, so the blank line after the headers arrives as an empty
        // string; a null from a closed peer also ends the loop.
        if (line.equals("")) {
          break;
        }
      }
    } catch (IOException e) {
      System.out.println("Failed to Read");
    }
		System.out.println(">>GIF");
    OutputStream os = null;
    try {
      os = s.getOutputStream();
    } catch (IOException e) {
      System.out.println("Failed to open socket output stream");
      try {
        s.close();
      } catch (IOException e2) {
        System.out.println("Failed to close socket");
      }
      // Nothing is written, since there is no stream to write to.
      return;
    }

    try {
      // Each char turns back into its original byte here, for example char 0xff becomes byte 0xff.
      os.write(send.getBytes(StandardCharsets.ISO_8859_1));
    } catch (IOException e) {
      System.out.println("failed to write output");
    }
    
    try {
      // If this close fails, the socket is closed directly and the output close below is skipped.
      is.close();
    } catch (IOException e) {
      try {
        System.out.println("Failed to close input stream");
        s.close();
      } catch (IOException ex) {
        System.out.println("Failed to close socket");
      }
      return;
    }
    try {
      os.close();
    } catch (IOException e) {
      System.out.println("failed to close output");
    }
    try {
      s.close();
    } catch (IOException e) {
      System.out.println("Failed to close socket");
    }
  

  }


}
