/*
 * Collects a plain-text diagnostic report covering the app, its licence, the road databases,
 * settings, the Android build and the device. It appends the contents of two hidden log files from
 * the project folder and sends the whole text as one parameter of a POST request. The constructor
 * fixes the two log paths once, from the project path. send() rebuilds everything else on each
 * call, so settings or databases changed between calls show up in the next report. The two storage
 * helpers only feed the memory lines of the report.
 */
package no.syromex.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import no.syromex.Databaseinfo;
import no.syromex.DateTimeHelper;
import no.syromex.Licence;
import no.syromex.LicenceManager;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RestClient;
import no.syromex.RoadrefManager;

public class DeviceReporter {

    /**
     * Absolute paths computed once in the constructor; the files need not exist, and send() checks
     * for each before reading it.
     */
    private String debugFile_;
    private String errorFile_;
    /**
     * Used for preferences, strings and the managers; the package lookup in send() goes through
     * its application context instead.
     */
    private Context context_;

    public DeviceReporter(Context context)
    {
        context_ = context;
        ProjectManager projectManager = new ProjectManager(context_);
        String projectPath = projectManager.getProjectPath();
        errorFile_ = new File(projectPath, ".error.log").getAbsolutePath();
        debugFile_ = new File(projectPath, ".debug.log").getAbsolutePath();
    }

    /**
     * Returns the result of the POST. Any exception while building or sending the report is caught
     * and printed, and the method then returns false.
     */
    public boolean send()
    {
        // Stays false unless the request runs to completion, so any exception thrown while
        // building or sending yields false.
        boolean result = false;

        try {
            ProjectManager projectManager = new ProjectManager(context_);
            LicenceManager licenceManager = new LicenceManager(context_);
            RoadrefManager roadrefManager = RoadrefManager.getInstance();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context_);

            // The whole report accumulates in memory here and is only sent after both log files
            // are appended, so its size grows with the logs.
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);

            Context context = context_.getApplicationContext();
            PackageManager manager = context.getPackageManager();
            // Flag 0 requests no extra package details; only version and install-time fields are
            // read. A missing package throws NameNotFoundException, which the catch below turns
            // into false.
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Calendar now = Calendar.getInstance();

            // For example manufacturer X, model Y and product Z give X/Y/Z in the header line.
            String deviceString = String.format("%s/%s/%s",
                    android.os.Build.MANUFACTURER,
                    android.os.Build.MODEL,
                    android.os.Build.PRODUCT);

            String androidVersion = android.os.Build.VERSION.RELEASE;
            String versionName = info.versionName;
            String versionString = context_.getString(R.string.app_name) + " v" + versionName;
            final String os = "Android";

            // Header line: timestamp, app name with version, device string, OS name and release.
            writer.append(String.format("%s - %s - %s - %s %s\n",
                    simpleDateFormat.format(now.getTime()),
                    versionString,
                    deviceString,
                    os,
                    androidVersion));
            writer.append("--------------------------------------------------------------------------------------------------------\n");
            writer.append("\n");

            writer.append("Brukernavn  : " + sharedPreferences.getString("username", "")+"\n");
            writer.append("URL         : " + Utils.getServerUrl(context_)+"\n");

            writer.append("Enhetsid    : "+licenceManager.getDeviceId()+"\n");

            // The licence's appid, modules and date are dereferenced directly, so a null licence
            // or appid throws and send() returns false.
            Licence.licence_t licence = licenceManager.getLicence();
            writer.append("Lisensnr    : "+licenceManager.getLicenceNumber()+"\n");
            writer.append("Lisens      : "+licence.appid.name()+", "+licence.modules+", "+ DateTimeHelper.formatDate(licence.date)+"\n");
            writer.append("\n");

            // Both values are raw byte counts, written without unit formatting.
            writer.append("Total Internal memory     : " + getTotalInternalMemorySize()+"\n");
            writer.append("Available Internal memory : " + getAvailableInternalMemorySize()+"\n");
            writer.append("\n");

