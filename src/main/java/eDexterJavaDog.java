/*
 * Runs a blocking accept loop on a loopback-only server socket and hands each connection to a new
 * thread running Response, so one client does not hold up the loop. main chooses the port, and the
 * constructor never returns normally. A failure to bind or accept exits the process with status 1.
 */
import java.awt.Canvas;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class eDexterJavaDog
extends Canvas
implements Serializable {

	public eDexterJavaDog(int port) {
		ServerSocket   serverSocket;
		
		// Initialize server	
		try {
			// The queue holds up to 5 pending connections, and only local clients can reach the
			// loopback address.
			serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
			System.out.println("eDexter listening on port " + port);
			while (true) {
				try {
					Socket s = serverSocket.accept();
					// hh is the 12-hour clock with no AM/PM marker.
					String timeStamp = new SimpleDateFormat("hh:mm:ss").format(new Date());
					System.out.println(timeStamp + ":" + s.toString());
					Thread t = new Thread(new Response(s));
					t.start();
				}
				catch(IOException e) {
					System.err.println(e);
					System.exit(1);
				}
			}
		}
		catch(IOException e) {
			System.err.println(e);
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		// Default port is 80
		int port = 80;
		
		// If there is one argument then that is the port (80, 8080)
		if (args.length==1) {
			try {
				port = Integer.parseInt(args[0]); 
			}
			catch (NumberFormatException ex){
				System.err.println(ex);
				System.exit(1);
			}
		}	

		new eDexterJavaDog(port);
	}

} // end eDexterJavaDog
