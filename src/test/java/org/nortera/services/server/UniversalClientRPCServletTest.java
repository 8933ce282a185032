package org.nortera.services.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.helloservice.client.SomeInputData;
import org.melmevio.helloservice.client.SomeReturnData;
import org.nortera.services.client.rpc.GenericDataUtil;
import org.nortera.services.client.rpc.GenericDataWrapper;
import org.nortera.services.client.rpc.JSONTypeWrapper;
import org.nortera.services.client.rpc.UniversalClientRemoteException;

/**
 * The Universal Client's server half with the sample HelloService: endpoints resolved by their
 * @ServiceEndpoint name, arguments as a POJO, as JSON and as a wrapped Object[] (JSON, POJO,
 * array, null and list), results as POJOs and as JSON, and the failures a client sees.
 */
public class UniversalClientRPCServletTest
{
    /**
     * Endpoint names are appended to this service prefix.
     */
    private static final String HELLO = "nortera://org.melmevio.helloservice.services.HelloService/";

    private static UniversalClientRPCServlet _oServlet;

    @BeforeClass
    public static void initServlet() throws Exception
    {
        _oServlet = new UniversalClientRPCServlet();
        // Every context call returns null.
        final ServletContext oContext = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class[] {ServletContext.class}, (p, m, a) -> null);
        _oServlet.init((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
                new Class[] {ServletConfig.class}, (p, m, a) -> m.getName().equals("getServletContext") ? oContext : null));
    }

    /**
     * JSONTypeWrapper's String constructor is not accessible from here, so it is called through
     * reflection with setAccessible.
     */
    private static JSONTypeWrapper json(String stJson) throws Exception
    {
        Constructor<JSONTypeWrapper> oNew = JSONTypeWrapper.class.getDeclaredConstructor(String.class);
        oNew.setAccessible(true);
        return oNew.newInstance(stJson);
    }

    @Test
    public void endpointsRunWithPojoJsonAndWrappedArguments() throws Exception
    {
        // POJO argument, POJO result: hello0Endpoint names the method hello0
        assertEquals(53, GenericDataUtil.getPayload(_oServlet.sendAnyReturnPOJO(HELLO + "hello0Endpoint",
                GenericDataUtil.createGenericDataWrapper(Integer.valueOf(33)), null)));
        SomeInputData oData = new SomeInputData();
        oData.setName("Ada");
        oData.setAge(36);
        assertEquals("Hey there ..... your name is Ada and your age is 36", ((SomeReturnData) GenericDataUtil.getPayload(
                _oServlet.sendAnyReturnPOJO(HELLO + "hello4Endpoint", GenericDataUtil.createGenericDataWrapper(oData), null))).getResult());

        // JSON argument and JSON results
        GenericDataWrapper oJson = new GenericDataWrapper();
        // A JSON argument is an object whose single key names the Java type and whose value holds
        // the data.
        oJson._Json = "{\"java.lang.Integer\":33}";
        assertEquals("Your age is 33 dude!", GenericDataUtil.getPayload(_oServlet.sendAnyReturnPOJO(HELLO + "hello2Endpoint", oJson, null)));
        // A String result comes back as JSON keyed "string".
        assertEquals("{\"string\":\"Your age is 33 dude!\"}", _oServlet.sendAnyReturnJSON(HELLO + "hello2Endpoint", oJson, null)._Json);
        // The same wrapper is reused with new JSON, this time naming a POJO type.
        oJson._Json = "{\"org.melmevio.helloservice.services.MoreInputData\":{\"name\":\"Bob\",\"age\":40}}";
        assertEquals("{\"org.melmevio.helloservice.services.MoreReturnData\":{\"result\":\"Hey there ..... your name is Bob and your age is 40\"}}",
                _oServlet.sendAnyReturnJSON(HELLO + "hello5Endpoint", oJson, null)._Json);

        // a wrapped Object[]: one argument per index, whichever list holds it
        GenericDataWrapper oArgs = GenericDataUtil.createGenericDataWrapper(
                new Object[] {"placeholder", oData, new String[] {"a", "b", "c"}, null, new ArrayList<String>(Arrays.asList("1", "2"))});
        // Index 0 is moved from the serialized list to the JSON list; the expected text takes the
        // name Cy from it but the age 36 from the POJO at index 1, not age 0. Index 3 stays a null
        // argument.
        oArgs._serAr.set(0, null);
        oArgs._jsonAr.set(0, json("{\"org.melmevio.helloservice.services.MoreInputData\":{\"name\":\"Cy\",\"age\":0}}"));
        assertEquals("Hey there ..... your name is Cy and your age is 36 and you sent me an Array String = a::b::c"
                + " and you sent me an ArrayList = 1::2", ((SomeReturnData) GenericDataUtil.getPayload(
                _oServlet.sendAnyReturnPOJO(HELLO + "hello3Endpoint", oArgs, null))).getResult());
        // hello7 returns the array reversed: a, b, c comes back as c, b, a.
        assertArrayEquals(new Serializable[] {"c", "b", "a"}, (Serializable[]) GenericDataUtil.getPayload(_oServlet.sendAnyReturnPOJO(
                HELLO + "hello7Endpoint", GenericDataUtil.createGenericDataWrapper(new Object[] {new String[] {"a", "b", "c"}}), null)));

        // no arguments, nothing returned
        assertNull(_oServlet.sendEmptyReturnPOJO(HELLO + "hello1Endpoint", null));
        // An empty Object[] counts as no arguments; an endpoint that returns nothing gives null.
        assertNull(_oServlet.sendAnyReturnJSON(HELLO + "hello1Endpoint", GenericDataUtil.createGenericDataWrapper(new Object[0]), null));
    }

    @Test
    public void failuresComeBackAsRemoteExceptions() throws Exception
    {
        // Each case gives the URI, the JSON argument (null means no payload at all) and text that
        // the exception message must contain. The cases are an unknown endpoint, a JSON type that
        // XStream forbids, a missing argument and an unknown service class.
        String[][] arCases = {
            {HELLO + "noSuchEndpoint", null, "No endpoint noSuchEndpoint in org.melmevio.helloservice.services.HelloService"},
            {HELLO + "hello2Endpoint", "{\"org.melmevio.helloservice.services.MoreInputData\":{\"name\":\"x\"}}",
                "com.thoughtworks.xstream.security.ForbiddenClassException"},
            {HELLO + "hello4Endpoint", null, "takes 1 arguments, not 0"},
            {"nortera://no.such.Service/any", null, "java.lang.ClassNotFoundException: no.such.Service"}};
        for (String[] arCase : arCases)
        {
            GenericDataWrapper oPayload = null;
            if (arCase[1] != null)
            {
                oPayload = new GenericDataWrapper();
                oPayload._Json = arCase[1];
            }
            try
            {
                _oServlet.sendAnyReturnPOJO(arCase[0], oPayload, null);
                // fail throws AssertionError, which the catch below does not take, so a call that
                // wrongly succeeds fails the test.
                fail(arCase[0]);
            }
            catch (UniversalClientRemoteException e)
            {
                // The message is matched by contains, because it may carry more than the expected
                // text.
                assertTrue(e.getMessage(), e.getMessage().contains(arCase[2]));
            }
        }
    }
}
