/*
 * Creates objects reflectively, either through a constructor that takes a single View or through a
 * no-argument one, and reads the ItemView annotation from an object or a class. Constructors are
 * made accessible first, so private ones work too. Any reflective failure is rethrown as a
 * RuntimeException with one shared message, and the original exception is not attached as its
 * cause.
 */
package com.jb.smartkit.smartdatabase.utils;

import android.view.View;

import com.jb.smartkit.smartdatabase.annotations.ItemView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class LibUtils {
    public static <T> T createInstanceOf(Class<T> pClass, View view) {
        try {
            // Only a constructor declared on pClass itself with exactly one View parameter
            // matches; one taking a View subclass is not found.
            Constructor<T> c = pClass.getDeclaredConstructor(View.class);
            c.setAccessible(true);
            return c.newInstance(view);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (InvocationTargetException e) {
            // Only this branch prints the stack trace, which holds the exception thrown inside the
            // constructor, before it is dropped.
            e.printStackTrace();
            throw new RuntimeException("Initialize instance source error");
        } catch (InstantiationException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Initialize instance source error");
        }
    }

    public static <T> T createInstanceOf(Class<T> pClass) {
        try {
            Constructor<T> c = pClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (InstantiationException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Initialize instance source error");
        }
    }

    public static ItemView getLayoutRes(Object obj) {
        // The annotation is read from the runtime class of obj, not from a declared type.
        ItemView contentView = obj.getClass().getAnnotation(ItemView.class);
        if(contentView == null) throw new RuntimeException("ItemView not set");
        // A value of -1 counts as no layout resource assigned and is rejected, so callers always
        // get a usable value.
        if(contentView.value() == -1) throw new RuntimeException("Resource not assign to ItemView");
        return contentView;
    }

    /**
     * Makes the same two checks as the Object overload, for callers that have only the class.
     */
    public static ItemView getLayoutRes(Class<?> clazz) {
        ItemView contentView = clazz.getAnnotation(ItemView.class);
        if(contentView == null) throw new RuntimeException("ItemView not set");
        if(contentView.value() == -1) throw new RuntimeException("Resource not assign to ItemView");
        return contentView;
    }
}
