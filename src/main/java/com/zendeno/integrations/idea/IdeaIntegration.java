/*
 * Application component that owns one session registry and a navigation resolver built on that
 * same registry, and hands out the resolver as the navigation handler.
 */
package com.zendeno.integrations.idea;

import com.intellij.openapi.components.ApplicationComponent;
import com.zendeno.integrations.protocol.NavigationHandler;

import org.jetbrains.annotations.Nullable;

public class IdeaIntegration implements ApplicationComponent {
    private final ProfilingSessions sessions = new ProfilingSessions();
    private final NavigationResolver resolver = new NavigationResolver(sessions);

    @Override
    public String getComponentName() {
        return "IdeaIntegration";
    }

    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {
    }

    public ProfilingSessions getSessions() {
        return sessions;
    }

    /**
     * Returns null whenever the resolver reports itself disabled, so callers must check before
     * navigating.
     */
    public @Nullable NavigationHandler getNavigationHandler() {
        if(resolver.isEnabled()) {
            return resolver;
        }
        return null;
    }
}
