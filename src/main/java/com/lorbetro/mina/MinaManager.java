/*
 * Keeps one MINA TCP session to the game's main server and hands every line the server sends to
 * this object's observers as a String. The connector, its UTF-8 line codec and its handler are
 * static and shared by all instances; connect stores the manager in its session's attributes so
 * the shared handler can find whom to notify. connect must return true before writeToServer is
 * called, or session is still null.
 */
package com.lorbetro.mina;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/** Client of the game's main server: each request is one UTF-8 text line, answered by one line. */
public class MinaManager extends Observable {
    private static final NioSocketConnector connector = new NioSocketConnector();

    static {
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                MinaManager manager = (MinaManager) session.getAttribute(MinaManager.class);
                // Without setChanged, notifyObservers would notify no one.
                manager.setChanged();
                manager.notifyObservers(message.toString());
            }
        });
    }

    private IoSession session;

    public boolean connect(String ip, int port) {
        ConnectFuture future = connector.connect(new InetSocketAddress(ip, port)).awaitUninterruptibly();
        if (!future.isConnected()) {
            return false;
        }
        session = future.getSession();
        session.setAttribute(MinaManager.class, this);
        return true;
    }

    public void writeToServer(String msg, Observer observer) {
        // Observers are never removed here, so each later line reaches every observer added so
        // far; adding the same one again has no effect.
        addObserver(observer);
        session.write(msg);
    }

    // does not wait: the observers call it on MINA's own thread
    public void closeSession() {
        if (session != null) {
            session.closeNow();
        }
    }
}
