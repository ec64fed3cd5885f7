/*
 * getPersistentFields walks by reflection from the concrete class up to, but not including,
 * ContextPersistence. trySave writes the values of those fields as one name-keyed HashMap using
 * Java serialization. tryLoad reads that map back and assigns only the names it finds. Both
 * methods are synchronized on the instance and report success as a boolean instead of throwing.
 */
package com.calnelio.framework.persistence;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves the subclass's own fields (not static, transient or final) by name into a private file
 * and loads them back. The constructor does not load: subclasses call tryLoad() after their field
 * initializers have run.
 */
public class ContextPersistence {
    private final Context context;

    public ContextPersistence(Context context) {
        // Keeps the application context, so holding this object does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    protected String getFileName() {
        // Defaults to the class's full name, which gives each subclass its own file.
        return getClass().getName();
    }

    private ArrayList<Field> getPersistentFields() {
        ArrayList<Field> res = new ArrayList<Field>();
        // A field name declared in both a subclass and a superclass shares one map entry; the
        // superclass's value is put last and wins.
        for (Class<?> c = getClass(); c != ContextPersistence.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers))
                    continue;
                field.setAccessible(true);
                res.add(field);
            }
        }
        return res;
    }

    public synchronized boolean trySave() {
        try {
            HashMap<String, Object> values = new HashMap<String, Object>();
            // Every value must be Serializable or null; otherwise writeObject throws and trySave
            // returns false.
            for (Field field : getPersistentFields())
                values.put(field.getName(), field.get(this));
            // MODE_PRIVATE replaces any earlier file of the same name.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(getFileName(), Context.MODE_PRIVATE));
            try {
                out.writeObject(values);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized boolean tryLoad() {
        try {
            Map<?, ?> values;
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(getFileName()));
            try {
                values = (Map<?, ?>) in.readObject();
            } finally {
                in.close();
            }
            for (Field field : getPersistentFields()) {
                // Fields the saved map lacks keep their current values.
                if (!values.containsKey(field.getName()))
                    continue;
                try {
                    field.set(this, values.get(field.getName()));
                } catch (IllegalArgumentException e) {
                    // A saved value of another type is skipped.
                    e.printStackTrace();
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            // A missing file is the expected case before the first save and is not logged.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
