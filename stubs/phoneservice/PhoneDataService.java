// Stand-in for the phone data service (Constants.WebServiceAddress); not the real service.
package phoneservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTPS server on localhost:8192, written from the app's callers (Communication,
 * EmergencyCall, Objects). It answers POST /Services/Phone.svc/PhoneDataPackageSave, whose body is
 * {"request":{"Args":{...}}}: a package with a Key, a PhoneNumber, data blocks and a GPS block
 * (BlockType 1) whose Value is two numbers is kept, printed and answered with Type 1 (Success) and
 * IsSaved; any other package gets Type 2 (Error) with an Error text; any other path gets 404. The
 * certificate comes from the keystore the build makes (system properties stub.keystore and
 * stub.password).
 */
public class PhoneDataService
{
	public static final int PORT = 8192;
	public static final String PATH = "/Services/Phone.svc/PhoneDataPackageSave";
	private static final int GPS_BLOCK_TYPE = 1;

	/** The Args of every accepted package, in the order they came. */
	public static final List<JsonObject> Packages = new CopyOnWriteArrayList<JsonObject>();

	public static HttpsServer Start() throws Exception
	{
		char[] password = System.getProperty("stub.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");

		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore")))
		{
			keyStore.load(in, password);
		}

		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", PhoneDataService::Handle);
		server.start();
		return server;
	}

	private static void Handle(HttpExchange exchange) throws IOException
	{
		int status = 404;
		byte[] answer = new byte[0];

		if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath()))
		{
			JsonObject args = null;
			String error;

			try
			{
				args = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
						.getAsJsonObject().getAsJsonObject("request").getAsJsonObject("Args");
				error = Check(args);
			}
			catch (RuntimeException e)
			{
				error = "Malformed request: " + e.getMessage();
			}

			JsonObject result = new JsonObject();

			if (error == null)
			{
				Packages.add(args);
				System.out.println("PhoneDataPackageSave accepted: " + args);
				JsonObject saved = new JsonObject();
				saved.addProperty("IsSaved", true);
				result.addProperty("Type", 1);
				result.add("Result", saved);
			}
			else
			{
				result.addProperty("Type", 2);
				result.addProperty("Error", error);
			}

			JsonObject body = new JsonObject();
			body.add("PhoneDataPackageSaveResult", result);
			status = 200;
			answer = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}

		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);

		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	/** Returns why the package is refused, or null when it is accepted. */
	private static String Check(JsonObject args)
	{
		if (IsEmpty(args, "Key"))
			return "Key is missing";

		if (IsEmpty(args, "PhoneNumber"))
			return "PhoneNumber is missing";

		JsonArray blocks = args.getAsJsonArray("DataBlocks");

		if (blocks == null || blocks.size() == 0)
			return "No data blocks";

		for (JsonElement block : blocks)
		{
			JsonObject data = block.getAsJsonObject();

			if (data.get("BlockType").getAsInt() == GPS_BLOCK_TYPE && !IsEmpty(data, "Value"))
			{
				String[] numbers = data.get("Value").getAsString().trim().split("\\s+");

				try
				{
					if (numbers.length == 2)
					{
						Double.parseDouble(numbers[0]);
						Double.parseDouble(numbers[1]);
						return null;
					}
				}
				catch (NumberFormatException e)
				{
				}

				return "GPS block value is not two numbers";
			}
		}

		return "No GPS block";
	}

	private static boolean IsEmpty(JsonObject object, String name)
	{
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() || value.getAsString().isEmpty();
	}

	public static void main(String[] args) throws Exception
	{
		Start();
		System.out.println("Phone data service stand-in on https://localhost:" + PORT + PATH);
	}
}
