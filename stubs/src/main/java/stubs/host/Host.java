// Stand-in for the Confluence host program: loads every plugin whose atlassian-plugin.xml is on
// the classpath, creates its components with Spring and serves its modules on 127.0.0.1.
package stubs.host;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.spring.container.ContainerManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Providers;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private final HostContent content = new HostContent();
    private final HostServices services = new HostServices();
    private final HostRenderer renderer = new HostRenderer();
    private final HostUsers users;
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final List<AnnotationConfigApplicationContext> pluginContexts = new ArrayList<>();
    private final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);

    /**
     * Settings, as system properties: host.port (8090), host.admin.password (admin),
     * host.user.password (user).
     */
    public static void main(String[] args) throws Exception {
        Host host = new Host(Integer.getInteger("host.port", 8090), System.getProperty("host.admin.password", "admin"),
                System.getProperty("host.user.password", "user"));
        host.start();
        log.info("Host serves on http://127.0.0.1:{}", host.getPort());
        host.server.join();
    }

    public Host(int port, String adminPassword, String userPassword) throws IOException, ClassNotFoundException {
        users = new HostUsers(adminPassword, userPassword);
        hostContext.registerBean("contentEntityManager", HostContent.class, () -> content);
        hostContext.registerBean("hostServices", HostServices.class, () -> services);
        hostContext.registerBean("userAccessor", HostUsers.class, () -> users);
        hostContext.registerBean("xhtmlContent", HostRenderer.class, () -> renderer);
        hostContext.refresh();
        for (String name : hostContext.getBeanDefinitionNames()) {
            ContainerManager.registerComponent(name, hostContext.getBean(name));
        }

        handler.addFilter(new FilterHolder(new RequestFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Every atlassian-plugin.xml found through the context class loader is loaded as a plugin,
        // so the plugins and the host all share one class path, unlike Confluence, which installs
        // each plugin as its own OSGi bundle with its own class loader.
        for (URL descriptor : Collections.list(Thread.currentThread().getContextClassLoader().getResources("atlassian-plugin.xml"))) {
            loadPlugin(descriptor);
        }
        handler.addServlet(new ServletHolder(new ServletContainer(restConfig().register(new HostResource(content, services, users, renderer)))), "/host/*");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                var attachment = content.findAttachmentForDownloadPath(request.getRequestURI());
                if (attachment.isEmpty()) {
                    response.sendError(404);
                    return;
                }
                response.setContentType(attachment.get().getMediaType());
                response.getOutputStream().write(content.getData(attachment.get()));
            }
        }), "/download/attachments/*");
        server.setHandler(handler);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
        pluginContexts.forEach(AnnotationConfigApplicationContext::close);
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public HostUsers getUsers() {
        return users;
    }

    private void loadPlugin(URL url) throws IOException, ClassNotFoundException {
        Document descriptor;
        try (InputStream in = url.openStream()) {
            descriptor = Jsoup.parse(in, "UTF-8", "", Parser.xmlParser());
        }
        log.info("Loading plugin {}", descriptor.selectFirst("atlassian-plugin").attr("key"));
        AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext();
        plugin.setParent(hostContext);
        plugin.scan(basePackage(descriptor));
        plugin.refresh();
        pluginContexts.add(plugin);
        AutowireCapableBeanFactory factory = plugin.getAutowireCapableBeanFactory();

        for (Element macro : descriptor.select("xhtml-macro")) {
            renderer.addMacro(macro.attr("name"), (Macro) factory.createBean(Class.forName(macro.attr("class"))));
        }
        for (Element rest : descriptor.select("rest")) {
            ResourceConfig config = restConfig();
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (Element restPackage : rest.select("package")) {
                for (var resource : scanner.findCandidateComponents(restPackage.text().trim())) {
                    config.register(factory.createBean(Class.forName(resource.getBeanClassName())));
                }
            }
            handler.addServlet(new ServletHolder(new ServletContainer(config)), "/rest" + rest.attr("path") + "/" + rest.attr("version") + "/*");
        }
        for (Element filter : descriptor.select("servlet-filter")) {
            FilterHolder holder = new FilterHolder((Filter) factory.createBean(Class.forName(filter.attr("class"))));
            for (Element pattern : filter.select("url-pattern")) {
                handler.addFilter(holder, pattern.text().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element xworkPackage : descriptor.select("xwork > package")) {
            for (Element action : xworkPackage.select("action")) {
                Map<String, String> results = new HashMap<>();
                action.select("result").forEach(result -> results.put(result.attr("name"), result.text().trim()));
                handler.addServlet(new ServletHolder(new ActionServlet(factory, Class.forName(action.attr("class")), results)),
                        xworkPackage.attr("namespace") + "/" + action.attr("name") + ".action");
            }
        }
    }

    /**
     * The longest package that holds every class and rest package the descriptor names: the
     * plugin's components are scanned for there.
     */
    private static String basePackage(Document descriptor) {
        List<String> packages = new ArrayList<>();
        descriptor.select("[class]").forEach(element -> packages.add(element.attr("class").replaceAll("\\.[^.]*$", "")));
        descriptor.select("rest package").forEach(element -> packages.add(element.text().trim()));
        String base = packages.get(0);
        for (String candidate : packages) {
            while (!(candidate + ".").startsWith(base + ".")) {
                base = base.substring(0, Math.max(base.lastIndexOf('.'), 0));
            }
        }
        return base;
    }

    private static ResourceConfig restConfig() {
        return new ResourceConfig(JacksonFeature.class, MultiPartFeature.class, SiteAccessFilter.class, FilePartReader.class);
    }

    /**
     * Signs the caller in by HTTP Basic and makes the request the current one.
     */
    private class RequestFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            String authorization = request.getHeader("Authorization");
            ConfluenceUser user = null;
            if (authorization != null && authorization.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                user = users.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : "");
                if (user == null) {
                    ((HttpServletResponse) servletResponse).sendError(401);
                    return;
                }
            }
            AuthenticatedUserThreadLocal.set(user);
            ServletContextThreadLocal.setRequest(request);
            try {
                chain.doFilter(servletRequest, servletResponse);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
                ServletContextThreadLocal.setRequest(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * As the host's REST does: a resource method without @AnonymousSiteAccess answers 401 to an
     * anonymous caller.
     */
    public static class SiteAccessFilter implements ContainerRequestFilter {
        @Context
        private ResourceInfo resourceInfo;

        @Override
        public void filter(ContainerRequestContext request) {
            if (AuthenticatedUserThreadLocal.get() == null && !resourceInfo.getResourceMethod().isAnnotationPresent(AnonymousSiteAccess.class)
                    && !resourceInfo.getResourceClass().isAnnotationPresent(AnonymousSiteAccess.class)) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }
    }

    /**
     * Gives a @MultipartFormParam("name") FilePart parameter that part of a multipart/form-data
     * body.
     */
    public static class FilePartReader implements MessageBodyReader<FilePart> {
        @Context
        private Providers providers;

        @Override
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return type == FilePart.class;
        }

        @Override
        public FilePart readFrom(Class<FilePart> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                 MultivaluedMap<String, String> headers, InputStream body) throws IOException {
            FormDataMultiPart multiPart = providers.getMessageBodyReader(FormDataMultiPart.class, FormDataMultiPart.class, annotations, mediaType)
                    .readFrom(FormDataMultiPart.class, FormDataMultiPart.class, annotations, mediaType, headers, body);
            String name = Arrays.stream(annotations).filter(MultipartFormParam.class::isInstance).map(a -> ((MultipartFormParam) a).value()).findFirst().orElse(null);
            FormDataBodyPart part = multiPart.getField(name);
            return part == null ? null : () -> part.getEntityAs(InputStream.class);
        }
    }

    /**
     * Runs an xwork action and renders the view mapped to its result.
     */
    private static class ActionServlet extends HttpServlet {
        private final AutowireCapableBeanFactory factory;
        private final Class<?> actionClass;
        private final Map<String, String> results;

        ActionServlet(AutowireCapableBeanFactory factory, Class<?> actionClass, Map<String, String> results) {
            this.factory = factory;
            this.actionClass = actionClass;
            this.results = results;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // A fresh action is created for each request and execute is called without request
            // parameters being set on it, unlike xwork in Confluence, whose interceptors bind
            // request parameters to the action's setters before execute runs.
            Object action = factory.createBean(actionClass);
            String result;
            try {
                result = (String) actionClass.getMethod("execute").invoke(action);
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
            Map<String, Object> context = MacroUtils.defaultVelocityContext();
            context.put("action", action);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(VelocityUtils.getRenderedTemplate(results.get(result), context));
        }
    }
}
