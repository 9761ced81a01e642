// Stand-in for Confluence's small host services: Bandana, plugin settings, transactions,
// long-running tasks, events, the web app's context path and the plugin licence.
package stubs.host;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.user.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bandana values are held per context key, settings and tasks live in maps in memory, and events
 * reach listeners in the calling thread.
 */
public class HostServices implements BandanaManager, PluginSettingsFactory, TransactionTemplate, LongRunningTaskManager,
        EventPublisher, BootstrapManager, PluginLicenseManager {
    private static final Logger log = LoggerFactory.getLogger(HostServices.class);
    private final Map<String, Map<String, Object>> bandana = new ConcurrentHashMap<>();
    private final Map<String, Object> globalSettings = new ConcurrentHashMap<>();
    private final Map<String, ConfluenceAbstractLongRunningTask> tasks = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    private Map<String, Object> bandanaContext(BandanaContext context) {
        return bandana.computeIfAbsent(((ConfluenceBandanaContext) context).getContextKey(), key -> new ConcurrentHashMap<>());
    }

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        bandanaContext(context).put(key, value);
    }

    @Override
    public Object getValue(BandanaContext context, String key) {
        return key == null ? null : bandanaContext(context).get(key);
    }

    @Override
    public void removeValue(BandanaContext context, String key) {
        bandanaContext(context).remove(key);
    }

    @Override
    public Iterable<String> getKeys(BandanaContext context) {
        return new ArrayList<>(bandanaContext(context).keySet());
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return globalSettings.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                // Any object is stored here, while SAL's plugin settings accept only strings,
                // string lists, string maps and Properties.
                return value == null ? globalSettings.remove(key) : globalSettings.put(key, value);
            }
        };
    }

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        // The callback runs directly, with no transaction around it, so nothing it did is rolled
        // back when it throws.
        return action.doInTransaction();
    }

    @Override
    public LongRunningTaskId startLongRunningTask(User user, ConfluenceAbstractLongRunningTask task) {
        // The user argument is not used; each task gets a random id and a new thread of its own
        // rather than a managed pool.
        String id = UUID.randomUUID().toString();
        tasks.put(id, task);
        new Thread(task, task.getName()).start();
        return new LongRunningTaskId(id);
    }

    public ConfluenceAbstractLongRunningTask getTask(String id) {
        return tasks.get(id);
    }

    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        log.error("Listener " + method + " failed", e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public String getWebAppContextPath() {
        // Always the empty string, whatever context path Confluence itself is deployed under.
        return "";
    }

    /**
     * The stand-in has no licence to give: every licence check finds none.
     */
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
