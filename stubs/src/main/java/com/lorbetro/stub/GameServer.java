// Stand-in for the game's main server (a game's server is not rebuilt here): MinaManager's line protocol
// on a port of this machine, for the orders it is given.
package com.lorbetro.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers UTF-8 JSON text lines on the given host and port: getOrderInfo for an order registered
 * by addOrder gets state 1 with its payID, giveGoods gets state 1 only the first time per order,
 * and anything else gets state 0. Each answer releases one permit, which awaitAnswers counts.
 */
public class GameServer extends IoHandlerAdapter {
    private final Map<String, String> payIds = new ConcurrentHashMap<>();
    private final Set<String> credited = ConcurrentHashMap.newKeySet();
    private final Semaphore answered = new Semaphore(0);
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    public GameServer(String host, int port) throws IOException {
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        acceptor.setHandler(this);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress(host, port));
    }

    public void addOrder(String orderNO, String payID) {
        payIds.put(orderNO, payID);
    }

    /** Waits until the server has answered this many more requests. */
    public boolean awaitAnswers(int count, long millis) throws InterruptedException {
        return answered.tryAcquire(count, millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        acceptor.dispose(true);
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        JSONObject request = new JSONObject(message.toString());
        JSONObject d = new JSONObject(request.getString("d"));
        String orderNO = d.optString("orderNO");
        String payID = payIds.get(orderNO);
        JSONObject answer = new JSONObject().put("state", 0);
        if (payID != null && "getOrderInfo".equals(request.optString("type"))) {
            answer.put("state", 1).put("data", new JSONArray().put(new JSONObject().put("payID", payID)));
        } else if (payID != null && "giveGoods".equals(request.optString("type")) && credited.add(orderNO)) {
            System.out.println("GameServer credits order " + orderNO + ": product " + d.optString("productId") + ", token " + d.optString("purchaseToken"));
            answer.put("state", 1);
        }
        System.out.println("GameServer " + request.optString("type") + " " + orderNO + " -> " + answer);
        session.write(answer.toString());
        answered.release();
    }
}
