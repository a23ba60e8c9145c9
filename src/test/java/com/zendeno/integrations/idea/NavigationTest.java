/*
 * Drives the plugin end to end against mocked IDE objects built from Outer.java. Each navigate
 * call opens a fresh project, starts the plugin and registers session 1. It then returns the
 * handler's result followed by the file and 1-based line the editor was asked to open. Expected
 * lines follow Outer.java's layout, so editing that file shifts these assertions.
 */
package com.zendeno.integrations.idea;

import com.intellij.openapi.project.Project;
import com.intellij.psi.*;
import com.intellij.psi.util.PsiTreeUtil;
import com.zendeno.integrations.protocol.NavigationRequest;
import idea.IdeaHost;
import org.junit.Test;

import static org.junit.Assert.*;

public class NavigationTest {
    static final String SOURCE = "src/test/resources/Outer.java";
    /**
     * Prefix of a successful result; each assertion appends the expected line number.
     */
    static final String OPENED = "true " + SOURCE + ":";

    String navigate(int id, String className, String method, String... types) throws Exception {
        Project project = IdeaHost.open(SOURCE);
        IdeaIntegration plugin = IdeaHost.start();
        plugin.getSessions().addSession(1, project);
        return plugin.getNavigationHandler().navigateTo(new NavigationRequest(id, "com.acme", className, method, types)) + " " + IdeaHost.opened(project);
    }

    @Test
    public void opensClassMethodAndNestedClass() throws Exception {
        assertEquals(OPENED + 5, navigate(1, "Outer", null));
        assertEquals(OPENED + 16, navigate(1, "Outer", "draw", "(int[])"));
        assertEquals(OPENED + 19, navigate(1, "Outer", "draw", "java.util.List"));
        assertEquals(OPENED + 24, navigate(1, "Outer$Inner", ""));
    }

    @Test
    public void unknownSessionOrClassAnswersFalseAndUnmatchedMethodOpensClass() throws Exception {
        // Id 2 was never registered, so no session is found.
        assertEquals("false nothing opened", navigate(2, "Outer", null));
        assertEquals("false nothing opened", navigate(1, "Missing", null));
        assertEquals(OPENED + 5, navigate(1, "Outer", "draw", "long"));
    }

    @Test
    public void collectsOnlyAnonymousClassesWrittenDirectlyInTheClass() throws Exception {
        PsiClass outer = PsiManager.getInstance(IdeaHost.open(SOURCE)).findClass("com.acme.Outer", null);
        PsiElement first = outer.getFirstChild();
        // Outer's first two inner classes are the Runnable and the Object written in draw; the
        // Thread inside the Runnable must be excluded.
        assertArrayEquals(new PsiElement[]{first, first.getNextSibling()}, PsiTreeUtil.collectElements(outer, new ElementCollector(outer)));
    }
}
