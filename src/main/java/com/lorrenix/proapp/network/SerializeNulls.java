/*
 * Defines a JSON qualifier and the Moshi factory that serves it. For a type marked with the
 * qualifier, the factory finds the next adapter for the same type and wraps it so null properties
 * are written out rather than dropped; ServiceBuilder.getMoshi registers it.
 */
package com.lorrenix.proapp.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Qualifier whose adapter writes null properties instead of skipping them
 */
@Retention(RetentionPolicy.RUNTIME)
@JsonQualifier
public @interface SerializeNulls {
    JsonAdapter.Factory JSON_ADAPTER_FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(
                Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            // nextAnnotations returns null when SerializeNulls is absent, and returning null then
            // tells Moshi to try other factories. Otherwise it returns the remaining annotations,
            // so the lookup below cannot land back on this factory.
            Set<? extends Annotation> delegateAnnotations = Types.nextAnnotations(annotations, SerializeNulls.class);
            if (delegateAnnotations == null) {
                return null;
            }

            JsonAdapter<Object> delegate = moshi.nextAdapter(this, type, delegateAnnotations);
            return delegate.serializeNulls();
        }
    };
}
