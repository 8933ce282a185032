/*
 * Keeps a hash map and a separate insertion-ordered list. addToEnd appends a value to the list
 * only, leaving the map untouched.
 */
package dranovel.jobserver.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OrderedHashMap<K, V> {
    private Map<K, V> _oMap = new HashMap<K,V>();
    private List _oList = new LinkedList();
    
    public void addToEnd(V val) {
        _oList.add(val);
    }
}
