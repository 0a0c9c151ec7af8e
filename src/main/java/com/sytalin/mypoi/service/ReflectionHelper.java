/*
 * Reflection utilities for reading and writing fields that are not normally accessible, including
 * private and final ones.
 */
package com.sytalin.mypoi.service;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectionHelper {

    /**
     * Searches the object's class and its superclasses by name; a missing field or an access
     * failure is logged and yields null, so null also comes back for a field whose value is null.
     */
    @SuppressWarnings("unchecked")
	public static <T> T getPrivateField(Object object, String field) {
        T value;
        try {
            Field declaredField = getDeclaredField(object, field);
            declaredField.setAccessible(true);
            value = (T) declaredField.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            value = null;
            Log.e("ReflectionHelper", "Cannot get field", e);
        }
        return value;
	}

	/**
	 * Returns the first match walking up from the runtime class, so a subclass field hides a
	 * superclass field of the same name.
	 */
	protected static Field getDeclaredField(Object object, String fieldName) throws NoSuchFieldException {
		Class<?> superClass = object.getClass();
		while (superClass != null) {
            for (Field field : superClass.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    return field;
                }
            }
			superClass = superClass.getSuperclass();
		}
		throw new NoSuchFieldException("Cannot find field " + fieldName);
	}

	protected static void setPrivateField(Object object, Class<? extends Object> clazz, Object value, String fieldName) throws NoSuchFieldException,
			IllegalAccessException {
		// Looks only in the given class, not in its superclasses.
		Field field = clazz.getDeclaredField(fieldName);
		setField(object, value, field);
	}

	private static void setField(Object object, Object value, Field field) throws NoSuchFieldException, IllegalAccessException {
        field.setAccessible(true);
		if (Modifier.isFinal(field.getModifiers())) clearRestrictions(field);
		field.set(object, value);
	}

	protected static void clearRestrictions(Field field) throws NoSuchFieldException, IllegalAccessException {
		Field modifiers = Field.class.getDeclaredField("modifiers");
		modifiers.setAccessible(true);
		field.setAccessible(true);
		// Removes the FINAL bit from the Field's internal modifiers so that field.set can assign a
		// final field.
		modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
	}

	protected static void setPrivateField(Object object, Object value, String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		// Unlike getPrivateField, this finds only fields declared directly in the runtime class.
		Field field = object.getClass().getDeclaredField(fieldName);
		setField(object, value, field);
	}

}
