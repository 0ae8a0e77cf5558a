/*
 * Holds a label and value pair tied to an AppItem target, all set once in the constructor and read
 * through getters, along with a public selected flag that callers may change.
 */
package ru.talvovan.app_288000059642.adapters;

import ru.talvovan.app_288000059642.appinfo.AppInfo.AppItem;

public class ServerEntry
{
    private AppItem target;
    private String label;
    private String value;
    public boolean selected;
    
    public ServerEntry(AppItem _target, String _label, String _value)
    {
        target = _target;
        label = _label;
        value = _value;
    }
    
    public AppItem getTarget()   { return target; }
    public String  getLabel()     { return label;  }
    public String  getValue()    { return value;  }    
}
