/*
 * Builds three Ktor AttributeKeys once, in a static initializer, and exposes them through public
 * static fields and matching getters. Each key pairs a name with a TypeInfo made from the Kotlin
 * class and, when reflection allows, the full KType.
 */
package com.brinoza.ratelimit;

import io.ktor.util.AttributeKey;
import io.ktor.util.reflect.TypeInfo;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;

import org.jetbrains.annotations.NotNull;

/** [AttributeKey]s for the user id, the cached request body and the client IP of an [io.ktor.server.application.ApplicationCall]. */
public final class AttributeKeys {
    @NotNull
    public static final AttributeKey<Object> userIdKey;
    /** Holds the raw body text of the request. */
    @NotNull
    public static final AttributeKey<String> cachedBodyKey;
    @NotNull
    public static final AttributeKey<String> clientIpKey;

    static {
        KClass userIdClass = Reflection.getOrCreateKotlinClass(Object.class);
        KType userIdType;
        // Any Throwable from Reflection.typeOf is caught and the KType left null, so class loading
        // never fails here and the TypeInfo carries only the KClass.
        try {
            userIdType = Reflection.typeOf(Object.class);
        } catch (Throwable e) {
            userIdType = null;
        }

        TypeInfo userIdInfo = new TypeInfo(userIdClass, userIdType);
        // Typed as Object, so this key accepts a user id of any type.
        userIdKey = new AttributeKey<>("userId", userIdInfo);
        KClass cachedBodyClass = Reflection.getOrCreateKotlinClass(String.class);
        KType cachedBodyType;
        try {
            cachedBodyType = Reflection.typeOf(String.class);
        } catch (Throwable e) {
            cachedBodyType = null;
        }

        TypeInfo cachedBodyInfo = new TypeInfo(cachedBodyClass, cachedBodyType);
        cachedBodyKey = new AttributeKey<>("cachedBody", cachedBodyInfo);
        KClass clientIpClass = Reflection.getOrCreateKotlinClass(String.class);
        KType clientIpType;
        try {
            clientIpType = Reflection.typeOf(String.class);
        } catch (Throwable e) {
            clientIpType = null;
        }

        TypeInfo clientIpInfo = new TypeInfo(clientIpClass, clientIpType);
        clientIpKey = new AttributeKey<>("clientIp", clientIpInfo);
    }

    /**
     * The getters return the same static instances as the public fields, so both access paths
     * yield identical keys.
     */
    @NotNull
    public static AttributeKey<Object> getUserIdKey() {
        return userIdKey;
    }

    @NotNull
    public static AttributeKey<String> getCachedBodyKey() {
        return cachedBodyKey;
    }

    @NotNull
    public static AttributeKey<String> getClientIpKey() {
        return clientIpKey;
    }
}
