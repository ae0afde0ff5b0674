/*
 * Holds one static synchronized map common to all instances, and a per-instance Long set and
 * object list; the constructor takes a BaseApplication without storing or reading it.
 */
package com.mileno.B2BLib.ebook0010.manager;

import com.mileno.B2BLib.ebook0010.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppStateHolder {
    private static Map<String, Object> holder = Collections.synchronizedMap(new HashMap<String, Object>());

    private Set<Long> downloadBookSet = new HashSet<Long>();

    private List<Object> listeners = new ArrayList<Object>();

    public AppStateHolder(BaseApplication base) {
    }
}
