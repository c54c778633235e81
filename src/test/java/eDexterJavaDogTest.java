/*
 * Tests a server program by starting it in a separate JVM on a free loopback port, sending raw
 * HTTP requests, and checking that every reply is the same header followed by a 43-byte 1x1 GIF.
 * The child's output is read line by line to stay in step with it: first its listening line, then
 * a ">>GIF" line after each request, with the request lines echoed under "<<". Children are
 * recorded in a list and killed after each test. Refusal cases check for exit code 1 and the
 * printed exception name.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** Starts eDexterJavaDog in a child JVM, as its users do, and talks to it over 127.0.0.1. */
public class eDexterJavaDogTest {
  static final String HEADER = "HTTP/1.0 200 Okay\r\nContent-type: image/gif\r\n\r\n";
  final List<Process> children = new ArrayList<>();

  @After
  public void stopChildren() {
    // The serving test never stops its child, so this forced kill is what ends it.
    children.forEach(Process::destroyForcibly);
  }

  Process start(String arg) throws IOException {
    String java = System.getProperty("java.home") + "/bin/java";
    // stderr is merged into stdout so exception text reaches readUntil and assertRefused through
    // the one stream.
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "eDexterJavaDog", arg)
        .redirectErrorStream(true).start();
    children.add(p);
    return p;
  }

  static ServerSocket loopback() throws IOException {
    return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
  }

  // Sends the request, reads the whole answer up to the server's close, and checks it is the GIF.
  static void fetchGif(int port, String request, boolean blankLine) throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(10000);
      // ISO_8859_1 gives one byte per char. With blankLine true, the request ends in "\r\n\r\n".
      s.getOutputStream().write((request + "\r\n" + (blankLine ? "\r\n" : "")).getBytes(StandardCharsets.ISO_8859_1));
      if (!blankLine) {
        // Half-closing the output gives the server end of stream where the blank line would be.
        s.shutdownOutput();
      }
      byte[] all = s.getInputStream().readAllBytes();
      int h = HEADER.length();
      // Math.min keeps a short reply from throwing, so the assertion reports it instead.
      assertEquals(HEADER, new String(all, 0, Math.min(h, all.length), StandardCharsets.ISO_8859_1));
      assertEquals(43, all.length - h);
      var image = ImageIO.read(new ByteArrayInputStream(Arrays.copyOfRange(all, h, all.length)));
      assertEquals(1, image.getWidth());
      assertEquals(1, image.getHeight());
    }
  }

  // Reads the child's output up to the line holding the marker and returns everything read.
  static String readUntil(BufferedReader out, String marker) throws IOException {
    StringBuilder seen = new StringBuilder();
    for (String line; (line = out.readLine()) != null; ) {
      seen.append(line).append('\n');
      if (line.contains(marker)) {
        return seen.toString();
      }
    }
    throw new AssertionError("no '" + marker + "' in:\n" + seen);
  }

  @Test(timeout = 60000)
  public void servesTheGifWhateverIsAsked() throws Exception {
    int port;
    try (ServerSocket free = loopback()) {
      // Closing the probe socket frees the port for the child to bind.
      port = free.getLocalPort();
    }
    BufferedReader out = new BufferedReader(new InputStreamReader(start("" + port).getInputStream()));
    // Connecting before this line could be refused.
    readUntil(out, "eDexter listening on port " + port);

    fetchGif(port, "GET /ads/banner.gif HTTP/1.0\r\nHost: ads.example", true);
    // readUntil consumes the output, so each search starts after the previous ">>GIF".
    String log = readUntil(out, ">>GIF");
    // readLine drops each CRLF, so the echoed lines appear here joined by "\n".
    assertTrue(log, log.contains("<<GET /ads/banner.gif HTTP/1.0\n<<Host: ads.example\n"));

    fetchGif(port, "GET /track/pixel.png?id=1 HTTP/1.1", true);
    assertTrue(readUntil(out, ">>GIF").contains("<<GET /track/pixel.png?id=1 HTTP/1.1"));

    fetchGif(port, "GET /no-blank-line HTTP/1.0", false);
    assertTrue(readUntil(out, ">>GIF").contains("<<GET /no-blank-line"));
  }

  // Starts the server with the argument and checks that it prints the exception and exits with 1.
  void assertRefused(String arg, String exception) throws Exception {
    Process p = start(arg);
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    assertEquals(1, p.exitValue());
    assertTrue(new String(p.getInputStream().readAllBytes()).contains(exception));
  }

  @Test(timeout = 60000)
  public void refusesABadPortOrATakenOne() throws Exception {
    assertRefused("eighty", "NumberFormatException");
    // Holding `taken` open keeps the port bound, so the child's bind fails.
    try (ServerSocket taken = loopback()) {
      assertRefused("" + taken.getLocalPort(), "BindException");
    }
  }
}
