// Stand-in for the PC app, which can't be had here: java stubs/PcStandIn.java [port]
// Protocol: the phone's line {"token"} is answered "ok" for the printed token alone; then
// records of kind, length, payload ('V' JPEG, 'A' PCM 16-bit 44.1 kHz stereo) against control lines.
import java.io.*;
import java.net.*;
import java.nio.file.*;

public class PcStandIn {
    static volatile OutputStream phone;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String token = java.util.UUID.randomUUID().toString();
        ServerSocket server = new ServerSocket(port);
        System.out.println("{\"ips\":[\"127.0.0.1\"],\"port\":" + port + ",\"token\":\"" + token + "\"}");
        new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(PcStandIn::control)).start();
        while (true) try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String hello = "";
            for (int c; (c = in.read()) > 0 && c != '\n'; ) hello += (char) c;
            boolean ok = hello.replace(" ", "").contains("\"token\":\"" + token + "\"");
            s.getOutputStream().write((ok ? "ok\n" : "no\n").getBytes());
            phone = ok ? s.getOutputStream() : null;
            for (long sound = 0, kind; ok && (kind = in.read()) >= 0; System.out.print("\rsound bytes: " + sound)) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (kind == 'V') Files.write(Paths.get("screen.jpg"), payload);
                else sound += payload.length;
            }
        } catch (IOException e) {
            System.out.println("\nphone lost: " + e);
        }
    }

    static void control(String line) {
        String[] w = line.trim().split(" +"), xy = {"x", "y", "x1", "y1", "x2", "y2"};
        String json = "{\"type\":\"" + w[0] + "\"";
        try {
            if (w[0].equals("text")) json += ",\"text\":\"" + line.trim().substring(4).trim().replaceAll("([\"\\\\])", "\\\\$1") + "\"";
            else if (w.length == (w[0].equals("tap") ? 3 : w[0].equals("swipe") ? 5 : 0))
                for (int i = 1; i < w.length; i++) json += ",\"" + xy[i + w.length - 4] + "\":" + Double.parseDouble(w[i]);
            else throw new IOException();
            phone.write((json + "}\n").getBytes("UTF-8"));
        } catch (Exception e) {
            System.out.println("no phone, or not: tap X Y | swipe X1 Y1 X2 Y2 | text WORDS");
        }
    }
}
