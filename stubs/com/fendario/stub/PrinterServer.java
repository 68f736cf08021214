// Stand-in for a network printer: a loopback TCP server that appends every byte it receives to a file.
package com.fendario.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Usage: PrinterServer [port] [output file]; defaults 8023 and target/printer-out.bin. Serves one
 * connection at a time on 127.0.0.1 until stopped.
 */
public class PrinterServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8023;
        File out = new File(args.length > 1 ? args[1] : "target/printer-out.bin");
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Printer listening on 127.0.0.1:" + port + ", writing to " + out.getAbsolutePath());
        while (true) {
            Socket socket = server.accept();
            long count = 0;
            try {
                InputStream in = socket.getInputStream();
                OutputStream file = new FileOutputStream(out, true);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        file.write(buffer, 0, n);
                        file.flush();
                        count += n;
                    }
                } finally {
                    file.close();
                }
            } catch (IOException e) {
                System.out.println("Connection error: " + e.getMessage());
            } finally {
                socket.close();
            }
            System.out.println("Connection from " + socket.getRemoteSocketAddress() + ": " + count + " bytes");
        }
    }
}
