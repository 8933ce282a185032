package dranovel.jobserver.util;

import java.util.LinkedHashMap;

/**
 * Values by key, kept in the order they were added: adding under a key already held replaces its
 * value and moves it to the end, so removeFirst takes the value added longest ago.
 */
public class KeyValueLinkedList<K, V>
{
    private final LinkedHashMap<K, V> _oMap = new LinkedHashMap<K, V>();

    public synchronized V get(K oKey)
    {
        return _oMap.get(oKey);
    }

    public synchronized void add(K oKey, V oValue)
    {
        _oMap.remove(oKey);
        _oMap.put(oKey, oValue);
    }

    public synchronized int size()
    {
        return _oMap.size();
    }

    /**
     * Removes and returns the oldest value; null when the list is empty.
     */
    public synchronized V removeFirst()
    {
        if (_oMap.isEmpty())
            return null;
        K oKey = _oMap.keySet().iterator().next();
        return _oMap.remove(oKey);
    }
}
