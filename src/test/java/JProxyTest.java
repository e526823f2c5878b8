/*
 * Tests the proxy together with its AWT window. Setup loads the settings, points proxy entry 1 at
 * a one-shot upstream helper, shows the frame and starts a JProxy thread. Each test then sends raw
 * requests and inspects what origin helpers receive. Checkboxes are toggled by dispatching
 * ItemEvents so that the frame's listeners run as they would on a click. sc_ResetWindow restores
 * proxy on, keep-alive off and select-proxy-mode off after every test, because these settings
 * persist across tests. oUpstream serves a single connection, which testWindowSendsToChosenProxy
 * uses up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** JProxy as main joins it with the window (run under a display, e.g. xvfb-run). */
public class JProxyTest {
	/**
	 * The direct and POST tests compare the relayed answer byte for byte with this string, headers
	 * included.
	 */
	static final String szReply = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nhello from origin";
	static JProxyFrame oFrame;
	static JProxyTestSupport oUpstream;

	@BeforeClass
	public static void sc_Start() throws Exception {
		// The port is set first so that the JProxy started below and sc_Send agree on it.
		JProxy.iLilithPort = JProxyTestSupport.sc_FreePort();
		JProxy.sc_FileLoader();
		oUpstream = new JProxyTestSupport(szReply);
		// Entry 1 is overwritten after the loader has run, so the window's second choice leads to
		// the helper. JProxy.aszProxyTable still holds the shipped text that
		// testLoaderReadsShippedSettings checks.
		JProxySession.aszProxyUri[1] = "127.0.0.1:" + oUpstream.sc_Port();
		oFrame = new JProxyFrame();
		oFrame.sc_FrameShow();
		new JProxy().start();
	}

	@After
	public void sc_ResetWindow() {
		sc_Click(oFrame.cProxyOn, true);
		sc_Click(oFrame.cKeepAlive, false);
		sc_Click(oFrame.cSelectProxyMode, false);
	}

