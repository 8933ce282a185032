package org.nortera.services.server;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.nortera.services.annotation.ServiceEndpoint;
import org.nortera.services.client.rpc.GenericDataUtil;
import org.nortera.services.client.rpc.GenericDataWrapper;
import org.nortera.services.client.rpc.JSONTypeWrapper;
import org.nortera.services.client.rpc.UniversalClientRPC;
import org.nortera.services.client.rpc.UniversalClientRemoteException;
import org.nortera.services.util.ServiceThreadLocalRequest;
import org.nortera.services.util.ServiceThreadLocalResponse;

import javax.servlet.http.HttpServletRequest;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import dranovel.jobserver.gwt.rpc.JSSerializationPolicyFinder;
import dranovel.jobserver.muleutil.MuleClientProxyImpl;

/**
 * The server half of the Universal Client (GWT RPC at /jobserver/universalClient). An endpoint
 * nortera://&lt;service class&gt;/&lt;name&gt; runs the method of a new instance of the class
 * whose @ServiceEndpoint carries that name; any other endpoint is a Mule endpoint and goes through
 * MuleClientProxyImpl. The payload is one argument (a POJO, an array or a JSON object), or, from a
 * wrapped Object[], one argument per index. JSON travels in XStream's mapped convention:
 * {"&lt;class&gt;": value}. Every failure reaches the caller as UniversalClientRemoteException.
 */
public class UniversalClientRPCServlet extends RemoteServiceServlet implements UniversalClientRPC
{
    private static final long serialVersionUID = 1L;

    private static final String SCHEME = "nortera://";