            // elapsedRealtime counts milliseconds since boot, including time spent in deep sleep.
            writer.append("Uptime                    : "+ DateTimeHelper.formatElapsedTime(SystemClock.elapsedRealtime())+"\n");
            writer.append("\n");

            writer.append("ExternalStorageDirectory  : "+Environment.getExternalStorageDirectory().getAbsolutePath()+"\n");
            writer.append("DataDirectory             : "+Environment.getDataDirectory().getAbsolutePath()+"\n");
            writer.append("DownloadCacheDirectory    : "+Environment.getDownloadCacheDirectory().getAbsolutePath()+"\n");

            writer.append("Prosjektkatalog           : "+projectManager.getProjectPath()+"\n");
            writer.append("\n");

            writer.append("Vegbaser\n");
            writer.append("--------\n");
            // One line per installed road database: name, formatted installed version, then file
            // name.
            for(Databaseinfo databaseinfo : roadrefManager.getDatabases()) {
                writer.append(String.format("%s (%s) %s\n", databaseinfo.name, DateTimeHelper.formatDate(databaseinfo.installedVersion), databaseinfo.filename));
            }
            writer.append("\n");
            writer.append("Søkeavstand   : "+roadrefManager.getSearchDistance()+"\n");
            writer.append("Aktiv vegbase : "+roadrefManager.getActiveDatabaseName()+"\n");
            writer.append("Valgt vegbase : "+roadrefManager.getDatabaseName()+"\n");
            writer.append("Vegfilter     : "+roadrefManager.getRoadFilter()+"\n");
            writer.append("\n");

            writer.append("Utstyr\n");
            writer.append("------\n");
            writer.append("Søkeavstand Utstyr : "+roadrefManager.getSearchDistanceEquipment()+"\n");

