package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a model field to a column; a field whose type is another model is a reference.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** Column name; the field's name when empty. */
    String name() default "";

    /**
     * Several fields may set this; the table then gets one PRIMARY KEY(id, owner_id) clause, as
     * Visit shows.
     */
    boolean primaryKey() default false;
}
