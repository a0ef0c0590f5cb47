/*
 * Stand-in for JBoss Seam 2: org.jboss.seam.Component, the component registry and bijection.
 *
 * The components are the classes under com.alvavia that carry @Name (found by scanning the class path, directories
 * and jars, on the first lookup), plus the built-in identity, credentials, facesMessages and the managed persistence
 * context em (an EntityManager of the SeamManagedEntityManagerFactory the Spring context made). These four are
 * created on lookup even without create=true, as in Seam.
 *
 * getInstance hands out the instance itself (no proxies, no interceptors), so bijection happens when an instance is
 * handed out:
 * - a new instance is stored in the context of its scope (@Scope, or EVENT), injected, and its @Create method runs;
 *   an instance found in a context is injected again. Injection sets the @Logger fields still null and each @In field
 *   from the context variable of the field's name (or value; EL values "#{...}" are not evaluated and leave the field
 *   alone), creating it when create=true; a required @In without a value throws.
 * - @Out: an instance with @Out fields that was handed out on this thread is remembered in the event context, and
 *   its @Out fields are outjected (into the @Out scope, else the component's scope; null removes the variable) at
 *   the start of every later getInstance on the thread and when the thread's contexts end. This is what the REST
 *   login relies on: getInstance("authenticator", EVENT) hands out AuthenticatorAction, authenticate() sets its
 *   field currentuser, and the next getInstance("currentuser") first outjects it into the session context and then
 *   finds it there.
 * - @Factory methods produce a context variable when a lookup with create finds none; the value is stored in the
 *   factory's scope (else the owning component's).
 * Events.raiseEvent calls the @Observer methods (callObservers).
 */
package org.jboss.seam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.ioc.spring.SeamManagedEntityManagerFactory;
import org.jboss.seam.log.Logging;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.security.Identity;

public class Component {

    private static final Logger LOG = Logger.getLogger(Component.class);

    /** the package the registry scans for @Name classes */
    private static final String SCAN_ROOT = "com/alvavia/";
    private static final String NAME_DESCRIPTOR = "L" + Name.class.getName().replace('.', '/') + ";";
    /** event-context variable: the instances with @Out fields handed out on this thread */
    private static final String PENDING_OUTJECTION = "org.jboss.seam.pendingOutjection";

    private static Map<String, Component> components;
    /** factory name -> the component declaring the @Factory method */
    private static Map<String, Component> factories;

    private final String name;
    private final Class<?> beanClass;
    private final ScopeType scope;
    private final boolean autoCreate;
    private final List<Field> inFields = new ArrayList<Field>();
    private final List<Field> outFields = new ArrayList<Field>();
    private final List<Field> loggerFields = new ArrayList<Field>();
    private final List<Method> createMethods = new ArrayList<Method>();
    private final List<Method> destroyMethods = new ArrayList<Method>();
    private final List<Method> factoryMethods = new ArrayList<Method>();
    private final List<Method> observerMethods = new ArrayList<Method>();

    private Component(Class<?> beanClass, boolean autoCreate) {
        this(beanClass.getAnnotation(Name.class).value(), beanClass,
                beanClass.isAnnotationPresent(Scope.class) ? beanClass.getAnnotation(Scope.class).value() : ScopeType.EVENT,
                autoCreate);
    }

