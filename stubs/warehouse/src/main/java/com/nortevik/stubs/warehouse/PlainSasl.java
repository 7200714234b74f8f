// A stand-in for a Spark SQL warehouse, for the driver's tests and the README: SASL PLAIN, server side.
package com.nortevik.stubs.warehouse;

import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.Map;
import java.util.function.BiPredicate;
import javax.security.auth.callback.*;
import javax.security.sasl.*;

/** The security provider offering SaslServerFactory.PLAIN, which TSaslServerTransport finds through Sasl. */
final class PlainSasl extends Provider
{
    private static final long serialVersionUID = 1L;

    /** Checks the credentials: handed to the server through an {@link AuthorizeCallback} subclass. */
    static final class Check extends AuthorizeCallback
    {
        private static final long serialVersionUID = 1L;

        final String m_password;

        Check(String user, String authorizationId, String password)
        {
            super(user, authorizationId);
            m_password = password;
        }
    }

    /** A callback handler that authorizes the user whose password the predicate accepts. */
    static CallbackHandler handler(BiPredicate<String, String> accepts)
    {
        return callbacks -> {
            for (Callback c : callbacks)
            {
                if (c instanceof Check check)
                {
                    check.setAuthorized(accepts.test(check.getAuthenticationID(), check.m_password));
                }
            }
        };
    }

    private PlainSasl()
    {
        super("WarehousePlainSasl", "1.0", "SASL PLAIN server of the stand-in warehouse");
        putService(new Service(this, "SaslServerFactory", "PLAIN", Factory.class.getName(), null, null)
        {
            @Override
            public Object newInstance(Object parameter)
            {
                return new Factory();
            }
        });
    }

    /** Registers the provider once per JVM (a second one of the same name is not added). */
    static void install()
    {
        Security.addProvider(new PlainSasl());
    }

    static final class Factory implements SaslServerFactory
    {
        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
                Map<String, ?> props, CallbackHandler handler)
        {
            return "PLAIN".equals(mechanism) ? new Server(handler) : null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props)
        {
            return new String[] { "PLAIN" };
        }
    }

    /** One PLAIN exchange: a single message "authzid NUL authcid NUL passwd". */
    private static final class Server implements SaslServer
    {
        private final CallbackHandler m_handler;
        private String m_user;

        Server(CallbackHandler handler)
        {
            m_handler = handler;
        }

        @Override
        public String getMechanismName()
        {
            return "PLAIN";
        }

        @Override
        public byte[] evaluateResponse(byte[] response) throws SaslException
        {
            String[] parts = new String(response, StandardCharsets.UTF_8).split("\u0000", -1);
            if (parts.length != 3 || parts[1].isEmpty())
            {
                throw new SaslException("Malformed PLAIN response");
            }
            Check check = new Check(parts[1], parts[0].isEmpty() ? parts[1] : parts[0], parts[2]);
            try
            {
                m_handler.handle(new Callback[] { check });
            }
            catch (Exception e)
            {
                throw new SaslException("PLAIN authentication failed", e);
            }
            if (!check.isAuthorized())
            {
                throw new SaslException("Invalid user name or password");
            }
            m_user = check.getAuthorizationID();
            return null;
        }

        @Override
        public boolean isComplete()
        {
            return m_user != null;
        }

        @Override
        public String getAuthorizationID()
        {
            return m_user;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException
        {
            return wrap(incoming, offset, len);
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException
        {
            throw new SaslException("PLAIN has no security layer");
        }

        @Override
        public Object getNegotiatedProperty(String name)
        {
            return null;
        }

        @Override
        public void dispose()
        {
            m_user = null;
        }
    }
}
