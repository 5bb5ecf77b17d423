// Stand-in for the Amazon WhisperPlay (Fire TV) SDK's Thrift field annotation, which is not served:
// it marks a struct field with its Thrift field id.
package com.amazon.whisperplay.thrift;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TFieldMetadata {
    short id();
}
