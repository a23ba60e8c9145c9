/*
 * Accepts an element only when it is an anonymous class whose nearest enclosing class is the given
 * one, so an anonymous class written inside another anonymous class is refused.
 */
package com.zendeno.integrations.idea;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiElementFilter;
import com.intellij.psi.util.PsiTreeUtil;

class ElementCollector implements PsiElementFilter {
    private final PsiClass psiClass;

    ElementCollector(PsiClass psiClass) {
        this.psiClass = psiClass;
    }

    @Override
    public boolean isAccepted(PsiElement element) {
        return element instanceof PsiAnonymousClass && PsiTreeUtil.getParentOfType(element, PsiClass.class)==psiClass;
    }
}
