/*
 * Talks to an OpenSSO identity REST service through Commons HttpClient. It authenticates a user to
 * obtain a token, checks a token, fetches the token's attribute listing and the SSO cookie name,
 * and picks single attribute values out of that listing. Each remote call builds a fresh client
 * and method, executes it, reads the whole body as UTF-8 text through readInputStreamAsString,
 * releases the connection, and then strips a fixed "key=" prefix from the reply. The base URL is
 * the only shared state. The token from generarToken feeds validarToken and obtenerDatosToken, and
 * the listing from obtenerDatosToken feeds obtenerParametro.
 */
package com.ixnera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class GPFSSO {
	
	/**
	 * Base prefix for every endpoint; the paths appended to it begin with "/", so it should carry
	 * no trailing slash.
	 */
	private String OPENSSO_URL = "https://sso.example";
	
	public String generarToken(String usuario, String clave) throws UnsupportedEncodingException{
		PostMethod postMethod = new PostMethod(OPENSSO_URL+"/opensso/identity/authenticate");
		HttpClient httpClient = new HttpClient();
		postMethod.setRequestHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
		try{
			// Credentials go in the form body of a POST, so they stay out of the request URL.
			postMethod.setRequestBody(new NameValuePair[]{
					new NameValuePair("username", usuario),
					new NameValuePair("password", clave)});
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		try{
			httpClient.executeMethod(postMethod);
		}catch(IOException e){
			postMethod.releaseConnection();
			// The IOException is not attached as a cause, so only this message reaches the caller.
			throw new RuntimeException("No se puede llamar a servicio de autenticaci\u00f3n de OpenSSO");
		}
		String responseBody = null;
		try{
		    responseBody = readInputStreamAsString(postMethod.getResponseBodyAsStream());
		}catch(IOException e){
			postMethod.releaseConnection();
			throw new RuntimeException("No se puede leer respuesta.", e);
		}
		// The status code is kept on the method object, so it can still be read after the
		// connection is released.
		postMethod.releaseConnection();
		// A reply is accepted only when the status is 200 and the body starts with the prefix,
		// e.g. "token.id=abc\n".
		if (postMethod.getStatusCode() != 200 || !responseBody.startsWith("token.id=")){
			throw new RuntimeException("Respuesta no v\u00e1lida de OpenSSO: "+responseBody);
		}
		// The token is URL-encoded for later use in query strings, so callers must not encode
		// it again.
		String token = responseBody.substring("token.id=".length()).trim();
		// The token is trimmed and then form-encoded, so a raw value "a+b=" is returned as
		// "a%2Bb%3D".
		return URLEncoder.encode(token, "UTF-8");
	}
	
	private String readInputStreamAsString(InputStream in)  throws IOException {    

        // Reads in 1024-char chunks until read returns -1; the 1000 is only an initial capacity,
        // and the buffer grows as needed.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));      
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != - 1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        // Closing the reader also closes the response stream under it.
        reader.close();
        return fileData.toString();
    }
	
	public boolean validarToken(String token) throws Exception {
		PostMethod postMethod = new PostMethod(OPENSSO_URL+"/opensso/identity/isTokenValid");
		HttpClient httpClient = new HttpClient();
		postMethod.setRequestHeader("Content-Type","application/x-www-form-urlencoded");
		try{
			// The token is appended as is, which relies on it already being URL-encoded, as
			// generarToken returns it.
			postMethod.setQueryString("tokenid="+token);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		try{
			httpClient.executeMethod(postMethod);
		}catch(IOException e){
			postMethod.releaseConnection();
			throw new RuntimeException("No se puede llamar a servicio de autenticaci\u00f3n de OpenSSO");
		}
		String responseBody = null;
		try{
		    responseBody = readInputStreamAsString(postMethod.getResponseBodyAsStream());
		}catch(IOException e){
			postMethod.releaseConnection();
			throw new RuntimeException("No se puede leer respuesta.", e);
		}
		postMethod.releaseConnection();
		// Unlike the other calls, neither the status nor the prefix is checked; the first eight
		// characters are dropped unconditionally, and a body shorter than that makes substring
		// throw.
		String validacion = responseBody.substring("boolean=".length()).trim();
		
		// Any trimmed value other than exactly "true", e.g. "false" or an error text, yields
		// false.
		if (validacion.equals("true")){
			return true;
		}else{
			return false;
		}
	}
	
	public String obtenerDatosToken(String token){
		GetMethod getMethod = new GetMethod(OPENSSO_URL+"/opensso/identity/attributes");
		HttpClient httpClient = new HttpClient();
		try{
			// The attributes are requested for the token passed as subjectid.
			getMethod.setQueryString("subjectid="+token);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		try{
			httpClient.executeMethod(getMethod);
		}catch(IOException e){
			getMethod.releaseConnection();
			throw new RuntimeException("No se puede llamar a servicio de autenticaci\u00f3n de OpenSSO");
		}
		String responseBody = null;
		try{
		    responseBody = readInputStreamAsString(getMethod.getResponseBodyAsStream());
		}catch(IOException e){
			getMethod.releaseConnection();
			throw new RuntimeException("No se puede leer respuesta.", e);
		}
		getMethod.releaseConnection();
		if (getMethod.getStatusCode() != 200 || !responseBody.startsWith("string=")){
			throw new RuntimeException("Respuesta no v\u00e1lida de OpenSSO: "+responseBody);
		}
		return responseBody.substring("string=".length()).trim();
	}
	
	public String obtenerNombreCookie(){
		PostMethod postMethod = new PostMethod(OPENSSO_URL+"/opensso/identity/getCookieNameForToken");
		HttpClient httpClient = new HttpClient();
		postMethod.setRequestHeader("Content-Type","application/x-www-form-urlencoded");
		try{
			httpClient.executeMethod(postMethod);
		}catch(IOException e){
			postMethod.releaseConnection();
			throw new RuntimeException("No se puede llamar a servicio de autenticaci\u00f3n de OpenSSO");
		}
		String responseBody = null;
		try{
		    responseBody = readInputStreamAsString(postMethod.getResponseBodyAsStream());
		}catch(IOException e){
			postMethod.releaseConnection();
			throw new RuntimeException("No se puede leer respuesta.", e);
		}
		postMethod.releaseConnection();
		if (postMethod.getStatusCode() != 200 || !responseBody.startsWith("string=")){
			throw new RuntimeException("Respuesta no v\u00e1lida de OpenSSO: "+responseBody);
		}
		return responseBody.substring("string=".length()).trim();
	}
	
	/**
	 * Listing lines come in pairs, "userdetails.attribute.name=mail" then
	 * "userdetails.attribute.value=a@b", and the value for the given name is returned.
	 */
	public String obtenerParametro(String details, String parametro){
		String detail = details;
		// Looks the name up as a whole attribute-name line; an absent attribute gives null.
		parametro = "userdetails.attribute.name="+parametro+"\n";
		int posicionInicial = detail.indexOf(parametro);
		if (posicionInicial == -1){
			return null;
		}
		detail = detail.substring(posicionInicial+parametro.length()).trim();
		// Skips the length of "userdetails.attribute.value=", 28 characters; the leading newline
		// is subtracted because the trim above has already removed it.
		detail = detail.substring("\nuserdetails.attribute.value=".length()-1).trim();
		// The last attribute has no following attribute line: its value runs to the end.
		int posicionFinal = detail.indexOf("\nuserdetails.attribute.");
		if (posicionFinal == -1){
			posicionFinal = detail.length();
		}
		String valor = detail.substring(0, posicionFinal);
		return valor;
	}

	public String getOPENSSO_URL() {
		return OPENSSO_URL;
	}

	/**
	 * A new URL applies to all later calls on this instance.
	 */
	public void setOPENSSO_URL(String oPENSSO_URL) {
		OPENSSO_URL = oPENSSO_URL;
	}
}