    /** The policy the calling module was compiled with (see JSSerializationPolicyFinder). */
    @Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest oReq, String stModuleBaseURL, String stStrongName)
    {
        JSSerializationPolicyFinder oFinder = JSSerializationPolicyFinder.getInstance();
        SerializationPolicy oPolicy = oFinder == null ? null : oFinder.getSerializationPolicy(stStrongName);
        return oPolicy != null ? oPolicy : super.doGetSerializationPolicy(oReq, stModuleBaseURL, stStrongName);
    }

    public GenericDataWrapper sendAnyReturnPOJO(String sUCEndpoint, GenericDataWrapper oWrapPayload,
                                                Map<String, Serializable> mUCParams)
    {
        return GenericDataUtil.createGenericDataWrapper(call(sUCEndpoint, oWrapPayload, mUCParams, true));
    }

    public GenericDataWrapper sendEmptyReturnPOJO(String sUCEndpoint, Map<String, Serializable> mUCParams)
    {
        return sendAnyReturnPOJO(sUCEndpoint, null, mUCParams);
    }

    public GenericDataWrapper sendAnyReturnJSON(String sUCEndpoint, GenericDataWrapper oWrapPayload,
                                                Map<String, Serializable> mUCParams)
    {
        Object oResult = call(sUCEndpoint, oWrapPayload, mUCParams, true);
        if (oResult == null)
        {
            return null;
        }
        GenericDataWrapper oWrapper = new GenericDataWrapper();
        oWrapper._Json = new XStream(new JettisonMappedXmlDriver()).toXML(oResult);
        return oWrapper;
    }

    public GenericDataWrapper sendEmptyReturnJSON(String sUCEndpoint, Map<String, Serializable> mUCParams)
    {
        return sendAnyReturnJSON(sUCEndpoint, null, mUCParams);
    }

    public void dispatchAny(String sUCEndpoint, GenericDataWrapper oWrapPayload, Map<String, Serializable> moUCParams)
    {
        call(sUCEndpoint, oWrapPayload, moUCParams, false);
    }

    public void dispatchEmpty(String sUCEndpoint, Map<String, Serializable> moUCParams)
    {
        call(sUCEndpoint, null, moUCParams, false);
    }

    /**
     * Runs the endpoint with the payload as its arguments; bSend: its result is wanted (a Mule
     * endpoint is then sent to, else dispatched to).
     */
    private Object call(String sUCEndpoint, GenericDataWrapper oWrapPayload, Map<String, Serializable> mUCParams,
                        boolean bSend)
    {
        ServiceThreadLocalRequest.setRequest(getThreadLocalRequest());
        ServiceThreadLocalResponse.setResponse(getThreadLocalResponse());
        try
        {
            if (sUCEndpoint == null || !sUCEndpoint.startsWith(SCHEME))
            {
                Object[] oArgs = arguments(oWrapPayload, null);
                Object oPayload = oArgs.length == 1 ? oArgs[0] : oArgs;
                if (!bSend)
                {
                    new MuleClientProxyImpl().callDispatchMuleClient(sUCEndpoint, oPayload, mUCParams);
                    return null;
                }
                return new MuleClientProxyImpl().callSendMuleClient(sUCEndpoint, oPayload, mUCParams);
            }
            Method oMethod = findEndpoint(sUCEndpoint);
            Object[] oArgs = arguments(oWrapPayload, oMethod.getParameterTypes());
            if (oArgs.length != oMethod.getParameterTypes().length)
            {
                throw new UniversalClientRemoteException("Endpoint " + sUCEndpoint + " takes "
                        + oMethod.getParameterTypes().length + " arguments, not " + oArgs.length);
            }
            return oMethod.invoke(oMethod.getDeclaringClass().getDeclaredConstructor().newInstance(), oArgs);
        }
        catch (UniversalClientRemoteException e)
        {
            throw e;
        }
        catch (InvocationTargetException e)
        {
            log("Universal Client endpoint " + sUCEndpoint + " failed", e.getCause());
            throw new UniversalClientRemoteException(String.valueOf(e.getCause().getMessage()));
        }
        catch (Exception e)
        {
            log("Universal Client endpoint " + sUCEndpoint + " failed", e);
            throw new UniversalClientRemoteException(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /** The method of nortera://&lt;class&gt;/&lt;name&gt; whose @ServiceEndpoint is that name. */
    static Method findEndpoint(String sUCEndpoint) throws ClassNotFoundException
    {
        String sPath = sUCEndpoint.substring(SCHEME.length());
        int iSlash = sPath.lastIndexOf('/');
        if (iSlash < 1)
        {
            throw new UniversalClientRemoteException("Not a service endpoint: " + sUCEndpoint);
        }
        Class<?> oService = Class.forName(sPath.substring(0, iSlash), true, Thread.currentThread().getContextClassLoader());
        for (Method oMethod : oService.getMethods())
        {
            ServiceEndpoint oEndpoint = oMethod.getAnnotation(ServiceEndpoint.class);
            if (oEndpoint != null && oEndpoint.name().equals(sPath.substring(iSlash + 1)))
            {
                return oMethod;
            }
        }
        throw new UniversalClientRemoteException("No endpoint " + sPath.substring(iSlash + 1) + " in " + oService.getName());
    }

    /**
     * The call's arguments from the payload: none for no payload, one per index of a wrapped
     * Object[] (the one list that holds a value there, or null), else the single payload; JSON
     * is read as the parameter's type (arParamTypes null: as the class it names).
     */
    static Object[] arguments(GenericDataWrapper oWrapper, Class<?>[] arParamTypes)
    {
        if (oWrapper == null)
        {
            return new Object[0];
        }
        if (oWrapper._pseudoObjectAr)
        {
            int iLen = oWrapper._serAr == null ? 0 : oWrapper._serAr.size();
            Object[] oArgs = new Object[iLen];
            for (int i = 0; i < iLen; i++)
            {
                JSONTypeWrapper oJson = oWrapper._jsonAr.get(i);
                oArgs[i] = oJson != null ? fromJson(oJson.getValue(), type(arParamTypes, i))
                        : first(oWrapper._isserAr, oWrapper._isserArAr, oWrapper._serAr, oWrapper._serArAr,
                                oWrapper._serArArAr, i);
            }
            return oArgs;
        }
        if (oWrapper._Json != null)
        {
            return new Object[] { fromJson(oWrapper._Json, type(arParamTypes, 0)) };
        }
        return new Object[] { GenericDataUtil.getPayload(oWrapper) };
    }

    private static Class<?> type(Class<?>[] arParamTypes, int i)
    {
        return arParamTypes == null || i >= arParamTypes.length ? null : arParamTypes[i];
    }

    private static Object first(List<?> oL1, List<?> oL2, List<?> oL3, List<?> oL4, List<?> oL5, int i)
    {
        for (List<?> oList : new List<?>[] { oL1, oL2, oL3, oL4, oL5 })
        {
            if (oList.get(i) != null)
            {
                return oList.get(i);
            }
        }
        return null;
    }

    /** Reads a JSON value; only the parameter's own type (with its boxed form) may come from it. */
    private static Object fromJson(String sJson, Class<?> oType)
    {
        XStream oXStream = new XStream(new JettisonMappedXmlDriver());
        if (oType != null)
        {
            oXStream.allowTypeHierarchy(oType.isPrimitive() ? box(oType) : oType);
        }
        return oXStream.fromXML(sJson);
    }

    private static Class<?> box(Class<?> oPrimitive)
    {
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(oPrimitive, 1), 0).getClass();
    }
}
