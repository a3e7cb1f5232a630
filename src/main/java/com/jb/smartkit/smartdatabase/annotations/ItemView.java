package com.jb.smartkit.smartdatabase.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout id of a holder class; -1 means none is assigned.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ItemView {
    /**
     * LibUtils.getLayoutRes throws for a class left at this default, as LibUtilsTest checks.
     */
    int value() default -1;
}
