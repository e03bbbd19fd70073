package crc.carsapp.activities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * The network down while open: every HTTP connection of this JVM goes through a proxy that
 * refuses it, as when the device loses its connection.
 */
final class NetworkDown implements AutoCloseable
{
    private final ProxySelector m_previous = ProxySelector.getDefault();

    NetworkDown() throws IOException
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Proxy refusing = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                return List.of(refusing);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e)
            {
            }
        });
    }

    @Override
    public void close()
    {
        ProxySelector.setDefault(m_previous);
    }
}
