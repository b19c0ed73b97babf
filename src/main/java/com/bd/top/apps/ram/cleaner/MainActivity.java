/*
 * Shows device memory use on a circular gauge and offers a boost that asks the system to kill
 * background processes of every installed package. At launch a Timer raises the gauge one point at
 * a time toward the used percentage, and one second later animateBoost ramps it again and records
 * total and used megabytes. A boost tap snapshots used memory, kills processes on a worker thread
 * and flies the rocket image upward. After one second, finalBoost measures usage again and the
 * difference appears in BoostDialog. Interstitial ads load at start, and a new one is shown and
 * reloaded when the dialog is closed.
 */
package com.bd.top.apps.ram.cleaner;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    TextView capacity;
    Button boostButton;
    /**
     * Total memory in MB from the first /proc/meminfo line, set only by animateBoost, so it stays
     * 0 until that runs one second after onCreate.
     */
    double totalMemory;
    double usedMemory;
    /**
     * Static, so the tick count is shared by every instance of the activity; animateBoost and
     * finalBoost both reset it to 0.
     */
    static int progressStep = 0;

    /**
     * Used MB that finalBoost subtracts the post-kill figure from; animateBoost sets it at launch
     * and each boost tap overwrites it.
     */
    double usedBeforeBoost;
    Cp cp;
    /**
     * Whole megabytes freed by the last boost, kept as text for BoostDialog to display.
     */
    String freeram;
    private int totalCount;
    Runnable runnable;

    private SharedPreferences prefs;
    /**
     * Result dialog created after finalBoost has run; it reads freeram from the enclosing activity
     * and queries total and available memory itself, so its figures reflect the moment it opens.
     */
    public class BoostDialog extends Dialog {
        Activity activity;
        public BoostDialog(Activity activity) {
            super(activity, R.style.custom_dialog_theme);
            this.activity = activity;
        }

        TextView freedText;
        TextView totalText;
        TextView availableText;
        Button can;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.boost_dialog);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Long division by 0x100000 yields whole megabytes before widening to double, so
            // 3,221,225,472 bytes shows as "3072.0".
            double totalMegs = memoryInfo.totalMem / 0x100000L;
            double availableMegs = memoryInfo.availMem / 0x100000L;
            String totalram=String.valueOf(totalMegs);
            String availram=String.valueOf(availableMegs);
            freedText = findViewById(R.id.freeMB);
            totalText = findViewById(R.id.totalMB);
            availableText = findViewById(R.id.abalableMB);
            freedText.setText("Cleaned "+freeram+" MB");
            totalText.setText("Total Ram "+totalram+" MB");
            availableText.setText("Available Ram "+availram+" MB");
            can = (Button) findViewById(R.id.can);
            can.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the preloaded interstitial if it is ready, then starts loading the
                    // next one before closing.
                    showAd();
                    loadInterstitial();
                    dismiss();
                }
            });
        }
    }


    int installedAppCount = 0;

    /**
     * Only affects processes the system treats as background; the caller handles any exception per
     * package.
     */
    void killBackgroundProcess(String packageName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(packageName);
    }

     /**
      * Runs the same kill-and-reset sequence as the boost button but makes v visible and takes no
      * snapshot, moves no rocket and opens no dialog.
      */
     public void Ramboost(View v){
         v.setVisibility(View.VISIBLE);
         new Thread(new Runnable() {
             @Override
             public void run() {
                 killAllBackgroundProcesses();
             }
         }).start();
         // The gauge jumps to full, drops to 0 at 800 ms, and finalBoost redraws it at the new
         // usage at 1000 ms.
         cp.setProgress(100);
         new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                 cp.setProgress(0);
             }
         },800);
         new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                 finalBoost();

             }
         },1000);
    }

    /**
     * Needs totalMemory from animateBoost. It computes used MB as total minus available, draws it
     * as a percentage and stores the drop in freeram. For example, total 4000 with 1500 available
     * gives 2500 used and progress 62; with usedBeforeBoost 2700, freeram becomes "200".
     */
    void finalBoost(){
        MemoryInfo memoryInfo = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        double availableMegs = memoryInfo.availMem / 0x100000L;
        final Handler handler = new Handler();
        progressStep=0;
        double usedMegs=totalMemory-availableMegs;
        cp.setProgress((int) (100*usedMegs/totalMemory));
        DecimalFormat formatter = new DecimalFormat("#.##");
        // The int cast truncates toward zero, and if usage went up the result is negative.
        freeram=String.valueOf((int)(usedBeforeBoost-usedMegs));
        handler.removeCallbacks(runnable);

    }

    /**
     * Activity-wide handler; the boost's 1000 ms callback clears its messages with what 0.
     */
    final Handler handler = new Handler();
    /**
     * Ramps the gauge from zero to the used share in 20 ticks 50 ms apart, about one second, and
     * sets totalMemory and usedMemory along the way.
     */
    void animateBoost(){

        MemoryInfo memoryInfo = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        double availableMegs = memoryInfo.availMem / 0x100000L;
        // This local handler, not the field, carries the ticks, because the runnable reposts
        // itself through it.
        final Handler handler = new Handler();
        progressStep=0;
        // Total comes from /proc/meminfo while available comes from ActivityManager, both in MB.
        totalMemory=getTotalMemoryMb();
        usedMemory=totalMemory-availableMegs;
        final double usedMegs=totalMemory-availableMegs;
        // One twentieth of used MB, the amount the gauge grows per tick.
        final double stepValue=usedMemory/20d;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick adds 1/20 of usage; the 20th tick lands on the used share, so with
                // 4000 total and 2000 used it ends at 50.
                progressStep++;
                cp.setProgress((int)((stepValue*progressStep*100)/totalMemory));
                Log.e("finalBoost", ""+progressStep);

                // Reposts itself 50 ms later until the 20th tick, then stops.
                if(progressStep < 20)
                    handler.postDelayed(this, 50);
                else{
                    DecimalFormat formatter = new DecimalFormat("#.##");
                    // Used memory at launch; the boost tap measures it again before it kills.
                    usedBeforeBoost=usedMegs;
                }
            }
        }, 50);

    }

    /**
     * Reads only the first line of /proc/meminfo and keeps the last run of digits in it. For
     * example, "MemTotal: 3882244 kB" gives 3882244, about 3791.25 MB. It returns 0 if opening or
     * reading the file throws IOException.
     */
    public double getTotalMemoryMb(){
        double totalMemory=0;
        DecimalFormat formatter;

        formatter = new DecimalFormat("#.##");

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Each match overwrites value, so the last number on the line wins.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            totalMemory = Double.parseDouble(value)/1024d;       // kB to MB
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return totalMemory;
    }

    /**
     * Counts all installed applications, not just those with running processes.
     */
    int getInstalledAppCount(){
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> packageInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        return packageInfos.size();
    }
    /**
     * Tries every installed package in turn. If one fails, the error is printed and the loop moves
     * on to the next. Both boost handlers call this from a new thread.
     */
    void killAllBackgroundProcesses(){
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> packageInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packageInfos.size(); i++) {
            try{ killBackgroundProcess(packageInfos.get(i).packageName); }catch(Exception e){ e.printStackTrace(); };
        }
    }
    Activity activity;

    Timer timer;
    ImageView rocket;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A "link" extra opens that URL in a browser and finishes this activity, but the rest of
        // onCreate still runs.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                if (key.equals("link")) {
                    String value = getIntent().getExtras().getString(key);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                        startActivity(browserIntent);
                        finish();
                }
            }

        }
        activity=this;
        // An instance must exist before loadInterstitial, which calls isLoading on it.
        mInterstitialAd=newInterstitialAd();
        loadInterstitial();

        // Subscribes this device to the "RamCleaner" messaging topic.
        FirebaseMessaging.getInstance().subscribeToTopic("RamCleaner");
        rocket = (ImageView)findViewById(R.id.imageView2);
        rocket.setVisibility(View.INVISIBLE);
        cp = (Cp)findViewById(R.id.Cp);
        cp.setProgress(0);
        cp.setFinishedStrokeColor(Color.RED);
        cp.setUnfinishedStrokeColor(Color.BLUE);
        cp.setSuffixTextPadding(1);
        cp.setSuffixTextSize(70);

        MemoryInfo memoryInfo = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        long freeRAM = memoryInfo.availMem / 0x100000L;
        long totalRAM = memoryInfo.totalMem / 0x100000L;
        // Share of memory in use, for example 4000 MB total and 1000 free gives 75.0.
        final double percentage = ((double)(totalRAM - freeRAM)/(double)totalRAM) * 100.0;
        // Animate the gauge up to the current memory usage
        timer = new Timer();
        // After 50 ms it fires every 20 ms, adding one point on the UI thread until the gauge
        // reaches the percentage and then cancelling, so 75 points take about 1.5 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int num = (int) percentage;

                        if(cp.getProgress()>=num){
                            timer.cancel();
                        }else{
                            cp.setProgress(cp.getProgress()+1);
                        }
                    }
                });
            }
        }, 50, 20);
        findViewById(R.id.capacity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Formatting the int 90 with "#.##" gives "90", which parses back to 90.
                int num =90;
                DecimalFormat formatter = new DecimalFormat("#.##");
                cp.setProgress(Integer.parseInt(formatter.format(num)));
            }
        });

        AdView mAdView = (AdView)findViewById(R.id.adView);
        // The same request-agent string is used for the banner and for every interstitial load.
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);

        boostButton=(Button)findViewById(R.id.boost);
        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays hidden during the boost and reappears in the 1000 ms callback.
                boostButton.setVisibility(View.INVISIBLE);
                rocket.setVisibility(View.VISIBLE);
                // Used memory just before this boost, which finalBoost subtracts the later figure
                // from.
                MemoryInfo memoryBefore = new MemoryInfo();
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryBefore);
                // Depends on totalMemory from animateBoost, which is 0 if the tap comes before
                // that has run.
                usedBeforeBoost = totalMemory - memoryBefore.availMem / 0x100000L;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        killAllBackgroundProcesses();
                    }
                }).start();
                cp.setProgress(100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cp.setProgress(0);
                        rocket.setVisibility(View.INVISIBLE);
                    }
                },800);
                // Runs after the 800 ms reset, and finalBoost sets freeram before the dialog reads
                // it in its own onCreate.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalBoost();
                        handler.removeMessages(0);
                        boostButton.setVisibility(View.VISIBLE);
                        BoostDialog  boostDialog=new BoostDialog(activity);
                        boostDialog.show();
                    }
                },1000);
                // Fixed travel of 1280 pixels upward: the translation goes from 0 to -1280 over
                // 800 ms, speeding up, and the rocket is hidden at 800 ms.
                int mScreenHeight = 1280;
                ValueAnimator animator = ValueAnimator.ofFloat(0, -mScreenHeight);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        rocket.setTranslationY(value);
                    }
                });
                animator.setInterpolator(new AccelerateInterpolator(1.5f));
                animator.setDuration(800);
                animator.start();

            }
        });
        capacity=(TextView)findViewById(R.id.capacity);
        MemoryInfo memoryInfo2 = new MemoryInfo();
        ActivityManager activityManager2 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager2.getMemoryInfo(memoryInfo2);
        // A whole number of MB, so "#.##" prints no decimals, for example "Total 3072 MB".
        double totalMegs = memoryInfo2.totalMem / 0x100000L;
        DecimalFormat formatter = new DecimalFormat("#.##");
        capacity.setText("Total "+formatter.format(totalMegs)+" MB");
        new Thread(new Runnable() {
            @Override
            public void run() {
                installedAppCount = getInstalledAppCount();
            }
        }).run();


        // animateBoost starts one second in, and its ticks overwrite whatever progress the Timer
        // has set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateBoost();
            }
        },1000);


    }
    @Override
    protected void onPostResume() {
        cp.setProgress(0);

        MemoryInfo memoryInfo = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        long freeRAM = memoryInfo.availMem / 0x100000L;
        long totalRAM = memoryInfo.totalMem / 0x100000L;
        final double percentage = ((double)(totalRAM - freeRAM)/(double)totalRAM) * 100.0;
        // Animate the gauge up to the current memory usage; the earlier Timer stops first, as
        // the tasks cancel only the Timer in the field.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int num = (int) percentage;

                        if(cp.getProgress()>=num){
                            timer.cancel();
                        }else{
                            cp.setProgress(cp.getProgress()+1);
                        }
                    }
                });
            }
        }, 50, 20);
        super.onPostResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true displays the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()){
            case R.id.rate:
                rateIt();
                break;
            case R.id.share:
                shareIt();
                break;
        }

        // Handled ids also pass to the superclass, and its return value is used.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends a plain-text Play Store link built from this package name through a chooser.
     */
    private void shareIt() {
        String mytext="Ram Cleaner"+"\nGet It On Google Play\nLink";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, mytext+": https://play.google.com/store/apps/details?id="+getPackageName());
        startActivity(Intent.createChooser(sharingIntent, "Share via Sample Studio"));
    }
    private void rateIt() {
        // The market: scheme targets the store listing for this package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                + getPackageName()));
        startActivity(intent);
    }


    /**
     * Replaced on every loadInterstitial, and showAd acts on whichever instance is current.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Each listener callback does nothing beyond the superclass default.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
        return interstitialAd;
    }
    private void showAd() {
        // Shows only an ad that has finished loading, otherwise nothing happens.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
    private void loadInterstitial() {
        // Load a fresh ad unless one is already loading.
        if(!mInterstitialAd.isLoading()) {
            // In onCreate this replaces the instance made just before, so the first load always
            // uses a fresh object.
            mInterstitialAd = newInterstitialAd();
            AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

}
