/*
 * Resolves a profiler navigation request (package, class, method name and parameter type texts) to
 * a source location and opens it in the editor of the project tied to the request's profiling
 * session. navigateTo looks up the session, and navigateInEditor builds an OpenFileDescriptor
 * under a read action through createDescriptor. createDescriptor chains the class lookup
 * (findClassByName, findNestedClass, findClassByIndex) and the method lookup (findMethod,
 * matchParameterType). Navigation itself is queued with invokeLater, so navigateTo returns before
 * the editor moves.
 */
package com.zendeno.integrations.idea;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.PsiTreeUtil;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;

import org.jetbrains.annotations.Nullable;

class NavigationResolver implements NavigationHandler {
    private final ProfilingSessions sessions;
    /**
     * Set once by the static block below; used only as the pattern handed to String.split when
     * findClassByName breaks a binary class name into segments.
     */
    private static final String classNameSeparator;

    static {
        String value = "";
        char[] chars = value.toCharArray();
        int len=chars.length;
        char c;
        for (int i=0;len>i; i++) {
            switch (i%5) {
                case 0: c = '2'; break;
                case 1: c = 'b'; break;
                case 2: c = '8'; break;
                case 3: c = '}'; break;
                default: c = '\u001b'; break;
            }
            chars[i] = (char) (chars[i] ^ c);
        }

        classNameSeparator = (new String(chars)).intern();
    }

    NavigationResolver(ProfilingSessions sessions) {
        this.sessions = sessions;
    }

    boolean isEnabled() {
        return true;
    }

    @Override
    public boolean navigateTo(NavigationRequest navigationRequest) {
        // Requests are tied to a project only through the session registered under this id; an
        // unknown id yields false with no side effects.
        int requestId = navigationRequest.getProfilingRequestId();
        
        ProfilingSession session = sessions.findSession(requestId);
        if(session!=null) {
            return navigateInEditor(session.getProject(), navigationRequest);
        }

        return false;
    }

