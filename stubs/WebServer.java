// Stand-in for the app's web server (accounts.example and lanraro-host.example), which can't be
// had here. A small HTTPS server on 127.0.0.1:443 that keeps its accounts, pictures and control
// files in a folder. Start: java stubs/WebServer.java <key store> <password> <data folder>
//
// POST /NewAccount.php  the form of NewAccountActivity; answers "Neuer Eintrag für <Username> mit
//                       den angegebenen Daten erstellt." or its reasons, each ending in "<br>".
// POST /                Username and Passwd, and Check: 1 password check (answers "OK" and the
//                       account's control file in the following lines), 3 upload of the picture
//                       "Image" (Base64) under the record key "Filename", 4 the control file
//                       "Records". Answers "OK", or the reason.
// Data: <data folder>/<Username>/Passwd, .../Records.csv, .../pictures/<record key>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer
{
	static Path dataDir;

	public static void main(String[] args) throws Exception
	{
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(args[0]), password);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		dataDir = Files.createDirectories(Paths.get(args[2]));

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/NewAccount.php", exchange -> answer(exchange, newAccount(readForm(exchange))));
		server.createContext("/", exchange -> answer(exchange, account(readForm(exchange))));
		server.start();
		System.out.println("WebServer: listening on 127.0.0.1:443, data in " + dataDir);
	}

	static synchronized String newAccount(Map<String, String> form) throws java.io.IOException
	{
		String reasons = "";
		String[][] required = { { "Username", "Username" }, { "Passwd", "Passwort" }, { "Email", "Email-Adresse" },
				{ "Vorname", "Vorname" }, { "Nachname", "Nachname" }, { "Strasse", "Strasse" }, { "PLZ", "Postleitzahl" },
				{ "Ort", "Ort" } };
		for (String[] field : required)
			if (form.getOrDefault(field[0], "").isEmpty())
				reasons += "Das Feld " + field[1] + " fehlt.<br>\n";
		if (!form.getOrDefault("Passwd", "").equals(form.get("Passwd2")))
			reasons += "Das Passwort und die Wiederholung stimmen nicht überein.<br>\n";
		String user = form.getOrDefault("Username", "");
		if (!user.matches("[A-Za-z0-9._-]*") || user.startsWith("."))
			reasons += "Der Username enthält unerlaubte Zeichen.<br>\n";
		else if (!user.isEmpty() && Files.exists(dataDir.resolve(user)))
			reasons += "Der Username " + user + " ist schon vergeben.<br>\n";
		if (!reasons.isEmpty())
			return reasons;
		Path userDir = Files.createDirectories(dataDir.resolve(user));
		Files.write(userDir.resolve("Passwd"), form.get("Passwd").getBytes(StandardCharsets.UTF_8));
		return "Neuer Eintrag für " + user + " mit den angegebenen Daten erstellt.\nEine Email wurde an "
				+ form.get("Email") + " geschickt.";
	}

	static synchronized String account(Map<String, String> form) throws java.io.IOException
	{
		String user = form.getOrDefault("Username", "");
		Path userDir = dataDir.resolve(user);
		if (!user.matches("[A-Za-z0-9._-]+") || user.startsWith(".") || !Files.exists(userDir.resolve("Passwd")))
			return "Unbekannter Username " + user;
		if (!new String(Files.readAllBytes(userDir.resolve("Passwd")), StandardCharsets.UTF_8).equals(form.get("Passwd")))
			return "Falsches Passwort für " + user;
		Path records = userDir.resolve("Records.csv");
		switch (form.getOrDefault("Check", ""))
		{
		case "1":
			return "OK\n" + (Files.exists(records) ? new String(Files.readAllBytes(records), StandardCharsets.UTF_8) : "");
		case "3":
			String key = form.getOrDefault("Filename", "");
			if (!key.matches("[^/\\\\]+") || key.startsWith(".") || !form.containsKey("Image"))
				return "Bild oder Dateiname fehlt";
			Path pictures = Files.createDirectories(userDir.resolve("pictures"));
			Files.write(pictures.resolve(key), Base64.getDecoder().decode(form.get("Image")));
			return "OK";
		case "4":
			if (!form.containsKey("Records"))
				return "Steuerdatei fehlt";
			Files.write(records, form.get("Records").getBytes(StandardCharsets.UTF_8));
			return "OK";
		default:
			return "Unbekannte Anfrage";
		}
	}

	static Map<String, String> readForm(HttpExchange exchange) throws java.io.IOException
	{
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return form;
	}

	static void answer(HttpExchange exchange, String text) throws java.io.IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
