// Stand-in for the host's test kit (com.atlassian.jira.testkit.client), which can't be had here:
// only the members that this project calls, as calls to the host stand-in's endpoints.
package com.atlassian.jira.testkit.client;

import standin.client.Http;

public class Backdoor
{
    private final String standInUrl;

    public Backdoor(JIRAEnvironmentData environmentData)
    {
        // No credentials go with these calls, whereas the test kit's Backdoor signs in to the host
        // as an administrator.
        this.standInUrl = Http.standInUrl(environmentData.getBaseUrl().toString());
    }

    public Projects project()
    {
        return new Projects();
    }

    public Issues issues()
    {
        return new Issues();
    }

    public DarkFeatures darkFeatures()
    {
        return new DarkFeatures();
    }

    public class Projects
    {
        public long addProject(String name, String key, String lead)
        {
            return Long.parseLong(Http.postForm(standInUrl + "project", "name", name, "key", key, "lead", lead));
        }

        /**
         * Throws when there is no such project.
         */
        public void deleteProject(String key)
        {
            Http.call("DELETE", standInUrl + "project/" + key, null, null);
        }
    }

    public class Issues
    {
        public CreatedIssue createIssue(long projectId, String summary)
        {
            return new CreatedIssue(Http.postForm(standInUrl + "issue", "projectId", String.valueOf(projectId), "summary", summary));
        }
    }

    public static class CreatedIssue
    {
        private final String key;

        CreatedIssue(String key)
        {
            this.key = key;
        }

        public String key()
        {
            return key;
        }
    }

    public class DarkFeatures
    {
        public void enableForSite(String name)
        {
            Http.call("PUT", standInUrl + "flag/" + name, null, null);
        }

        public void disableForSite(String name)
        {
            Http.call("DELETE", standInUrl + "flag/" + name, null, null);
        }

        public boolean isGlobalEnabled(String name)
        {
            return Boolean.parseBoolean(new String(Http.call("GET", standInUrl + "flag/" + name, null, null)));
        }
    }
}
