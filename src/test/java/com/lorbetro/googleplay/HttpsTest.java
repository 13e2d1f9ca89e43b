/*
 * Checks that the client from HttpClinetFactory completes a GET against a local HTTPS server whose
 * certificate is self-signed, issued by no authority the JVM trusts.
 */
package com.lorbetro.googleplay;

import static org.junit.Assert.assertEquals;

import com.lorbetro.googleplay.utils.HttpClinetFactory;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class HttpsTest {
    @Test
    public void getGoesThroughASelfSignedHttpsServer() throws Exception {
        File keyStore = new File(Files.createTempDirectory("https").toFile(), "server.p12");
        char[] password = "secret".toCharArray();
        // Runs the keytool of the running JDK to make a self-signed RSA key pair whose common name
        // is the address the client dials; inheritIO shows its output.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "server", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keyStore), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are needed, since the server asks for no client certificate.
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 takes any free port, read back below; a backlog of 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] body = "paid".getBytes();
            // 201 rather than 200, so the assertion shows the real status came through.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GetMethod get = new GetMethod("https://127.0.0.1:" + server.getAddress().getPort() + "/order");
            assertEquals(201, HttpClinetFactory.getHttpClient().executeMethod(get));
            assertEquals("paid", get.getResponseBodyAsString());
        } finally {
            // Stops at once, in the finally block so a failed assertion still frees the port.
            server.stop(0);
        }
    }
}
