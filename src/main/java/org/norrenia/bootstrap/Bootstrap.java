/*
 * Starts the server and keeps the JVM alive until a one-count latch is released. main creates the
 * latch, registers a shutdown hook that counts it down, and starts a non-daemon keep-alive thread.
 * That thread launches a daemon server thread, then waits on the latch. The server thread runs
 * logging, config, DateSearcher, TableUtil.reload and the thread pool in that order, then
 * NorreNiaServer; any exception releases the latch. Once the latch drops, by hook, close or
 * failure, the keep-alive thread ends and no longer holds the JVM.
 */
package org.norrenia.bootstrap;

import java.util.concurrent.CountDownLatch;

import org.norrenia.Version;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.date.DateSearcher;
import org.norrenia.ddl.util.TableUtil;
import org.norrenia.netty.server.NorreNiaServer;
import org.norrenia.threadpool.AdThreadPool;

public class Bootstrap {

    private static volatile Thread keepAliveThread;

    /**
     * Volatile because main writes it while the hook, keep-alive thread, server thread and close
     * read it from other threads.
     */
    private static volatile CountDownLatch keepAliveLatch;

    public Bootstrap() {
    }

    public static void main(String[] argv) {
        try {
            // Created before the hook and thread start, so neither can see it unset.
            keepAliveLatch = new CountDownLatch(1);
            Runtime.getRuntime().addShutdownHook(new Thread() {

                public void run() {
                    keepAliveLatch.countDown();
                }
            });
            keepAliveThread = new Thread(new Runnable()  {

                @Override
                public void run() {
                    // Exceptions are swallowed here, and the thread still ends, releasing its hold
                    // on the JVM.
                    try {
                        startNettyServer();
                        keepAliveLatch.await();
                    } catch (Exception e) {
                    }
                }
            }, "NorreNia[keepAlive/" + Version.CURRENT.number() + "]");
            keepAliveThread.setDaemon(false);
            keepAliveThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            NorreNiaLogger.info("NorreNia sever failed.");
            System.exit(3);
        }
    }

    /**
     * 启动NettyServer用于数据交互
     */
     private static void startNettyServer(){
        Thread nettyServer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //记录日志
                    NorreNiaLogger.logInitial();
                    System.out.println("load norrenia config start");
                    NorreNiaLogger.info("load norrenia config start");
                    //加载配置文件
                    NorreNiaConfig.loadConfig();
                    System.out.println("create data dimension index start");
                    NorreNiaLogger.info("create data dimension index start");
                    //创建数据维度索引
                    DateSearcher.getInstance();
                    System.out.println("connect elasticsearch to get tables start");
                    NorreNiaLogger.info("connect elasticsearch to get tables start");
                    //在启动时获取所有表信息，并缓存
                    TableUtil.reload();
                    System.out.println("init thread pool start");
                    NorreNiaLogger.info("init thread pool start");
                    //初始化线程池
                    AdThreadPool.getInstance();
                    //启动NettyServer用于数据交互
                    NorreNiaServer norreNiaServer = new NorreNiaServer();
                    norreNiaServer.run();
                }catch (Exception e){
                    e.printStackTrace();
                    keepAliveLatch.countDown();
                }
            }
        }, "NorreNia[nettyServer/" + Version.CURRENT.number() + "]");
        // Daemon, so after the keep-alive thread ends this thread alone cannot keep the JVM
        // running.
        nettyServer.setDaemon(true);
        nettyServer.start();
     }

    /**
     * Needs main to have run first; before that keepAliveLatch is null and this throws
     * NullPointerException.
     */
    public  static void close(String[] argv) {
        //关闭AnyDrill，同时关闭NettyServer
        keepAliveLatch.countDown();
    }
}