    private Component(String name, Class<?> beanClass, ScopeType scope, boolean autoCreate) {
        this.name = name;
        this.beanClass = beanClass;
        this.scope = scope;
        this.autoCreate = autoCreate;
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                addIfAnnotated(field, In.class, inFields);
                addIfAnnotated(field, Out.class, outFields);
                addIfAnnotated(field, org.jboss.seam.annotations.Logger.class, loggerFields);
            }
            for (Method method : c.getDeclaredMethods()) {
                addIfAnnotated(method, Create.class, createMethods);
                addIfAnnotated(method, Destroy.class, destroyMethods);
                addIfAnnotated(method, Factory.class, factoryMethods);
                addIfAnnotated(method, Observer.class, observerMethods);
            }
        }
    }

    private static <T extends AccessibleObject> void addIfAnnotated(T member, Class<? extends Annotation> annotation,
            List<T> list) {
        if (member.isAnnotationPresent(annotation)) {
            member.setAccessible(true);
            list.add(member);
        }
    }

    public String getName() {
        return name;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public ScopeType getScope() {
        return scope;
    }

    public static Component forName(String name) {
        return registry().get(name);
    }

    public static Collection<Component> getComponents() {
        return registry().values();
    }

    public static Object getInstance(String name) {
        return getInstance(name, true);
    }

    public static Object getInstance(String name, boolean create) {
        outjectPending();
        return handOut(name, create, Contexts.lookupInStatefulContexts(name));
    }

    /** looks only in the given scope; a new instance still goes to the component's own scope */
    public static Object getInstance(String name, ScopeType scope) {
        outjectPending();
        return handOut(name, true, scope.getContext().get(name));
    }

    public static Object getInstance(Class<?> clazz) {
        return getInstance(componentName(clazz), true);
    }

    public static Object getInstance(Class<?> clazz, boolean create) {
        return getInstance(componentName(clazz), create);
    }

    public static Object getInstance(Class<?> clazz, ScopeType scope) {
        return getInstance(componentName(clazz), scope);
    }

    /** outjects the @Out fields of the instances handed out on this thread (see the header) */
    @SuppressWarnings("unchecked")
    public static void outjectPending() {
        Context event = Contexts.getEventContext();
        Map<Object, Component> pending = event == null ? null : (Map<Object, Component>) event.get(PENDING_OUTJECTION);
        if (pending != null) {
            for (Map.Entry<Object, Component> entry : new ArrayList<Map.Entry<Object, Component>>(pending.entrySet())) {
                entry.getValue().outject(entry.getKey());
            }
        }
    }

    /** ends a context variable: runs the @Destroy methods of a component, closes a managed EntityManager */
    public static void destroy(Object value) {
        if (value instanceof EntityManager) {
            if (((EntityManager) value).isOpen()) {
                ((EntityManager) value).close();
            }
            return;
        }
        Component component = forName(Seam.getComponentName(value.getClass()));
        if (component != null && component.beanClass == value.getClass()) {
            for (Method method : component.destroyMethods) {
                invoke(method, value);
            }
        }
    }

    /** calls this component's @Observer methods of the event type, creating the component unless create=false */
    public void callObservers(String type, Object[] params) {
        for (Method method : observerMethods) {
            Observer observer = method.getAnnotation(Observer.class);
            if (Arrays.asList(observer.value()).contains(type)) {
                Object instance = getInstance(name, observer.create());
                if (instance != null) {
                    invoke(method, instance, params);
                }
            }
        }
    }

    private static String componentName(Class<?> clazz) {
        String name = Seam.getComponentName(clazz);
        if (name == null) {
            throw new IllegalArgumentException("Not a Seam component: " + clazz.getName());
        }
        return name;
    }

    private static Object handOut(String name, boolean create, Object result) {
        Component component = forName(name);
        if (result == null) {
            if (create || component != null && component.autoCreate) {
                result = fromFactory(name);
                if (result == null && component != null) {
                    result = component.newInstance();
                }
            }
        } else if (component != null && component.beanClass.isInstance(result)) {
            component.inject(result);
            component.remember(result);
        }
        return result;
    }

    private static Object fromFactory(String name) {
        registry();
        Component owner = factories.get(name);
        if (owner == null) {
            return null;
        }
        for (Method method : owner.factoryMethods) {
            Factory factory = method.getAnnotation(Factory.class);
            if (factory.value().equals(name)) {
                Object value = invoke(method, getInstance(owner.name, true));
                (factory.scope() == ScopeType.UNSPECIFIED ? owner.scope : factory.scope()).getContext().set(name, value);
                return value;
            }
        }
        return null;
    }

    private Object newInstance() {
        Object instance = instantiate();
        scope.getContext().set(name, instance);
        inject(instance);
        for (Method method : createMethods) {
            invoke(method, instance);
        }
        remember(instance);
        return instance;
    }

    protected Object instantiate() {
        try {
            Constructor<?> constructor = beanClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot instantiate component " + name, e);
        }
    }

    private void inject(Object instance) {
        try {
            for (Field field : loggerFields) {
                if (field.get(instance) == null) {
                    field.set(instance, Logging.getLog(field.getDeclaringClass()));
                }
            }
            for (Field field : inFields) {
                In in = field.getAnnotation(In.class);
                String variable = in.value().length() == 0 ? field.getName() : in.value();
                if (variable.startsWith("#{")) {
                    continue;
                }
                Object value = getInstance(variable, in.create());
                if (value == null && in.required()) {
                    throw new IllegalStateException("@In attribute requires non-null value: " + name + "." + field.getName());
                }
                field.set(instance, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void outject(Object instance) {
        try {
            for (Field field : outFields) {
                Out out = field.getAnnotation(Out.class);
                Object value = field.get(instance);
                if (value == null && out.required()) {
                    throw new IllegalStateException("@Out attribute requires non-null value: " + name + "." + field.getName());
                }
                (out.scope() == ScopeType.UNSPECIFIED ? scope : out.scope()).getContext().set(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void remember(Object instance) {
        if (outFields.isEmpty()) {
            return;
        }
        Context event = ScopeType.EVENT.getContext();
        Map<Object, Component> pending = (Map<Object, Component>) event.get(PENDING_OUTJECTION);
        if (pending == null) {
            pending = new IdentityHashMap<Object, Component>();
            event.set(PENDING_OUTJECTION, pending);
        }
        pending.put(instance, this);
    }

    private static Object invoke(Method method, Object target, Object... params) {
        try {
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new RuntimeException(cause);
    }

    private static synchronized Map<String, Component> registry() {
        if (components == null) {
            Map<String, Component> found = new HashMap<String, Component>();
            for (Class<?> builtIn : new Class<?>[] {Identity.class, Credentials.class, FacesMessages.class}) {
                Component component = new Component(builtIn, true);
                found.put(component.name, component);
            }
            found.put("em", new Component("em", EntityManager.class, ScopeType.CONVERSATION, true) {
                @Override
                protected Object instantiate() {
                    return SeamManagedEntityManagerFactory.createManagedEntityManager();
                }
            });
            try {
                scan(Component.class.getClassLoader(), found);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan the class path for Seam components", e);
            }
            Map<String, Component> foundFactories = new HashMap<String, Component>();
            for (Component component : found.values()) {
                for (Method method : component.factoryMethods) {
                    foundFactories.put(method.getAnnotation(Factory.class).value(), component);
                }
            }
            factories = foundFactories;
            components = found;
        }
        return components;
    }

    private static void scan(ClassLoader loader, Map<String, Component> found) throws IOException {
        Enumeration<URL> roots = loader.getResources(SCAN_ROOT);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                try {
                    scanDirectory(loader, new File(root.toURI()), SCAN_ROOT, found);
                } catch (URISyntaxException e) {
                    throw new IOException(e.getMessage());
                }
            } else if ("jar".equals(root.getProtocol())) {
                URLConnection connection = root.openConnection();
                connection.setUseCaches(false);
                JarFile jar = ((JarURLConnection) connection).getJarFile();
                try {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().startsWith(SCAN_ROOT) && entry.getName().endsWith(".class")) {
                            InputStream in = jar.getInputStream(entry);
                            try {
                                consider(loader, entry.getName(), in, found);
                            } finally {
                                in.close();
                            }
                        }
                    }
                } finally {
                    jar.close();
                }
            }
        }
    }

    private static void scanDirectory(ClassLoader loader, File dir, String path, Map<String, Component> found)
            throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanDirectory(loader, file, path + file.getName() + "/", found);
            } else if (file.getName().endsWith(".class")) {
                InputStream in = new FileInputStream(file);
                try {
                    consider(loader, path + file.getName(), in, found);
                } finally {
                    in.close();
                }
            }
        }
    }

    /** registers the class when its bytes mention @Name and it carries it */
    private static void consider(ClassLoader loader, String resource, InputStream in, Map<String, Component> found)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        if (bytes.toString("ISO-8859-1").indexOf(NAME_DESCRIPTOR) < 0) {
            return;
        }
        String className = resource.substring(0, resource.length() - ".class".length()).replace('/', '.');
        try {
            Class<?> clazz = Class.forName(className, false, loader);
            if (clazz.isAnnotationPresent(Name.class)) {
                Component component = new Component(clazz, false);
                found.put(component.name, component);
            }
        } catch (ClassNotFoundException e) {
            LOG.warn("Skipping Seam component class " + className, e);
        } catch (LinkageError e) {
            LOG.warn("Skipping Seam component class " + className, e);
        }
    }
}
