/*
 * Converts outgoing values into a GenericDataWrapper and reads POJO payloads back out of one.
 * createGenericDataWrapper picks one wrapper slot by runtime type. An Object[] goes to
 * uncoilObjectArray, which spreads its elements across six parallel lists and flags the wrapper.
 * getPayload reads back only the five single-value slots, in a fixed order, so it never returns
 * JSON strings or the per-element lists. Unsupported types raise the unchecked
 * UniversalClientRemoteException.
 */
package org.nortera.services.client.rpc;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Helper class used to generically package pojo, POJO[], JSON payloads in a
 * POJO wrapper. 
 * 
 */
public final class GenericDataUtil
{
    private GenericDataUtil() {}
    
    /**
     * Extracts the payload of a GenericDataWrapper (subject to whatever can be cast as an Object)
     * 
     * @param oWrapper - Wrapper containing the data of interest
     * @return Payload - cast as an Object
     */

    public static Object getPayload(GenericDataWrapper oWrapper)
    {
        if (oWrapper==null)
        {
            return null;
        }
        
        Object oPayload = null;
        // The first non-null slot wins, in the order _Pojo, _PojoAr, _PojoSerial, _PojoSerialAr,
        // _PojoSerialArAr. A wrapper holding only _Json or the pseudo-object lists yields null
        // here, as an empty wrapper does.
        if (oWrapper._Pojo!=null)
        {
            oPayload = oWrapper._Pojo;
        }
        else if (oWrapper._PojoAr!=null)
        {
            oPayload = oWrapper._PojoAr;
        }
        else if (oWrapper._PojoSerial!=null)
        {
            oPayload = oWrapper._PojoSerial;
        }
        else if (oWrapper._PojoSerialAr!=null)
        {
            oPayload = oWrapper._PojoSerialAr;
        }
        else if (oWrapper._PojoSerialArAr!=null)
        {
            oPayload = oWrapper._PojoSerialArAr;
        }
        
        return oPayload;
    }
    
    
   
    /**
     * Creates a POJO wrapper for POJO, POJO[] , JSONObject or PseudoObject[] or null data
     * 
     * @param oData - data to wrap
     * @return POJO wrapper, or null for null data
     */

    public static GenericDataWrapper createGenericDataWrapper(Object oData)
    {
        // A null input gives a null wrapper rather than an empty one, and the proxy forwards that
        // null to the service unchanged.
        if (oData==null)
        {
            return null;
        }
        
        
        GenericDataWrapper oGenericDataWrapper = new GenericDataWrapper();
        // Branch order matters because arrays are themselves Serializable, so an Object[],
        // Serializable[][] or Serializable[] would be caught by a broader branch if tested later.
        // For example, a String[][] must meet the Serializable[][] test before Serializable[], or
        // it would be stored as a flat Serializable[] of row arrays.
        if (oData instanceof IsSerializable)
        {
            oGenericDataWrapper._Pojo = (IsSerializable)oData;
        }
        else if (oData instanceof IsSerializable[])
        {
            oGenericDataWrapper._PojoAr = (IsSerializable[])oData;
        }
        else if (oData.getClass().getName().equals("[Ljava.lang.Object;"))
        {
            // Only an array whose runtime class is exactly Object[] reaches here. A typed array
            // such as String[] matches the Serializable[] branch instead and is stored whole.
            uncoilObjectArray(oData, oGenericDataWrapper); // Could throw UniversalClientRemoteException
        }
        else if (oData instanceof JSONObject)
        {
            // JSON travels as its string form in _Json, a slot that getPayload does not read back.
            oGenericDataWrapper._Json = ((JSONObject)oData).toString();
        }
        else if (oData instanceof Serializable[][])
        {
            oGenericDataWrapper._PojoSerialArAr = (Serializable[][])oData;
        }
        else if (oData instanceof Serializable[])
        {
            oGenericDataWrapper._PojoSerialAr = (Serializable[])oData;
        }
        else if (oData instanceof Serializable)
        {
            oGenericDataWrapper._PojoSerial = (Serializable)oData;
        }
        else
        {
            // Anything that is neither IsSerializable, JSON nor Serializable ends here. Because
            // the exception is unchecked, it surfaces from the calling send or dispatch before any
            // request is made.
            throw new UniversalClientRemoteException("NorteRa Error: Not able to serialize object - " + (oData.getClass())
                                                                                                           .getName());
        }
        
        return oGenericDataWrapper;
    }
    
    /**
     * Controlling routine to correctly parse the input Object[]
     * @param oData - the Object[] to parse
     * @param oGenericDataWrapper - wrapper receiving the elements
     * @throws UniversalClientRemoteException
     */

    private static void uncoilObjectArray(Object oData, GenericDataWrapper oGenericDataWrapper)
                                   throws UniversalClientRemoteException

