// Stand-in for the issue-tracker host, which can't be had here: its projects, issues and
// attachments, kept in memory, with each attachment's file at
// <attachment dir>/<project key>/<issue key>/<attachment id>; and the host services that the
// plug-in takes.
package standin.host;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.BulkAttachmentOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.collect.CollectionEnclosedIterable;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.ofbiz.core.entity.GenericValue;

public class Host implements AttachmentPathManager, IssueManager, BulkAttachmentOperations
{
    private final File attachmentDirectory;
    private final Map<String, ProjectRecord> projects = new LinkedHashMap<String, ProjectRecord>();
    private final Map<Long, IssueRecord> issues = new LinkedHashMap<Long, IssueRecord>();
    private final Map<Long, GenericValue> attachments = new LinkedHashMap<Long, GenericValue>();
    private final Set<String> flags = new HashSet<String>();
    /**
     * One counter numbers projects, issues and attachments alike from 10000, where the host keeps
     * a separate id sequence for each kind of row.
     */
    private long nextId = 10000;

    public Host(File attachmentDirectory)
    {
        this.attachmentDirectory = attachmentDirectory;
    }

    @Override
    public String getAttachmentPath()
    {
        return attachmentDirectory.getAbsolutePath();
    }

    @Override
    public synchronized MutableIssue getIssueObject(Long id)
    {
        return issues.get(id);
    }

    @Override
    public synchronized EnclosedIterable<Attachment> getAllAttachments()
    {
        List<Attachment> all = new ArrayList<Attachment>();
        for (GenericValue attachment : attachments.values())
        {
            all.add(new Attachment(this, attachment));
        }
        return CollectionEnclosedIterable.from(all);
    }

    /**
     * Answers the new project's id, or null when the key is taken.
     */
    public synchronized Long addProject(String key)
    {
        if (projects.containsKey(key))
        {
            return null;
        }
        ProjectRecord project = new ProjectRecord(nextId++, key);
        projects.put(key, project);
        return project.id;
    }

    /**
     * Deletes the project with its issues, their attachments and their files; false when there is
     * no such project.
     */
    public synchronized boolean deleteProject(String key) throws IOException
    {
        ProjectRecord project = projects.remove(key);
        if (project == null)
        {
            return false;
        }
        Iterator<IssueRecord> all = issues.values().iterator();
        while (all.hasNext())
        {
            IssueRecord issue = all.next();
            if (issue.project == project)
            {
                all.remove();
                attachments.values().removeAll(attachmentsOf(issue.id));
            }
        }
        FileUtils.deleteDirectory(new File(attachmentDirectory, key));
        return true;
    }

    /**
     * Answers the new issue's key, or null when there is no such project.
     */
    public synchronized String createIssue(long projectId, String summary)
    {
        for (ProjectRecord project : projects.values())
        {
            if (project.id == projectId)
            {
                IssueRecord issue = new IssueRecord(nextId++, project.key + "-" + ++project.issueCount, project);
                issues.put(issue.id, issue);
                return issue.key;
            }
        }
        return null;
    }

    public synchronized IssueRecord issue(String key)
    {
        for (IssueRecord issue : issues.values())
        {
            if (issue.key.equals(key))
            {
                return issue;
            }
        }
        return null;
    }

    /**
     * The attachment rows of an issue, oldest first.
     */
    public synchronized List<GenericValue> attachmentsOf(Long issueId)
    {
        List<GenericValue> found = new ArrayList<GenericValue>();
        for (GenericValue attachment : attachments.values())
        {
            if (attachment.getLong("issue").equals(issueId))
            {
                found.add(attachment);
            }
        }
        return found;
    }

    /**
     * Stores the content as the issue's new attachment and answers its id.
     */
    public long addAttachment(IssueRecord issue, String filename, InputStream content) throws IOException
    {
        long id;
        synchronized (this)
        {
            id = nextId++;
        }
        File file = file(issue, id);
        file.getParentFile().mkdirs();
        Files.copy(content, file.toPath());
        synchronized (this)
        {
            // The row holds only id, issue and filename; the host's attachment rows also carry
            // size, MIME type, author and creation time, which read as null here.
            attachments.put(id, new GenericValue(ImmutableMap.of("id", id, "issue", issue.id, "filename", filename)));
        }
        return id;
    }

    public synchronized GenericValue attachment(long id)
    {
        return attachments.get(id);
    }

    /**
     * The file that holds an attachment's content in the file-system store.
     */
    public synchronized File file(GenericValue attachment)
    {
        return file(issues.get(attachment.getLong("issue")), attachment.getLong("id"));
    }

    public synchronized void setFlag(String name, boolean enabled)
    {
        if (enabled)
        {
            flags.add(name);
        }
        else
        {
            flags.remove(name);
        }
    }

    public synchronized boolean isFlagSet(String name)
    {
        return flags.contains(name);
    }

    private File file(IssueRecord issue, long attachmentId)
    {
        return new File(new File(new File(attachmentDirectory, issue.project.key), issue.key), String.valueOf(attachmentId));
    }

    private static class ProjectRecord implements Project
    {
        private final long id;
        private final String key;
        private int issueCount;

        ProjectRecord(long id, String key)
        {
            this.id = id;
            this.key = key;
        }

        @Override
        public String getOriginalKey()
        {
            return key;
        }
    }

    public static class IssueRecord implements MutableIssue
    {
        private final Long id;
        private final String key;
        private final ProjectRecord project;

        IssueRecord(Long id, String key, ProjectRecord project)
        {
            this.id = id;
            this.key = key;
            this.project = project;
        }

        @Override
        public Long getId()
        {
            return id;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public Project getProjectObject()
        {
            return project;
        }
    }
}
