// Stand-in for the host program that loads RPC services and feeds them requests (not
// available): an HTTP server on the JDK's com.sun.net.httpserver with one worker.
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.LsmdbDatastore;
import com.dyuproject.protostuffdb.WriteContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Serves POST /&lt;service id&gt;/&lt;method&gt; with a JSON body. Bound to 127.0.0.1 unless the
 * system property rpc.host names another address.
 */
public final class RpcServer
{
    final LsmdbDatastore store;
    final WriteContext context;
    final RpcWorker worker = new RpcWorker();
    final HashMap<Integer, RpcService> services = new HashMap<Integer, RpcService>();
    HttpServer server;

    public RpcServer(File dataDir, RpcService... services) throws IOException
    {
        store = new LsmdbDatastore(dataDir);
        context = store.newWriteContext();
        for (RpcService service : services)
        {
            service.init(store, context);
            this.services.put(service.id, service);
        }
    }

    /**
     * Runs one call; the reply is in the returned session.
     */
    public WriteSession call(int serviceId, int method, byte[] body) throws IOException
    {
        final WriteSession session = new WriteSession();
        final RpcService service = services.get(serviceId);
        try
        {
            if (service == null)
                session.error("Service not found.", RpcService.STATUS_MSG_SCHEMA);
            else
                service.handle(new RpcHeader(method), new ByteArrayInputStream(body), body, 0,
                        body.length, RpcCodec.JSON, RpcProtocol.DEFAULT, RpcCodec.JSON, worker,
                        session, store, context);
        }
        catch (RuntimeException e)
        {
            session.error(e.getMessage(), RpcService.STATUS_MSG_SCHEMA);
            if (!(e instanceof IllegalArgumentException))
                session.status = 500;
        }
        return session;
    }

    public void start(String host, int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() throws IOException
    {
        if (server != null)
            server.stop(0);
        store.close();
    }

    void handle(HttpExchange exchange) throws IOException
    {
        final String[] path = exchange.getRequestURI().getPath().split("/");
        final byte[] body = exchange.getRequestBody().readAllBytes();
        WriteSession session;
        try
        {
            if (!"POST".equals(exchange.getRequestMethod()) || path.length != 3)
                throw new NumberFormatException();
            session = call(Integer.parseInt(path[1]), Integer.parseInt(path[2]), body);
        }
        catch (NumberFormatException e)
        {
            session = new WriteSession();
            session.error("Use POST /<service id>/<method>.", RpcService.STATUS_MSG_SCHEMA);
            session.status = 404;
        }
        catch (IOException | RuntimeException e)
        {
            session = new WriteSession();
            session.error(e.getMessage(), RpcService.STATUS_MSG_SCHEMA);
            session.status = 500;
        }
        final byte[] reply = session.body.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(session.status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    /**
     * Arguments: the port, the data folder, then the service classes to load.
     */
    public static void main(String[] args) throws Exception
    {
        final RpcService[] services = new RpcService[args.length - 2];
        for (int i = 2; i < args.length; i++)
        {
            services[i - 2] = (RpcService)Class.forName(args[i]).getDeclaredConstructor()
                    .newInstance();
        }
        final RpcServer server = new RpcServer(new File(args[1]), services);
        final String host = System.getProperty("rpc.host", "127.0.0.1");
        server.start(host, Integer.parseInt(args[0]));
        System.out.println("Listening on " + host + ":" + args[0]);
    }
}
