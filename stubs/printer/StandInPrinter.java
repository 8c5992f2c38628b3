// Stand-in for an ESC/POS network receipt printer (raw TCP, port 9100) that the program prints tickets
// and opens the cash drawer through (printing/PrinterOutputFactory, ETHERNET "IP:PORT").
// It appends every byte received to a file and prints one line a job (one connection), telling whether
// the paper cut (GS V) and the drawer kick (ESC p) came.
// Run: java stubs/printer/StandInPrinter.java   Settings: -Dprinter.port / PRINTER_PORT (9100),
// -Dprinter.out / PRINTER_OUT (stubs/printer/out/received.bin).
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalTime;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInPrinter {
    static String setting(String prop, String env, String def) {
        String v = System.getProperty(prop, System.getenv(env));
        return v == null || v.isBlank() ? def : v;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("printer.port", "PRINTER_PORT", "9100"));
        Path out = Paths.get(setting("printer.out", "PRINTER_OUT", "stubs/printer/out/received.bin")).toAbsolutePath();
        Files.createDirectories(out.getParent());
        AtomicInteger jobs = new AtomicInteger();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Stand-in printer on 127.0.0.1:" + port + ", writing to " + out);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> {
                    try (s; InputStream in = s.getInputStream()) {
                        byte[] data = in.readAllBytes();
                        if (data.length == 0) return; // a connect-and-close probe (printer discovery)
                        synchronized (StandInPrinter.class) {
                            Files.write(out, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        }
                        System.out.println(describe(jobs.incrementAndGet(), data));
                    } catch (IOException e) {
                        System.out.println("job failed: " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    static String describe(int job, byte[] d) {
        boolean cut = false;
        String drawer = "no";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            int b = d[i] & 0xFF;
            if (b == 0x1D && i + 1 < d.length && d[i + 1] == 0x56) cut = true;
            if (b == 0x1B && i + 2 < d.length && d[i + 1] == 0x70) drawer = "yes (ESC p " + d[i + 2] + ")";
            if (b == 0x1B || b == 0x1D) i += d[Math.min(i + 1, d.length - 1)] == 0x70 ? 4 : 2; // skip the command and its argument
            else if (b >= 0x20 && b < 0x7F) text.append((char) b);
            else if (b == 0x0A && text.length() > 0 && text.charAt(text.length() - 1) != ' ') text.append(' ');
        }
        String t = text.toString().trim();
        return LocalTime.now().withNano(0) + " job " + job + ": " + d.length + " bytes, cut " + (cut ? "yes" : "no")
            + ", drawer kick " + drawer + ", text: " + (t.length() > 100 ? t.substring(0, 100) + "..." : t);
    }
}
