/*
 * Sends one HTTP request with HttpURLConnection. Headers and parameters are collected in maps;
 * Execute opens a new connection, applies them, writes the parameters as the body for POST and
 * PUT, and stores the status code. All the reading methods use the connection left by the last
 * Execute, so Execute must run first. getResponse, saveResponse and getErrorMessage print I/O
 * errors and return an empty or false result, while getBinaryResponse throws them.
 */
package no.syromex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RestClient
{
    public enum RequestMethod
    {
        GET, POST, PUT, DELETE
    };

    private URL                   url;
    private HttpURLConnection     connection;
    private HashMap<String,String> params;
    private HashMap<String,String> headers;
    private int                   responseCode;

    public RestClient(String urlString) throws MalformedURLException
    {

        url = new URL(urlString);
        params = new HashMap<String,String>();
        headers = new HashMap<String,String>();
    }

    /**
     * A repeated name replaces the earlier value, since params is a map.
     */
    public void AddParam(String name, String value)
    {
        params.put(name, value);
    }

    public void AddHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public boolean Execute(RequestMethod method) throws IOException
    {
        connection = (HttpURLConnection) url.openConnection();

        for (Map.Entry<String, String> entries : headers.entrySet())
        {
            connection.setRequestProperty(entries.getKey(), entries.getValue());
        }

        // Headers and method are set before getOutputStream or connect, which open the connection;
        // after that they can no longer be changed.
        connection.setRequestMethod(method.name());

        if (method == RequestMethod.POST || method == RequestMethod.PUT)
        {
            connection.setDoOutput(true);
            StringBuilder payload = new StringBuilder();

            for (Map.Entry<String, String> entries : params.entrySet())
            {
                // Pairs are joined as name=value with & between them. For example, a=1 and b=2
                // give a=1&b=2 or b=2&a=1, since HashMap order is not insertion order.
                payload.append(((payload.length() > 0) ? "&" : "") + entries.getKey() + "="
                        + entries.getValue());
            }
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(payload.toString());
            // Closing the writer flushes the buffered body to the connection before the response
            // is requested.
            writer.close();
        }

        connection.connect();
        responseCode = connection.getResponseCode();
        // Integer division keeps only the hundreds digit: 204 gives 2 and counts as success, while
        // 304 gives 3 and does not.
        return (responseCode / 100 == 2);
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponse()
    {
        String result = "";
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(connection
                    .getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                // readLine drops line endings, so each line gets a newline back and the result
                // ends with one.
                sb.append(line + "\n");
            }
            result = sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(br);
        }
        return result;
    }

    private static void closeQuietly(Closeable c)
    {
        // Null is accepted so finally blocks can pass streams that were never opened.
        if (c == null)
        {
            return;
        }
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public byte[] getBinaryResponse() throws IOException
    {
        int len = 0;

        byte[] buffer = new byte[8192];

        InputStream is = connection.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {
            // read returns -1 at the end of the stream, which ends the loop. The whole body is
            // held in memory, so the response size sets the memory used.
            while ((len = is.read(buffer)) >= 0)
            {
                bos.write(buffer, 0, len);
            }
        }
        finally
        {
            is.close();
        }

        return bos.toByteArray();
    }

    public boolean saveResponse(String filename)
    {
        boolean result = false;
        InputStream is = null;
        OutputStream fos = null;
        try
        {
            int len = 0;

            byte[] buffer = new byte[8192];

            is = connection.getInputStream();
            File fl = new File(filename);
            fos = new FileOutputStream(fl);

            while ((len = is.read(buffer)) > 0)
            {
                fos.write(buffer, 0, len);
            }

            fos.close();

            // true is reached only after every chunk is written and the file is closed.
            result = true;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(fos);
            closeQuietly(is);
        }

        return result;
    }

    public String getErrorMessage()
    {
        String result = "";
        InputStream es = connection.getErrorStream();
        // getErrorStream gives null when the server sent no error body, which yields an empty
        // string.
        if (es == null)
        {
            return result;
        }
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(es));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }
            result = sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
