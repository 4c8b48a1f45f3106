package io.atlassian.blobstore.migration;

import java.io.File;

/**
 * One attachment to migrate: the key of its blob and the file that holds its content.
 */
public class AttachmentInfo
{
    private final String logicalKey;
    private final File file;

    public AttachmentInfo(String logicalKey, File file)
    {
        this.logicalKey = logicalKey;
        this.file = file;
    }

    public String getLogicalKey()
    {
        return logicalKey;
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public String toString()
    {
        // Prints the key followed by the file, for example "10023 (attachments/ABC/ABC-7/10023)".
        return logicalKey + " (" + file + ")";
    }
}
