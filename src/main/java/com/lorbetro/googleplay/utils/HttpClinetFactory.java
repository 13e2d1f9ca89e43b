/*
 * Hands out Commons HttpClient instances backed by a multithreaded connection manager: either one
 * shared client built on first use, or a new client on every call. Both paths register
 * MySecureProtocolSocketFactory for https on port 443 in Protocol's static registry, so https
 * requests made afterward anywhere in the process resolve to it.
 */
package com.lorbetro.googleplay.utils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;

public class HttpClinetFactory {
    private static HttpClient httpClient;

    public HttpClinetFactory() {
    }

    /**
     * synchronized stops concurrent first calls from building two clients; every later call
     * returns the same instance.
     */
    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
            HttpClientParams params = new HttpClientParams();
            httpClient = new HttpClient(params, connectionManager);
            MySecureProtocolSocketFactory socketFactory = new MySecureProtocolSocketFactory();
            Protocol protocol = new Protocol("https", socketFactory, 443);
            Protocol.registerProtocol("https", protocol);
            connectionManager.setMaxConnectionsPerHost(1000);
            connectionManager.setMaxTotalConnections(1000);
        }

        return httpClient;
    }

    /**
     * Each call gets its own connection pool, with both the per-host and the total limit set to
     * 1000 connections, and registers the https protocol again.
     */
    public static HttpClient createHttpClient() {
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpClientParams params = new HttpClientParams();
        HttpClient httpClient = new HttpClient(params, connectionManager);
        MySecureProtocolSocketFactory socketFactory = new MySecureProtocolSocketFactory();
        Protocol protocol = new Protocol("https", socketFactory, 443);
        Protocol.registerProtocol("https", protocol);
        connectionManager.setMaxConnectionsPerHost(1000);
        connectionManager.setMaxTotalConnections(1000);
        return httpClient;
    }
}
