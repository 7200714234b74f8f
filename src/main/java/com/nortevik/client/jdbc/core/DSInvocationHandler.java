package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.DSMessageSource;
import com.nortevik.client.support.exceptions.ErrorException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Wrapper;
import java.util.Locale;

/**
 * Hands a java.sql interface out for a DS object of the JDBC layer: each call goes to the
 * object's public method of the same name and parameter types (a result set's getter by label
 * goes to its getter by index), an interface's default method runs as it is, and any other
 * call is not supported. The ErrorExceptions that the object throws come out as SQLExceptions.
 */
final class DSInvocationHandler implements InvocationHandler {
    private final Object m_target;

    private DSInvocationHandler(Object target) {
        m_target = target;
    }

    // The proxy of the java.sql interface, whose calls the DS object answers.
    static <T> T wrap(Class<T> iface, Object target) {
        // The proxy implements only iface and is defined by this class's loader.
        return iface.cast(Proxy.newProxyInstance(DSInvocationHandler.class.getClassLoader(),
            new Class<?>[] {iface}, new DSInvocationHandler(target)));
    }

    /**
     * @return The SQLException of the error, its text loaded from the driver's message source: SQL state HY008 for a
     *         canceled operation.
     */
    static SQLException toSQLException(ErrorException e) {
        DSDriver driver = DSIDriverSingleton.getInstance();
        DSMessageSource msgSrc = driver.getMessageSource();
        Locale locale = driver.getLocale();
        // The message must be loaded before getMessage for the text to be localized.
        e.loadMessage(msgSrc, locale);
        // A canceled operation is always reported as HY008, whatever state the exception holds.
        String state = (e instanceof OperationCanceledException) ? "HY008" : e.getSQLState();
        return new SQLException(e.getMessage(), state, e.getNativeErrorCode(msgSrc, locale), e);
    }

    static SQLFeatureNotSupportedException unsupported(String what) {
        // Only the localized text is kept. The state is always 0A000, the SQL
        // feature-not-supported class.
        return new SQLFeatureNotSupportedException(toSQLException(DSDriver.s_CommonMessages.createGeneralException(
            CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(), what)).getMessage(), "0A000");
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> owner = method.getDeclaringClass();
        String name = method.getName();
        if (Object.class == owner) {
            // equals and hashCode use the proxy's identity, and toString is the DS object's.
            return "equals".equals(name) ? (proxy == args[0])
                : "hashCode".equals(name) ? System.identityHashCode(proxy) : m_target.toString();
        }
        if (Wrapper.class == owner) {
            Class<?> iface = (Class<?>) args[0];
            // The proxy is preferred over the DS object when both implement the interface.
            // isWrapperFor is true when either does.
            Object inner = iface.isInstance(proxy) ? proxy : iface.isInstance(m_target) ? m_target : null;
            if ("isWrapperFor".equals(name)) {
                return null != inner;
            }
            if (null == inner) {
                throw unsupported("unwrap(" + iface.getName() + ")");
            }
            return inner;
        }
        try {
            Class<?>[] types = method.getParameterTypes();
            Method target = find(name, types);
            // A result set getter by label has no method of its own. The label is turned into a
            // column index with findColumn, and the getter by index is called. getParameterTypes
            // returns a copy, so changing types leaves the Method untouched.
            if (null == target && m_target instanceof DSResultSet && 0 < types.length && String.class == types[0]) {
                types[0] = int.class;
                target = find(name, types);
                if (null != target) {
                    args[0] = ((DSResultSet) m_target).findColumn((String) args[0]);
                }
            }
            if (null != target) {
                return target.invoke(m_target, args);
            }
            // A default method runs only when the DS object has no public method with the same
            // name and types.
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            throw unsupported(owner.getSimpleName() + "." + name);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The callee's own exception is thrown, not the reflection wrapper. ErrorExceptions
            // become SQLExceptions, and anything else passes through unchanged.
            throw (cause instanceof ErrorException) ? toSQLException((ErrorException) cause) : cause;
        } catch (ErrorException e) {
            // This catches ErrorExceptions thrown before the call, such as from findColumn.
            throw toSQLException(e);
        }
    }

    private Method find(String name, Class<?>[] types) {
        try {
            // getMethod finds public methods, inherited ones included, with exactly these
            // parameter types. Null means there is none.
            return m_target.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
