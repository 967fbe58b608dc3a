package com.solrorio.tuner.model;

/**
 * Ports are kept as text and nothing here checks their values.
 */
public class Server_Info {

    public Server_Info() {}

    public String url;

    public String port;

    public String https_port;

    public String server_protocol;

    public String getUrl() { return url; }

    public String getPort() { return port; }
}
