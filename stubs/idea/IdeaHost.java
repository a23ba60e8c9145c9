// Stand-in for the IntelliJ IDEA host, which can't run here: Mockito mocks of the Open API's Application,
// Project and PSI, whose classes javac reads from Java sources. It loads the plugin from its plugin.xml.
package idea;

import com.intellij.openapi.application.*;
import com.intellij.openapi.components.*;
import com.intellij.openapi.fileEditor.*;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.*;
import com.sun.source.tree.*;
import com.sun.source.util.*;
import com.zendeno.integrations.idea.IdeaIntegration;
import com.zendeno.integrations.protocol.NavigationRequest;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import javax.lang.model.element.*;
import javax.lang.model.type.*;
import javax.tools.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.mockito.invocation.Invocation;

import static org.mockito.Mockito.*;

public class IdeaHost extends ApplicationManager {
    static {
        Application application = host(Application.class);
        when(application.runReadAction(any(Computable.class))).thenAnswer(i -> i.<Computable<?>>getArgument(0).compute());
        // Runs the task at once on the calling thread, unlike IntelliJ, whose invokeLater queues
        // it to run later on the event dispatch thread.
        doAnswer(i -> { i.<Runnable>getArgument(0).run(); return null; }).when(application).invokeLater(any(Runnable.class));
        ourApplication = application;
    }

    static <T extends ComponentManager> T host(Class<T> type) {
        Map<Class<?>, Object> components = new HashMap<>();
        T host = mock(type, RETURNS_DEEP_STUBS);
        when(host.getComponent(any(Class.class))).thenAnswer(i -> components.computeIfAbsent(i.getArgument(0), c -> mock(c, RETURNS_DEEP_STUBS)));
        return host;
    }

    public static IdeaIntegration start() throws Exception {
        String name = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(IdeaHost.class.getResourceAsStream("/META-INF/plugin.xml"))
                .getElementsByTagName("implementation-class").item(0).getTextContent();
        ApplicationComponent component = (ApplicationComponent) Class.forName(name).newInstance();
        component.initComponent();
        return (IdeaIntegration) component;
    }

    public static Project open(String... paths) throws IOException {
        Project project = host(Project.class);
        Map<String, PsiClass> classes = new HashMap<>();
        Map<PsiClass, List<PsiClass>> inner = new HashMap<>();
        Map<PsiClass, List<PsiMethod>> methods = new HashMap<>();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
        JavacTask task = (JavacTask) javac.getTask(null, files, null, Arrays.asList("-proc:none", "-cp", System.getProperty("java.class.path")), null, files.getJavaFileObjects(paths));
        Trees trees = Trees.instance(task);
        Iterable<? extends CompilationUnitTree> units = task.parse();
        task.analyze();
        new TreePathScanner<Void, PsiClass>() {
            int start(Tree tree) {
                return (int) trees.getSourcePositions().getStartPosition(getCurrentPath().getCompilationUnit(), tree);
            }

            @Override
            public Void visitClass(ClassTree tree, PsiClass parent) {
                boolean anonymous = tree.getSimpleName().length()==0;
                PsiClass psiClass = anonymous ? mock(PsiAnonymousClass.class, RETURNS_DEEP_STUBS) : mock(PsiClass.class, RETURNS_DEEP_STUBS);
                String name = anonymous ? null : ((TypeElement) trees.getElement(getCurrentPath())).getQualifiedName().toString();
                List<PsiClass> siblings = inner.computeIfAbsent(parent, p -> new ArrayList<>());
                List<PsiClass> children = inner.computeIfAbsent(psiClass, p -> new ArrayList<>());
                List<PsiMethod> own = methods.computeIfAbsent(psiClass, p -> new ArrayList<>());
                siblings.add(psiClass);
                classes.put(name, psiClass);
                when(psiClass.getName()).thenReturn(tree.getSimpleName().toString());
                when(psiClass.getQualifiedName()).thenReturn(name);
                // Offset is where javac's tree for the declaration starts, modifiers included,
                // while IntelliJ's PsiClass and PsiMethod give the offset of the name identifier.
                when(psiClass.getTextOffset()).thenReturn(start(tree));
                when(psiClass.getContainingFile().getVirtualFile().getPath()).thenReturn(getCurrentPath().getCompilationUnit().getSourceFile().getName());
                when(psiClass.getContainingFile().getVirtualFile().isValid()).thenReturn(true);
                when(psiClass.getNavigationElement()).thenReturn(psiClass);
                when(psiClass.getParent()).thenReturn(parent);
                when(psiClass.getFirstChild()).thenAnswer(i -> children.isEmpty() ? null : children.get(0));
                when(psiClass.getNextSibling()).thenAnswer(i -> {
                    int next = siblings.indexOf(psiClass) + 1;
                    return next<siblings.size() ? siblings.get(next) : null;
                });
                // The checkBases flag is ignored and only this class's own methods are searched,
                // whereas IntelliJ also searches supertypes when it is true.
                when(psiClass.findMethodsByName(anyString(), anyBoolean())).thenAnswer(i ->
                        own.stream().filter(m -> m.getName().equals(i.getArgument(0))).toArray(PsiMethod[]::new));
                when(psiClass.findInnerClassByName(anyString(), anyBoolean())).thenAnswer(i ->
                        children.stream().filter(c -> c.getName().equals(i.getArgument(0))).findFirst().orElse(null));
                return super.visitClass(tree, psiClass);
            }

            @Override
            public Void visitMethod(MethodTree tree, PsiClass parent) {
                PsiMethod method = mock(PsiMethod.class, RETURNS_DEEP_STUBS);
                when(method.getName()).thenReturn(tree.getName().toString());
                when(method.getTextOffset()).thenReturn(start(tree));
                PsiType[] types = ((ExecutableElement) trees.getElement(getCurrentPath())).getParameters().stream()
                        .map(p -> type(task, p.asType())).toArray(PsiType[]::new);
                when(method.getSignature(any()).getParameterTypes()).thenReturn(types);
                methods.get(parent).add(method);
                return super.visitMethod(tree, parent);
            }
        }.scan(units, null);
        // The search scope argument is ignored, so every parsed class is found, while IntelliJ
        // limits the lookup to the given scope.
        when(project.getComponent(PsiManager.class).findClass(anyString(), any())).thenAnswer(i -> classes.get(i.<String>getArgument(0)));
        return project;
    }

