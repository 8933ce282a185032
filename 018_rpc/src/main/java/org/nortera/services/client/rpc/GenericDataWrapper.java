/*
 * Serializable carrier for one outgoing or returned value, filled by GenericDataUtil. Either one
 * single-value slot or _Json is set, or _pseudoObjectAr is true and the six lists hold an Object[]
 * element by element.
 */
package org.nortera.services.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wrapper data for all to facilitate the generic calls
 * 
 */
public final class GenericDataWrapper implements IsSerializable
{
    public IsSerializable _Pojo = null;
    public IsSerializable[] _PojoAr = null;
    public Serializable _PojoSerial = null;
    public Serializable[] _PojoSerialAr = null;
    public Serializable[][] _PojoSerialArAr = null;
    public boolean _pseudoObjectAr = false;
    public ArrayList<Serializable> _serAr = null;
    public ArrayList<Serializable[]> _serArAr = null;
    public ArrayList<Serializable[][]> _serArArAr = null;
    public ArrayList<IsSerializable> _isserAr = null;
    public ArrayList<IsSerializable[]> _isserArAr = null;
    public ArrayList<JSONTypeWrapper> _jsonAr = null;
    public String _Json = null;
    
    public GenericDataWrapper() {}
}
