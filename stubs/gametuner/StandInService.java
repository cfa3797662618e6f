/*
 * A plain stand-in for the remote tuning and analytics service, for the tests and the example only;
 * it is not the real service and never goes into the library jar. It listens on a loopback port as
 * the JVM's https proxy (https.proxyHost and https.proxyPort are set by start), answers each
 * CONNECT, then speaks TLS with the key of the keystore that the build makes with keytool and that
 * javax.net.ssl.trustStore names. It records every posted JSON body with its host, and replies with
 * JSON computed from the body: an event gets its eventId back with the lock setting, a request gets
 * its name and reqId back with the alternative at reqId modulo their count, unless answer is set.
 */
package gametuner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInService
{
	/**
	 * One posted body and the host it was posted to.
	 */
	public static final class Received
	{
		public final String host;
		public final JSONObject body;

		Received( String host, JSONObject body )
		{
			this.host = host;
			this.body = body;
		}
	}

	/** Sent as lock to every event; the default opens the service. */
	public volatile String lock;
	/** Sent as pop, testModeAnswer and sameSession to every event when not null. */
	public volatile String pop;
	public volatile String testModeAnswer;
	public volatile Boolean sameSession;
	/** Replaces the chosen alternative in every request reply when not null. */
	public volatile String answer;
	/** The status of every reply; anything but 200 comes with an empty body. */
	public volatile int status;
	/** Makes every 200 reply a body that is not JSON. */
	public volatile boolean notJson;

	private final List<Received> received = new ArrayList<Received>();
	private ServerSocket serverSocket;
	private SSLContext tls;

	public StandInService()
	{
		reset();
	}

	/**
	 * Restores the default settings and forgets what was received.
	 */
	public void reset()
	{
		lock = "open";
		pop = null;
		testModeAnswer = null;
		sameSession = null;
		answer = null;
		status = 200;
		notJson = false;
		synchronized (received)
		{
			received.clear();
		}
	}

	/**
	 * A copy of every body received so far, in order of arrival.
	 */
	public List<Received> received()
	{
		synchronized (received)
		{
			return new ArrayList<Received>(received);
		}
	}

	public StandInService start() throws Exception
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("https.proxyHost", serverSocket.getInetAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(serverSocket.getLocalPort()));
		Thread acceptor = new Thread(this::acceptLoop, "stand-in service");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	private void acceptLoop()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				Thread worker = new Thread(() -> serve(socket), "stand-in exchange");
				worker.setDaemon(true);
				worker.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	/**
	 * One proxy tunnel: CONNECT, then one HTTPS POST inside it, then the connection closes.
	 */
	private void serve( Socket socket )
	{
		try (Socket plain = socket)
		{
			InputStream in = plain.getInputStream();
			String connect = readLine(in);
			while (!readLine(in).isEmpty())
			{
			}
			if (!connect.startsWith("CONNECT "))
				return;
			String host = connect.split(" ")[1].split(":")[0];
			OutputStream out = plain.getOutputStream();
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();

			try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), false))
			{
				secure.setUseClientMode(false);
				InputStream sin = secure.getInputStream();
				readLine(sin);
				int length = 0;
				String header;
				while (!(header = readLine(sin)).isEmpty())
				{
					if (header.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(header.substring(15).trim());
				}
				byte[] body = sin.readNBytes(length);
				String reply = reply(host, new String(body, StandardCharsets.UTF_8));
				int code = status;
				String text = code == 200 ? reply : "";
				byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
				OutputStream sout = secure.getOutputStream();
				sout.write(("HTTP/1.1 " + code + " Stand-in\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				sout.write(bytes);
				sout.flush();
			}
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Records the body, then computes the reply to it.
	 */
	private String reply( String host, String text ) throws JSONException
	{
		JSONObject body = new JSONObject(text);
		synchronized (received)
		{
			received.add(new Received(host, body));
		}
		if (notJson)
			return "stand-in: not json";
		JSONObject reply = new JSONObject();
		if (body.has("eventId"))
		{
			reply.put("eventId", body.getInt("eventId"));
			reply.put("lock", lock);
			reply.putOpt("pop", pop);
			reply.putOpt("testModeAnswer", testModeAnswer);
			reply.putOpt("sameSession", sameSession);
		}
		else if (body.has("reqId") && body.has("alternatives"))
		{
			JSONArray alternatives = body.getJSONArray("alternatives");
			int reqId = body.getInt("reqId");
			reply.put("name", body.getString("name"));
			reply.put("reqId", reqId);
			reply.put("answer", answer != null ? answer : alternatives.getString(reqId % alternatives.length()));
		}
		return reply.toString();
	}

	private static String readLine( InputStream in ) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.US_ASCII);
	}
}