            writer.append("\n");
            writer.append("Oppsett\n");
            writer.append("--------\n");
            // Dumps every stored preference with its key padded to 40 columns; a null value would
            // make toString throw, ending the report with a false result.
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                writer.append(String.format("%-40s : %s\n", entry.getKey(), entry.getValue().toString()));
            }

            writer.append("\n");
            writer.append("Program\n");
            writer.append("-------\n");

            writer.append("versionName      : "+info.versionName+"\n");
            writer.append("versionCode      : "+info.versionCode+"\n");
            writer.append("packageName      : "+info.packageName+"\n");
            // firstInstallTime and lastUpdateTime are epoch milliseconds, formatted with the same
            // pattern as the header timestamp.
            writer.append("firstInstallTime : "+simpleDateFormat.format(new Date(info.firstInstallTime))+"\n");
            writer.append("lastUpdateTime   : "+simpleDateFormat.format(new Date(info.lastUpdateTime))+"\n");

            writer.append("\n");
            writer.append("Android\n");
            writer.append("-------\n");
            writer.append("RELEASE               : "+ Build.VERSION.RELEASE+"\n");
            writer.append("SDK_INT               : "+ Build.VERSION.SDK_INT+"\n");
            // BASE_OS, PREVIEW_SDK_INT and SECURITY_PATCH exist only from API 23, so the check
            // keeps older devices from touching them.
            if (Utils.hasMarshmallow()) {
                writer.append("BASE_OS               : " + Build.VERSION.BASE_OS + "\n");
            }
            writer.append("CODENAME              : "+ Build.VERSION.CODENAME+"\n");
            writer.append("INCREMENTAL           : "+ Build.VERSION.INCREMENTAL+"\n");
            if (Utils.hasMarshmallow()) {
                writer.append("PREVIEW_SDK_INT       : " + Build.VERSION.PREVIEW_SDK_INT + "\n");
                writer.append("SECURITY_PATCH        : " + Build.VERSION.SECURITY_PATCH + "\n");
            }

            writer.append("\n");
            writer.append("Enhetsinformasjon\n");
            writer.append("-----------------\n");
            writer.append("BOARD                 : "+Build.BOARD+"\n");
            writer.append("BOOTLOADER            : "+Build.BOOTLOADER+"\n");
            writer.append("BRAND                 : "+Build.BRAND+"\n");
            writer.append("DEVICE                : "+Build.DEVICE+"\n");
            writer.append("DISPLAY               : "+Build.DISPLAY+"\n");
            writer.append("HARDWARE              : "+Build.HARDWARE+"\n");
            writer.append("HOST                  : "+Build.HOST+"\n");
            writer.append("ID                    : "+Build.ID+"\n");
            writer.append("MANUFACTURER          : "+Build.MANUFACTURER+"\n");
            writer.append("MODEL                 : "+Build.MODEL+"\n");
            writer.append("PRODUCT               : "+Build.PRODUCT+"\n");
            writer.append("SERIAL                : "+Build.SERIAL+"\n");

            // From API 21 the SUPPORTED_*_ABIS arrays replace CPU_ABI and CPU_ABI2;
            // Arrays.toString prints them as [a, b].
            if (Utils.hasLolliPop()) {
                writer.append("SUPPORTED_32_BIT_ABIS : " + Arrays.toString(Build.SUPPORTED_32_BIT_ABIS) + "\n");
                writer.append("SUPPORTED_64_BIT_ABIS : " + Arrays.toString(Build.SUPPORTED_64_BIT_ABIS) + "\n");
                writer.append("SUPPORTED_ABIS        : " + Arrays.toString(Build.SUPPORTED_ABIS) + "\n");
            } else {
                writer.append("CPU_ABI               : " + Build.CPU_ABI + "\n");
                writer.append("CPU_ABI2              : " + Build.CPU_ABI2 + "\n");
            }
            writer.append("TAGS                  : "+Build.TAGS+"\n");
            writer.append("TYPE                  : "+Build.TYPE+"\n");
            writer.append("USER                  : "+Build.USER+"\n");

            // Each log is copied line by line; readLine strips terminators and every line is
            // rewritten with \n, so CRLF endings become LF. Bytes are decoded with the default
            // charset.
            if(new File(debugFile_).exists()) {
                writer.append("\n\n");
                writer.append("debug.log\n");
                writer.append("---------\n");
                FileInputStream fs = new FileInputStream(debugFile_);
                BufferedReader br = new BufferedReader(new InputStreamReader(fs));
                String line;
                while ((line = br.readLine()) != null) {
                    writer.append(line+"\n");
                }
                fs.close();
            }

            if(new File(errorFile_).exists()) {
                writer.append("\n\n");
                writer.append("error.log\n");
                writer.append("---------\n");
                FileInputStream fs = new FileInputStream(errorFile_);
                BufferedReader br = new BufferedReader(new InputStreamReader(fs));
                String line;
                while ((line = br.readLine()) != null) {
                    writer.append(line+"\n");
                }

                fs.close();
            }

            // Closing flushes the PrintWriter into the StringWriter before toString reads the
            // text.
            writer.flush();
            writer.close();

            // The report travels as the single content parameter, alongside the username and
            // device model.
            RestClient restClient = new RestClient("https://licensing.example/lisens/devicereport/");
            restClient.AddParam("username", sharedPreferences.getString("username", ""));
            restClient.AddParam("devicename", android.os.Build.MODEL);
            restClient.AddParam("content", stringWriter.toString());
            restClient.AddHeader("Content-Type", "application/json");
            result = restClient.Execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Free bytes on the data partition: available blocks times block size, e.g. 1,000,000 blocks
     * of 4096 bytes give 4,096,000,000.
     */
    protected long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;
        // The long getters exist from API 18; older devices use the int getters, widened to long
        // on assignment, so the product cannot overflow int.
        if (Utils.hasJellyBeanMR2()) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return (availableBlocks * blockSize);
    }

    /**
     * Total size of the data partition, computed the same way from the total block count.
     */
    protected long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long totalBlocks;
        if (Utils.hasJellyBeanMR2()) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }
        return totalBlocks * blockSize;
    }
}
