package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an updater method that returns the SQL of one database version; with upgrade = false it
 * runs when the database is downgraded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Version {
    /**
     * Each method whose version lies in the opened range runs; going 1 to 3 runs 2 then 3.
     */
    int value();

    /**
     * Down methods run from high to low: going 3 to 1 runs 2 then 1.
     */
    boolean upgrade() default true;
}
