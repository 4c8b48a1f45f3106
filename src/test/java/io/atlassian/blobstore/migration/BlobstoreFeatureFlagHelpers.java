/*
 * Switches the attachment storage mode of a test Jira instance by toggling site dark features
 * through the test-kit backdoor. setMode turns off all four mode flags, then turns on the
 * requested one. getMode reads the flags back, and withMode combines the two. withMode runs a
 * callable under a chosen mode and afterwards restores the mode that was active before it started.
 */
package io.atlassian.blobstore.migration;

import com.atlassian.jira.testkit.client.Backdoor;

import java.util.concurrent.Callable;

public class BlobstoreFeatureFlagHelpers
{
    public enum Mode
    {
        FS_ONLY("com.atlassian.jira.FS_ATTACHMENTS_ONLY"),
        FS_PRIMARY("com.atlassian.jira.FS_ATTACHMENTS_PRIMARY"),
        REMOTE_ONLY("com.atlassian.jira.REMOTE_ATTACHMENTS_ONLY"),
        REMOTE_PRIMARY("com.atlassian.jira.REMOTE_ATTACHMENTS_PRIMARY");

        private final String value;

        Mode(String v)
        {
            this.value = v;
        }

        public String value()
        {
            return value;
        }
    }

    /**
     * Disabling every flag first means that, of these four, only the requested flag is left
     * enabled by this call.
     */
    public static void setMode(Backdoor backdoor, Mode mode)
    {
        for (Mode m : Mode.values())
        {
            backdoor.darkFeatures().disableForSite(m.value());
        }
        backdoor.darkFeatures().enableForSite(mode.value);
    }

    /**
     * Flags are checked in declaration order, so if several are on, the earliest wins; if none is
     * on, FS_ONLY is reported.
     */
    public static Mode getMode(Backdoor backdoor)
    {
        for (Mode m : Mode.values())
        {
            if (backdoor.darkFeatures().isGlobalEnabled(m.value()))
            {
                return m;
            }
        }
        return Mode.FS_ONLY;
    }

    /**
     * The current mode is captured before switching, and the finally block restores it even when
     * the callable throws.
     */
    public static void withMode(Backdoor backdoor, Mode mode, Callable<Void> run) throws Exception {
        Mode currentMode = getMode(backdoor);
        try {
            setMode(backdoor, mode);
            run.call();
        }
        finally {
            setMode(backdoor, currentMode);
        }
    }
}
