/*
 * Reflection helpers that create objects from a class name, deep-copy objects through in-memory
 * Java serialization, and inspect the current thread's stack to find or restrict the caller of a
 * method. The two stack-walking methods locate their own frame by class and method name, then read
 * the frames one and two entries above it. allowInvok resolves the caller's class with the private
 * forName and compares it using isSubClassOrInterface. main exercises both ways of creating
 * objects.
 */
package com.renletro.foundation.utils;

import com.renletro.foundation.dbutil.proxy.ConnectionProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * 该类工具类提供反射相关的操作..
 *
 *
 */
public class ClassUtils {

    /**
     * 返回一个Class类的实例，通过指定参数类型的public构造方法创建.
     *
     * @param <T> class实现类或个子类
     * @param clazz class 应该得到的父类或接口类
     * @param clzName 类的全名.
     * @param paramTypes 构造方法的参数类型.
     * @param params 构造方法的调用的参数实例
     * @return 一个Class子类的实例 T
     */
    public static <T extends Object> T instance(Class<T> clazz, String clzName, Class[] paramTypes, Object... params) throws Exception {

        try {
            // clazz only fixes T; nothing here checks the loaded class against it, so the cast is
            // unchecked.
            Class<T> clz = (Class<T>) Class.forName(clzName);
            // Only a public constructor whose parameter types exactly equal paramTypes is found;
            // NoSuchMethodException is not caught and propagates as is.
            Constructor<T> cst = clz.getConstructor(paramTypes);

            // An exception thrown by the constructor itself arrives wrapped in
            // InvocationTargetException, which also passes through uncaught.
            return cst.newInstance(params);

        } catch (ClassNotFoundException cnfe) {
            // Only the message reaches the caller; the original exception is not attached as a
            // cause.
            throw new Exception("类 [" + clzName + "] 不存在");
        } catch (IllegalAccessException iae) {
            throw new Exception("实例化失败，请确认类 [" + clzName + "] 存在一个public并且参数为空的构造方法");
        } catch (InstantiationException ie) {
            throw new Exception("实例化失败，请确认类 [" + clzName + "] 存在一个public并且参数为空的构造方法");
        }
    }

    /** 返回一个Class类的实例
     *
     * @param clazz Class仅约束其子类，在运行时会动态转型
     * @param clzName 类的全名.
     * @return 一个Class子类的实例
     */
    public static <T extends Object> T instanceObj(Class<T> clazz, String clzName) throws Exception {

        try {
            Class<T> clz = (Class<T>) Class.forName(clzName);
            // Requires a no-argument constructor the caller can access; both access and
            // instantiation failures map to the same message.
            T obj = clz.newInstance();

            return obj;

        } catch (ClassNotFoundException cnfe) {
            throw new Exception("类 [" + clzName + "] 不存在");
        } catch (IllegalAccessException iae) {
            throw new Exception("实例化失败，请确认类 [" + clzName + "] 存在一个public并且参数为空的构造方法");
        } catch (InstantiationException ie) {
            throw new Exception("实例化失败，请确认类 [" + clzName + "] 存在一个public并且参数为空的构造方法");
        }
    }

    /**
     *
     * 通过序列化与反序列化返回对象的克隆版本.
     * <p/>
     *
     */
    public static <T extends Object> T copyObject(T t) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        ObjectOutputStream oout = new ObjectOutputStream(bout);
        // t and every object it references must be serializable, or writeObject throws and the
        // exception propagates.
        oout.writeObject(t);

        ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray()));

        T t1 = (T) oin.readObject();
        return t1;
    }

    /**
     * 返回当前执行方法堆栈中指定方法的调用者类名称
     */
    public static String getInvokerClassName() {
        // The search for this method's own frame does not depend on a fixed index, because the
        // first entries belong to the stack-trace call itself.
        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        for (int i = 0; i < eles.length; i++) {
            StackTraceElement e = eles[i];
            if (!e.getClassName().equals(ClassUtils.class.getName())) {
                continue;
            }

            if (!e.getMethodName().equals("getInvokerClassName")) {
                continue;
            }

            if (i + 2 >= eles.length) {
                return null;
            }

            // Frame i+1 is the method that called getInvokerClassName and i+2 is its caller; if
            // B.run calls A.m, which calls this, the result is B's class name.
            return eles[i + 2].getClassName();
        }

        return null;
    }

    /**
     * 检查指定方法是否只允许被指定类及方法调用
     */
    public static void allowInvok(Class clz, String method) {
        // A null class turns the check into a no-op.
        if (clz == null) {
            return;
        }

        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        for (int i = 0; i < eles.length; i++) {
            StackTraceElement e = eles[i];
            if (!e.getClassName().equals(ClassUtils.class.getName())) {
                continue;
            }

            if (!e.getMethodName().equals("allowInvok")) {
                continue;
            }

            if (i + 2 >= eles.length) {
                return;
            }

            // target is the method being protected (the caller of allowInvok); invoker is whoever
            // called that method.
            StackTraceElement target = eles[i + 1];
            StackTraceElement invoker = eles[i + 2];
            // forName yields null for a class it cannot load, so both tests below fail and the
            // call is rejected.
            Class c = forName(invoker.getClassName());
            // The equality test is needed because isSubClassOrInterface returns false when both
            // classes are the same; the method name, when given, is compared after trimming.
            if (((!clz.equals(c)) && (!isSubClassOrInterface(clz, c)))
                    || (!StringUtil.isNull(method) && !invoker.getMethodName().equals(method.trim()))) {
                throw new RuntimeException("类 [" + target.getClassName() + "] 的方法 [" + target.getMethodName() + "] 只允许由类 [" + clz.getName() + "] 或其子类"
                        + (StringUtil.isNull(method) ? "" : "的方法 [" + method + "] ")
                        + "进行调用");
            }

        }

    }

    /**
     * Only interfaces declared directly on impl count; superinterfaces and interfaces inherited
     * from superclasses are not checked here.
     */
    public static boolean isInterface(Class intf, Class impl) {
        if ((intf == null) || (impl == null)) {
            return false;
        }
        Class[] intfs = impl.getInterfaces();
        for (Class itf : intfs) {
            if (itf.equals(intf)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSubClassOrInterface(Class parent, Class child) {
        if ((parent == null) || (child == null)) {
            return false;
        }

        // Object is treated as a parent of every non-null class.
        if (parent.equals(Object.class)) {
            return true;
        }

        if (isInterface(parent, child)) {
            return true;
        }
        // Walks up the superclass chain, testing each ancestor for equality and for directly
        // declared interfaces, stopping before Object.
        Class p = child.getSuperclass();
        // interfaces, primitives and Object itself have no superclass
        while (p != null && !Object.class.equals(p)) {
            if (parent.equals(p)) {
                return true;
            }
            if (isInterface(parent, p)) {
                return true;
            }
            p = p.getSuperclass();
        }
        return false;

    }

    private static Class forName(String name) {
        try {
            // Any failure is swallowed and reported as null.
            return Class.forName(name);
        } catch (Exception ex) {
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        JComponent obj = instanceObj(JComponent.class, JButton.class.getName());
        System.out.println(obj.getClass().getName());
        // Passes a single null argument to the constructor that takes a Connection.
        ConnectionProxy cp = instance(
                ConnectionProxy.class,
                ConnectionProxy.class.getName(),
                new Class[]{Connection.class},
                new Object[1]
        );

        System.out.println(cp.getClass().getName());

    }
}
