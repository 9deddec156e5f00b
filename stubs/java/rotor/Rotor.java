package rotor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an antenna rotor, a device that can't be had here. It answers each "cmd=ping"
 * datagram on UDP port 60059 with one "cmd=pong name=NAME port=PORT" reply to the sender, and
 * takes TCP sessions on PORT on this machine, sending back each byte it receives.
 */
public final class Rotor implements Closeable {
  private final String name;
  private final DatagramSocket udp = new DatagramSocket(null);
  private final ServerSocket tcp = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
  /** How many pings have been answered. */
  public final AtomicInteger pongs = new AtomicInteger();

  public Rotor(String name) throws IOException {
    this.name = name;
    // Shares the port with the app's discovery socket, as rotors on one Wi-Fi would with a phone.
    udp.setReuseAddress(true);
    udp.bind(new InetSocketAddress(60059));
    start(this::answerPings);
    start(this::acceptSessions);
  }

  public int port() { return tcp.getLocalPort(); }

  private static void start(Runnable work) {
    Thread thread = new Thread(work);
    thread.setDaemon(true);
    thread.start();
  }

  private void answerPings() {
    byte[] buffer = new byte[2048];
    while (!udp.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        udp.receive(packet);
        if (!new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).trim().equals("cmd=ping")) continue;
        byte[] pong = ("cmd=pong name=" + name + " port=" + port() + "\n").getBytes(StandardCharsets.US_ASCII);
        udp.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
        pongs.incrementAndGet();
      } catch (IOException closed) {
        // Ends the loop once close() has closed the socket.
      }
    }
  }

  private void acceptSessions() {
    while (!tcp.isClosed()) {
      try {
        Socket session = tcp.accept();
        start(() -> echo(session));
      } catch (IOException closed) {
        // Ends the loop once close() has closed the socket.
      }
    }
  }

  private static void echo(Socket session) {
    try (Socket s = session; InputStream in = s.getInputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) s.getOutputStream().write(buffer, 0, read);
    } catch (IOException ended) {
      // The app closed the session.
    }
  }

  @Override public void close() throws IOException {
    udp.close();
    tcp.close();
  }
}
