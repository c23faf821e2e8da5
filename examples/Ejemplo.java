// Ejemplo: corre cada llamada de GPFSSO contra un servidor OpenSSO (por ejemplo el sustituto de stubs/).
// Uso: java -cp "target/classes:target/dependency/*" examples/Ejemplo.java URL USUARIO CLAVE ATRIBUTO
import com.ixnera.GPFSSO;

public class Ejemplo {

	/**
	 * Expects four arguments (URL, user, password, attribute name); with fewer, args access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		GPFSSO sso = new GPFSSO();
		sso.setOPENSSO_URL(args[0]);
		String token = sso.generarToken(args[1], args[2]);
		System.out.println("Token: " + token);
		System.out.println("Valido: " + sso.validarToken(token));
		System.out.println("Cookie: " + sso.obtenerNombreCookie());
		String datos = sso.obtenerDatosToken(token);
		System.out.println("Datos:\n" + datos);
		// Reads the attribute from the text returned by obtenerDatosToken.
		System.out.println(args[3] + ": " + sso.obtenerParametro(datos, args[3]));
	}
}
