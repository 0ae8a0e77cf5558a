/*
 * Keeps sets of Element keys in concurrent maps whose values are always 0, so only presence
 * matters. KeyRegistry adds, removes, tests and copies keys, and can take out an arbitrary key.
 * KeyTracker also keeps a lastKey that first() returns; first() falls back to an arbitrary
 * registered key, and lastKey is forgotten when that key is unregistered.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.HashSet;

import ru.talvovan.app_288000059642.catalog.Element;

public class KeyRegistry {

    ConcurrentHashMap<Element, Integer> registry = new ConcurrentHashMap<>();

    /**
     * Returns null when the key is new and 0 when it was already present. A null key makes the
     * ConcurrentHashMap throw NullPointerException.
     */
    public Integer register(Element key){
        return registry.put(key, 0);
    }

    public void clear(){
        registry.clear();
    }

    public boolean contains(Element key){
        if(key == null) return false;
        return registry.containsKey(key);
    }

    public HashSet<Element> snapshot(){
        HashSet<Element> result = new HashSet<>();
        synchronized(registry) {
            result.addAll(registry.keySet());
        }
        return result;
    }

    public Integer unregister(Element key){
        if(key == null) return null;
        return registry.remove(key);
    }

    public int size(){
        return registry.size();
    }

    /**
     * Unregisters one key, whichever the map yields first, and returns it; null when empty.
     */
    public Element removeOne(){
        for(Element key : registry.keySet()){
            // The result of remove tells whether this call took the key out, so two threads
            // looping at once never return the same key. If the map empties meanwhile, the method
            // returns null.
            if(registry.remove(key) != null) return key;
        }
        return null;
    }

    public static class KeyTracker {

        protected Element lastKey = null;
        public boolean trackLast = false;
        ConcurrentHashMap<Element, Integer> registry = new ConcurrentHashMap<>();

        public Integer register(Element key){
            Integer result = registry.put(key, 0);
            // Если это самый первый запрос запомним его ключ
            if(result == null && trackLast && registry.size() == 1){
                lastKey = key;
            }
            return result;
        }

        public Integer registerAndSetLast(Element key, boolean setLast){
            if(setLast) lastKey = key;
            return register(key);
        }

        public boolean contains(Element key){
            if(key == null) return false;
            return registry.containsKey(key);
        }

        public HashSet<Element> snapshot(){
            HashSet<Element> result = new HashSet<>();
            synchronized(registry) {
                result.addAll(registry.keySet());
            }
            return result;
        }

        /**
         * Returns null on an empty map. Otherwise it returns lastKey, picking and caching an
         * arbitrary registered key when none is set.
         */
        public Element first(){
            if(size() == 0) return null;
            if(lastKey == null) {
                HashSet<Element> keys = snapshot();
                if(keys.isEmpty()) return null;
                lastKey = keys.iterator().next();
            }
            return lastKey;
        }

        public Element getLastKey(){
            return lastKey;
        }

        public Integer unregister(Element key){
            if(key == null) return null;
            // Clearing lastKey here makes first() pick another key instead of returning a removed
            // one.
            if(key.equals(lastKey)) lastKey = null;
            return registry.remove(key);
        }

        public int size(){
            return registry.size();
        }

    }
}
