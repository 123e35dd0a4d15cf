/*
 * Tests a TCP server that turns each JSON line a client sends into one "From … Time … Hashtags:"
 * record in a log file. The server is started once, on a daemon thread, and each test deletes the
 * log first. Tests then open sockets, send lines and poll the log until the expected number of
 * records appears.
 */
package server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TCPServerTest {
    private static final File LOG = new File("/data/logs/slogs.txt");
    private static TCPServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The log directory must exist before the server writes its file there.
        LOG.getParentFile().mkdirs();
        server = new TCPServer();
        Thread thread = new Thread(() -> {
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // A daemon thread lets the JVM exit after the tests even though start() keeps blocking.
        thread.setDaemon(true);
        thread.start();
    }

    @Before
    public void removeLog() {
        // Each test starts with no log, so awaitLog counts only that test's records.
        LOG.delete();
    }

    private static Socket connect() throws IOException {
        Socket socket = new Socket(server.getSocketAddress(), server.getPort());
        // A 10 s read timeout makes the read() assertions fail rather than hang.
        socket.setSoTimeout(10000);
        return socket;
    }

    private static void send(Socket socket, String lines) throws IOException {
        // Autoflush sends the text at once, and println ends the last line too; the writer is not
        // closed, so the socket stays open.
        new PrintWriter(socket.getOutputStream(), true).println(lines);
    }

    /** Waits until the log holds the given number of records, or ten seconds have passed. */
    private static String awaitLog(int records) throws Exception {
        String text = "";
        // A limit of -1 keeps every part, so n records give n+1 parts; with records = 4 the loop
        // stops at 4 "From " occurrences.
        for (int i = 0; i < 100 && text.split("From ", -1).length <= records; i++) {
            Thread.sleep(100);
            text = LOG.exists() ? new String(Files.readAllBytes(LOG.toPath())) : "";
        }
        return text;
    }

    private static String record(String timestamp, String hashtags) {
        // Each hashtag is followed by one space, so ["x", 5] becomes "x 5 " and an absent list
        // becomes "".
        return "From " + server.getSocketAddress().getHostAddress() + " Time " + timestamp + " Hashtags: " + hashtags;
    }

    @Test
    public void listensOnPort2345OfTheLocalHost() throws Exception {
        assertEquals(InetAddress.getLocalHost(), server.getSocketAddress());
        assertEquals(2345, server.getPort());
    }

    @Test
    public void twoClientsAtOnceGetTheirRecordsWholeAndInOrder() throws Exception {
        Socket first = connect();
        Socket second = connect();
        send(first, "{\"timestamp\": 1700000000, \"hashtags\": [" + "\"a\", ".repeat(10000) + "\"b\"]}\n"
                + "{\"timestamp\": \"1700000001\", \"hashtags\": [\"x\", 5]}");
        // the second client sends while the first client's long record is being written
        for (int i = 0; i < 1000 && !LOG.exists(); i++) {
            Thread.sleep(10);
        }
        send(second, "{\"timestamp\": 1700000002, \"hashtags\": [\"c\"]}\n{\"timestamp\": \"1700000003\"}");
        List<String> lines = Arrays.asList(awaitLog(4).split("\n", -1));

        List<String> sentFirst = Arrays.asList(record("1700000000", "a ".repeat(10000) + "b "), record("1700000001", "x 5 "));
        List<String> fromFirst = new ArrayList<>(lines);
        // retainAll keeps log order, so this checks both that the first client's records are whole
        // and that they are in order.
        fromFirst.retainAll(sentFirst);
        assertEquals(sentFirst, fromFirst);
        List<String> fromSecond = new ArrayList<>(lines);
        fromSecond.removeAll(fromFirst);
        // What remains must be exactly the second client's records.
        assertEquals(Arrays.asList(record("1700000002", "c "), record("1700000003", "")), fromSecond);

        // a client that closes its side is closed by the server in turn
        first.shutdownOutput();
        // End of stream (-1) shows that the server closed its side.
        assertEquals(-1, first.getInputStream().read());
    }

    @Test
    public void lineThatIsNotJsonEndsOnlyThatClient() throws Exception {
        Socket broken = connect();
        send(broken, "not json");
        assertEquals(-1, broken.getInputStream().read());
        // A fresh client is still logged, so the bad line ended only its own connection.
        send(connect(), "{\"timestamp\": 2, \"hashtags\": [\"kept\"]}");
        assertEquals(record("2", "kept "), awaitLog(1));
    }
}