    {
        Object[] oAr = (Object[])oData;
        
        /* Cycle through the array - capturing all the data */
        

        int iLen = oAr.length;
        // The lists are created only for a non-empty array. For length 0 they stay null, yet
        // _pseudoObjectAr is still set below.
        if (iLen>0)
        {
            oGenericDataWrapper._jsonAr = new ArrayList<JSONTypeWrapper>(iLen);
            oGenericDataWrapper._isserAr = new ArrayList<IsSerializable>(iLen);
            oGenericDataWrapper._isserArAr = new ArrayList<IsSerializable[]>(iLen);
            oGenericDataWrapper._serAr = new ArrayList<Serializable>(iLen);
            oGenericDataWrapper._serArAr = new ArrayList<Serializable[]>(iLen);
            oGenericDataWrapper._serArArAr = new ArrayList<Serializable[][]>(iLen);
        }
        
        /* Each element goes into the list matching its type; the other lists get null at that index */

        Object oRecord = null;
        // Every list gets exactly one entry per element, keeping all six index-aligned with the
        // input. For {jsonObj, "abc", null}, _jsonAr becomes [wrapper, null, null], _serAr becomes
        // [null, "abc", null], and the other four become [null, null, null].
        for (int i = 0; i<iLen; i++)
        {
            oRecord = oAr[i];
            if (oRecord==null)
            {
                oGenericDataWrapper._jsonAr.add(null);
                oGenericDataWrapper._isserAr.add(null);
                oGenericDataWrapper._isserArAr.add(null);
                oGenericDataWrapper._serAr.add(null);
                oGenericDataWrapper._serArAr.add(null);
                oGenericDataWrapper._serArArAr.add(null);
            }
            else if (oRecord instanceof JSONObject)
            {
                // JSON is tested before the other types and is stored as a JSONTypeWrapper around
                // its string. This marks the entry as JSON rather than letting it pass as a plain
                // String.
                JSONObject oObj = (JSONObject)oRecord;
                JSONTypeWrapper oWrapper = new JSONTypeWrapper(oObj.toString());
                oGenericDataWrapper._jsonAr.add(oWrapper);
                oGenericDataWrapper._isserAr.add(null);
                oGenericDataWrapper._isserArAr.add(null);
                oGenericDataWrapper._serAr.add(null);
                oGenericDataWrapper._serArAr.add(null);
                oGenericDataWrapper._serArArAr.add(null);
            }
            else if (oRecord instanceof IsSerializable)
            {
                oGenericDataWrapper._jsonAr.add(null);
                oGenericDataWrapper._isserAr.add((IsSerializable)oRecord);
                oGenericDataWrapper._isserArAr.add(null);
                oGenericDataWrapper._serAr.add(null);
                oGenericDataWrapper._serArAr.add(null);
                oGenericDataWrapper._serArArAr.add(null);
            }
            else if (oRecord instanceof IsSerializable[])
            {
                oGenericDataWrapper._jsonAr.add(null);
                oGenericDataWrapper._isserAr.add(null);
                oGenericDataWrapper._isserArAr.add((IsSerializable[])oRecord);
                oGenericDataWrapper._serAr.add(null);
                oGenericDataWrapper._serArAr.add(null);
                oGenericDataWrapper._serArArAr.add(null);
            }
            else if (oRecord instanceof Serializable[][])
            {
                // As in createGenericDataWrapper, the two-dimensional test comes before the
                // one-dimensional and scalar ones. A nested Object[] element matches none of the
                // array tests and lands in _serAr as a Serializable.
                oGenericDataWrapper._jsonAr.add(null);
                oGenericDataWrapper._isserAr.add(null);
                oGenericDataWrapper._isserArAr.add(null);
                oGenericDataWrapper._serAr.add(null);
                oGenericDataWrapper._serArAr.add(null);
                oGenericDataWrapper._serArArAr.add((Serializable[][])oRecord);
            }
            else if (oRecord instanceof Serializable[])
            {
                oGenericDataWrapper._jsonAr.add(null);
                oGenericDataWrapper._isserAr.add(null);
                oGenericDataWrapper._isserArAr.add(null);
                oGenericDataWrapper._serAr.add(null);
                oGenericDataWrapper._serArAr.add((Serializable[])oRecord);
                oGenericDataWrapper._serArArAr.add(null);
            }
            else if (oRecord instanceof Serializable)
            {
                oGenericDataWrapper._jsonAr.add(null);
                oGenericDataWrapper._isserAr.add(null);
                oGenericDataWrapper._isserArAr.add(null);
                oGenericDataWrapper._serAr.add((Serializable)oRecord);
                oGenericDataWrapper._serArAr.add(null);
                oGenericDataWrapper._serArArAr.add(null);
            }
            else
            {
                // One unsupported element aborts the whole conversion. The partly filled wrapper
                // is discarded because the exception propagates out of createGenericDataWrapper.
                throw new UniversalClientRemoteException("NorteRa Error: Not able to serialize object in Object[] - " +
                                                         (oRecord.getClass())
                                                         .getName());
            }
        }
        // The flag is set only after every element converted, and it marks that the per-element
        // lists, not the single-value slots, carry the data.
        oGenericDataWrapper._pseudoObjectAr = true;
    }

}
