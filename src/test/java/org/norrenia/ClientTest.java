package org.norrenia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaTimeoutException;
import org.norrenia.netty.client.PreparedStatement;

public class ClientTest {

    @Test
    public void orderedUrlsSkipADeadOneAndFailWhenAllAreDead() throws Exception {
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        PreparedStatement statement = new PreparedStatement(new String[]{"127.0.0.1:" + deadPort, "127.0.0.1:" + TestServer.port()});
        statement.setConnectType(PreparedStatement.ConnectType.Order);
        assertTrue(statement.executeDDL("create table failover (id long) set uniqueKey=id"));
        try {
            new PreparedStatement(new String[]{"127.0.0.1:" + deadPort}).executeDDL("drop table failover");
            fail();
        } catch (NorreNiaException e) {
            assertTrue(e.getMessage().startsWith("all urls connect failed"));
        }
    }

    @Test
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try (Socket socket = silent.accept()) {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            long start = System.currentTimeMillis();
            try {
                new PreparedStatement("127.0.0.1", silent.getLocalPort(), 500).executeDDL("drop table nothing");
                fail();
            } catch (NorreNiaTimeoutException e) {
                assertTrue(System.currentTimeMillis() - start < 4000);
            }
        }
    }
}