    private boolean navigateInEditor(final Project project, final NavigationRequest request) {
        final Application application = ApplicationManager.getApplication();

        // PSI lookups need read access, so the descriptor is built inside runReadAction. The
        // actual navigation is deferred to the event queue below.
        final OpenFileDescriptor descriptor = application.runReadAction(new Computable<OpenFileDescriptor>() {
            @Override
            public OpenFileDescriptor compute() {
                return createDescriptor(project, request);
            }
        });
        if(descriptor!=null) {
            application.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The project may be closed between scheduling and running, so navigation is
                    // skipped for a disposed project.
                    if(!project.isDisposed()) {
                        descriptor.navigate(true);
                    }
                }
            });
        }

        // True means a target was found and navigation was queued, not that the editor has already
        // moved.
        return descriptor!=null;
    }

    private @Nullable OpenFileDescriptor createDescriptor(Project project, NavigationRequest request) {
        String packageName = request.getPackageName();
        String className = request.getClassName();

        String fullClassName = className;
        // An empty package means the class name is used alone; otherwise "com.a" and "Foo" give
        // "com.a.Foo".
        if(packageName.length()>0) {
            fullClassName = packageName+'.'+className;
        }
        PsiClass psiClass = findClassByName(project, fullClassName);

        if(psiClass!=null) {
            // The navigation element lets a class found in compiled code be swapped for its source
            // counterpart when one exists, so the descriptor points into a readable file.
            psiClass = (PsiClass)psiClass.getNavigationElement();
            PsiFile psiFile = psiClass.getContainingFile();

            VirtualFile virtualFile = psiFile.getVirtualFile();
            if(virtualFile!=null) {
                PsiMethod method = findMethod(psiClass, request.getMethodName(), request.getParameterTypes());

                int offset;
                // Without a matching method, the caret goes to the class declaration instead.
                if(method==null) {
                    offset = psiClass.getTextOffset();
                } else {
                    offset = method.getTextOffset();
                }
                return new OpenFileDescriptor(project, virtualFile, offset);
            }
        }

        return null;
    }

    private PsiClass findClassByName(Project project, String fullClassName) {
        PsiManager psiManager = PsiManager.getInstance(project);
        
        // First attempt treats every '$' as a nesting dot, so "a.Outer$Inner" is looked up as
        // "a.Outer.Inner".
        PsiClass psiClass = psiManager.findClass(fullClassName.replace('$', '.'), GlobalSearchScope.allScope(project));
        if(psiClass==null) {
            if(fullClassName.indexOf('$')>=0) {
                String[] names = fullClassName.split(classNameSeparator);

                // Fallback walks the segments from the top-level class; if that walk fails, the
                // top-level class itself is still returned.
                psiClass = psiManager.findClass(names[0], GlobalSearchScope.allScope(project));
                if(psiClass!=null) {
                    PsiClass nestedClass = findNestedClass(psiClass, names);
                    if (nestedClass != null) {
                        psiClass = nestedClass;
                    }
                }
            }
        }

        return psiClass;
    }

    private @Nullable PsiClass findNestedClass(PsiClass psiClass, String[] names) {
        for(int i=1;psiClass!=null && i<names.length;i++) {
            String name = names[i];
            // Name segments search only classes declared directly in the current class, because
            // the false flag skips inherited ones.
            if(Character.isJavaIdentifierStart(name.charAt(0))) {
                psiClass = psiClass.findInnerClassByName(name, false);
            }
            // Numeric segments are treated as 1-based positions, so "Outer$1" asks
            // findClassByIndex for index 0. A segment that starts with neither a letter nor a
            // digit leaves the current class unchanged.
            if(Character.isDigit(name.charAt(0))) {
                psiClass = findClassByIndex(psiClass, Integer.parseInt(name)-1);
            }
        }

        return psiClass;
    }

    private @Nullable PsiClass findClassByIndex(PsiClass psiClass, int index) {
        ElementCollector collector = new ElementCollector(psiClass);
        PsiElement[] innerClasses = PsiTreeUtil.collectElements(psiClass, collector);
        // An index outside the collected elements, including the -1 from a "0" segment, gives
        // null, and the walk in findNestedClass stops.
        if(index>=0 && index<innerClasses.length) {
            return (PsiClass) innerClasses[index];
        } else {
            return null;
        }
    }


    private @Nullable PsiMethod findMethod(PsiClass psiClass, String methodName, String[] parameterTypes) {
        if(methodName!=null && methodName.length()>0) {
            int parameterCount = parameterTypes.length;
            if(parameterCount>0) {
                // Parameter texts may carry the signature's parentheses; stripping them edits the
                // given array in place. For example, ["(int", "java.lang.String)"] becomes ["int",
                // "java.lang.String"], and a single "(int)" becomes "int".
                if(parameterTypes[0].startsWith("(")) {
                    parameterTypes[0] = parameterTypes[0].substring(1);
                }
                if(parameterTypes[parameterCount - 1].endsWith(")")) {
                    parameterTypes[parameterCount - 1] = parameterTypes[parameterCount - 1].substring(0, parameterTypes[parameterCount - 1].length() - 1);
                }
            }

            // Only methods declared in this class are searched, and the first one whose parameter
            // count and types all match wins.
            PsiMethod[] methods = psiClass.findMethodsByName(methodName, false);
            for (PsiMethod method : methods) {
                // The empty substitutor compares declared parameter types without substituting any
                // type arguments.
                MethodSignature signature = method.getSignature(PsiSubstitutor.EMPTY);
                PsiType[] parameters = signature.getParameterTypes();
                if (parameters.length == parameterCount) {
                    if (matchParameterTypes(parameters, parameterTypes)) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    private boolean matchParameterTypes(PsiType[] parameters, String[] parameterTypes) {
        for(int i=0;i<parameters.length;i++) {
            if(!matchParameterType(parameters[i], parameterTypes[i])) {
                return false;
            }
        }

        return true;
    }

    private boolean matchParameterType(PsiType parameter, String typeName) {
        // Exact text match is tried first; the fallback compares only qualified class names, so
        // generic arguments are ignored.
        boolean match = parameter.equalsToText(typeName);
        if(!match) {
            PsiType currentType = parameter;
            String currentTypeName = typeName;

            boolean isClassType = true;
            while(currentType instanceof PsiArrayType) {
                // Each array dimension drops two characters from the text, so "java.util.List[]"
                // against List<String>[] is reduced to "java.util.List" against List<String>. Text
                // too short for another dimension means no match.
                if(currentTypeName.length()>2) {
                    currentType = ((PsiArrayType) currentType).getComponentType();
                    currentTypeName = currentTypeName.substring(0, currentTypeName.length() - 2);
                } else {
                    isClassType = false;
                    break;
                }
            }

            // Primitive or unresolved component types leave match false.
            if(isClassType && currentType instanceof PsiClassType) {
                PsiClassType psiClassType = (PsiClassType) currentType;
                PsiClassType.ClassResolveResult resolveResult = psiClassType.resolveGenerics();
                PsiElement psiClass = resolveResult.getElement();
                if (psiClass instanceof PsiClass) {
                    String qualifiedName = ((PsiClass) psiClass).getQualifiedName();
                    match = qualifiedName != null && qualifiedName.equals(currentTypeName);
                }
            }
        }

        return match;
    }
}
