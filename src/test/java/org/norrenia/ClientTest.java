/*
 * Client-side tests that stand up fake servers on local sockets: failover across an ordered list
 * of urls, rejection of a reply whose class the decoder does not allow, and a timeout against a
 * server that accepts but never answers.
 */
package org.norrenia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.File;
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
        // Opening and closing a socket on port 0 yields a port with, in all likelihood, nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        PreparedStatement statement = new PreparedStatement(new String[]{"127.0.0.1:" + deadPort, "127.0.0.1:" + TestServer.port()});
        // Order tries the urls in list order, so the refused first url is skipped and the DDL runs
        // on TestServer.
        statement.setConnectType(PreparedStatement.ConnectType.Order);
        assertTrue(statement.executeDDL("create table failover (id long) set uniqueKey=id"));
        try {
            // With its only url dead, the client reports that every url failed.
            new PreparedStatement(new String[]{"127.0.0.1:" + deadPort}).executeDDL("drop table failover");
            fail();
        } catch (NorreNiaException e) {
            assertTrue(e.getMessage().startsWith("all urls connect failed"));
        }
    }

    @Test
    public void aReplyOfAnotherClassFailsWithItsError() throws Exception {
        // ObjectEncoder in an EmbeddedChannel produces the exact frame a server would send for a
        // java.io.File, a class outside the decoder's allowed packages.
        EmbeddedChannel encoder = new EmbeddedChannel(new ObjectEncoder());
        encoder.writeOutbound(new File("reply"));
        ByteBuf reply = (ByteBuf) encoder.readOutbound();
        final byte[] bytes = new byte[reply.readableBytes()];
        reply.readBytes(bytes);
        reply.release();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread replier = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write(bytes);
                    // Holding the socket open makes the error come from decoding the reply rather
                    // than from a closed connection.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
            });
            // Daemon threads keep the sleeping helpers from holding the JVM open.
            replier.setDaemon(true);
            replier.start();
            try {
                new PreparedStatement("127.0.0.1", server.getLocalPort(), 3000).executeDDL("drop table nothing");
                fail();
            } catch (NorreNiaException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("class not allowed in a message : java.io.File"));
            }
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
                // The silent server never replies, so the 500 passed here, not the acceptor's 5000
                // ms sleep, must end the call; the 4000 ms bound below checks that.
                new PreparedStatement("127.0.0.1", silent.getLocalPort(), 500).executeDDL("drop table nothing");
                fail();
            } catch (NorreNiaTimeoutException e) {
                assertTrue(System.currentTimeMillis() - start < 4000);
            }
        }
    }
}
