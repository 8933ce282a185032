package org.nortera.services.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a service class as a Universal Client endpoint: the URL
 * nortera://&lt;service class&gt;/&lt;name&gt; calls it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceEndpoint
{
    String name();
}
