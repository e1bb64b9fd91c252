package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

/**
 * Host stand-in for the phone's VPN interface (tun), which Robolectric and this machine lack.
 * VpnService.Builder#establish hands back a ParcelFileDescriptor over a real descriptor: one end of
 * a connected pair of loopback UDP sockets, so that each read and write carries one IP packet. The
 * other end, Tun, is driven by the example or a test in the device's place. The builder's String
 * forms and VpnService.protect of a DatagramSocket need Android's own Java library: the first are
 * handed to the InetAddress forms, the second only reports success, as this machine has no VPN to
 * keep a socket out of.
 */
public class ShadowTun {
    private static volatile Tun current;

    /** The interface the app established last. */
    public static Tun current() {
        return current;
    }

    public static class Tun implements Closeable {
        private final DatagramChannel app;
        private final DatagramChannel device;
        private volatile boolean closed;

        Tun() throws IOException {
            InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            app = DatagramChannel.open().bind(loopback);
            device = DatagramChannel.open().bind(loopback);
            app.connect(device.getLocalAddress());
            device.connect(app.getLocalAddress());
        }

        /** Sends an IP packet from the device into the VPN. */
        public void send(byte[] ipPacket) throws IOException {
            device.write(ByteBuffer.wrap(ipPacket));
        }

        /** The next IP packet the app wrote to the device, or null after the timeout. */
        public byte[] receive(int timeoutMs) throws IOException {
            DatagramSocket socket = device.socket();
            socket.setSoTimeout(timeoutMs);
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }

        public boolean isClosed() {
            return closed;
        }

        FileDescriptor appDescriptor() {
            try {
                Field fd = app.getClass().getDeclaredField("fd");
                fd.setAccessible(true);
                return (FileDescriptor) fd.get(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
            }
        }

        /** Closing ends a read waiting on the app's end: an empty datagram reads as its end. */
        @Override
        public void close() throws IOException {
            if (closed)
                return;
            closed = true;
            device.write(ByteBuffer.allocate(0));
            app.close();
            device.close();
        }
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @RealObject
        private VpnService.Builder builder;

        // The String forms parse addresses with a method only Android's own Java library has.
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
            return builder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
            return builder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            Tun tun = new Tun();
            ParcelFileDescriptor descriptor = new ParcelFileDescriptor(new FileDescriptor());
            ((ShadowTunDescriptor) Shadow.extract(descriptor)).tun = tun;
            current = tun;
            return descriptor;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
        private Tun tun;

        @Implementation
        @Override
        protected FileDescriptor getFileDescriptor() {
            return tun != null ? tun.appDescriptor() : super.getFileDescriptor();
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            if (tun != null)
                tun.close();
            else
                super.close();
        }
    }

    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
