// Sustituto del servicio REST de identidad de un servidor OpenSSO, para ejecuciones y pruebas en
// esta maquina: no es el servidor real. Solo escucha en localhost, lee los usuarios de un archivo
// (usuario|clave|nombre=valor|...), recibe la clave en el cuerpo de un POST y guarda en memoria
// los tokens que emite.
// A mano: java stubs/ServidorOpenSSO.java PUERTO stubs/usuarios.txt [COOKIE]
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorOpenSSO {

	public static void main(String[] args) throws IOException {
		HttpServer servidor = iniciar(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "iPlanetDirectoryPro");
		System.out.println("http://localhost:" + servidor.getAddress().getPort());
	}

	public static HttpServer iniciar(int puerto, String archivoUsuarios, String cookie) throws IOException {
		Map<String, String[]> usuarios = new HashMap<>();
		for (String linea : Files.readAllLines(Paths.get(archivoUsuarios), StandardCharsets.UTF_8)) {
			if (!linea.isEmpty() && !linea.startsWith("#")) {
				String[] campos = linea.split("\\|");
				usuarios.put(campos[0], campos);
			}
		}
		// Tokens stay in this map until the server stops, with no expiry or logout, whereas real
		// OpenSSO sessions time out.
		Map<String, String> tokens = new ConcurrentHashMap<>();
		SecureRandom aleatorio = new SecureRandom();
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/opensso/identity/authenticate", intercambio -> {
			// Only the first line of the POST body is parsed for username and password, and the
			// query string is ignored, whereas the real OpenSSO authenticate service also accepts
			// them as URL query parameters.
			Map<String, String> parametros = parametros(new BufferedReader(new InputStreamReader(intercambio.getRequestBody(), StandardCharsets.UTF_8)).readLine());
			String[] campos = usuarios.get(parametros.get("username"));
			if (campos == null || !campos[1].equals(parametros.get("password"))) {
				responder(intercambio, 401, "Usuario o clave incorrectos");
				return;
			}
			byte[] bytes = new byte[24];
			aleatorio.nextBytes(bytes);
			String token = Base64.getEncoder().encodeToString(bytes);
			tokens.put(token, campos[0]);
			responder(intercambio, 200, "token.id=" + token);
		});
		servidor.createContext("/opensso/identity/isTokenValid", intercambio ->
				responder(intercambio, 200, "boolean=" + tokens.containsKey(parametros(intercambio.getRequestURI().getRawQuery()).get("tokenid"))));
		servidor.createContext("/opensso/identity/attributes", intercambio -> {
			String usuario = tokens.get(parametros(intercambio.getRequestURI().getRawQuery()).get("subjectid"));
			if (usuario == null) {
				responder(intercambio, 401, "Token no valido");
				return;
			}
			String[] campos = usuarios.get(usuario);
			StringBuilder listado = new StringBuilder("string=");
			for (int i = 2; i < campos.length; i++) {
				int igual = campos[i].indexOf('=');
				listado.append("userdetails.attribute.name=").append(campos[i], 0, igual)
						.append("\nuserdetails.attribute.value=").append(campos[i].substring(igual + 1)).append('\n');
			}
			responder(intercambio, 200, listado.toString());
		});
		servidor.createContext("/opensso/identity/getCookieNameForToken", intercambio -> responder(intercambio, 200, "string=" + cookie));
		servidor.start();
		return servidor;
	}

	private static Map<String, String> parametros(String consulta) throws IOException {
		Map<String, String> parametros = new HashMap<>();
		for (String par : consulta == null ? new String[0] : consulta.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				parametros.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
			}
		}
		return parametros;
	}

	private static void responder(HttpExchange intercambio, int estado, String texto) throws IOException {
		byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		intercambio.sendResponseHeaders(estado, cuerpo.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}
}
