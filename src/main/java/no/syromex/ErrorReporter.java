/*
 * Captures crashes and explicit error reports into log files in the project folder and uploads
 * them in the background. getInstance(Context) creates a single instance, which installs a handler
 * for uncaught exceptions on the calling thread and starts an upload of any reports left from
 * earlier runs. makeErrorReport writes device, user, licence, memory and uptime details, the
 * exception chain, an optional extra file and the debug log into a temporary file. That file is
 * renamed to the next free .error.log name, and another upload then starts. sendErrorReports posts
 * each such file and deletes it only when the post succeeds, so failed reports remain for the next
 * attempt.
 */
package no.syromex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import no.syromex.Utils.Utils;

public class ErrorReporter
{
    /**
     * Static, so the static makeErrorReport and the crash toast can reach the context held by the
     * one instance.
     */
    private static Context                          context_;
    private static ErrorReporter                    theInstance_;
    private String                                  projectPath_;
    private String                                  errorFile_;
    private String                                  debugFile_;
    /**
     * Captured only once, so calling setUncaughtExceptionHandler again does not record this
     * class's own handler as the previous one.
     */
    private static Thread.UncaughtExceptionHandler  prevUncaughtExceptionHandler_;


    /**
     * The first call's context is kept. Later calls return the same instance and ignore their
     * argument.
     */
    public static ErrorReporter getInstance ( Context context )
    {
        if ( theInstance_ == null )
            theInstance_ = new ErrorReporter( context );

        return theInstance_;
    }


    /**
     * Returns null until getInstance(Context) has been called once.
     */
    public static ErrorReporter getInstance()
    {
        return theInstance_;
    }


    /**
     * The handler is installed before the file paths are set up. The startup upload runs on its
     * own thread, so network work stays off the caller's thread.
     */
    private ErrorReporter( final Context context )
    {
        context_ = context;
        setUncaughtExceptionHandler();

        ProjectManager proj = new ProjectManager( context_ );
        projectPath_ = proj.getProjectPath();
        errorFile_ = new File( projectPath_, ".error.log" ).getAbsolutePath();
        debugFile_ = new File( projectPath_, ".debug.log" ).getAbsolutePath();

        new Thread()
        {
            public void run()
            {
                sendErrorReports();
            }
        }.start();
    }


    /**
     * Matches names case-insensitively, so .error.log and numbered ones such as .error.log.3 are
     * all included. The temporary .report.tmp name is excluded. listFiles returns null if the
     * folder cannot be listed.
     */
    protected File[] getErrorFiles()
    {
        FilenameFilter filter = new FilenameFilter()
        {
            public boolean accept ( File dir, String name )
            {
                boolean result = false;

                name = name.toLowerCase();
                if ( name.startsWith(".error.log") )
                {
                    result = true;
                }
                return result;
            }
        };

        return new File( projectPath_ ).listFiles(filter);
    }


    /**
     * Synchronized, so the startup thread and the threads started after each report cannot post
     * the same file at the same time.
     */
    public synchronized void sendErrorReports()
    {
        File[] files = getErrorFiles();
        if ( files != null )
        {
            for ( File file : files )
                sendErrorReport( file.getAbsolutePath() );
        }
    }


