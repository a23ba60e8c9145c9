/*
 * Holds the IDE project that one profiling request belongs to.
 */
package com.zendeno.integrations.idea;

import com.intellij.openapi.project.Project;

class ProfilingSession {
    private final Project project;

    ProfilingSession(Project project) {
        this.project = project;
    }

    Project getProject() {
        return project;
    }
}
