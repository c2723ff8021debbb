// スタブ: CorrectEdit サーバの代わり。本物の CorrectEdit と穴埋めの RNN モデルはここでは手に入らない。
// 127.0.0.1 のポート 9998（括弧の修正候補）と 9997（穴埋め。学習済みモデルの代わりにクエリをそのまま返す）で、
// SocketClient のプロトコルに応答する: 要求も応答も 4 バイトのリトルエンディアンの長さと UTF-8 の本文。
// 起動: java stubs/CorrectEditStub.java
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs two loopback servers on background threads, each answering one length-prefixed request per
 * connection. The 9998 server counts brackets, then inserts one bracket at each attribute, either
 * between the earliest unmatched '[' and FROM or before the first unmatched ']'.
 */
public class CorrectEditStub {

    // テーブル名.属性名
    static final Pattern ATTRIBUTE = Pattern.compile("[a-zA-Z]\\w*\\.\\w+");
    static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\b");

    public static void main(String[] args) throws IOException {
        serve(9998, CorrectEditStub::correct);
        serve(9997, query -> query);
    }

    // 1接続に1要求、答えの末尾にEOF
    static void serve(int port, UnaryOperator<String> answer) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("CorrectEdit stub: 127.0.0.1:" + port);
        new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    byte[] len = new byte[4];
                    in.readFully(len);
                    byte[] query = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                    in.readFully(query);
                    byte[] data = (answer.apply(new String(query, StandardCharsets.UTF_8)) + "EOF")
                            .getBytes(StandardCharsets.UTF_8);
                    client.getOutputStream().write(ByteBuffer.allocate(4 + data.length)
                            .order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).put(data).array());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 括弧を1つ挿入した候補を属性ごとに作り、それぞれの後にsplitmark
    static String correct(String query) {
        Deque<Integer> open = new ArrayDeque<>(); // 閉じていない[
        int unopened = -1; // [で開かれていない最初の]
        int left = 0;
        int right = 0;
        for (int i = 0; i < query.length(); i++) {
            if (query.charAt(i) == '[') {
                left++;
                open.push(i);
            } else if (query.charAt(i) == ']') {
                right++;
                if (!open.isEmpty())
                    open.pop();
                else if (unopened < 0)
                    unopened = i;
            }
        }

        StringBuilder candidates = new StringBuilder();
        Matcher m = ATTRIBUTE.matcher(query);
        if (left > right) {
            // 最初の閉じていない[からFROMまでの属性の直後に]
            int start = open.peekLast();
            Matcher from = FROM.matcher(query);
            m.region(start, from.find(start) ? from.start() : query.length());
            while (m.find())
                candidates.append(query, 0, m.end()).append(']')
                        .append(query.substring(m.end())).append("splitmark");
        } else if (right > left) {
            // 開かれていない]より前の属性の直前に[
            m.region(0, unopened);
            while (m.find())
                candidates.append(query, 0, m.start()).append('[')
                        .append(query.substring(m.start())).append("splitmark");
        }
        return candidates.toString();
    }

}