    static PsiType type(JavacTask task, TypeMirror type) {
        if(type instanceof ArrayType) {
            return new PsiArrayType(type(task, ((ArrayType) type).getComponentType()));
        }
        for(PsiType primitive : new PsiType[]{PsiType.BOOLEAN, PsiType.BYTE, PsiType.CHAR, PsiType.DOUBLE, PsiType.FLOAT, PsiType.INT, PsiType.LONG, PsiType.SHORT}) {
            if(primitive.equalsToText(type.toString())) {
                return primitive;
            }
        }
        PsiClassType classType = mock(PsiClassType.class, RETURNS_DEEP_STUBS);
        when(classType.equalsToText(type.toString())).thenReturn(true);
        PsiClass psiClass = mock(PsiClass.class);
        when(psiClass.getQualifiedName()).thenReturn(task.getTypes().erasure(type).toString());
        when(classType.resolveGenerics().getElement()).thenReturn(psiClass);
        return classType;
    }

    public static String opened(Project project) throws IOException {
        String where = "nothing opened";
        for(Invocation invocation : mockingDetails(project.getComponent(FileEditorManager.class)).getInvocations()) {
            OpenFileDescriptor descriptor = invocation.getArgument(0);
            String path = descriptor.getFile().getPath();
            where = path + ":" + new String(Files.readAllBytes(Paths.get(path))).substring(0, descriptor.getOffset()).split("\n", -1).length;
        }
        return where;
    }

    public static void main(String[] args) throws Exception {
        int n = 0;
        while(args[n].endsWith(".java")) {
            n++;
        }
        Project project = open(Arrays.copyOf(args, n));
        IdeaIntegration plugin = start();
        plugin.getSessions().addSession(1, project);
        int dot = args[n].lastIndexOf('.');
        System.out.println(plugin.getNavigationHandler().navigateTo(new NavigationRequest(1, args[n].substring(0, Math.max(dot, 0)), args[n].substring(dot + 1),
                n + 1<args.length ? args[n + 1] : null, Arrays.copyOfRange(args, Math.min(n + 2, args.length), args.length))) + " " + opened(project));
    }
}
