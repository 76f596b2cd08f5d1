/*
 * Calls a public method on a target object by name through reflection and reports the outcome to
 * an optional callback. invoke builds a Runnable that finds the target's public methods with that
 * name, picks one, calls it and passes the return value to onResult. Any exception goes to
 * onException instead, including a failed lookup or one thrown by onResult itself. The Runnable
 * runs at once in the caller's thread when no executor was given; otherwise it goes to the
 * executor, so invoke may return before the call happens.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * This invoker calls public methods in the provided object. 
 * The call and the callback run in the calling thread, or in the executor if one is given.
 */
public final class MethodInvoker implements IMethodInvoker {
    
    /**
     * Appears only in the not-found error message, after the target's simple class name; it plays
     * no part in choosing a method.
     */
    private final String                classSuffix;
    
    private final Executor              executor;
    
    /**
     * Built once per instance and only read afterwards.
     */
    private final Map<Class, Class>       boxedTypes;
                                              
    public MethodInvoker() {
        this(null, ".client()");
    }
    
    public MethodInvoker(String classSuffix) {
        this(null, classSuffix);
    }
    
    public MethodInvoker(Executor executor, String classSuffix) {
        this.classSuffix = classSuffix;
        this.executor = executor;
        this.boxedTypes = createBoxedTypeMap();
    }
    
    /**
     * isAssignableFrom never matches a primitive class against a boxed argument class, so
     * primitives are swapped for their mapped class first. For example, an Integer argument
     * against a long parameter is tested as Number.isAssignableFrom(Integer), which holds.
     */
    private Class boxedType(Class paramType) {
        Class type = boxedTypes.get(paramType);
        if(type != null) {
            return type;
        }
        return paramType;
    }
    
    private Map<Class, Class> createBoxedTypeMap() {
        Map<Class, Class> map = new HashMap<Class, Class>(32);
        map.put(boolean.class, Boolean.class);
        map.put(char.class,    Number.class);
        map.put(byte.class,    Number.class);
        map.put(short.class,   Number.class);
        map.put(int.class,     Number.class);
        map.put(long.class,    Number.class);
        map.put(float.class,   Number.class);
        map.put(double.class,  Number.class);
        return map;
    }
    
    /**
     * Keeps the array order, so same-named overloads and inherited public methods all end up in
     * the list.
     */
    private static List<Method> findMethodsNamed(Method[] methods, String name) {
        List<Method> selected = new ArrayList<Method>(methods.length);
        for(Method method : methods) {
            if(name.equals(method.getName())) {
                selected.add(method);
            }
        }
        return selected;
    }

    @Override
    public void invoke(final Object target, final String methodName, 
            final ICallback callback, final Object... args) {
        // A '|' becomes '_', so 'a|b' looks for a method named a_b; the not-found message quotes
        // both spellings.
        final String name = methodName.indexOf('|') < 0 ? methodName :
                methodName.replace('|', '_');
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    Object result;
                    Class  clazz = target.getClass();
                    Method[]     methods = clazz.getMethods();
                    List<Method> candidates = findMethodsNamed(methods, name);
                    // Zero candidates throws at once, one is called with no argument check, and
                    // two or more fall through to the signature search.
                    switch(candidates.size()) {
                        case 0:
                            String tName = target.getClass().getSimpleName();
                            throw new NoSuchMethodException("Method '" + methodName +
                                    "' is not found in the " + tName + classSuffix + " class. " +
                                    "Please define method '" + name + "' in the " + tName +
                                    classSuffix + " class that accepts parameters " +
                                    Arrays.toString(args));
                        case 1:
                            // one method with specified name found
                            Method method = candidates.get(0);
                            Class[] paramTypes = method.getParameterTypes();
                            // A sole Object[] parameter gets all args as one array; passing args
                            // directly would let reflection spread them as separate arguments and
                            // fail on arity.
                            if(     paramTypes.length == 1 && 
                                    paramTypes[0] == Object[].class) {
                                result = method.invoke(target, new Object[] { args });
                            } else {
                                result = method.invoke(target, args);
                            }
                            if(callback != null) {
                                callback.onResult(result);
                            }
                            return;
                    }
                    
                    // search for specific parameters
                    Method method = null;
                    // The first overload with matching arity whose every non-null argument fits
                    // the boxed parameter type wins, and null arguments fit any parameter; among
                    // several fitting overloads the pick follows getMethods order, which the JDK
                    // leaves unspecified.
                    for(Method m : candidates) {
                        Class[] paramTypes = m.getParameterTypes();
                        if(paramTypes.length != args.length){
                            continue;
                        }
                        boolean allMatch = true;
                        for(int i=0; i < args.length; i++) {
                            if(args[i] != null && 
                                       !boxedType(paramTypes[i]).
                                       isAssignableFrom(args[i].getClass())) {
                                allMatch = false;
                                break;
                            }
                        }
                        if(allMatch) {
                            method = m;
                            break;
                        }
                    }
                    if(method == null) {
                        throw new NoSuchMethodException("Method '" + name + 
                                "' has different signature in the " + target.getClass());
                    }
                    result = method.invoke(target, args);
                    if(callback != null) {
                        callback.onResult(result);
                    }
                } catch(Exception e) {
                    if(callback != null) {
                        callback.onException(e);
                    }
                }
            }
            
        };
        if(executor == null) {
            runnable.run();
        } else {
            executor.execute(runnable);
        }
    }

}