	static void sc_Click(Checkbox oBox, boolean bState) {
		// setState alone does not notify listeners, so the matching SELECTED or DESELECTED event
		// is dispatched by hand with the same state.
		oBox.setState(bState);
		oBox.dispatchEvent(new ItemEvent(oBox, ItemEvent.ITEM_STATE_CHANGED, oBox.getLabel(), bState ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	static String sc_Get(JProxyTestSupport oOrigin, String szHeaders) throws Exception {
		return JProxyTestSupport.sc_Send("GET http://127.0.0.1:" + oOrigin.sc_Port() + "/path?q=1 HTTP/1.0\r\nHost: 127.0.0.1\r\n" + szHeaders + "\r\n");
	}

	@Test
	public void testLoaderReadsShippedSettings() {
		assertEquals(Arrays.asList("127.0.0.1:8888", "127.0.0.1:3128"), JProxy.aszProxyTable);
		assertEquals(2, JProxySession.iProxyNumber);
		assertEquals("127.0.0.1:8888", JProxySession.aszProxyUri[0]);
		assertArrayEquals(new String[] {"Browser Through", "Fixed Agent"}, JProxySession.aszHeaderName);
		assertEquals(5, JProxySession.iHeaderMax);
		// Index [0][4] is the fifth line of the first header set.
		assertEquals("Cookie:-", JProxySession.aszHeaderValue[0][4]);
		assertEquals("User-Agent: Mozilla/4.0 (compatible; JProxy)", JProxySession.aszHeaderValue[1][0]);
		assertEquals("X-JProxy: on", JProxySession.aszHeaderValue[1][2]);
	}

	@Test
	public void testDirectGetAppliesHeaderSetAndRelaysResponse() throws Exception {
		JProxyTestSupport oOrigin = new JProxyTestSupport(szReply);
		// Under default header set 0, the client's User-Agent is kept and an unlisted header is
		// expected to be dropped.
		assertEquals(szReply, sc_Get(oOrigin, "User-Agent: TestAgent\r\nX-Unlisted: 1\r\n"));
		String szRequest = oOrigin.sc_Request();
		assertTrue(szRequest, szRequest.startsWith("GET /path?q=1 HTTP/1.0\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nHost: 127.0.0.1\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nUser-Agent: TestAgent\r\n"));
		assertFalse(szRequest, szRequest.contains("X-Unlisted"));
	}

	@Test
	public void testPostBodyRelayedByContentLength() throws Exception {
		JProxyTestSupport oOrigin = new JProxyTestSupport(szReply);
		// The body "a=1&b=2" is exactly 7 bytes. The helper reads that many bytes after the head,
		// so endsWith shows the body arrived without extra bytes.
		assertEquals(szReply, JProxyTestSupport.sc_Send("POST http://127.0.0.1:" + oOrigin.sc_Port() + "/form HTTP/1.0\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\na=1&b=2"));
		String szRequest = oOrigin.sc_Request();
		assertTrue(szRequest, szRequest.startsWith("POST /form HTTP/1.0\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nContent-Length: 7\r\n"));
		assertTrue(szRequest, szRequest.endsWith("\r\n\r\na=1&b=2"));

		oOrigin = new JProxyTestSupport(szReply);
		// A zero-length body must still be forwarded and answered rather than waited for.
		assertEquals(szReply, JProxyTestSupport.sc_Send("POST http://127.0.0.1:" + oOrigin.sc_Port() + "/empty HTTP/1.0\r\nContent-Length: 0\r\n\r\n"));
		assertTrue(oOrigin.sc_Request().startsWith("POST /empty HTTP/1.0\r\n"));
	}

	@Test
	public void testWindowSendsToChosenProxy() throws Exception {
		sc_Click(oFrame.cSelectProxyMode, true);
		// select() fires no event, so item 1 is dispatched by hand. The proxy then uses
		// aszProxyUri[1], the oUpstream helper, and port 1 in the target is never contacted.
		JProxyFrame.oProxyChoice.select(1);
		JProxyFrame.oProxyChoice.dispatchEvent(new ItemEvent(JProxyFrame.oProxyChoice, ItemEvent.ITEM_STATE_CHANGED,
				JProxyFrame.oProxyChoice.getItem(1), ItemEvent.SELECTED));
		assertEquals(szReply, JProxyTestSupport.sc_Send("GET http://127.0.0.1:1/x HTTP/1.0\r\n\r\n"));
		assertTrue(oUpstream.sc_Request().startsWith("GET http://127.0.0.1:1/x HTTP/1.0\r\n"));
	}

	@Test
	public void testConnectionBoxesChangeConnectionHeader() throws Exception {
		JProxyTestSupport oOrigin = new JProxyTestSupport(szReply);
		// With proxy on and keep-alive off, the origin is expected to see no Connection-type
		// header at all.
		sc_Get(oOrigin, "Proxy-Connection: close\r\n");
		assertFalse(oOrigin.sc_Request().contains("Connection:"));

		// With keep-alive checked, Proxy-Connection is expected to pass through unchanged.
		sc_Click(oFrame.cKeepAlive, true);
		oOrigin = new JProxyTestSupport(szReply);
		sc_Get(oOrigin, "Proxy-Connection: close\r\n");
		assertTrue(oOrigin.sc_Request().contains("\r\nProxy-Connection: close\r\n"));

		// With proxy off, Proxy-Connection is expected to be replaced by "Connection: Keep-Alive".
		sc_Click(oFrame.cProxyOn, false);
		oOrigin = new JProxyTestSupport(szReply);
		sc_Get(oOrigin, "Proxy-Connection: close\r\n");
		String szRequest = oOrigin.sc_Request();
		assertTrue(szRequest, szRequest.contains("\r\nConnection: Keep-Alive\r\n"));
		assertFalse(szRequest, szRequest.contains("Proxy-Connection"));
	}

	@Test
	public void testProxyOnAgainFollowsTheBoxes() throws Exception {
		// Turning proxy on again is expected to clear the select-proxy-mode box and restore the
		// default header handling.
		sc_Click(oFrame.cSelectProxyMode, true);
		sc_Click(oFrame.cProxyOn, false);
		sc_Click(oFrame.cProxyOn, true);
		assertFalse(oFrame.cSelectProxyMode.getState());
		JProxyTestSupport oOrigin = new JProxyTestSupport(szReply);
		sc_Get(oOrigin, "Proxy-Connection: close\r\n");
		assertFalse(oOrigin.sc_Request().contains("Connection:"));
	}

	@Test
	public void testRefusalsAnswerReportPages() throws Exception {
		// Refusals expected here: PUT gets 400 with the method named in the page, and an ftp URI
		// gets 403.
		String szReport = JProxyTestSupport.sc_Send("PUT http://127.0.0.1:1/ HTTP/1.0\r\n\r\n");
		assertTrue(szReport, szReport.startsWith("HTTP/1.0 400 Bad request\r\n\r\n<HTML>"));
		assertTrue(szReport, szReport.split("\r\n\r\n", 2)[1].contains("PUT is bad request."));
		assertTrue(JProxyTestSupport.sc_Send("GET ftp://127.0.0.1/ HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 403 Forbidden\r\n"));
		// sc_FreePort closes its socket, so nothing listens there and a 502 is expected.
		int iClosedPort = JProxyTestSupport.sc_FreePort();
		assertTrue(JProxyTestSupport.sc_Send("GET http://127.0.0.1:" + iClosedPort + "/ HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 502 Bad Gateway\r\n"));
		assertTrue(JProxyTestSupport.sc_Send("", "127.0.0.2").startsWith("HTTP/1.0 404 Forbidden\r\n"));
	}
}
