// Part of the stand-ins for the host's test kit and REST client, which can't be had here: the HTTP
// calls that they make to the host stand-in's endpoints.
package standin.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public final class Http
{
    private Http()
    {
    }

    /**
     * The root of the host stand-in's own endpoints under a base URL.
     */
    public static String standInUrl(String baseUrl)
    {
        return baseUrl.replaceAll("/+$", "") + "/standin/";
    }

    /**
     * Sends the request and answers the response's body; a status of 400 or more is thrown as an
     * IllegalStateException.
     */
    public static byte[] call(String method, String url, String contentType, byte[] body)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                try
                {
                    out.write(body);
                }
                finally
                {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400)
            {
                throw new IllegalStateException(method + " " + url + " answered " + status);
            }
            InputStream in = connection.getInputStream();
            try
            {
                return IOUtils.toByteArray(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(method + " " + url + " failed", e);
        }
    }

    /**
     * Sends a form (names and values in turn) and answers the response's body as text.
     */
    public static String postForm(String url, String... namesAndValues)
    {
        StringBuilder form = new StringBuilder();
        try
        {
            for (int i = 0; i < namesAndValues.length; i += 2)
            {
                form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            return new String(call("POST", url, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8")), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
