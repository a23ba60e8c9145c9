/*
 * Synchronized registry from profiling request id to session; adding an id again replaces its
 * session, and an unregistered id finds null.
 */
package com.zendeno.integrations.idea;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public class ProfilingSessions {
    private final Map<Integer, ProfilingSession> sessions = new HashMap<Integer, ProfilingSession>();

    public synchronized void addSession(int profilingRequestId, Project project) {
        sessions.put(profilingRequestId, new ProfilingSession(project));
    }

    synchronized ProfilingSession findSession(int profilingRequestId) {
        return sessions.get(profilingRequestId);
    }
}
