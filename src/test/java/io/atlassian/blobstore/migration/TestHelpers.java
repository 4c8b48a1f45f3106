/*
 * Gives tests a Gson builder that can read the DateTime fields of a serialised MigrationResult.
 */
package io.atlassian.blobstore.migration;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class TestHelpers
{
    /**
     * Reads the times of a migration result, written as epoch milliseconds, as Joda DateTimes.
     */
    public static GsonBuilder GsonWithJodaTimeSupport()
    {
        return new GsonBuilder().registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>()
        {
            @Override
            public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            {
                // The number is read as epoch milliseconds in the default time zone; for example,
                // 0 gives midnight at the start of 1970 UTC.
                return new DateTime(json.getAsLong());
            }
        });
    }
}
