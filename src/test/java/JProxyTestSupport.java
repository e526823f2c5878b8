/*
 * Supplies both ends of a proxy test. A helper object is a loopback server on a free port that
 * serves one connection on its own thread, and sc_Send plays the browser against
 * JProxy.iLilithPort. sc_Request waits for that thread and returns the bytes the proxy forwarded,
 * so tests call it after sc_Send.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Test helper: a one-shot origin or upstream server, and a browser's request through the proxy. */
class JProxyTestSupport {
	ServerSocket oServer;
	Future<String> oRequest;

	/** Accepts one connection, reads its request (head and Content-Length body), answers szReply and closes. */
	JProxyTestSupport(String szReply) throws IOException {
		// Port 0 asks the system for a free port, and the backlog is 1.
		oServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		oRequest = Executors.newSingleThreadExecutor().submit(() -> {
			try (Socket oSocket = oServer.accept()) {
				InputStream in = oSocket.getInputStream();
				ByteArrayOutputStream oRead = new ByteArrayOutputStream();
				while (!oRead.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) oRead.write(in.read());
				String szHead = oRead.toString(StandardCharsets.ISO_8859_1);
				// The match ignores case, and 15 is the length of "content-length:". So
				// "Content-Length: 7" yields 7, and exactly 7 bytes are read.
				int iIndex = szHead.toLowerCase().indexOf("content-length:");
				if (iIndex >= 0) {
					int iLength = Integer.parseInt(szHead.substring(iIndex + 15, szHead.indexOf("\r\n", iIndex)).trim());
					oRead.write(in.readNBytes(iLength));
				}
				oSocket.getOutputStream().write(szReply.getBytes(StandardCharsets.ISO_8859_1));
				return oRead.toString(StandardCharsets.ISO_8859_1);
			} finally {
				// Closed whether the exchange succeeded or threw, so each helper takes a single
				// connection.
				oServer.close();
			}
		});
	}

	int sc_Port() {
		return oServer.getLocalPort();
	}

	String sc_Request() throws Exception {
		// Gives up with a TimeoutException if the proxy has not delivered within 10 seconds.
		return oRequest.get(10, TimeUnit.SECONDS);
	}

	static int sc_FreePort() throws IOException {
		// The port is released on return, so nothing listens on it until someone binds it.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			return oSocket.getLocalPort();
		}
	}

	/** Sends szRequest to the proxy from the address szFrom (null: any) and reads the answer up to the close. */
	static String sc_Send(String szRequest, String szFrom) throws Exception {
		// Retries a refused connect 100 ms apart while the proxy thread may not be listening yet.
		// That is 51 attempts in all, after which the exception is rethrown; other errors
		// propagate at once.
		for (int iTry = 0; ; iTry++) {
			try (Socket oSocket = new Socket()) {
				if (szFrom != null) oSocket.bind(new InetSocketAddress(szFrom, 0));
				oSocket.connect(new InetSocketAddress("127.0.0.1", JProxy.iLilithPort));
				oSocket.setSoTimeout(10000);
				oSocket.getOutputStream().write(szRequest.getBytes(StandardCharsets.ISO_8859_1));
				// readAllBytes returns only when the proxy closes the connection, or fails after
				// the 10-second read timeout.
				return new String(oSocket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			} catch (java.net.ConnectException e) {
				if (iTry == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	static String sc_Send(String szRequest) throws Exception {
		return sc_Send(szRequest, null);
	}
}
