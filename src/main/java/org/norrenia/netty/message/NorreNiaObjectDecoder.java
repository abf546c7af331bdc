package org.norrenia.netty.message;

import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;

import org.norrenia.exception.NorreNiaException;

/**
 * Decodes the NorreNiaRequest and NorreNiaResponse objects of a channel. A frame may hold at most
 * MAX_OBJECT_SIZE bytes, and only the classes a message carries are resolved: NorreNia's own, the
 * java.lang, java.util, java.math and java.sql values inside them, and exceptions. Any other class
 * fails the decode.
 */
public class NorreNiaObjectDecoder extends ObjectDecoder {

    public static final int MAX_OBJECT_SIZE = 256 * 1024 * 1024;

    public NorreNiaObjectDecoder() {
        super(MAX_OBJECT_SIZE, new ClassResolver() {
            private final ClassResolver resolver = ClassResolvers.softCachingResolver(NorreNiaObjectDecoder.class.getClassLoader());

            @Override
            public Class<?> resolve(String className) throws ClassNotFoundException {
                Class<?> clazz = resolver.resolve(className);
                Class<?> type = clazz;
                while (type.isArray()) {
                    type = type.getComponentType();
                }
                String name = type.getName();
                if (type.isPrimitive() || name.startsWith("org.norrenia.") || name.startsWith("java.lang.")
                        || name.startsWith("java.util.") || name.startsWith("java.math.") || name.startsWith("java.sql.")
                        || Throwable.class.isAssignableFrom(type)) {
                    return clazz;
                }
                throw new NorreNiaException("class not allowed in a message : " + className);
            }
        });
    }
}
