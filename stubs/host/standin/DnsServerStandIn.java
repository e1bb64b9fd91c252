package standin;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.edns.Edns;
import org.minidns.edns.EdnsOption;
import org.minidns.record.A;
import org.minidns.record.Record;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the filtering vendor's DNS servers, which can't be had here: a small UDP DNS server
 * on loopback addresses. It answers A questions from hosts.txt beside this file, NXDOMAIN for a
 * name it does not know, REFUSED for what else it cannot answer, and prints the client id it read
 * from EDNS option 65012 of each query.
 */
public class DnsServerStandIn implements Closeable {
    public static final int CLIENT_ID_OPTION = 65012;

    private final Map<String, String> hosts = new HashMap<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private volatile byte[] lastClientId;

    /** Listens on each of the addresses at each of the ports. */
    public DnsServerStandIn(String[] addresses, int... ports) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DnsServerStandIn.class.getResourceAsStream("hosts.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] entry = line.trim().split("\\s+");
                if (entry.length == 2 && !entry[0].startsWith("#"))
                    hosts.put(entry[0].toLowerCase(), entry[1]);
            }
        }
        for (String address : addresses) {
            for (int port : ports) {
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
                sockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "dns-stand-in " + address + ":" + port);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /** The client id option of the last query, as its bytes. */
    public byte[] lastClientId() {
        return lastClientId;
    }

    private void serve(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = answer(new DnsMessage(Arrays.copyOf(packet.getData(), packet.getLength())));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed())
                    System.out.println("[DNS stand-in] dropped a query: " + e);
            }
        }
    }

    private byte[] answer(DnsMessage query) throws IOException {
        Edns edns = query.getEdns();
        String clientId = "none";
        if (edns != null) {
            for (EdnsOption option : edns.variablePart) {
                if (option.optionCode == CLIENT_ID_OPTION) {
                    lastClientId = optionData(option);
                    clientId = hex(lastClientId);
                }
            }
        }
        Question question = query.getQuestion();
        String address = question == null ? null : hosts.get(question.name.ace.toLowerCase());
        DnsMessage.Builder response = query.getResponseBuilder(DnsMessage.RESPONSE_CODE.NO_ERROR).setRecursionAvailable(true);
        if (question == null || question.clazz != Record.CLASS.IN) {
            response.setResponseCode(DnsMessage.RESPONSE_CODE.REFUSED);
        } else if (address == null) {
            response.setResponseCode(DnsMessage.RESPONSE_CODE.NX_DOMAIN);
        } else if (question.type == Record.TYPE.A) {
            response.addAnswer(new Record<>(question.name, Record.TYPE.A, Record.CLASS.IN, 300, new A(address), false));
        } else {
            response.setResponseCode(DnsMessage.RESPONSE_CODE.REFUSED);
        }
        DnsMessage answer = response.build();
        System.out.println("[DNS stand-in] " + question + " client id " + clientId + " -> " + answer.responseCode);
        return answer.toArray();
    }

    private static byte[] optionData(EdnsOption option) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        option.writeToDos(new DataOutputStream(bytes));
        byte[] written = bytes.toByteArray();
        // Option code and length come first, two bytes each.
        return Arrays.copyOfRange(written, 4, written.length);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    @Override
    public void close() {
        for (DatagramSocket socket : sockets)
            socket.close();
    }

    /** Runs the stand-in on the addresses given as arguments (default those of the app), ports 53 and 5353. */
    public static void main(String[] args) throws IOException, InterruptedException {
        new DnsServerStandIn(args.length > 0 ? args : new String[]{"127.0.2.1", "127.0.2.2"}, 53, 5353);
        System.out.println("DNS stand-in running");
        Thread.currentThread().join();
    }
}
