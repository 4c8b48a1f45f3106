// Stand-in for the issue-tracker host, which can't be had here: the program that loads the plug-in,
// hands it the host's services, and serves its REST resource over HTTP, beside the host endpoints
// of HostResource.
package standin.host;

import com.atlassian.event.api.EventPublisher;
import com.google.common.io.Files;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.atlassian.blobstore.migration.AttachmentConsumerFactory;
import io.atlassian.blobstore.migration.AttachmentProducer;
import io.atlassian.blobstore.migration.MigrationManager;
import io.atlassian.blobstore.migration.rest.MigrationResource;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executors;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

import standin.blobstore.DirectoryBlobStore;

/**
 * Settings, as system properties: host.baseUrl (default http://localhost:2990/jira),
 * host.attachmentDir and host.blobDir (default: fresh temporary directories).
 */
public class HostStandIn
{
    public static final String DEFAULT_BASE_URL = "http://localhost:2990/jira";

    public static void main(String[] args) throws Exception
    {
        String baseUrl = System.getProperty("host.baseUrl", DEFAULT_BASE_URL).replaceAll("/+$", "");
        File attachmentDirectory = directory("host.attachmentDir");
        File blobDirectory = directory("host.blobDir");

        Host host = new Host(attachmentDirectory);
        DirectoryBlobStore blobStore = new DirectoryBlobStore(blobDirectory);
        // This publisher only prints each event to standard output and delivers it to no listener,
        // unlike the host's real event publisher, which dispatches each published event to the
        // listeners registered with it.
        EventPublisher eventPublisher = new EventPublisher()
        {
            @Override
            public void publish(Object event)
            {
                System.out.println("Event: " + event);
            }
        };
        AttachmentProducer producer = new AttachmentProducer(host, host, host, eventPublisher);
        MigrationManager manager = new MigrationManager(producer, new AttachmentConsumerFactory(blobStore), eventPublisher);

        HttpServer server = HttpServerFactory.create(baseUrl + "/rest/blobstore/migration/1.0/", config(new MigrationResource(manager)));
        server.createContext(URI.create(baseUrl).getPath() + "/", ContainerFactory.createContainer(HttpHandler.class, config(new HostResource(host, blobStore))));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Host stand-in up at " + baseUrl);
        System.out.println("Attachments: " + attachmentDirectory);
        System.out.println("Blob store: " + blobDirectory);
    }

    private static ResourceConfig config(Object resource)
    {
        ResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(resource);
        config.getSingletons().add(new JacksonJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        return config;
    }

    private static File directory(String setting)
    {
        String path = System.getProperty(setting);
        File directory = path == null ? Files.createTempDir() : new File(path);
        directory.mkdirs();
        return directory.getAbsoluteFile();
    }
}
