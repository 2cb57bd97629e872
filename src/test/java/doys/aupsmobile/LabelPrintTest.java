/*
 * Checks print1, which takes a print command from an HTTP server at the given URL and sends it
 * after CLS to a Bluetooth printer. It returns an empty string on success and the exception text
 * on failure. One test runs LabelPrintServer on a free port, and the other answers with fixed
 * bodies to show when only CLS is printed.
 */
package doys.aupsmobile;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import labelserver.LabelPrintServer;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LabelPrintTest extends AppTest
{
	private HttpServer server;
	
	/**
	 * Runs after every test, so each test must assign server or this throws a
	 * NullPointerException.
	 */
	@After
	public void stopServer()
	{
		server.stop(0);
	}
	
	private String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@Test
	public void labelIsPrintedWithCommandFromServer() throws Exception
	{
		server = LabelPrintServer.start(0);
		start();
		grantBluetooth();
		// The server's command follows CLS, and the copies argument "2" shows up in the PRINT
		// line.
		assertEquals("", android.print1(url(), "11:22:33:44:55:10", "L01", "T1", "{\"name\":\"Tea\"}", "2"));
		assertEquals("CLS\r\nTEXT 20,20,\"3\",0,1,1,\"L01\"\r\nTEXT 20,60,\"3\",0,1,1,\"Tea\"\r\nPRINT 1,2\r\n", printed());
		
		// An empty third argument prints nothing but CLS.
		assertEquals("", android.print1(url(), "11:22:33:44:55:10", "", "T1", "{}", "1"));
		assertEquals("CLS\r\n", printed());
		
		// A count that isn't a number, or data that isn't JSON, returns the exception's text
		// instead of printing.
		assertTrue(android.print1(url(), "11:22:33:44:55:10", "L01", "T1", "{}", "两").startsWith("java.lang.NumberFormatException"));
		assertTrue(android.print1(url(), "11:22:33:44:55:10", "L01", "T1", "name", "1").startsWith("org.json.JSONException"));
	}
	
	@Test
	public void nothingButClearIsPrintedWithoutCommand() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String[] answer = new String[1];
		server.createContext("/", exchange ->
		{
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer[0].isEmpty() ? 500 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		start();
		grantBluetooth();
		// Each of these gives only CLS: ok with no command, status "2" with a command, ok false,
		// and an empty body sent as a 500 with no content.
		for (String body : new String[]{"{\"ok\":true,\"printStatus\":\"0\"}", "{\"ok\":true,\"printStatus\":\"2\",\"printStatusMessage\":\"标签不存在\",\"command\":\"UFJJTlQ=\"}", "{\"ok\":false,\"printStatus\":\"0\",\"command\":\"UFJJTlQ=\"}", ""})
		{
			answer[0] = body;
			assertEquals("", android.print1(url(), "11:22:33:44:55:11", "L01", "T1", "{}", "1"));
			assertEquals(body, "CLS\r\n", printed());
		}
		// A numeric 0 status with ok true is enough for the command to follow CLS.
		answer[0] = "{\"ok\":true,\"printStatus\":0,\"command\":\"UFJJTlQ=\"}";
		android.print1(url(), "11:22:33:44:55:11", "L01", "T1", "{}", "1");
		assertEquals("CLS\r\nPRINT", printed());
	}
}
