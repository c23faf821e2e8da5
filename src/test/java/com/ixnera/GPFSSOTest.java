/*
 * Exercises each GPFSSO call against the local substitute OpenSSO server, which is started once
 * for the class and stopped after all tests. One shared GPFSSO instance is pointed at that server
 * before any test runs, so the tests depend on the users in stubs/usuarios.txt and on the cookie
 * name CookiePrueba given at startup.
 */
package com.ixnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.ServidorOpenSSO;

public class GPFSSOTest {

	private static HttpServer servidor;
	private static GPFSSO sso = new GPFSSO();

	@BeforeClass
	public static void iniciar() throws Exception {
		// Port 0 lets the system pick a free port, and the next line reads the chosen port back
		// from the server address.
		servidor = ServidorOpenSSO.iniciar(0, "stubs/usuarios.txt", "CookiePrueba");
		sso.setOPENSSO_URL("http://localhost:" + servidor.getAddress().getPort());
	}

	@AfterClass
	public static void detener() {
		servidor.stop(0);
	}

	@Test
	public void generarYValidarToken() throws Exception {
		assertTrue(sso.validarToken(sso.generarToken("cnavarro", "clave123")));
		assertFalse(sso.validarToken("tokenInventado"));
		assertThrows(RuntimeException.class, () -> sso.generarToken("cnavarro", "claveMala"));
	}

	@Test
	public void obtenerDatosYParametro() throws Exception {
		String datos = sso.obtenerDatosToken(sso.generarToken("alopez", "secreto456"));
		assertEquals("Ana Lopez", sso.obtenerParametro(datos, "cn"));
		assertThrows(RuntimeException.class, () -> sso.obtenerDatosToken("tokenInventado"));
	}

	@Test
	public void obtenerNombreCookie() {
		assertEquals("CookiePrueba", sso.obtenerNombreCookie());
		GPFSSO otraRuta = new GPFSSO();
		otraRuta.setOPENSSO_URL(sso.getOPENSSO_URL() + "/otraRuta");
		assertThrows(RuntimeException.class, otraRuta::obtenerNombreCookie);
	}

	@Test
	public void servidorSinRespuesta() throws Exception {
		GPFSSO sinServidor = new GPFSSO();
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection fails and GPFSSO must report its generic message.
		try (ServerSocket libre = new ServerSocket(0)) {
			sinServidor.setOPENSSO_URL("http://localhost:" + libre.getLocalPort());
		}
		RuntimeException e = assertThrows(RuntimeException.class, () -> sinServidor.generarToken("cnavarro", "clave123"));
		assertEquals("No se puede llamar a servicio de autenticaci\u00f3n de OpenSSO", e.getMessage());
	}

	@Test
	public void obtenerParametroNombreEnValorYUltimo() {
		// Each value line follows its name line. The test checks a middle attribute, the last one
		// (whose value has no trailing newline), and null for a name that is absent.
		String datos = "userdetails.attribute.name=uid\nuserdetails.attribute.value=cnavarro\n"
				+ "userdetails.attribute.name=cn\nuserdetails.attribute.value=Carlos Navarro\n"
				+ "userdetails.attribute.name=mail\nuserdetails.attribute.value=cnavarro@example.org";
		assertEquals("Carlos Navarro", sso.obtenerParametro(datos, "cn"));
		assertEquals("cnavarro@example.org", sso.obtenerParametro(datos, "mail"));
		assertNull(sso.obtenerParametro(datos, "telefono"));
	}
}
