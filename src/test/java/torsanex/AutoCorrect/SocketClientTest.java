/*
 * Tests how autoCorrect talks to its correction server. Each test listens on a loopback port
 * itself, answers one request in a background future, and then inspects the tabs autoCorrect
 * filled. Port 9998 returns bracket candidates separated by splitmark and 9997 a filled query;
 * with nothing listening, no tabs appear.
 */
package torsanex.AutoCorrect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

// CorrectEditの代わりにテスト自身が127.0.0.1で1回だけ応答する
class SocketClientTest {

    /**
     * JUnit 5's default lifecycle makes a new instance per test, so each test starts with an empty
     * tab pane.
     */
    private final JTabbedPane tabs = new JTabbedPane();
    // 応答の1024バイト目が文字の途中に来る長いタイトル
    private static final String TITLE = "GENERATE HTML '" + "社員一覧".repeat(100) + "', ";

    /**
     * Reads a 4-byte little-endian length and then that many UTF-8 bytes, replies with the same
     * framing, and completes with the request text. The answer is sent as given, so callers append
     * EOF themselves; a socket error fails the future.
     */
    private CompletableFuture<String> serve(ServerSocket server, String answer) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept(); InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream()) {
                byte[] len = new byte[4];
                new DataInputStream(in).readFully(len);
                int n = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
                String request = new String(in.readNBytes(n), StandardCharsets.UTF_8);
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                out.write(ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(data.length).put(data).array());
                return request;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void autoCorrect(String query) {
        JButton[] buttons = new AutoCorrect().autoCorrect(tabs, query, new JPanel());
        // The first returned button must read 適用 (apply) and the second プレビュー (preview).
        assertEquals("適用", buttons[0].getText());
        assertEquals("プレビュー", buttons[1].getText());
    }

    private JTextPane pane(int tab) {
        // Each tab must be a JScrollPane viewing a JTextPane, or the casts throw.
        return (JTextPane) ((JScrollPane) tabs.getComponentAt(tab)).getViewport().getView();
    }

    @Test
    void correctsBrackets() throws Exception {
        // Three candidates close the open '[': after e.name, after e.salary, or inside the braces
        // after d.dname.
        String q = TITLE + "[e.name, e.salary, {d.dname}! FROM employee e, department d";
        String byName = q.replace("e.name,", "e.name],");
        String bySalary = q.replace("e.salary,", "e.salary],");
        String crossing = q.replace("d.dname}", "d.dname]}");
        try (ServerSocket server = new ServerSocket(9998, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> request = serve(server,
                    byName + "splitmark" + bySalary + "splitmark" + crossing + "splitmark" + "EOF");
            autoCorrect(q);
            // The query reaches the server unchanged.
            assertEquals(q, request.get());
        }
        // {}をまたぐ候補は除かれ、スコアの高い順
        assertEquals(2, tabs.getTabCount());
        assertEquals("候補1", tabs.getTitleAt(0));
        assertEquals("候補2", tabs.getTitleAt(1));
        // Each pane shows score:N, a newline and then the candidate, so the 5-point candidate
        // comes first.
        assertEquals("score:5\n" + bySalary, pane(0).getText());
        assertEquals("score:0\n" + byName, pane(1).getText());
        // 挿入された]の背景がオレンジ
        StyledDocument doc = pane(0).getStyledDocument();
        // This is the offset of the inserted ']': 8 header characters plus its index in bySalary,
        // where it is the only ']'; at - 1 is the final 'y' of salary.
        int at = "score:5\n".length() + bySalary.indexOf(']');
        assertEquals(Color.orange, StyleConstants.getBackground(doc.getCharacterElement(at).getAttributes()));
        assertEquals(Color.black, StyleConstants.getBackground(doc.getCharacterElement(at - 1).getAttributes()));
    }

    @Test
    void fillsHoles() throws Exception {
        String q = TITLE + "[e.name]! FROM employee e";
        try (ServerSocket server = new ServerSocket(9997, 1, InetAddress.getLoopbackAddress())) {
            // The reply is the query itself, and the future is not awaited.
            serve(server, q + "EOF");
            autoCorrect(q);
        }
        assertEquals(1, tabs.getTabCount());
        assertEquals("候補", tabs.getTitleAt(0));
        // A fill reply gives a single tab with no number in its title and no score line.
        assertEquals(q, pane(0).getText());
    }

    @Test
    void noServer() {
        // Expects nothing to be listening, in which case autoCorrect must still return both
        // buttons.
        autoCorrect("GENERATE HTML [e.name! FROM employee e");
        assertEquals(0, tabs.getTabCount());
    }

}
