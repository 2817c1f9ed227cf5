/*
 * Relays HTTP streams through a loopback server. init binds the socket on a free port, getPort
 * gives the port a caller puts in front of the stream url, and start runs the accept loop on this
 * daemon thread. Each accepted connection gets its own thread, which reads the request line, opens
 * the url named by its path and copies that response body back under a minimal HTTP/1.0 header.
 * init must come before getPort and start, since both use the socket it creates.
 */
package de.weltavex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * Local HTTP server for the MediaPlayer below SDK 8. A request for
 * http://127.0.0.1:port/<stream url> is answered with the bytes of that stream url.
 */
public class StreamProxy extends Thread
{
    private ServerSocket socket;

    /**
     * Opens the server socket on a free port of 127.0.0.1.
     */
    public void init() throws IOException
    {
        socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        // Must be set before start, which throws otherwise; as a daemon this thread does not keep
        // the process alive on its own.
        setDaemon(true);
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    /**
     * Accepts connections until the socket closes. Each one is relayed on a thread of its own, so a
     * running stream does not hold up the next request.
     */
    @Override
    public void run()
    {
        // An IOException from accept is ignored, and the loop checks isClosed again before the
        // next accept.
        while (!socket.isClosed())
        {
            try
            {
                final Socket client = socket.accept();
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        relay(client);
                    }
                }.start();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Relays until either side closes. A failed fetch closes only this connection.
     */
    private void relay(Socket client)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            // For example "GET /http://host/stream HTTP/1.1"; the headers up to the blank line are skipped.
            String[] request = reader.readLine().split(" ");
            String header;
            while ((header = reader.readLine()) != null && header.length() > 0) {}

            URLConnection connection = new URL(request[1].substring(1)).openConnection();
            // Closed also when the player hangs up first.
            try (InputStream in = connection.getInputStream())
            {
                String type = connection.getContentType();
                OutputStream out = client.getOutputStream();
                // No Content-Length is sent, so under HTTP/1.0 the body ends when finally closes
                // the socket. Content-Type is passed on only when the source reports one.
                out.write(("HTTP/1.0 200 OK\r\n" + (type != null ? "Content-Type: " + type + "\r\n" : "") + "\r\n").getBytes("ISO-8859-1"));
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB blocks until the source ends. A write to a player that has hung
                // up throws and ends this relay.
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                out.flush();
            }
        }
        catch (Exception e) {}
        finally
        {
            try
            {
                client.close();
            }
            catch (IOException e) {}
        }
    }
}
