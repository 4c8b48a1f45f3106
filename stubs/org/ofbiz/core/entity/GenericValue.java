// Stand-in for the host's entity engine (org.ofbiz.core.entity), which is not available here:
// only the members that this project calls.
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * One database row: its fields by name.
 */
public class GenericValue
{
    private final Map<String, Object> fields;

    public GenericValue(Map<String, ?> fields)
    {
        this.fields = new HashMap<String, Object>(fields);
    }

    public Long getLong(String name)
    {
        return (Long) fields.get(name);
    }

    public String getString(String name)
    {
        return (String) fields.get(name);
    }
}