    /**
     * Applies only to the thread that calls it, which is the thread that first created the
     * instance.
     */
    public void setUncaughtExceptionHandler()
    {
        if ( prevUncaughtExceptionHandler_ == null )
            prevUncaughtExceptionHandler_ = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandler_);
    }


    /**
     * Reads the whole file into one string and sends it with OS, device and program version as
     * parameters. The file is deleted only when Execute reports success. On failure or on an
     * exception the method returns false and the file stays for the next upload.
     */
    protected boolean sendErrorReport ( String filename )
    {
        try
        {
            InputStream in = new FileInputStream(filename);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }
            in.close();

            RestClient request = new RestClient( "https://errors.vendor.example/lisens/errorreport/" );
            request.AddParam( "os", "Android" );
            request.AddParam( "osversion", Build.VERSION.RELEASE );
            request.AddParam( "devicename", Build.MODEL );
            request.AddParam( "program", context_.getString(R.string.app_name) );
            PackageInfo packageInfo = context_.getApplicationContext().getPackageManager().getPackageInfo(context_.getApplicationContext().getPackageName(), 0);
            request.AddParam( "programversion", packageInfo.versionName );
            request.AddParam( "content", sb.toString() );
            request.AddHeader( "Content-Type", "application/json" );

            if ( request.Execute(RestClient.RequestMethod.POST) )
            {
                File file = new File( filename );
                file.delete();
                return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * A SimaException gets an extra header with its detailed message, source file and line.
     * Continuation lines of the detailed message are indented with tabs. The message and the stack
     * trace follow. Each nested cause is then printed in turn until the chain ends.
     */
    protected void printException( Throwable thr, PrintWriter pw )
    {
        if ( thr == null ) return;

        if ( thr instanceof SimaException ) {
            SimaException sime = (SimaException)thr;
            pw.append( "SimaException:\n" );
            pw.append( String.format("\tMessage: %s\n", sime.getMessage()) );
            if ( sime.getDetailedMessage() != null && sime.getDetailedMessage().length() > 0 )
                pw.append( String.format("\tDetailedmessage: %s\n", sime.getDetailedMessage().replaceAll("\n", "\n\t\t\t")) );
            if ( sime.getFile() != null ) {
                pw.append( String.format("\tFile: %s\n", sime.getFile()) );
                pw.append( String.format("\tLine: %d\n", sime.getLine()) );
            }
            pw.append( "\n" );
        }

        pw.append( "Stack:\n" );
        pw.append( "------\n" );

        String message = thr.getMessage();
        if ( message != null )
        {
            pw.append( message );
            pw.append( "\n\n" );
        }

        thr.printStackTrace( pw );
        pw.append( "\n" );

        final Throwable cause = thr.getCause();
        if ( cause != null )
        {
            pw.append( "Cause:\n" );
            pw.append( "------\n" );

            Throwable exception = cause;
            while ( exception != null )
            {
                if ( exception instanceof SimaException )
                {
                    SimaException sime = (SimaException)exception;
                    pw.append( "SimaException:\n" );
                    pw.append( String.format("\tMessage: %s\n", sime.getMessage()) );
                    if ( sime.getDetailedMessage() != null && sime.getDetailedMessage().length() > 0 )
                        pw.append( String.format("\tDetailedmessage: %s\n", sime.getDetailedMessage()) );
                    pw.append( String.format("\tFile: %s\n", sime.getFile()) );
                    pw.append( String.format("\tLine: %d\n", sime.getLine()) );
                    pw.append( "\n" );
                }

                exception.printStackTrace( pw );
                pw.append( "\n" );

                exception = exception.getCause();
            }
        }
    }


    /**
     * Copies a text file line by line into the report. A null name or a missing file adds nothing,
     * and read errors are only printed.
     */
    protected void printFile( String filename, PrintWriter pw )
    {
        if ( filename == null ) return;
        if ( !new File( filename ).exists() ) return;

        try
        {
            InputStream in = new FileInputStream(filename);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ( (line = br.readLine()) != null )
                pw.append( line + "\n" );

            br.close();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Each listed file sets the next index: a bare .error.log gives 1, and .error.log.N gives N+1.
     * The highest of these is used, whatever the listing order. Example: .error.log and .error.log.2
     * give .error.log.3.
     */
    protected String getNextErrorFile()
    {
        // With no existing report files, maxIndex stays 0 and the plain .error.log name is used.
        String name = errorFile_;
        File[] files = getErrorFiles();
        int maxIndex = 0;
        for ( File file : files )
        {
            String filename = file.getName();

            // Adding 4 puts the index just past ".log". If that is the end of the name, the file
            // is the bare log. Otherwise index++ skips the dot so that only the number is parsed.
            int index = filename.lastIndexOf( ".log" ) + 4;
            if ( index >= filename.length()  )
            {
                maxIndex = Math.max( maxIndex, 1 );
            }
            else
            {
                index++;
                index = Integer.parseInt( filename.substring(index) );
                maxIndex = Math.max( maxIndex, index+1 );
            }
        }

        if ( maxIndex > 0 )
            name = String.format( "%s.%d", name, maxIndex );

        return name;
    }




    /**
     * Does nothing until an instance exists, so early failures are not reported.
     */
    static public void makeErrorReport ( Throwable thr )
    {
        if ( theInstance_ != null )
            theInstance_.makeErrorReport( thr, null );
    }


    /**
     * Writes, in order, a header line, user and server details, device id and licence, memory
     * figures, uptime, the exception, the extra file and the debug log. Any failure while writing
     * is caught and printed, and then no upload is started.
     */
    public void makeErrorReport ( Throwable thr, String extraFile )
    {
        try
        {
            LicenceManager lm = new LicenceManager( context_ );
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context_ );

            // The target name is chosen before writing, from the files that exist at that moment.
            String filename = getNextErrorFile();
            // The report is written under a name the upload does not pick up, and is renamed to
            // the chosen name only when complete.
            File tmpFile = new File( projectPath_, ".report.tmp" );
            PrintWriter pw = new PrintWriter( new FileWriter(tmpFile) );
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String device = String.format( "%s/%s/%s", Build.MANUFACTURER, Build.MODEL, Build.PRODUCT );
            String version = Build.VERSION.RELEASE;
            PackageInfo packageInfo = context_.getApplicationContext().getPackageManager().getPackageInfo(context_.getApplicationContext().getPackageName(), 0);
            String program = context_.getString(R.string.app_name) + " v" + packageInfo.versionName;
            pw.append( String.format( "%s - %s - %s - %s %s\n", formatter.format(cal.getTime()), program, device, "Android", version ) );
            pw.append( "--------------------------------------------------------------------------------------------------------\n" );
            pw.append( "\n" );
            pw.append( "User     : " + preferences.getString("username","") + "\n" );
            pw.append( "URL      : " + Utils.getServerUrl(context_) + "\n" );
            pw.append( "Deviceid : " + lm.getDeviceId() + "\n" );
            Licence.licence_t licence = lm.getLicence();
            // The licence date is a packed yyyyMMdd value and is shown through
            // DateTimeHelper.formatDate.
            pw.append( "Licence  : " + licence.appid.name() + ", " + licence.modules + ", " + DateTimeHelper.formatDate(licence.date) + "\n" );
            pw.append( "\n" );
            pw.append( "Total Internal memory     : " + getTotalInternalMemorySize() + "\n" );
            pw.append( "Available Internal memory : " + getAvailableInternalMemorySize()+"\n" );
            pw.append( "\n" );

            // Time since boot in milliseconds, including deep sleep, formatted as days and
            // hh:mm:ss.
            long elapsedMillis = SystemClock.elapsedRealtime();
            pw.append( "Uptime                    : " + DateTimeHelper.formatElapsedTime(elapsedMillis) + "\n" );
            pw.append( "\n" );

            if ( thr != null )
                printException( thr, pw );

            if ( extraFile != null )
                printFile( extraFile, pw );

            File file = new File( debugFile_ );
            if ( file.exists() )
            {
                pw.append( "\n\n" );
                pw.append( "debug.log\n" );
                pw.append( "---------\n" );

                InputStream in = new FileInputStream(debugFile_);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null)
                {
                    pw.append(line + "\n");
                }
                in.close();
            }

            pw.flush();
            pw.close();
            tmpFile.renameTo( new File(filename) );

            // The upload runs on a new thread, so this also works when called from the crashing
            // thread inside the handler.
            new Thread()
            {
                public void run()
                {
                    sendErrorReports();
                }
            }.start();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }


    /**
     * On an uncaught exception the report is written first, then a toast is shown, and control is
     * passed to the previously installed handler, which normally ends the process.
     */
    protected Thread.UncaughtExceptionHandler uncaughtExceptionHandler_ = new Thread.UncaughtExceptionHandler()
    {
        public void uncaughtException ( Thread thread, Throwable thr )
        {
            makeErrorReport( thr, null );
            showCrashMessage( thr );

            prevUncaughtExceptionHandler_.uncaughtException( thread, thr );
        }
    };


    /**
     * A Toast needs a thread with a Looper. A fresh thread prepares one and loops so that the
     * fixed crash message can be shown while the crashing thread goes on to the previous handler.
     */
    protected void showCrashMessage( Throwable thr )
    {
        if ( thr != null )
        {
            Thread mThread = new Thread()
            {
                @Override
                public void run()
                {
                    Looper.prepare();

                    Toast.makeText( context_, "Programmet har fått en uopprettelig feil og må avsluttes", Toast.LENGTH_LONG ).show();

                    Looper.loop();
                }
            };
            mThread.start();
        }
    }



    /**
     * Free space for ordinary apps on the data partition, in bytes, computed as available blocks
     * times block size.
     */
    protected long getAvailableInternalMemorySize()
    {
        StatFs stat = new StatFs( Environment.getDataDirectory().getPath() );
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }


    /**
     * Total size of the data partition in bytes, computed as block count times block size.
     */
    protected long getTotalInternalMemorySize()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }
}
