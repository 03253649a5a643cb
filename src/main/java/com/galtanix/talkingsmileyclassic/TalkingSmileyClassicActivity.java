/*
 * Sets up the classic smiley screen on top of BaseActivity. A static block registers dialog
 * settings when the class loads, and onCreate starts an audio loop thread and hands it, together
 * with a SmileyDrawable, to the smiley view. A banner ad is attached two seconds later. The pause,
 * resume and destroy overrides pass those lifecycle steps on to the ad view.
 */
package com.galtanix.talkingsmileyclassic;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galtanix.commons.threading.DelayedRunner;
import com.galtanix.commons.hash.HashUtil;
import com.galtanix.talkingcommon.BaseActivity;
import com.galtanix.talkingcommon.DialogHelper;
import com.galtanix.talkingcommon.dsp.AudioLoopThread;

public class TalkingSmileyClassicActivity extends BaseActivity
{

    private AdView adView;

    static
    {
        // Runs once when the class loads, before any activity instance exists; the pattern accepts
        // names such as smileyclassic0001.thm.
        DialogHelper.setup("/TalkingSmileyClassic", "smileyclassic",
                "^smileyclassic\\d{4}\\.thm$");
    }

    @Override
    protected Dialog createDialog()
    {
        return DialogHelper.createDialog(this, R.string.app_name, R.drawable.ic_launcher, null);
    }

    @Override
    protected String getAppTitle()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Closes the activity when the app name does not match the expected hash
        if (!HashUtil.hash(getString(R.string.app_name)).equals(
                "976b526589eec345a84e304ea1be6024"))
        {
            finish();
        }

        // audioThread, handler, emoticonLoader, smileyView and pitchButton come from
        // BaseActivity and must be ready once super.onCreate returns.
        audioThread = new AudioLoopThread(this, handler, 20);
        // The emoticon is loaded before start, so the thread already holds it when it begins
        // running.
        audioThread.loadEmoticon(emoticonLoader.load());
        audioThread.start();

        smileyView.setAudioThread(audioThread);
        smileyView.setDrawable(new SmileyDrawable(this));

        pitchButton.setImageResource(R.drawable.ic_pitch);

        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        final AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view and request are built now, but the view is only added to ad_layout and
        // loaded by the delayed task 2000 ms later.
        DelayedRunner.runDelayed(this, 2000, new Runnable()
        {

            @Override
            public void run()
            {
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_layout);
                adLayout.addView(adView);
                adView.loadAd(adRequest);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // The ad is paused before super.onPause and resumed after super.onResume, so the two steps
        // mirror each other.
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }
}
