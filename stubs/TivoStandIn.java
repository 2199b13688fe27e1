/*
 * A stand-in for the Tivo set-top box, a device that is not rebuilt here. It listens on TCP port
 * 31339 on the loopback address it is given (127.0.0.1 if none), serves one client at a time and
 * prints every line it receives. It keeps a current channel and tells it as the box does:
 * CH_STATUS <4 digits> LOCAL to each new client, after SETCH <n>, IRCODE CHANNELUP and
 * IRCODE CHANNELDOWN; a SETCH that is no number gets CH_FAILED INVALID_CHANNEL. Lines end in \r.
 *
 * Run: java stubs/TivoStandIn.java [address]
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TivoStandIn {
    private static int channel = 2;

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        ServerSocket server = new ServerSocket(31339, 1, InetAddress.getByName(address));
        System.out.println("Tivo stand-in on " + address + ":31339, channel " + channel);
        while (true) {
            try (Socket client = server.accept()) {
                System.out.println("Client " + client.getRemoteSocketAddress());
                serve(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                System.out.println(e);
            }
            System.out.println("Client gone");
        }
    }

    private static void serve(InputStream in, OutputStream out) throws IOException {
        status(out);
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c != '\r') {
                line.append((char) c);
                continue;
            }
            String command = line.toString();
            line.setLength(0);
            System.out.println(command);
            if (command.startsWith("SETCH ")) {
                try {
                    channel = Integer.parseInt(command.substring(6).trim());
                    status(out);
                } catch (NumberFormatException e) {
                    send(out, "CH_FAILED INVALID_CHANNEL");
                }
            } else if (command.equals("IRCODE CHANNELUP")) {
                channel++;
                status(out);
            } else if (command.equals("IRCODE CHANNELDOWN")) {
                channel = Math.max(1, channel - 1);
                status(out);
            }
        }
    }

    private static void status(OutputStream out) throws IOException {
        send(out, String.format("CH_STATUS %04d LOCAL", channel));
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
