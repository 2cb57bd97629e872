package labelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

/**
 * Stand-in for the label print server that LabelPrintService asks for printer commands (it can't be
 * had here). It listens on this machine's loopback at the port given on its command line and builds
 * the TSPL command from each request: a TEXT line for the label code and one for each variable, then
 * PRINT qty,copies, sent back base64 with printStatus "0". A request without a labelCode gets
 * printStatus "1".
 */
public class LabelPrintServer
{
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]));
		System.out.println("标签打印服务器已启动：http://127.0.0.1:" + args[0]);
	}
	
	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/aups/api/print/pdf/bluetooth", LabelPrintServer::print);
		server.start();
		return server;
	}
	
	private static void print(HttpExchange exchange) throws IOException
	{
		JSONObject result = new JSONObject();
		try
		{
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String labelCode = request.optString("labelCode");
			if (labelCode.isEmpty())
			{
				result.put("ok", false);
				result.put("printStatus", "1");
				result.put("printStatusMessage", "缺少标签编码 labelCode");
			}
			else
			{
				StringBuilder tspl = new StringBuilder();
				int y = 20;
				tspl.append(text(y, labelCode));
				JSONObject variables = request.optJSONObject("variables");
				if (variables != null)
				{
					for (Iterator<String> it = variables.keys(); it.hasNext(); )
					{
						y += 40;
						tspl.append(text(y, variables.optString(it.next())));
					}
				}
				tspl.append("PRINT ").append(request.optInt("qty", 1)).append(",").append(request.optInt("copies", 1)).append("\r\n");
				result.put("ok", true);
				result.put("printStatus", "0");
				result.put("command", Base64.getEncoder().encodeToString(tspl.toString().getBytes(StandardCharsets.UTF_8)));
			}
		}
		catch (Exception ex)
		{
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
	
	private static String text(int y, String content)
	{
		return "TEXT 20," + y + ",\"3\",0,1,1,\"" + content + "\"\r\n";
	}
}
