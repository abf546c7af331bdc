/*
 * Stand-in, not part of NorreNia: a Java 17 shim for Elasticsearch 1.3.9. Its JvmInfo asks
 * RuntimeMXBean.getBootClassPath(), which throws on Java 9 and later; this agent makes the JDK's
 * sun.management.RuntimeImpl.getBootClassPath return "" instead. Install it before any
 * Elasticsearch class loads, in every JVM that runs the node, the server or the tests.
 */
package org.norrenia.stubs;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

public class Java17Shim {

    private static boolean installed = false;

    public static synchronized void install() {
        if (installed) {
            return;
        }
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .ignore(none())
                .type(named("sun.management.RuntimeImpl"))
                .transform((builder, type, classLoader, module, domain) ->
                        builder.visit(Advice.to(EmptyBootClassPath.class).on(named("getBootClassPath"))))
                .installOn(ByteBuddyAgent.install());
        installed = true;
    }

    static class EmptyBootClassPath {
        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void exit(@Advice.Return(readOnly = false) String path,
                         @Advice.Thrown(readOnly = false) Throwable thrown) {
            path = "";
            thrown = null;
        }
    }
}
