import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** JProxy started as main starts it with -nogui: the Local Setting page at http://localsetting/. */
public class JProxyNoGuiTest {
	/**
	 * Minimal answer, a status line and a body with no headers, which the helper servers send back
	 * to the proxy.
	 */
	static final String szReply = "HTTP/1.0 200 OK\r\n\r\nhello";

	@BeforeClass
	public static void sc_Start() throws Exception {
		// Picked before main so that the proxy listens on the port sc_Send connects to.
		JProxy.iLilithPort = JProxyTestSupport.sc_FreePort();
		JProxy.main(new String[] {"-nogui"});
	}

	@After
	public void sc_ResetModes() {
		// Proxy mode 1 is also the value testWrongSettingRefused expects to survive a refused
		// change.
		JProxySession.iProxyMode = 1;
		JProxySession.iHeaderSelect = 0;
		JProxySession.bCookieMode = false;
	}

	static String sc_Setting(String szQuery) throws Exception {
		if (!szQuery.isEmpty()) szQuery += "&token=" + JProxySession.szLocalToken;
		return JProxyTestSupport.sc_Send("GET http://localsetting/" + szQuery + " HTTP/1.0\r\n\r\n");
	}

	@Test
	public void testFormListsSettings() throws Exception {
		String szPage = sc_Setting("");
		assertTrue(szPage, szPage.startsWith("HTTP/1.0 200 OK\r\n\r\n<HTML>"));
		// These are the two proxy entries and two header-set names from the shipped settings, plus
		// hidden fields for the stop action and the current session token.
		for (String szItem : new String[] {"127.0.0.1:8888", "127.0.0.1:3128", "Browser Through", "Fixed Agent", "name=\"lilith\" value=\"stop\"",
				"name=\"token\" value=\"" + JProxySession.szLocalToken + "\""})
			assertTrue(szItem, szPage.contains(szItem));
	}

	@Test
	public void testNoProxyAndHeaderSetApplied() throws Exception {
		// A direct connection with header set 1 is expected to replace the client's User-Agent,
		// pass Accept through and add X-JProxy.
		assertTrue(sc_Setting("?proxyuse=0&headset=1").contains("Setting Completed."));
		JProxyTestSupport oOrigin = new JProxyTestSupport(szReply);
		JProxyTestSupport.sc_Send("GET http://127.0.0.1:" + oOrigin.sc_Port() + "/a HTTP/1.0\r\nUser-Agent: TestAgent\r\nAccept: */*\r\n\r\n");
		String szRequest = oOrigin.sc_Request();
		assertTrue(szRequest, szRequest.startsWith("GET /a HTTP/1.0\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nUser-Agent: Mozilla/4.0 (compatible; JProxy)\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nAccept: */*\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nX-JProxy: on\r\n"));
		assertFalse(szRequest, szRequest.contains("TestAgent"));
	}

	@Test
	public void testAddedHeadersStayBesideCookieAndProxyConnection() throws Exception {
		// With cookie=1, the client's Cookie and the header set's lines are both expected at the
		// origin, even with Proxy-Connection in the request.
		assertTrue(sc_Setting("?proxyuse=0&headset=1&cookie=1").contains("Setting Completed."));
		JProxyTestSupport oOrigin = new JProxyTestSupport(szReply);
		JProxyTestSupport.sc_Send("GET http://127.0.0.1:" + oOrigin.sc_Port() + "/c HTTP/1.0\r\nProxy-Connection: keep-alive\r\nCookie: a=1\r\n\r\n");
		String szRequest = oOrigin.sc_Request();
		assertTrue(szRequest, szRequest.contains("\r\nCookie: a=1\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nUser-Agent: Mozilla/4.0 (compatible; JProxy)\r\n"));
		assertTrue(szRequest, szRequest.contains("\r\nX-JProxy: on\r\n"));
	}

	@Test
	public void testProxyTextUpstream() throws Exception {
		JProxyTestSupport oUpstream = new JProxyTestSupport(szReply);
		assertTrue(sc_Setting("?proxyuse=2&proxytext=127.0.0.1%3A" + oUpstream.sc_Port()).contains("Setting Completed."));
		JProxyTestSupport.sc_Send("GET http://127.0.0.1:1/b HTTP/1.0\r\n\r\n");
		assertTrue(oUpstream.sc_Request().startsWith("GET http://127.0.0.1:1/b HTTP/1.0\r\n"));
	}

	@Test
	public void testWrongSettingRefused() throws Exception {
		// An unrecognized parameter is expected to get a 400 report.
		String szPage = sc_Setting("?proxy=99");
		assertTrue(szPage, szPage.startsWith("HTTP/1.0 400 Bad request\r\n\r\n"));
		assertTrue(szPage, szPage.contains("Setting is incorrect."));

		// The same kind of change without a token is expected to get a 403 and leave proxy mode at
		// 1.
		szPage = JProxyTestSupport.sc_Send("GET http://localsetting/?proxyuse=0 HTTP/1.0\r\n\r\n");
		assertTrue(szPage, szPage.startsWith("HTTP/1.0 403 Forbidden\r\n\r\n"));
		assertTrue(JProxySession.iProxyMode == 1);
	}
}
