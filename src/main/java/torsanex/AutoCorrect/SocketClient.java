/*
 * Talks to a correction server over TCP with two nearly identical methods that differ in port and
 * in the final cleanup. Each method sends a 4-byte little-endian length followed by the query as
 * UTF-8, reads and ignores a 4-byte length, then collects chunks until the decoded text ends with
 * "EOF". Any error is printed and the method returns what query holds at that point: the original
 * input if the failure came before reading began, otherwise the text received so far.
 */
package torsanex.AutoCorrect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/***
*
*   通信部
*
*/
public class SocketClient {

	//通常のクライアント
	public static String correct(String query) {
		// Closing the socket at the end of the try also ends the connection for the server. The
		// host comes from the correctedit.host system property.
		try (Socket client = new Socket()) {
			//通信するサーバーのIPとPORT
			String hostname = System.getProperty("correctedit.host", "203.0.113.24"); //サーバのIP
			int port = 9998;
			InetSocketAddress ipep = new InetSocketAddress(hostname, port);
			client.connect(ipep);

			try (OutputStream sender = client.getOutputStream();
				 InputStream receiver = client.getInputStream();) {

				// サーバーにオリジナルのクエリを送信
				byte[] data = query.getBytes("UTF-8");
				// The length counts bytes, not characters, so multibyte text is framed correctly.
				ByteBuffer b = ByteBuffer.allocate(4);
				b.order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(data.length);
				sender.write(b.array(), 0, 4);
				sender.write(data);

				// サーバーから結果を受け取る
				byte[] buffLen = new byte[4];
				receiver.read(buffLen, 0, 4);
				b = ByteBuffer.wrap(buffLen);
				b.order(ByteOrder.LITTLE_ENDIAN);
				b.getInt(); // 受信データ長（使用しない）

				int receiveNum = 0; //受信回数

				query = "";
				ByteArrayOutputStream received = new ByteArrayOutputStream(); // 受信したバイト列

				//結果を分割して受け取るループ（最大20回）
				while (true) {
					// At most 20 reads of up to 1024 bytes each, so a reply longer than 20480
					// bytes is cut off.
					if (++receiveNum > 20) {
						break;
					}

					byte[] byteData = new byte[1024];
					// At end of stream read returns -1, which is written as 0 bytes; the loop then
					// runs out its 20 attempts.
					int readNum = receiver.read(byteData, 0, 1024);
					received.write(byteData, 0, Math.max(readNum, 0)); // 文字が分かれないよう、読めたバイトを貯めてから変換
					query = received.toString("UTF-8");
					if (query.trim().endsWith("EOF")) {
						break;
					}

				}
			}
		}catch(Throwable e) {
			e.printStackTrace();
		}

		// The "EOF" terminator is kept in this result; autoCorrect discards the last splitmark
		// piece, which contains it.
		return query;
	}


	/*
		穴埋めモデルの返却値を受け取る
	 */
	public static String rnn(String query) {
		// Same exchange as correct, on port 9997, for the fill-in model.
		try (Socket client = new Socket()) {
			//通信するサーバーのIPとPORT
			String hostname = System.getProperty("correctedit.host", "203.0.113.24"); //サーバのIP
			int port = 9997;
			InetSocketAddress ipep = new InetSocketAddress(hostname, port);
			client.connect(ipep);

			try (OutputStream sender = client.getOutputStream();
				 InputStream receiver = client.getInputStream();) {

				// サーバーにオリジナルのクエリを送信
				byte[] data = query.getBytes("UTF-8");
				ByteBuffer b = ByteBuffer.allocate(4);
				b.order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(data.length);
				sender.write(b.array(), 0, 4);
				sender.write(data);

				// サーバーから結果を受け取る
				byte[] buffLen = new byte[4];
				receiver.read(buffLen, 0, 4);
				b = ByteBuffer.wrap(buffLen);
				b.order(ByteOrder.LITTLE_ENDIAN);
				b.getInt(); // 受信データ長（使用しない）
				int receiveNum = 0; //受信回数
				query = "";
				ByteArrayOutputStream received = new ByteArrayOutputStream(); // 受信したバイト列

				//結果を分割して受け取るループ（最大20回）
				while (true) {
					if (++receiveNum > 20) {
						break;
					}

					byte[] byteData = new byte[1024];
					int readNum = receiver.read(byteData, 0, 1024);
					received.write(byteData, 0, Math.max(readNum, 0)); // 文字が分かれないよう、読めたバイトを貯めてから変換
					query = received.toString("UTF-8");

					if (query.trim().endsWith("EOF")) {
						break;
					}

				}
			}

		}catch(Throwable e) {
			e.printStackTrace();
		}

		// EOFの削除
		query = query.replaceAll("EOF$", "");

		// A terminator followed by trailing whitespace is not removed by the replacement above,
		// since it only matches "EOF" at the very end.
		return query;
	}

}
